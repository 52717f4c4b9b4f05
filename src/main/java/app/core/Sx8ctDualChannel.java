package app.core;

public class Sx8ctDualChannel extends BaseProbe {
    public Sx8ctDualChannel(String name) {
        super(name);
        if(!name.startsWith("SX-8CT ")) {
            return;
        }

        this.setProfileTag("WXP");
        int spaceIndex = this.probeName.indexOf(" ");
        String nameA = name.substring(0, spaceIndex) + "A" + name.substring(spaceIndex);
        // B replaces the three characters before the space with "1CB". "SX-8CT 3" gives "SX-1CB
        // 3", while A gives "SX-8CTA 3".
        String nameB = name.substring(0, spaceIndex - 3) + "1CB" + name.substring(spaceIndex);
        this.primaryProbe = new ChannelProbeA(nameA);
        this.secondaryProbe = new Sx1csChannelB(nameB);
        this.setActiveChannel(0);
    }

    @Override
    public ProbeInstance duplicate() {
        BaseProbe copy = new Sx8ctDualChannel(this.probeName);
        copy.lastValue = this.lastValue;
        ((ChannelProbeA)copy.primaryProbe).setActiveChannel(((ChannelProbeA)this.primaryProbe).lastValue);
        copy.setActiveChannel(this.lastValue);
        return copy;
    }

    @Override
    public FrameResult createSession() {
        FrameCopy session = new FrameCopy();
        ChannelSettings source = (ChannelSettings)this.parent.createSession();
        session.header = source.header;
        session.filter = source.filter;
        session.decoder = source.decoder;
        session.encoder = source.encoder;
        session.setOffset(source.getOffset());
        session.owner = this;
        session.setWindowSize(this.parent.settings.depth / 2);
        return session;
    }

    @Override
    public boolean isPrimary() {
        return true;
    }

    @Override
    public boolean isSupported() {
        return true;
    }
}
