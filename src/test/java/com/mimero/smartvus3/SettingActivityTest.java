/*
 * Opens the settings screen against a fake probe session, which is put into DeviceMonitor's static
 * instance by reflection. It then checks that each control reaches its target: the wheel's channel
 * comes back in the result, the pseudo-colour button sets the ProbeRenderer level, the motor
 * switch reaches the probe and the stored preference, and the offset button updates the stored
 * loin start. tearDown clears the instance again so later tests do not see this monitor.
 */
package com.mimero.smartvus3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.widget.Switch;

import com.mimero.smartvus.cn.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;

import app.core.DeviceMonitor;
import app.core.Preferences;
import app.core.ProbeRenderer;
import app.core.ProbeState;
import app.core.WifiProbe;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    /**
     * Writes the private static field "instance" directly, so the activity finds the monitor this
     * test builds.
     */
    private void setMonitor(DeviceMonitor m) throws Exception {
        Field f = DeviceMonitor.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, m);
    }

    @After
    public void tearDown() throws Exception {
        setMonitor(null);
    }

    @Test
    public void channelPseudoColourMotorAndOffsetReachTheProbeAndComeBack() throws Exception {
        // The anonymous subclass exists only to read motorEnabled through motor(), which the motor
        // switch is expected to clear.
        var probe = new WifiProbe() {
            boolean motor() { return motorEnabled; }
        };
        probe.probe = new ProbeState("SV-3 0001");
        // The double-brace subclass sets the monitor's currentDevice and session to this probe, so
        // the screen sees it as the connected one.
        setMonitor(new DeviceMonitor(null) {{ currentDevice = probe.probe; session = probe; }});
        ProbeRenderer.setLevel(0);
        // With the offset at 2, one press of bais_add is expected to store 2.5, a step of 0.5.
        MainActivity.loinOffset = 2f;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class)
                .putExtra("channel", 6).putExtra("is5g", false);
        SettingActivity a = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();

        // Turn the wheel two rows on from the probe's channel, as a drag does, and let it settle.
        LoopView wheel = a.findViewById(R.id.setting_wheelview);
        wheel.itemHeight = 20; // Robolectric's legacy Paint measures text 0 high: give the rows a height
        wheel.measure(0, 0);
        // scrollOffset is a distance in pixels, rows times itemScale times itemHeight, so the
        // factor 2 moves the wheel two rows.
        wheel.scrollOffset = (int) (2 * wheel.itemScale * wheel.itemHeight);
        // Drawing on an off-screen bitmap runs the wheel's onDraw with the new offset before the
        // selection is dispatched.
        wheel.draw(new Canvas(Bitmap.createBitmap(wheel.getMeasuredWidth(), wheel.getMeasuredHeight(), Bitmap.Config.ARGB_8888)));
        wheel.dispatchSelected();
        // Idling the main looper 200 ms lets any selection callback posted with a delay up to that
        // long reach the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        ((Switch) a.findViewById(R.id.switch_pseudo)).setChecked(true);
        a.findViewById(R.id.btn_pseudo).performClick();
        // The level was set to 0 before the screen opened, so 2 shows the switch and button took
        // effect.
        assertEquals(2, ProbeRenderer.getLevel());
        ((Switch) a.findViewById(R.id.motor_switch)).setChecked(false);
        assertFalse(probe.motor());
        // The default of true makes this fail if the key was never written.
        assertFalse(AppPrefs.getPrefs(a).getBoolean("enableMotorLE", true));
        a.findViewById(R.id.bais_add).performClick();
        // A delta of 0 means the stored float must be exactly 2.5.
        assertEquals(2.5f, Preferences.getInstance(a).getFloat("LOIN_START", 0), 0);

        a.findViewById(R.id.setting_select).performClick();
        // Two rows past channel 6 is expected to give channel 8 in the result.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The list starts with 5G channel 36 for this probe; the wheel opened on 2.4G channel 6.
        assertEquals(8, shadowOf(a).getResultIntent().getIntExtra("channel", 0));
    }
}
