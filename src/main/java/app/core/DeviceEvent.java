package app.core;

/**
 * One finished frame as the session reports it (message 8006): the frame's lines, the gain in dB
 * (frameCount), the depth index (bitDepth), the model (settings) and the time of its first line.
 */
public class DeviceEvent extends ScanState {
    /**
     * The frame's bytes are the event's own and go with it once nothing holds it, so there is
     * nothing to hand back.
     */
    public void release() {
    }
}
