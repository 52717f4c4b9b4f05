/*
 * Returns the system screen brightness setting read through the activity's content resolver, or 0
 * when the read throws, for example because the setting is absent.
 */
package com.mimero.smartvus3;

import android.app.Activity;
import android.content.ContentResolver;
import android.provider.Settings;

public class ScreenBrightnessReader {
    public static int getScreenBrightness(Activity activity) {
        int nowBrightnessValue = 0;
        ContentResolver resolver = activity.getContentResolver();
        try {
            nowBrightnessValue = Settings.System.getInt(
                    resolver, Settings.System.SCREEN_BRIGHTNESS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return nowBrightnessValue;
    }
}
