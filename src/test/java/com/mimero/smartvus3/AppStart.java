package com.mimero.smartvus3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.mimero.smartvus.cn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;

import app.core.DeviceMonitor;

/**
 * The app's start, as tools/start.sh runs it (not a test: surefire's default includes leave it
 * out). The launcher activity comes up as Android would start it, the consent dialog is agreed
 * to, the main screen runs live on the stand-in probe for some seconds, and target/start/ gets a
 * PNG of each screen and a log of what it showed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    /**
     * Output folder, relative to the working directory; mkdirs creates it when it is missing.
     */
    static final File OUT = new File("target/start");

    @Test
    @Config(qualifiers = "xlarge-land")
    public void tablet() throws Exception {
        run("tablet");
    }

    @Test
    @Config(qualifiers = "normal-port")
    public void phone() throws Exception {
        run("phone");
    }

    void run(String screen) throws Exception {
        System.setProperty("probe.address", "127.0.0.1");
        OUT.mkdirs();
        // This is the same intent a home screen would send to start the app.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Robolectric.buildActivity(WelcomeActivity.class, launch).setup();
        // Clicking agree is expected to start the next activity, which is read back on the next
        // line.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_agree).performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Long.getLong reads a system property, so the default run lasts 8 × 1000 = 8000 ms.
        long end = System.currentTimeMillis() + Long.getLong("start.seconds", 8) * 1000;
        while (System.currentTimeMillis() < end) {
            // idleFor advances the looper's clock by 50 ms, while the real sleep lets background
            // threads make progress in wall-clock time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        File png = new File(OUT, screen + ".png");
        save(main, png);
        DeviceMonitor monitor = DeviceMonitor.getInstance(null);
        // The writer appends, so the tablet and phone runs each add their own line.
        try (FileWriter log = new FileWriter(new File(OUT, "start.log"), true)) {
            // The line records the fragment shown, the probe's name or "none", the number of kept
            // frames and the viewer class.
            log.write(screen + ": screen " + main.getFragmentManager().findFragmentById(R.id.fragment_layout)
                    + ", probe " + (monitor.getCurrentDevice() == null ? "none" : monitor.getCurrentDevice().name)
                    + ", frames kept " + main.recordList.size()
                    + ", viewer " + ScanPanel.getInstance().getClass().getSimpleName()
                    + ", image " + png + "\n");
        }
        // Detection is turned off and the session stopped, so the next run in this JVM starts
        // without them.
        monitor.setDetectionEnabled(false);
        if (monitor.getSession() != null) monitor.getSession().stop();
    }

    /**
     * Draws the window's whole decor view at its laid-out size into an ARGB bitmap. PNG is
     * lossless, so the quality argument of 100 does not change the output.
     */
    static void save(Activity activity, File png) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
