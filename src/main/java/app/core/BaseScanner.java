package app.core;

/**
 * A frame of an enhance-capable probe, with the enhance settings it was taken with and the
 * marks (depths in mm) the scale shows beside it.
 */
public class BaseScanner extends DeviceEvent {
    public int enhanceLevel;
    public int dynamicRange;
    public boolean harmonic;
    public float[] values = new float[0];

    public float[] getValues() {
        return values;
    }

    public boolean isEnabled() {
        return false;
    }
}
