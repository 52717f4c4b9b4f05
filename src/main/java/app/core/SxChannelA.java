package app.core;

/** A channel of a two-channel model, without geometry of its own. */
public class SxChannelA extends ParamSource {
    public SxChannelA(String name) {
        super(name);
    }
}
