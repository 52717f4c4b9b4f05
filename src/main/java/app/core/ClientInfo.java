/*
 * Joins the package name and its version name with a space.
 */
package app.core;

import android.content.Context;
import android.content.pm.PackageManager;

/** Names this client: the app's package and version. */
public class ClientInfo {
    public static String getClientId(Context context) {
        // A failed lookup leaves version empty, so the result ends in a bare space.
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return context.getPackageName() + " " + version;
    }
}
