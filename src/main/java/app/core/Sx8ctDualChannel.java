/*
 * Models an "SX-8CT " probe as a multiplexed pair of channels. copy rebuilds a probe from its name
 * and carries values over. createSession clones the active model's session settings but binds them
 * to this probe.
 */
package app.core;

public class Sx8ctDualChannel extends BaseProbe {
    public Sx8ctDualChannel(String name) {
        super(name);
        if(!name.startsWith("SX-8CT ")) {
            return;
        }

        this.setTag("WXP");
        int spaceIndex = this.name.indexOf(" ");
        String nameA = name.substring(0, spaceIndex) + "A" + name.substring(spaceIndex);
        // The second name drops the three characters before the space and inserts "1CB": "SX-8CT
        // 5" gives "SX-1CB 5", while the first name is "SX-8CTA 5".
        String nameB = name.substring(0, spaceIndex - 3) + "1CB" + name.substring(spaceIndex);
        this.primaryChannel = new ChannelProbeA(nameA);
        this.secondaryChannel = new Sx1csChannelB(nameB);
        this.setValue(0);
    }

    @Override
    public ProbeState copy() {
        // Building from the name recreates both channels. Only the probe's lastValue and the
        // primary channel's lastValue are then carried over.
        BaseProbe copy = new Sx8ctDualChannel(this.name);
        copy.lastValue = this.lastValue;
        ((ChannelProbeA)copy.primaryChannel).setValue(((ChannelProbeA)this.primaryChannel).lastValue);
        copy.setValue(this.lastValue);
        return copy;
    }

    @Override
    public FrameResult createSession() {
        // Copies config, filter, decoder, encoder and offset from the active model's session. The
        // probe becomes this one, and the size is half the active model's dataWidth, so 128 gives
        // 64.
        ChannelSettings session = new ChannelSettings();
        ChannelSettings source = (ChannelSettings)this.activeModel.createSession();
        session.config = source.config;
        session.filter = source.filter;
        session.decoder = source.decoder;
        session.encoder = source.encoder;
        session.setOffset(source.getOffset());
        session.probe = this;
        session.setSize(this.activeModel.settings.dataWidth / 2);
        return session;
    }

    @Override
    public boolean isMultiplexed() {
        return true;
    }

    @Override
    public boolean isSupported() {
        return true;
    }
}
