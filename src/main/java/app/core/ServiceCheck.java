package app.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The service check: on a worker thread, posts this client's id to the service address (the
 * setting SERVICE_ADDRESS, empty by default) and hands the reply to the listener.
 */
public class ServiceCheck {
    public static final String SERVICE_ADDRESS = "SERVICE_ADDRESS";

    public interface ResultListener {
        void onResult(String result);
    }

    public static void request(final ResultListener listener) {
        new Thread() {
            @Override
            public void run() {
                Preferences prefs = Preferences.getInstance(null);
                JSONObject body = new JSONObject();
                try {
                    body.put(RemoteConfig.getInstance().getString(5111), ClientInfo.getClientId(prefs.context));
                    body.put(RemoteConfig.getInstance().getString(5104), DeviceIdHelper.getDeviceId(prefs.context));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                listener.onResult(HttpUtil.postRequest(prefs.getString(SERVICE_ADDRESS, ""), body.toString()));
            }
        }.start();
    }
}
