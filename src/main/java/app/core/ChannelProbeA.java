package app.core;

/** Channel A of the KX-1CT and SX-8CT, itself switched between sub-models by setValue. */
public class ChannelProbeA extends BaseProbe {
    public ChannelProbeA(String name) {
        super(name);
    }

    /** Makes the stored selection active again. */
    public void apply() {
        setValue(lastValue);
    }
}
