package app.core;

/** A channel of a two-channel model, without geometry of its own. */
public class ChannelProbeC extends ParamSource {
    public ChannelProbeC(String name) {
        super(name);
    }
}
