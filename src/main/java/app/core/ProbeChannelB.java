package app.core;

/** A channel of a two-channel model, without geometry of its own. */
public class ProbeChannelB extends ParamSource {
    public ProbeChannelB(String name) {
        super(name);
    }
}
