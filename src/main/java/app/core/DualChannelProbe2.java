package app.core;

public class DualChannelProbe2 extends BaseProbe {
    /**
     * Names not starting with "KX-1CT " skip channel setup. The channel names insert A or B before
     * the first space, so "KX-1CT 5" gives "KX-1CTA 5" and "KX-1CTB 5". The split index is looked
     * up in name and applied to probeName.
     */
    public DualChannelProbe2(String probeName) {
        super(probeName);
        if (!probeName.startsWith("KX-1CT ")) {
            return;
        }

        setTag("KXA");
        int split = name.indexOf(" ");
        String nameA = probeName.substring(0, split) + "A" + probeName.substring(split);
        String nameB = probeName.substring(0, split) + "B" + probeName.substring(split);
        primaryChannel = new ChannelProbeA(nameA);
        secondaryChannel = new ChannelProbeB(nameB);
        setValue(0);
    }

    @Override
    public boolean isDualChannel() {
        return true;
    }

    @Override
    public boolean isMultiplexed() {
        return true;
    }

    /**
     * Settings come from a fresh session of the active model, and the frame size is half its
     * dataWidth.
     */
    @Override
    public FrameResult createSession() {
        ChannelSettings frame = new ChannelSettings();
        ChannelSettings settings = (ChannelSettings) activeModel.createSession();
        frame.config = settings.config;
        frame.filter = settings.filter;
        frame.decoder = settings.decoder;
        frame.encoder = settings.encoder;
        frame.setOffset(settings.getOffset());
        frame.probe = this;
        frame.setSize(activeModel.settings.dataWidth / 2);
        return frame;
    }

    /**
     * The copy carries over this probe's value and channel A's value, where it has channels.
     * Channel A is applied before the copy's own value is set.
     */
    @Override
    public ProbeState copy() {
        BaseProbe copy = new DualChannelProbe2(name);
        copy.lastValue = lastValue;
        if (primaryChannel != null) {
            ChannelProbeA targetA = (ChannelProbeA) copy.primaryChannel;
            targetA.setValue(((ChannelProbeA) primaryChannel).lastValue);
            targetA.apply();
        }
        copy.setValue(lastValue);
        return copy;
    }
}
