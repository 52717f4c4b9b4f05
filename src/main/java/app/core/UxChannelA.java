package app.core;

/** Channel A of the UX-8C, itself switched between sub-models by setValue. */
public class UxChannelA extends BaseProbe {
    public UxChannelA(String name) {
        super(name);
    }
}
