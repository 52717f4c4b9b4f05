/*
 * Drives the session classes FrameResult, RawFrameProbe, PacketParser and ProtocolParser directly,
 * with no network. A DeviceMonitor subclass records each frame, freeze notice and message into
 * heard instead of dispatching them. session() wires each parser to a 4-beam probe, that monitor
 * and a FrameBuffer. line() and join() build the byte streams fed to onReceive and
 * parseHeaderFlags. encodeFrame(tick) returns the bytes the session would send on that tick, or
 * null when there is nothing to send.
 */
package app.core;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The session's frame and status parsers, and what it sends the probe. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    final List<Object> heard = new ArrayList<>();
    /**
     * The null context keeps the monitor off any device; the three overrides capture what the
     * session reports.
     */
    final DeviceMonitor monitor = new DeviceMonitor(null) {
        @Override public void notifyDataReceived(DeviceEvent e) { heard.add(e); }
        @Override public void notifyToggle(boolean on) { heard.add("scanning " + on); }
        @Override public void notifyMessage(String text) { heard.add(text); }
    };
    ProbeState probe = new ProbeState("SS-1S 0001");

    <T extends FrameResult> T session(T s) {
        // With 4 beams a frame is four line packets, and its data is 4 × 512 = 2048 bytes.
        probe.settings.dataWidth = 4;
        s.probe = probe;
        s.monitor = monitor;
        s.buffer = new FrameBuffer(4, 0);
        return s;
    }

    /**
     * A 525-byte line packet: the 8 sync bytes, a zero at index 8, the line number at 9, then 512
     * samples at indexes 10 to 521 filled with value, and three zero bytes at the end.
     */
    static byte[] line(int line, int value) {
        byte[] p = new byte[525];
        byte[] sync = {0x5A, (byte) 0xA5, (byte) 0xFF, 0, 0x5A, (byte) 0xA5, (byte) 0xFF, 0};
        System.arraycopy(sync, 0, p, 0, 8);
        p[9] = (byte) line;
        Arrays.fill(p, 10, 522, (byte) value);
        return p;
    }

    /**
     * Concatenates the parts in order by growing the array once per part; with no parts it returns
     * an empty array.
     */
    static byte[] join(byte[]... parts) {
        byte[] out = new byte[0];
        for (byte[] p : parts) {
            int n = out.length;
            out = Arrays.copyOf(out, n + p.length);
            System.arraycopy(p, 0, out, n, p.length);
        }
        return out;
    }

    @Test
    public void framesAreReportedWhenTheNextFrameStarts() {
        FrameResult s = session(new FrameResult());
        // junk before the sync marker, and a packet split over two reads
        byte[] first = join(new byte[]{1, 2, 3}, line(0, 7), line(1, 7), line(2, 7), line(3, 7));
        s.onReceive(Arrays.copyOf(first, 700));
        s.onReceive(Arrays.copyOfRange(first, 700, first.length));
        assertTrue(heard.isEmpty());
        // two frames' ends in one read: both are reported
        s.onReceive(join(line(0, 8), line(1, 8), line(2, 8), line(3, 8), line(0, 9)));
        // line(0, 8) closes frame 7 and line(0, 9) closes frame 8, giving two events from one
        // read.
        assertEquals(2, heard.size());
        DeviceEvent e = (DeviceEvent) heard.get(0);
        assertEquals(4 * 512, e.data.length);
        assertEquals(7, e.data[2047]);
        assertEquals(8, ((DeviceEvent) heard.get(1)).data[0]);
        // A session with no gain set reports 60 here.
        assertEquals(60, e.frameCount);
        assertSame(probe, e.settings);
        assertNotNull(e.timestamp);
    }

    @Test
    public void aFrameMissingALineIsDropped() {
        FrameResult s = session(new FrameResult());
        s.onReceive(join(line(0, 1), line(1, 1), line(3, 1), line(0, 2)));
        assertTrue(heard.isEmpty());
    }

    @Test
    public void statusFromTheProbeIsTakenOverUnlessAChangeIsOnItsWay() {
        FrameResult s = session(new FrameResult());
        byte[] table = new byte[16];
        table[0] = 0x5F; table[1] = (byte) 0xF5; table[6] = 40; table[8] = 2; table[10] = 11;
        // The header's third byte is 1 and is reported as "scanning true"; the 16-byte table
        // follows; the trailing 3 bytes are an incomplete table.
        s.parseHeaderFlags(join(new byte[]{0x5A, (byte) 0xA5, 1, 0}, table, new byte[]{0x5F, (byte) 0xF5, 9}));
        // The same state arriving again produces no second notice.
        s.parseHeaderFlags(new byte[]{0x5A, (byte) 0xA5, 1, 0});
        assertEquals(Arrays.asList("scanning true"), heard);
        // Gain, depth and channel are taken from table bytes 6, 8 and 10.
        assertEquals(40, s.getGain());
        assertEquals(2, s.getDepth());
        assertEquals(11, probe.channel);
        s.setGain(45);
        s.parseHeaderFlags(join(new byte[]{0x5A, (byte) 0xA5, 0, 0}, table));
        assertFalse(s.isFrozen());
        // Gain 45 was set locally and is still pending, so the probe's table value of 40 does not
        // replace it.
        assertEquals(45, s.getGain());
        s.toggleFreeze();
        s.parseHeaderFlags(new byte[]{0x5A, (byte) 0xA5, 0, 0});
        // A pending freeze toggle likewise wins over the probe's header, which still reports 0.
        assertTrue(s.isFrozen());
    }

    @Test
    public void freezeAndGainReachTheProbe() {
        FrameResult s = session(new FrameResult());
        // With no change pending there is nothing to send.
        assertNull(s.encodeFrame(1));
        s.toggleFreeze();
        s.setGain(250);
        s.decreaseGain();
        // Only the freeze change is notified; gain changes produce no notice.
        assertEquals(Arrays.asList("scanning true"), heard);
        byte[] sent = s.encodeFrame(2);
        // The freeze change brings the 4-byte header, then the table marker.
        assertArrayEquals(new byte[]{0x5A, (byte) 0xA5, 1, 0, 0x5F, (byte) 0xF5}, Arrays.copyOf(sent, 6));
        // Byte 10 is table offset 6, the gain byte, which reads 97 after setGain(250) and
        // decreaseGain().
        assertEquals(97, sent[4 + 6]);
        for (int i = 0; i < 4; i++) assertNotNull(s.encodeFrame(3 + i));
        // The changes are sent on ticks 2 to 6, and tick 7 sends nothing.
        assertNull(s.encodeFrame(7));
    }

    @Test
    public void wifiModeMotorAndEnhanceReachTheProbe() {
        WifiProbe w = session(new RawFrameProbe());
        w.setWifiMode(1);
        w.setMotorEnabled(true);
        byte[] sent = w.encodeFrame(1);
        // a setting alone leaves the probe's freeze switch as it is: only the table goes
        assertArrayEquals(new byte[]{0x5F, (byte) 0xF5}, Arrays.copyOf(sent, 2));
        // Wifi mode and motor are at bytes 11 and 12 of the table.
        assertEquals(1, sent[11]);
        assertEquals(1, sent[12]);

        PacketParser p = session(new PacketParser());
        p.setFocus(2);
        p.setDynamicRange(70);
        p.setGrayLevel(33, 7);
        // PacketParser sends nothing on tick 1 but a 32-byte packet on tick 5.
        assertNull(p.encodeFrame(1));
        sent = p.encodeFrame(5);
        assertEquals(32, sent.length);
        assertArrayEquals(new byte[]{0x58, (byte) 0x85}, Arrays.copyOf(sent, 2));
        assertEquals(2, sent[4]);
        assertEquals(70, sent[5]);
        // Byte 27 is offset 11 of the second 16-byte half and holds the first gray-level argument.
        assertEquals(33, sent[16 + 11]);
        p.onReceive(join(line(0, 1), line(1, 1), line(2, 1), line(3, 1), line(0, 1)));
        // The event reported for a full frame is a BaseScanner carrying the dynamic range that was
        // set.
        assertEquals(70, ((BaseScanner) heard.get(0)).dynamicRange);
    }

    @Test
    public void protocolParserTellsAFlipOnceAndKeepsPartialPackets() {
        ProtocolParser p = session(new ProtocolParser());
        p.parseHeaderFlags(new byte[]{0x5A, (byte) 0xA5, 0x08, (byte) 0x80, 0x58, (byte) 0x85, 0, 0, 5});
        // Only 5 bytes of the packet have arrived, so nothing is applied yet.
        assertEquals(0, p.primaryBuffer.get(4));
        // These 11 bytes complete the 16-byte packet, and another header with the same flags
        // follows.
        p.parseHeaderFlags(new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x5A, (byte) 0xA5, 0x08, (byte) 0x80});
        // Two headers carried the same flags, but the flip is announced only once.
        assertEquals(Arrays.asList("{'duman_upsidedown':true}"), heard);
        assertEquals(5, p.getMode());
        assertEquals(5, p.primaryBuffer.get(4));

        // in flow mode a channel B packet's flow bytes follow it: a diameter byte of 200 is 20.0
        byte[] flow = new byte[4 + 16 + 8];
        System.arraycopy(new byte[]{0x5A, (byte) 0xA5, 0x0C, 0, 0x59, (byte) 0x95}, 0, flow, 0, 6);
        // The 16-byte channel B packet ends at byte 19, so the flow bytes start at 20.
        flow[20] = 1;
        flow[21] = (byte) 200;
        p.parseHeaderFlags(flow);
        // Mode 7 is expected after this packet.
        assertEquals(7, p.getMode());
        assertTrue(heard.toString(), heard.toString().contains("'vesssel_diameter':20.0,"));
    }
}
