/*
 * Keeps the records as one JSON object under a single Preferences key; each change loads the whole
 * object, edits it and writes it back. getInstance ignores its context and the store reads
 * Preferences.getInstance(null), so Preferences must already be set up.
 */
package app.core;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The names that have a closed day of usage waiting to be reported (see DailyUsageTracker), kept
 * in Preferences as a JSON object of name to [data, extra].
 */
public class RecordStore {
    private static final String KEY = "_records";
    private static RecordStore instance;

    public static synchronized RecordStore getInstance(Context context) {
        if (instance == null) {
            instance = new RecordStore();
        }
        return instance;
    }

    private JSONObject load() {
        try {
            // Stored text that does not parse gives an empty object, so the next addRecord writes
            // over the bad value.
            return new JSONObject(Preferences.getInstance(null).getString(KEY, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public synchronized void addRecord(String name, String data, String extra) {
        JSONObject records = load();
        try {
            // A name already present is replaced, so each name keeps only its latest pair.
            records.put(name, new JSONArray().put(data).put(extra));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Preferences.getInstance(null).putString(KEY, records.toString());
    }

    public synchronized List<String> getNames() {
        List<String> names = new ArrayList<>();
        for (Iterator<String> it = load().keys(); it.hasNext(); ) {
            names.add(it.next());
        }
        return names;
    }

    public synchronized void clear() {
        // Writes an empty object rather than removing the key; load reads it back as no records.
        Preferences.getInstance(null).putString(KEY, "{}");
    }
}
