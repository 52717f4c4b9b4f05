package app.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.WindowManager;

/**
 * Holds the app's lock (set by ExpiryGuard) on its activities: a locked activity takes no input.
 * attach applies it to the activity and, when watchAll is set, to every activity the app shows
 * later.
 */
public class ActivityGuard {
    static boolean locked;
    private static Application watched;

    public static void attach(Activity activity, boolean watchAll) {
        if (watchAll && watched != activity.getApplication()) {
            watched = activity.getApplication();
            watched.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                public void onActivityResumed(Activity a) { apply(a); }
                public void onActivityCreated(Activity a, Bundle b) {}
                public void onActivityStarted(Activity a) {}
                public void onActivityPaused(Activity a) {}
                public void onActivityStopped(Activity a) {}
                public void onActivitySaveInstanceState(Activity a, Bundle b) {}
                public void onActivityDestroyed(Activity a) {}
            });
        }
        apply(activity);
    }

    static void apply(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (locked) {
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                } else {
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                }
            }
        });
    }
}
