package app.core;

/**
 * A DeviceConnection to an address its model names (through the probe-address setting).
 */
public class ProbeLink extends DeviceConnection {
    protected ProbeCallbacks callbacks;

    public ProbeLink(FrameResult listener) {
        super(listener);
    }

    public void setAddress(String address) {
        this.address = probeAddress(address);
    }

    public void setCallbacks(ProbeCallbacks callbacks) {
        this.callbacks = callbacks;
    }
}
