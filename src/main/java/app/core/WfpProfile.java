/*
 * Configures a "WFP" parameter source with fixed geometry, four-entry sample, range and count
 * tables and a palette. It creates sessions that talk through a network link bound to this
 * profile.
 */
package app.core;

public class WfpProfile extends ParamSource {
    public WfpProfile(String name) {
        super(name);
        this.setTag("WFP");
        this.settings.innerRadius = 100000f;
        // angleSpan is converted from 38.4 degrees by toRadians, while offset keeps the plain
        // 38.4.
        this.settings.angleSpan = ProbeState.toRadians(38.4f);
        this.settings.reversed = true;
        this.settings.offset = 38.4f;
        this.settings.dataWidth = 128;
        this.settings.dataHeight = 512;
        this.settings.sampleCounts[0] = 512;
        this.settings.sampleCounts[1] = 512;
        // Index 2 is the only entry with fewer than 512 samples.
        this.settings.sampleCounts[2] = 395;
        this.settings.sampleCounts[3] = 512;
        this.settings.ranges[0] = 45;
        this.settings.ranges[1] = 60;
        this.settings.ranges[2] = 80;
        this.settings.ranges[3] = 120;
        this.settings.palette = PresetRegistry.getInstance().buildPalette(1.1f);
        this.settings.frequency = 50000000f;
        this.settings.counts[0] = 6;
        this.settings.counts[1] = 8;
        this.settings.counts[2] = 13;
        this.settings.counts[3] = 15;
    }

    @Override
    public FrameResult createSession() {
        // The link gets its callbacks and address before it is attached. The size is half of
        // dataWidth, that is 64.
        WfpSession session = new WfpSession();
        session.probe = this;
        ProbeLink link = new ProbeLink(session);
        link.setCallbacks(new ProbeCallbacks());
        link.setAddress("203.0.113.1");
        session.attachLink(link);
        session.setSize(this.settings.dataWidth / 2);
        return session;
    }

    @Override
    public boolean isSupported() {
        return true;
    }
}
