/*
 * Keeps one key and the time it was stored, as a JSON object in preferences under a name read from
 * RemoteConfig entry 5147. storeKey replaces the whole object, so at most one key is held.
 * getStoredKey returns the first key and clears the entry once it is seven days old or older.
 */
package app.core;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class TimestampStore {

    public static String getStoredKey() {
        String prefKey = RemoteConfig.getInstance().getString(5147);
        String storedKey = null;
        Preferences prefs = Preferences.getInstance(null);
        String json = prefs.getString(prefKey, "");
        if(json.isEmpty()) {
            return "";
        }

        try {
            JSONObject object = new JSONObject(json);
            Iterator<String> keys = object.keys();
            if(keys.hasNext()) {
                storedKey = keys.next();
            }

            if(storedKey != null) {
                // Entries older than seven days are cleared
                if(System.currentTimeMillis() - object.getLong(storedKey) >= 604800000L) {
                    TimestampStore.storeKey("");
                }

                return storedKey;
            }
        }
        catch(JSONException e) {
            e.printStackTrace();
        }

        return "";
    }

    public static void storeKey(String key) {
        RemoteConfig table = RemoteConfig.getInstance();
        String prefKey = table.getString(5147);
        JSONObject object = null;
        try {
            object = new JSONObject();
            // An empty key stores "{}", which getStoredKey reads back as no key and answers "".
            if(!key.isEmpty()) {
                object.put(key, System.currentTimeMillis());
            }
        }
        catch(JSONException e) {
            e.printStackTrace();
        }

        Preferences prefs = Preferences.getInstance(null);
        prefs.putString(prefKey, object.toString());
    }
}
