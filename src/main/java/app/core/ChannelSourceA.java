package app.core;

/** A channel of a two-channel model; the code gives it no geometry of its own. */
public class ChannelSourceA extends ParamSource {
    public ChannelSourceA(String name) {
        super(name);
    }
}
