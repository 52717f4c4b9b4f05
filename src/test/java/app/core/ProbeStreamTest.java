/*
 * Runs the full probe path against a separate JVM that executes stubs/probe/StandInProbe.java as
 * model "SV-2", reached on 127.0.0.1. A fresh DeviceMonitor detects it by its beacon, connects,
 * and passes its callbacks into heard and frames. Callbacks only arrive when the test idles the
 * main looper, which waitFor does. The test then freezes the stream and checks that a near-miss
 * beacon datagram is ignored. end turns detection off and stops any session, then kills the probe
 * process and waits for it to exit.
 */
package app.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The stand-in probe (stubs/probe) is found by its beacon, connected, streams frames, and stops. */
@RunWith(RobolectricTestRunner.class)
public class ProbeStreamTest {
    Process standIn;
    DeviceMonitor monitor;
    /**
     * Probe names and "connected"/"scanning" notices, in the order the callbacks gave them.
     */
    final List<String> heard = new ArrayList<>();
    final List<DeviceEvent> frames = new ArrayList<>();

    @After
    public void end() throws InterruptedException {
        // Turning detection off and stopping the session comes before killing the process.
        monitor.setDetectionEnabled(false);
        if (monitor.getSession() != null) monitor.getSession().stop();
        standIn.destroy();
        standIn.waitFor();
    }

    /**
     * Polls every 50 ms for up to 40 s. Because the body runs before the test, waitFor(0) still
     * sleeps once and idles the looper once, which drains callbacks already posted.
     */
    void waitFor(int frameCount) throws InterruptedException {
        long end = System.currentTimeMillis() + 40000;
        do {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        } while (frames.size() < frameCount && System.currentTimeMillis() < end);
    }

    @Test
    public void aProbeFoundAndConnectedStreamsFramesAndFreezes() throws Exception {
        // The monitor built below reads this address, so it has to be set before the monitor
        // exists.
        System.setProperty("probe.address", "127.0.0.1");
        // The java launcher runs a single .java source file directly; the probe's output is sent
        // to a log file instead of this test's console.
        standIn = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/probe/StandInProbe.java", "SV-2").redirectErrorStream(true)
                .redirectOutput(new File("target/stand-in-probe.log")).start();
        DeviceMonitor screens = DeviceMonitor.getInstance(null);
        // Another test's monitor in this JVM would otherwise still hold the beacon port and the
        // probe.
        if (screens != null) {
            // a screen test's monitor stays in this JVM: it lets go of the beacon port and the probe
            screens.setDetectionEnabled(false);
            if (screens.getSession() != null) screens.getSession().stop();
        }
        UsbMonitor.getInstance(RuntimeEnvironment.getApplication());
        monitor = new DeviceMonitor(RuntimeEnvironment.getApplication());
        // Only "SV-2" probes are accepted by this monitor.
        monitor.setSupportedModels(new String[]{"SV-2"});
        monitor.addHandler(new ProbeCallback() {
            @Override public void onProbeChanged(ProbeState probe) { heard.add(probe.name); }
            @Override public void onProbeConnected(boolean success) { heard.add("connected " + success); }
            @Override public void onFreezeChanged(boolean freeze) { heard.add("scanning " + freeze); }
            @Override public void onRecordReceived(DeviceEvent record) { frames.add(record); }
        });
        monitor.setDetectionEnabled(true);
        waitFor(3);
        assertEquals(3, frames.size());
        // The first notice is the probe's name, then the result of the connection.
        assertEquals("SV-2 0001", heard.get(0));
        assertEquals("connected true", heard.get(1));
        DeviceEvent frame = frames.get(2);
        assertSame(monitor.getCurrentDevice(), frame.settings);
        // A frame holds 512 samples for each of the probe's dataWidth beams.
        assertEquals(frame.settings.settings.dataWidth * 512, frame.data.length);
        // frameCount is expected to carry the session's current gain.
        assertEquals(monitor.getSession().getGain(), frame.frameCount);

        monitor.getSession().toggleFreeze();
        // The 1.5 s wait lets frames already in flight arrive before counting. A second wait of 1
        // s must then add none.
        Thread.sleep(1500);
        waitFor(0);
        int count = frames.size();
        Thread.sleep(1000);
        waitFor(0);
        assertEquals(count, frames.size());
        // The freeze is reported as the last notice, "scanning false".
        assertEquals("scanning false", heard.get(heard.size() - 1));

        // a datagram on the beacon port whose header matches in one byte only is not a beacon
        byte[] other = new byte[96];
        other[0] = 0x55;
        byte[] name = "SV-2 0002".getBytes();
        // The name sits at byte 64 of the 96-byte datagram; only byte 0 is set in the header.
        System.arraycopy(name, 0, other, 64, name.length);
        try (DatagramSocket udp = new DatagramSocket()) {
            udp.send(new DatagramPacket(other, other.length, InetAddress.getLoopbackAddress(), 52012));
        }
        Thread.sleep(200);
        // monitor.key still names the first probe, so "SV-2 0002" was not taken as a new beacon.
        assertEquals("SV-2 0001", monitor.key);
    }
}
