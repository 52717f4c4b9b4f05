/*
 * At process start, keeps the application context and resources in statics, initialises
 * Preferences, and caches how many pixels 1 dp and 1 sp take for the static getters. It then
 * decodes eight mipmap images on a separate thread.
 */
package com.mimero.smartvus3;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.util.TypedValue;

import app.core.Preferences;

import com.mimero.smartvus.cn.R;

// 应用程序全局尺寸换算配置

public class MyApplication extends Application {
    private static float dpScale; // 1dp 对应的像素数
    private static Context appContext;
    private static Resources resources;
    /**
     * Pixels per 1 sp, which also includes the user's font scale.
     */
    private static float spScale;
    public static float getDpScale() {
        return dpScale;
    }
    public static float getSpScale() {
        return spScale;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // 保存全局上下文与资源
        appContext = this;
        resources = this.getResources();
        // The settings store is needed before any activity gives a context (RecordDatabase).
        Preferences.init(this);
        // Pixels per 1 dp, e.g. 2.0 on a display with density 2.0.
        float density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0F, resources.getDisplayMetrics());
        dpScale = density;
        // The millimetre conversion result is discarded.
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 1.0F, resources.getDisplayMetrics());
        spScale = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1.0F, resources.getDisplayMetrics());
        // The mask 15 keeps the screen size class bits; the value is not used afterwards.
        int sizeCategory = appContext.getResources().getConfiguration().screenLayout & 15;

        // The decoded bitmaps are not stored, and the thread ends once all eight have been
        // decoded.
        new Thread() {
            @Override
            public void run() {
                super.run();
                BitmapFactory.decodeResource(resources, R.mipmap.shi);
                BitmapFactory.decodeResource(resources, R.mipmap.quan);
                BitmapFactory.decodeResource(resources, R.mipmap.mi);
                BitmapFactory.decodeResource(resources, R.mipmap.cha);
                BitmapFactory.decodeResource(resources, R.mipmap.shi_liang);
                BitmapFactory.decodeResource(resources, R.mipmap.quan_liang);
                BitmapFactory.decodeResource(resources, R.mipmap.mi_liang);
                BitmapFactory.decodeResource(resources, R.mipmap.cha_liang);
            }
        }.start();

    }

}
