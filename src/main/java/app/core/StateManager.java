package app.core;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The state report sent at start: each closed day of usage that DailyUsageTracker recorded, with
 * the stored key and this client's ids. Field names come from RemoteConfig.
 */
public class StateManager {
    private static StateManager instance;
    private final Context context;

    private StateManager(Context context) {
        this.context = context;
    }

    /** The first call's context is kept. */
    public static synchronized StateManager getInstance(Context context) {
        if (instance == null) {
            instance = new StateManager(context);
        }
        return instance;
    }

    /** Returns "" when no day is waiting to be reported. */
    public String getStoredData() {
        JSONArray days = new JSONArray();
        JSONObject json = new JSONObject();
        try {
            for (String name : RecordStore.getInstance(null).getNames()) {
                String record = DailyUsageTracker.readSessionKey(name);
                if (!record.isEmpty()) {
                    days.put(new JSONObject(record));
                }
            }
            if (days.length() == 0) {
                return "";
            }
            RemoteConfig rc = RemoteConfig.getInstance();
            json.put(rc.getString(5102), "1");
            json.put(rc.getString(5111), ClientInfo.getClientId(context));
            json.put(rc.getString(5104), DeviceIdHelper.getDeviceId(context));
            json.put(rc.getString(5147), TimestampStore.getStoredKey());
            json.put(rc.getString(5167), days);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    public void clearStoredData() {
        for (String name : RecordStore.getInstance(null).getNames()) {
            DailyUsageTracker.clearRecord(name);
        }
        RecordStore.getInstance(null).clear();
    }
}
