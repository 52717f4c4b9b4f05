package app.core;

/** A channel of a two-channel model, without geometry of its own. */
public class Sx1csChannelB extends ParamSource {
    public Sx1csChannelB(String name) {
        super(name);
    }
}
