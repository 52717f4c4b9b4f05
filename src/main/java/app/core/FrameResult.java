package app.core;

/**
 * A session with one probe: start() opens the DeviceConnection (5002 lines, 5003 status), whose
 * sender thread hands line data to onReceive and status packets to parseHeaderFlags, and whose
 * poll thread sends what encodeFrame returns. Finished frames go to the monitor as DeviceEvents.
 * <p>
 * Status and commands share one form: the 4-byte mode packet 5A A5 (byte 2 bit 0: scanning) and
 * the 16-byte global table 5F F5 (byte 6: gain in dB, byte 8: depth index, byte 10: Wi-Fi
 * channel). A local change is sent five times, the mode packet only when the freeze was toggled;
 * the probe's status is taken over only while nothing is left to send, so it never undoes a change
 * on its way.
 */
public class FrameResult {
    public ProbeState probe;
    public DeviceMonitor monitor;
    public FrameBuffer buffer;
    protected DeviceConnection connection;
    protected boolean scanning;
    protected int gain = 60;
    protected int depth;
    protected int channel;
    protected int size;
    protected volatile int pending;
    /** Ticks left to send the freeze switch: only a freeze the user toggled goes to the probe. */
    protected volatile int modePending;

    public void start() {
        if (buffer == null) {
            buffer = new FrameBuffer(probe.settings.dataWidth, 0);
        }
        connection = createConnection();
        connection.startPolling();
    }

    protected DeviceConnection createConnection() {
        return new DeviceConnection(this);
    }

    public void stop() {
        if (connection != null) {
            connection.stopPolling();
        }
        connection = null;
    }

    public boolean isActive() {
        return connection != null && connection.isConnected();
    }

    /** Line data from 5002: each frame is complete when the next frame's first line arrives. */
    public void onReceive(byte[] data) {
        int state;
        while ((state = buffer.feed(data)) != 0) {
            if (state >= 2 && monitor != null) {
                monitor.notifyDataReceived(createEvent());
            }
            data = new byte[0];
        }
    }

    protected DeviceEvent createEvent() {
        DeviceEvent event = new DeviceEvent();
        fillEvent(event);
        return event;
    }

    protected void fillEvent(ScanState event) {
        event.data = buffer.getPrimaryFrame();
        event.frameCount = gain;
        event.bitDepth = depth;
        event.settings = probe;
        event.timestamp = buffer.timestamp;
    }

    /** Status from 5003: one read may hold several packets; one cut off at its end is skipped. */
    public void parseHeaderFlags(byte[] data) {
        for (int i = 0; i + 4 <= data.length; i++) {
            if (data[i] == 0x5A && data[i + 1] == (byte) 0xA5) {
                readMode(data, i);
                i += 3;
            } else if (data[i] == 0x5F && data[i + 1] == (byte) 0xF5 && i + 16 <= data.length) {
                if (pending == 0) {
                    readTable(data, i);
                }
                i += 15;
            }
        }
    }

    protected void readMode(byte[] packet, int at) {
        if (modePending == 0) {
            setScanning((packet[at + 2] & 1) != 0);
        }
    }

    protected void readTable(byte[] table, int at) {
        gain = table[at + 6] & 255;
        depth = table[at + 8] & 3;
        channel = table[at + 10] & 255;
        probe.channel = channel;
    }

    protected void writeTable(byte[] table, int at) {
        table[at] = 0x5F;
        table[at + 1] = (byte) 0xF5;
        table[at + 6] = (byte) gain;
        table[at + 8] = (byte) depth;
        table[at + 10] = (byte) channel;
    }

    protected void setScanning(boolean scanning) {
        if (this.scanning != scanning) {
            this.scanning = scanning;
            if (monitor != null) {
                monitor.notifyToggle(scanning);
            }
        }
    }

    /**
     * Connection up or down, as DeviceConnection sees it. A lost probe no longer scans: the screen
     * hears that first, and the probe's status tells "scanning" again when it returns.
     */
    public void restore(boolean connected) {
        if (!connected) {
            setScanning(false);
        }
        if (monitor != null) {
            monitor.notifyStatus(connected);
        }
    }

    /** What the poll thread sends on 5003 at each 100 ms tick: the session's state, while changed. */
    public byte[] encodeFrame(int tick) {
        if (pending <= 0) {
            return null;
        }
        pending--;
        boolean mode = modePending > 0;
        byte[] out = new byte[mode ? 20 : 16];
        if (mode) {
            modePending--;
            out[0] = 0x5A;
            out[1] = (byte) 0xA5;
            out[2] = (byte) (scanning ? 1 : 0);
        }
        writeTable(out, mode ? 4 : 0);
        return out;
    }

    protected void changed() {
        pending = 5;
    }

    /**
     * The freeze switch as the screens read it: true while the probe scans (they show LIVE, keep
     * the screen on and hold back the settings), false while its image stands still.
     */
    public boolean isFrozen() {
        return scanning;
    }

    public void toggleFreeze() {
        modePending = 5;
        changed();
        setScanning(!scanning);
    }

    public int getDepth() {
        return depth;
    }

    public int getGain() {
        return gain;
    }

    public void setGain(int gain) {
        this.gain = Math.max(0, Math.min(100, gain));
        changed();
    }

    public void increaseGain() {
        setGain(gain + 3);
    }

    public void decreaseGain() {
        setGain(gain - 3);
    }

    /** Sessions that take a gain in steps of 1 and a Wi-Fi mode. */
    public boolean isAdvanced() {
        return false;
    }

    public void setChannel(int channel) {
        this.channel = channel;
        changed();
    }

    public void setSize(int size) {
        this.size = size;
    }

    /** A live session; playback of kept frames is the screen's. */
    public boolean isPlaying() {
        return false;
    }

    public void nextFrame() {
    }

    public void previousFrame() {
    }
}
