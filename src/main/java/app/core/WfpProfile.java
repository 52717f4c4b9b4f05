package app.core;

/**
 * Preset for the "WFP" profile. Sizes, zooms and levels each fill their indices 0 to 3.
 */
public class WfpProfile extends ConfiguredProbe {
    public WfpProfile(String name) {
        super(name);
        this.setProfileTag("WFP");
        this.settings.frequency = 100000f;
        this.settings.clockFrequency = ProbeState.toFrequency(38.4f);
        this.settings.enabled = true;
        this.settings.gain = 38.4f;
        this.settings.depth = 128;
        this.settings.width = 512;
        this.settings.sizes[0] = 512;
        this.settings.sizes[1] = 512;
        this.settings.sizes[2] = 395;
        this.settings.sizes[3] = 512;
        this.settings.zooms[0] = 45;
        this.settings.zooms[1] = 60;
        this.settings.zooms[2] = 80;
        this.settings.zooms[3] = 120;
        this.settings.gainFactor = PresetRegistry.getInstance().scale(1.1f);
        this.settings.threshold = 50000000f;
        this.settings.levels[0] = 6;
        this.settings.levels[1] = 8;
        this.settings.levels[2] = 13;
        this.settings.levels[3] = 15;
    }

    @Override
    public FrameResult createSession() {
        // Every call builds a new session with its own link and callbacks, so two sessions never
        // share a link.
        WfpSession session = new WfpSession();
        session.owner = this;
        ProbeLink link = new ProbeLink(session);
        link.setCallbacks(new ProbeCallbacks());
        link.setAddress("203.0.113.1");
        session.attachLink(link);
        // The window is half the depth. The depth of 128 set above gives 64.
        session.setWindowSize(this.settings.depth / 2);
        return session;
    }

    @Override
    public boolean isSupported() {
        return true;
    }
}
