/*
 * Returns the app's private SharedPreferences file, opened by the same fixed name on every call.
 */
package com.mimero.smartvus3;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPrefs {
    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("com.mimero.smartvus3", Context.MODE_PRIVATE);
    }
}
