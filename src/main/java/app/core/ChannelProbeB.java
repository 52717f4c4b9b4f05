package app.core;

/** A channel of a two-channel model, without geometry of its own. */
public class ChannelProbeB extends ParamSource {
    public ChannelProbeB(String name) {
        super(name);
    }
}
