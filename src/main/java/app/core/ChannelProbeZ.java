package app.core;

/** A channel of a two-channel model; the code gives it no geometry of its own. */
public class ChannelProbeZ extends ParamSource {
    public ChannelProbeZ(String name) {
        super(name);
    }
}
