/*
 * Holds the side-label and per-model settings of a one-settings model and builds its session.
 * createSession passes a new ChannelSettings to initSession, which fills every part of it from the
 * factory methods, so a subclass changes a session part by overriding just that factory. The
 * getters read the shared geometry in settings.
 */
package app.core;

/**
 * A model with one set of settings. The USB models draw side labels over the image and build
 * their own filter, overlay and line buffer from these.
 */
public class ParamSource extends ProbeState {
    protected int labelSize;
    protected boolean labelsInverted;
    /**
     * Transient, so these labels are not serialized with the model and come back null after
     * deserialization.
     */
    protected transient AppInitializer.Label leftLabel, rightLabel, centerLabel;
    protected int depth, gain, mode, focus;

    public ParamSource(String name) {
        super(name);
    }

    protected void initViews() {
    }

    protected void setLabelSize(int size) {
        labelSize = size;
    }

    protected void setInverted(boolean inverted) {
        labelsInverted = inverted;
    }

    /**
     * With labelsInverted set, left and right swap, and getLabelRight gives "L".
     */
    protected String getLabelLeft() {
        return labelsInverted ? "R" : "L";
    }

    protected String getLabelRight() {
        return labelsInverted ? "L" : "R";
    }

    protected String getLabelCenter() {
        return "";
    }

    public int getDataWidth() {
        return settings.dataWidth;
    }

    public int getDataHeight() {
        return settings.dataHeight;
    }

    /** Sample rate at depth index i. */
    public float getWeight(int i) {
        // Float division of settings.frequency by counts[i], with i a depth index 0..3; for
        // example a frequency of 40000000 and a count of 8 give 5000000.
        return (float) settings.getResolution(i);
    }

    /**
     * Gives null here, so the session's decoder stays null unless a model overrides this.
     */
    public ProbeChannel createPrinter() {
        return null;
    }

    public RadarFrameFilter createConfig() {
        return new RadarFrameFilter();
    }

    public ImageReverser createOverlay() {
        return new ImageReverser();
    }

    public FrameBuffer createScanner() {
        return new FrameBuffer(settings.dataWidth, 0);
    }

    public int getPaperType() {
        return 0;
    }

    public boolean hasPaperSensor() {
        return false;
    }

    /** The session of a single model: a ChannelSettings with this model's parts. */
    @Override
    public FrameResult createSession() {
        return initSession(new ChannelSettings());
    }

    /**
     * The probe and config are set before the factories run; each factory call makes a new part
     * for this one session.
     */
    protected FrameResult initSession(ChannelSettings session) {
        session.probe = this;
        session.config = config;
        session.filter = createConfig();
        session.decoder = createPrinter();
        session.encoder = createOverlay();
        session.buffer = createScanner();
        return session;
    }

    public int getDepth() {
        return depth;
    }

    public int getGain() {
        return gain;
    }

    public float getFrequency() {
        return settings.frequency;
    }

    public int getMode() {
        return mode;
    }

    public int getFocus() {
        return focus;
    }
}
