package app.core;

/** A channel of a two-channel model, without geometry of its own. */
public class ChannelProbeZ extends ParamSource {
    public ChannelProbeZ(String name) {
        super(name);
    }
}
