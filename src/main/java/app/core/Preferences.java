package app.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings store on its SharedPreferences. MyApplication sets it up at start, so
 * getInstance(null) finds it before any activity gives a context.
 */
public class Preferences {
    private static Preferences instance;
    final Context context;
    private final SharedPreferences prefs;

    private Preferences(Context context) {
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences(this.context.getPackageName(), Context.MODE_PRIVATE);
    }

    /** A store is made once per app; a context of another app (a new test host) gets a new one. */
    public static synchronized void init(Context context) {
        if (context != null && (instance == null || instance.context != context.getApplicationContext())) {
            instance = new Preferences(context);
        }
    }

    public static Preferences getInstance(Context context) {
        init(context);
        return instance;
    }

    public int getInt(String key, int def) { return prefs.getInt(key, def); }
    public void putInt(String key, int value) { prefs.edit().putInt(key, value).apply(); }
    public String getString(String key, String def) { return prefs.getString(key, def); }
    public void putString(String key, String value) { prefs.edit().putString(key, value).apply(); }
    public float getFloat(String key, float def) { return prefs.getFloat(key, def); }
    public void putFloat(String key, float value) { prefs.edit().putFloat(key, value).apply(); }
    public boolean getBoolean(String key, boolean def) { return prefs.getBoolean(key, def); }
    public void putBoolean(String key, boolean value) { prefs.edit().putBoolean(key, value).apply(); }
}
