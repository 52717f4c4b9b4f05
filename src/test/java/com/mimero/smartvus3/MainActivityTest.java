/*
 * Drives the app's main screen end to end under Robolectric, against a probe that runs as a
 * separate Java process speaking over the loopback address. Each scenario goes through start or
 * startLive, then polls with waitFor, because frames and state changes arrive on background
 * threads and reach the UI only when the main looper is advanced. The probe process, the activity
 * controller and the DeviceMonitor singleton are shared between steps and torn down after each
 * test, so that no connection or static record leaks into the next one. The scenarios cover tablet
 * and phone layouts, freeze and replay, gain, settings results, the advanced Wi-Fi dialog,
 * measuring, fragment swaps by model, the enhance panel and the no-probe pages.
 */
package com.mimero.smartvus3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.mimero.smartvus.cn.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.core.DeviceEvent;
import app.core.DeviceMonitor;
import app.core.FrameResult;
import app.core.PacketParser;
import app.core.ProbeState;

/** The main screen with the stand-in probe: start, live image, freeze, gain, ruler, layouts. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The probe process started by switchProbeOn; null in tests that never start one, which
     * tearDown checks before destroying it.
     */
    Process probe;
    /**
     * Set by start or directly by a test, and handed to closeMainScreen in tearDown, so every test
     * must assign it.
     */
    ActivityController<MainActivity> controller;

    /** Each test starts the app afresh: no monitor or shown record is left from the one before. */
    @After
    public void tearDown() throws Exception {
        // The probe is killed before the screen closes, so the monitor stops receiving frames
        // while the activity is being destroyed.
        if (probe != null) probe.destroy();
        closeMainScreen(controller);
    }

    /** Ends a main screen and its probe monitor, so that the next test starts the app afresh. */
    static void closeMainScreen(ActivityController<MainActivity> controller) throws Exception {
        // The activity goes through its full lifecycle first; only then are the monitor's
        // detection and session stopped.
        controller.pause().stop().destroy();
        // getInstance(null) returns the existing singleton here; it was built when the activity
        // started.
        DeviceMonitor monitor = DeviceMonitor.getInstance(null);
        monitor.setDetectionEnabled(false);
        if (monitor.getSession() != null) monitor.getSession().stop();
        // Clearing the private static field through reflection makes the next getInstance build a
        // fresh monitor instead of reusing this one.
        Field f = DeviceMonitor.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        // These statics outlive the activity, so they are reset by hand or the next test would see
        // this test's record and patient.
        MainActivity.currentRecord = null;
        MainActivity.patientInfo = new ConfigItem();
    }

    /**
     * Polls the condition every 50 ms for up to 45 s of wall time. Each round advances the paused
     * main looper by 50 ms, so posted UI work runs, and also sleeps 50 ms for real, so the probe
     * process and socket threads make progress. The assertion fails with "waiting for " plus the
     * description once the deadline passes.
     */
    static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 45000; // the probe is found within a few seconds; a busy machine takes longer
        while (!done.getAsBoolean()) {
            assertTrue("waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /** Launcher activity, consent, main screen, then the probe (model [lines [depth]]) is switched on. */
    MainActivity start(String... probeArgs) throws Exception {
        // The launcher runs first because its consent dialog produces the intent that MainActivity
        // is started with.
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_agree).performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        MainActivity a = controller.get();
        // Two seconds of looper time let the screen finish its delayed start-up work before any
        // probe appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The property is set before the probe process starts, so the app looks for the probe on
        // the local machine.
        System.setProperty("probe.address", "127.0.0.1");
        switchProbeOn(probeArgs);
        return a;
    }

    void switchProbeOn(String... probeArgs) throws Exception {
        // Uses the java binary of the JVM running the tests, so the probe source file is launched
        // directly without a separate compile step.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        List<String> command = new ArrayList<>(List.of(java, "stubs/probe/StandInProbe.java"));
        command.addAll(List.of(probeArgs));
        // inheritIO sends the probe's output to the test console; the process handle is kept so
        // tearDown and the lost-probe test can kill it.
        probe = new ProcessBuilder(command).inheritIO().start();
    }

    /** Started with a probe that has an image, until its frames are on screen (frozen is the screen's "probe scanning"). */
    MainActivity startLive() throws Exception {
        MainActivity a = start("SV-2");
        // Live needs all four conditions at once: scanning, more than one frame received, the
        // general viewer in place and a bitmap drawn.
        waitFor("a live image", () -> a.frozen && a.recordList.size() > 1 && ScanPanel.getInstance() instanceof GeneralViewer
                && ScanPanel.getInstance().imageView.bitmap != null);
        return a;
    }

    static void tap(View v) {
        // Real down and up events are sent rather than performClick, so controls that react to
        // touch listeners receive them.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    Fragment shown(MainActivity a) {
        // Fragment replacements are queued; running them first makes findFragmentById return the
        // fragment that was just chosen.
        a.getFragmentManager().executePendingTransactions();
        return a.getFragmentManager().findFragmentById(R.id.fragment_layout);
    }

    /**
     * On a tablet with an SV-2 the pregnancy layout shows a live image, and gain, freeze,
     * screen-on flag, ruler, fling and play are checked against it.
     */
    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletFreezeGainAndRulerActOnTheLiveImage() throws Exception {
        MainActivity a = startLive();
        assertTrue(shown(a) instanceof PregnancyFragment);
        FrameResult session = DeviceMonitor.getInstance(null).getSession();
        GeneralViewer viewer = (GeneralViewer) ScanPanel.getInstance();
        assertEquals(a.getString(R.string.live), viewer.modeText.getText().toString());

        // Gain is read from the session before the tap, so the check proves the tap raised the
        // probe's own value, not only the label.
        int gain = session.getGain();
        tap(a.gainAddTap);
        assertTrue(session.getGain() > gain);
        waitFor("the new gain on the image", () -> viewer.gainLabel.getText().toString().endsWith(session.getGain() + "dB"));

        // While live the window keeps the screen on; after freezing, the flag must be cleared once
        // the idle timer thread has ended.
        int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        assertTrue((a.getWindow().getAttributes().flags & keepOn) != 0);
        a.freezeButton.performClick();
        waitFor("the freeze", () -> !a.frozen && a.rulerView.isEnabled());
        assertEquals(a.getString(R.string.freeze), viewer.modeText.getText().toString());
        Thread idle = a.idleTimerThread; // each interrupt ends one of its 900 one-second sleeps (each one logged)
        PrintStream err = System.err;
        // System.err is swapped for a sink while the thread is interrupted, so its logged
        // interrupts do not flood the output; it is restored right after.
        System.setErr(new PrintStream(OutputStream.nullOutputStream()));
        while (idle.isAlive()) idle.interrupt();
        System.setErr(err);
        shadowOf(Looper.getMainLooper()).idle();
        // Idling runs what the ended timer posted to the UI, which is what clears the flag.
        assertEquals(0, a.getWindow().getAttributes().flags & keepOn);
        Thread.sleep(1000); // frames on their way still land
        shadowOf(Looper.getMainLooper()).idle();
        // The frame count is sampled across a further second; if frames still arrived after the
        // freeze, the two sizes would differ.
        int kept = a.recordList.size();
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(kept, a.recordList.size());

        // Moving the ruler to position 0 selects the first kept frame, which the counter shows as
        // 1 of kept, for example "1/12" when twelve frames were kept.
        a.rulerView.moveTo(0, false, true);
        assertSame(a.recordList.get(0), MainActivity.currentRecord);
        assertEquals("1/" + kept, viewer.frameCountText.getText().toString());
        a.uiHandler.sendEmptyMessage(8193); // a fling on the image: the ruler eases on to the next frame
        waitFor("the next frame", () -> MainActivity.currentRecord == a.recordList.get(1));
        // Play steps through the frames and clears playing when it reaches the last, which is then
        // the current record, shown as, for example, "12/12".
        a.findViewById(R.id.button_play).performClick();
        waitFor("the play to the last frame", () -> !a.playing);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(a.recordList.get(kept - 1), MainActivity.currentRecord);
        assertEquals(kept + "/" + kept, viewer.frameCountText.getText().toString());
    }

    /** Frozen, the settings' result sends a new channel; then the advanced password opens the Wi-Fi mode choice. */
    @Test
    @Config(qualifiers = "xlarge-land")
    public void settingsResultSendsChannelAndWifiModeToTheProbe() throws Exception {
        MainActivity a = startLive();
        a.freezeButton.performClick();
        waitFor("the freeze", () -> !a.frozen);
        ProbeState probe = DeviceMonitor.getInstance(null).getSession().probe;
        // The channel is awaited first because the settings intent carries the probe's current
        // channel, checked as 6 next.
        waitFor("the probe's channel", () -> probe.channel == 6);
        a.wifiLabel.performClick();
        Intent toSettings = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(6, toSettings.getIntExtra("channel", 0));
        // The result intent is a copy of the request with only the channel changed, so the screen
        // sees a new channel, answers with the restart toast and sends it to the probe.
        shadowOf(a).receiveResult(toSettings, Activity.RESULT_OK, new Intent(toSettings).putExtra("channel", 11));
        assertEquals(a.getString(R.string.restart_probe), ShadowToast.getTextOfLatestToast());
        waitFor("the probe on channel 11", () -> probe.channel == 11);
        a.wifiLabel.performClick(); // OK without turning the wheel keeps the probe's channel
        Intent again = shadowOf(a).getNextStartedActivityForResult().intent;
        // A real SettingActivity built from the same intent produces the unchanged-channel result,
        // which the screen answers with a different toast.
        SettingActivity ok = Robolectric.buildActivity(SettingActivity.class, again).setup().get();
        ok.findViewById(R.id.setting_select).performClick();
        // The result code and intent are taken from the setting activity's shadow, so the screen
        // receives exactly what that activity set.
        shadowOf(a).receiveResult(again, shadowOf(ok).getResultCode(), shadowOf(ok).getResultIntent());
        assertEquals(a.getString(R.string.channel_using), ShadowToast.getTextOfLatestToast());

        // The advanced button's result, not a channel change, is what opens the password dialog on
        // the main screen.
        SettingActivity s = Robolectric.buildActivity(SettingActivity.class, toSettings).setup().get();
        s.findViewById(R.id.setting_advanced).performClick();
        shadowOf(a).receiveResult(toSettings, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        Dialog advanced = ShadowDialog.getLatestDialog();
        EditText input = advanced.findViewById(R.id.advanced_setting_input);
        // A wrong password leaves the Wi-Fi mode choice hidden; only the matching text typed next
        // shows it.
        input.setText("wrong");
        advanced.findViewById(R.id.advanced_setting_sure).performClick();
        assertEquals(View.GONE, advanced.findViewById(R.id.wifi_mode_ly).getVisibility());
        input.setText("PROBE");
        advanced.findViewById(R.id.advanced_setting_sure).performClick();
        assertEquals(View.VISIBLE, advanced.findViewById(R.id.wifi_mode_ly).getVisibility());
        assertTrue(((RadioButton) advanced.findViewById(R.id.radio_p2p)).isChecked());
        // Choosing station mode shows a tips dialog and sends the new mode, which the probe's
        // config reports as 1.
        advanced.findViewById(R.id.radio_wifi).performClick();
        TextView tips = ShadowDialog.getLatestDialog().findViewById(R.id.set_wifi_mode_tips_tv);
        assertEquals(a.getString(R.string.to_setting_connect_probe), tips.getText().toString());
        waitFor("the probe in station mode", () -> probe.getConfig().wifiMode == 1);
    }

    /** The probe lost while live: the screen no longer scans; back, it is live and Freeze and Gain work again. */
    @Test
    @Config(qualifiers = "xlarge-land")
    public void probeLostAndBackIsLiveAgain() throws Exception {
        MainActivity a = startLive();
        // Killing the probe process cuts the connection the monitor was reading frames from.
        probe.destroy();
        waitFor("the probe lost", () -> !a.probeConnected);
        // Once the probe is lost the screen no longer counts as scanning, while its idle timer
        // thread still exists.
        assertFalse(a.frozen);
        assertNotNull(a.idleTimerThread);
        // A new probe process with the same model is found again without restarting the screen;
        // the live state and an enabled gain control show it.
        switchProbeOn("SV-2");
        waitFor("the live image again", () -> a.frozen && a.gainAddTap.isEnabled());
        FrameResult session = DeviceMonitor.getInstance(null).getSession();
        int gain = session.getGain();
        tap(a.gainAddTap);
        assertTrue(session.getGain() > gain);
        a.freezeButton.performClick();
        waitFor("the freeze", () -> !a.frozen);
    }

    /** A frozen SU-1 frame from the probe, at its 140 mm depth, gives backfat and loin lines; saved as a result. */
    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletMeasuresAnSu1FrameFromTheProbe() throws Exception {
        // The extra arguments give the probe's lines and depth, in the order start's comment names
        // them.
        MainActivity a = start("SU-1", "128", "1");
        waitFor("a live image", () -> a.frozen && a.recordList.size() > 1 && ScanPanel.getInstance().imageView.bitmap != null);
        // An SU-1 selects the login fragment instead of the pregnancy one.
        assertTrue(shown(a) instanceof LoginFragment);
        a.freezeButton.performClick();
        waitFor("the freeze", () -> !a.frozen);
        a.findViewById(R.id.button_measure).performClick();
        a.measureView.findViewById(R.id.measure_loin).performClick();
        CurveTrace trace = MainActivity.currentRecord.trace;
        // The loin trace must find the upper line below the lower one and a baseline above zero
        // before saving.
        assertTrue(trace.getUpperBound() > trace.getLowerBound() && trace.getBaseline() > 0);
        MainActivity.patientInfo.setName("A12");
        a.findViewById(R.id.button_save_database).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The stored record keeps the same baseline as the trace on screen, compared exactly with
        // a delta of 0.
        assertEquals(trace.getBaseline(), a.measureStoreDb.getRecords().get(0).trace.getBaseline(), 0);
    }

    /** An SS-1SA is band 14: Measure opens its backfat trace, two lines, at once. */
    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletMeasuresBackfatOnAnSs1saFrame() throws Exception {
        // Same lines and depth as the SU-1 test, but this model maps to a different band and trace
        // mode.
        MainActivity a = start("SS-1SA", "128", "1");
        waitFor("a live image", () -> a.frozen && a.recordList.size() > 1 && ScanPanel.getInstance().imageView.bitmap != null);
        a.freezeButton.performClick();
        waitFor("the freeze", () -> !a.frozen);
        a.findViewById(R.id.button_measure).performClick();
        // For this model, Measure goes straight to trace mode 3 without choosing a measure in the
        // panel.
        assertEquals(14, a.bandLevel);
        assertEquals(3, MainActivity.currentRecord.trace.getMode());
    }

    /**
     * Fragment choice follows the model name from both a probe change and a received frame, with
     * no real probe switch needed.
     */
    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletSwapsBandFragmentsWithTheModel() throws Exception {
        MainActivity a = startLive();
        DeviceEvent live = (DeviceEvent) MainActivity.currentRecord.frame;
        // A probe change alone, with no new frame, already swaps the tablet layout to the login
        // fragment.
        a.probeListener.onProbeChanged(new ProbeState("SU-1 0001"));
        assertTrue(shown(a) instanceof LoginFragment);

        // The new frame reuses the live frame's data and time, so only the model name differs from
        // what was on screen.
        DeviceEvent frame = new DeviceEvent();
        frame.data = live.data;
        frame.timestamp = live.timestamp;
        // The settings are copied before renaming, so the live frame's settings keep the old name.
        frame.settings = live.settings.copy();
        frame.settings.name = "SF-1 0001";
        // A frame whose model name is SF-1 switches the band to 14 and brings back the pregnancy
        // fragment.
        a.probeListener.onRecordReceived(frame);
        Fragment band14 = shown(a);
        assertTrue(band14 instanceof PregnancyFragment);
        assertEquals(14, a.bandLevel);
        // The fragment holds a record wrapping this very frame, not a copy of it.
        assertSame(frame, ((PregnancyFragment) band14).record.frame);
    }

    /** On a phone an SS-1S starts with enhance 1, range 70, focus 2; the panel changes them. */
    @Test
    @Config(qualifiers = "normal-port")
    public void enhancePanelSetsTheProbesImaging() throws Exception {
        MainActivity a = start("SS-1S");
        waitFor("the probe", () -> a.probeConnected);
        // On this model the session is a PacketParser, which exposes enhance, range, focus,
        // harmonic and gray levels.
        PacketParser session = (PacketParser) DeviceMonitor.getInstance(null).getSession();
        assertEquals(1, session.getEnhance());
        assertEquals(70, session.getDynamicRange());
        assertEquals(2, session.getFocus());
        a.enhanceLayout.performClick();
        View panel = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // One click on the focus item raises the focus from 2 to 3 and the label shows the
        // session's value.
        panel.findViewById(R.id.enhance_fcous).performClick();
        assertEquals(3, session.getFocus());
        assertEquals("" + session.getFocus(), a.focusLabel.getText().toString());
        panel.findViewById(R.id.enhance_harmonic).performClick();
        assertEquals(session.isHarmonic() ? "ON" : "OFF", a.harmonicLabel.getText().toString());
        // Reset sets each of the 8 gray levels back to 127.
        panel.findViewById(R.id.enhance_reset).performClick();
        for (int i = 0; i < 8; i++) assertEquals(127, session.getGrayLevel(i));
    }

    /** No probe, only approximate location held: the location tips on start, the Wi-Fi settings button, the about popup's pages. */
    @Test
    @Config(qualifiers = "xlarge-land")
    public void locationTipsWifiButtonAndAboutOpenTheirPages() {
        // Both location providers are off while the coarse permission is held, which makes the
        // screen show its location tips dialog at start.
        LocationManager location = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // The screen is built directly, without the launcher or a probe process, so no connection
        // is made.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = controller.get();
        // The tip's open button sends the user to the system location settings.
        ShadowDialog.getLatestDialog().findViewById(R.id.wifi_permission_open).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        a.wifiButton.performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        // The about popup's two items start the same page with a different USER_PRIVACY extra,
        // "User" or "Privacy".
        a.findViewById(R.id.main_about).performClick();
        View about = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        about.findViewById(R.id.about_user).performClick();
        assertEquals("User", shadowOf(a).getNextStartedActivity().getStringExtra("USER_PRIVACY"));
        about.findViewById(R.id.about_privacy).performClick();
        assertEquals("Privacy", shadowOf(a).getNextStartedActivity().getStringExtra("USER_PRIVACY"));
    }

    /**
     * On a phone the rotate button cycles portrait, then 90, then 270 and back to portrait, and
     * the image is drawn again in portrait.
     */
    @Test
    @Config(qualifiers = "normal-port")
    public void phoneRotatesThroughItsThreeFragments() throws Exception {
        MainActivity a = startLive();
        assertTrue(shown(a) instanceof PortraitFragment);
        // Each click replaces the fragment; shown runs the pending transaction before the check.
        a.rotateButton.performClick();
        assertTrue(shown(a) instanceof Landscape90Fragment);
        a.rotateButton.performClick();
        assertTrue(shown(a) instanceof Landscape270Fragment);
        a.rotateButton.performClick();
        assertTrue(shown(a) instanceof PortraitFragment);
        waitFor("the image in portrait", () -> ScanPanel.getInstance().imageView.bitmap != null);
    }
}
