package app.core;

/** A channel of a two-channel model, without geometry of its own. */
public class Sx1csChannelA extends ParamSource {
    public Sx1csChannelA(String name) {
        super(name);
    }
}
