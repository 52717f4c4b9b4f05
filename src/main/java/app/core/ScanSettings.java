package app.core;

/**
 * A model with the image-enhance controls: its session is a PacketParser, and its frames are
 * shown in the enhance viewer with the transducer's frequencies.
 */
public class ScanSettings extends WmpProbe {
    /** Transducer frequencies in MHz. */
    public static class Transducer implements java.io.Serializable {
        public float frequency;
        public float harmonicFrequency;
    }

    public final Transducer probe = new Transducer();

    public ScanSettings(String name) {
        super(name);
    }

    @Override
    public boolean isEnhanceSupported() {
        return true;
    }

    @Override
    public FrameResult createSession() {
        return initSession(new PacketParser());
    }
}
