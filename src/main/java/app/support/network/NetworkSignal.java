package app.support.network;

import android.content.Context;
import android.net.wifi.WifiManager;

/** The Wi-Fi signal of the current connection, in dBm (negative while connected). */
public class NetworkSignal {
    public static int getLevel(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifi.getConnectionInfo().getRssi();
    }
}
