package app.core;

/** A channel of a two-channel model, without geometry of its own. */
public class ChannelSourceA extends ParamSource {
    public ChannelSourceA(String name) {
        super(name);
    }
}
