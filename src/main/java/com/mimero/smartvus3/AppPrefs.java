package com.mimero.smartvus3;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Every caller gets the same named preferences file.
 */
public class AppPrefs {
    public static SharedPreferences getPrefs(Context context) {
        // Mode 0 is Context.MODE_PRIVATE.
        return context.getSharedPreferences("com.mimero.smartvus3", 0);
    }
}
