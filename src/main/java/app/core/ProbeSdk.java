package app.core;

import android.app.Activity;

/** Registers the host app with the probe SDK: the SDK's settings store on the app's preferences. */
public class ProbeSdk {
    public static void register(Activity activity) {
        Preferences.init(activity);
    }
}
