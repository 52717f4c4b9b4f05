package app.core;

/** A channel of a two-channel model, without geometry of its own. */
public class ChannelProbeD extends ParamSource {
    public ChannelProbeD(String name) {
        super(name);
    }
}
