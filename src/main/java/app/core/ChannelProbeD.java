package app.core;

/** A channel of a two-channel model; the code gives it no geometry of its own. */
public class ChannelProbeD extends ParamSource {
    public ChannelProbeD(String name) {
        super(name);
    }
}
