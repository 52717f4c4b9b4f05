package app.core;

import java.io.Serializable;

/**
 * A probe model: its name, the image geometry the renderer reads (settings), and what the
 * session learns from the probe. ParamSource is the single-model base, BaseProbe the two-channel
 * one.
 */
public class ProbeState implements Serializable, Cloneable {

    /** Image geometry; the arrays are indexed by the depth index (bitDepth) 0..3. */
    public static class ProbeSettings implements Serializable {
        public float innerRadius;          // mm from the apex to the first sample
        public float angleSpan;            // sector angle in radians
        public boolean reversed;
        public float offset;
        public int dataWidth;              // lines per frame
        public int dataHeight;             // samples per line
        public int[] sampleCounts = new int[4];
        public int[] ranges = new int[4];  // depth shown, in mm
        public int[] palette = new int[256];
        public float frequency;            // sampling clock in Hz
        public int[] counts = new int[4];  // clock divider

        /** Sample rate at a depth index: PolarRenderer takes 780000 / it as mm per sample. */
        public double getResolution(int bitDepth) {
            return frequency / counts[bitDepth];
        }
    }

    /** What the beacon and the status packets report: the source id and the Wi-Fi mode (1 station, 2 P2P). */
    public static class DeviceConfig implements Serializable {
        public int sourceId;
        public int wifiMode;
    }

    /** Level limits of the enhance processing per depth index and channel. */
    public static class ProbeConfig implements Serializable {
        public int bands, channels, lowChannels, shiftCount;
        public float[][] lowLimits = new float[4][2];
        public float[][] highLimits = new float[4][2];
        public int[] shifts = new int[3];
        public float gainStep, gainMax;
    }

    /** Processing settings of the USB models. */
    public static class ProbeInstanceSettings implements Serializable {
        public int channelMode, channelCount, windowSize, stepCount, bufferSize, historySize;
        public int blockSize, blockCount, smoothWindow, phaseCount, tapCount, levelCount;
        public int rateCount, direction, kernelSize;
        public float frequencyScale, rateScale;
        public float[] thresholds = new float[4];
        public int[] frequencies = new int[4], levels = new int[4], rates = new int[4];
        public int[] phaseOffsets = new int[5], offsets = new int[5], gains = new int[3];
        public boolean reverse;
        public boolean enabled;            // the compound (shifted) filters are used
    }

    /** Imaging modes the probe has switched on. */
    public static class State implements Serializable {
        public boolean colorFlowEnabled;
        public boolean pulsedWaveEnabled;
    }

    public String name;
    public ProbeSettings settings = new ProbeSettings();
    public ProbeConfig config = new ProbeConfig();
    public ProbeInstanceSettings channelSettings = new ProbeInstanceSettings();
    public final State state = new State();
    /** Wi-Fi channel and password as the probe reports them. */
    public int channel;
    public String password = "";
    protected String tag = "";
    protected String presets = "";
    protected DeviceConfig deviceConfig;
    protected boolean running;
    protected int level;

    public ProbeState(String name) {
        this.name = name;
    }

    /** Builds the presets' curves before a session starts. */
    public static void initialize() {
        PresetRegistry.getInstance();
    }

    /** Angle of a linear array of this width (mm) drawn as an arc of radius 100000. */
    public static float toRadians(float width) {
        return width / 100000f;
    }

    public String getKey() {
        return name;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /** Gain and zoom per exam type, as single-quoted JSON. */
    public void setPresets(String json) {
        this.presets = json;
    }

    public ProbeSettings getSettings(int bitDepth) {
        return settings;
    }

    public int getWidth() {
        return settings.dataWidth;
    }

    public DeviceConfig getConfig() {
        return deviceConfig;
    }

    public void applyConfig(DeviceConfig config) {
        deviceConfig = config;
    }

    public boolean requiresInitFilters() {
        return channelSettings.enabled;
    }

    /** Frames of an enhance-capable model are shown in the enhance viewer. */
    public boolean isValid() {
        return isEnhanceSupported();
    }

    public boolean isEnhanceSupported() {
        return false;
    }

    /** On a 5 GHz channel (36 and up). */
    public boolean is5G() {
        return channel > 14;
    }

    public boolean isRunning() {
        return running;
    }

    public int getLevel() {
        return level;
    }

    public boolean isSupported() {
        return false;
    }

    protected int getMaxLevel(int page, boolean colorMode) {
        return 0;
    }

    /** The session that talks to this model's probe. */
    public FrameResult createSession() {
        FrameResult session = new FrameResult();
        session.probe = this;
        return session;
    }

    public ProbeState copy() {
        try {
            return (ProbeState) clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
