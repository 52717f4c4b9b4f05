package app.core;

/** A channel of a two-channel model, without geometry of its own. */
public class UxChannelB extends ParamSource {
    public UxChannelB(String name) {
        super(name);
    }
}
