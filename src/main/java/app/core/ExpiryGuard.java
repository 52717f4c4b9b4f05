package app.core;

import android.app.Activity;

/** Locks (or unlocks) the app once its expiry date has passed, starting with the given activity. */
public class ExpiryGuard {
    public static void lock(Activity activity, boolean locked) {
        ActivityGuard.locked = locked;
        ActivityGuard.apply(activity);
    }
}
