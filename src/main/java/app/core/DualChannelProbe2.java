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
        channelA = new ChannelProbeA(nameA);
        channelB = new ChannelProbeB(nameB);
        setValue(0);
    }

    @Override
    public boolean supportsDualChannel() {
        return true;
    }

    @Override
    public boolean hasChannelB() {
        return true;
    }

    /**
     * Settings come from a fresh pipeline frame, and the frame size is half the pipeline's
     * dataWidth.
     */
    @Override
    public FrameResult createFrame() {
        FrameCopy frame = new FrameCopy();
        ChannelSettings settings = (ChannelSettings) pipeline.createFrame();
        frame.config = settings.config;
        frame.filter = settings.filter;
        frame.decoder = settings.decoder;
        frame.encoder = settings.encoder;
        frame.setOffset(settings.getOffset());
        frame.probe = this;
        frame.setSize(pipeline.settings.dataWidth / 2);
        return frame;
    }

    /**
     * The copy carries over this probe's value and channel A's value. Channel A is applied before
     * the copy's own value is set.
     */
    @Override
    public ProbeInstance duplicate() {
        BaseProbe copy = new DualChannelProbe2(name);
        copy.lastValue = lastValue;
        ChannelProbeA targetA = (ChannelProbeA) copy.channelA;
        targetA.setValue(((ChannelProbeA) channelA).lastValue);
        targetA.apply();
        copy.setValue(lastValue);
        return copy;
    }
}
