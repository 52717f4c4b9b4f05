package app.core;

/** A channel of a two-channel model, without geometry of its own. */
public class ChannelSourceB extends ParamSource {
    public ChannelSourceB(String name) {
        super(name);
    }
}
