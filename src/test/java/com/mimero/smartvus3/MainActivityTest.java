package com.mimero.smartvus3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;

import com.mimero.smartvus.cn.R;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.core.DeviceEvent;
import app.core.DeviceMonitor;
import app.core.FrameResult;
import app.core.ProbeState;

/** The main screen with the stand-in probe: start, live image, freeze, gain, ruler, layouts. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static Process probe;
    ActivityController<MainActivity> controller;

    @BeforeClass
    public static void startProbe() throws Exception {
        System.setProperty("probe.address", "127.0.0.1");
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        probe = new ProcessBuilder(java, "stubs/probe/StandInProbe.java", "SS-1S").inheritIO().start();
    }

    @AfterClass
    public static void stopProbe() {
        probe.destroy();
    }

    /** Each test starts the app afresh: no monitor is left from the one before. */
    @After
    public void tearDown() throws Exception {
        controller.pause().stop().destroy();
        DeviceMonitor monitor = DeviceMonitor.getInstance(null);
        monitor.setDetectionEnabled(false);
        if (monitor.getSession() != null) monitor.getSession().stop();
        Field f = DeviceMonitor.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /** Launcher activity, consent, main screen, until a frame of the probe is on screen. */
    MainActivity startLive() throws InterruptedException {
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_agree).performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        MainActivity a = controller.get();
        waitFor("a live image", () -> a.recordList.size() > 1 && ScanPanel.getInstance() instanceof GeneralViewer
                && ScanPanel.getInstance().imageView.bitmap != null);
        return a;
    }

    Fragment shown(MainActivity a) {
        shadowOf(Looper.getMainLooper()).idle();
        return a.getFragmentManager().findFragmentById(R.id.fragment_layout);
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletFreezeGainAndRulerActOnTheLiveImage() throws Exception {
        MainActivity a = startLive();
        assertTrue(shown(a) instanceof PregnancyFragment);
        FrameResult session = DeviceMonitor.getInstance(null).getSession();
        GeneralViewer viewer = (GeneralViewer) ScanPanel.getInstance();

        int gain = session.getGain();
        a.gainAddTap.performClick();
        waitFor("the gain on the image", () -> viewer.gainLabel.getText().toString().contains((gain + 3) + "dB"));

        a.freezeButton.performClick();
        waitFor("the freeze", () -> !a.frozen && a.rulerView.isEnabled());
        int kept = a.recordList.size();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(kept, a.recordList.size());

        a.rulerView.moveTo(0, false, true);
        assertSame(a.recordList.get(0), MainActivity.currentRecord);
        assertEquals("1/" + kept, viewer.frameCountText.getText().toString());
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletSwapsBandFragmentsWithTheModel() throws Exception {
        MainActivity a = startLive();
        a.probeListener.onProbeChanged(new ProbeState("SU-1 0001"));
        assertTrue(shown(a) instanceof LoginFragment);

        DeviceEvent frame = new DeviceEvent();
        frame.settings = new ProbeState("SF-1 0001");
        a.probeListener.onRecordReceived(frame);
        assertTrue(shown(a) instanceof PregnancyFragment);
        assertEquals(14, a.bandLevel);
        assertSame(frame, MainActivity.currentRecord.frame);
    }

    @Test
    @Config(qualifiers = "normal-port")
    public void phoneRotatesThroughItsThreeFragments() throws Exception {
        MainActivity a = startLive();
        assertTrue(shown(a) instanceof PortraitFragment);
        a.rotateButton.performClick();
        assertTrue(shown(a) instanceof Landscape90Fragment);
        a.rotateButton.performClick();
        assertTrue(shown(a) instanceof Landscape270Fragment);
        a.rotateButton.performClick();
        assertTrue(shown(a) instanceof PortraitFragment);
        assertNotNull(ScanPanel.getInstance().imageView.bitmap);
    }
}
