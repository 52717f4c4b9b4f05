/*
 * Serializable holder for one scan's raw bytes, frame count, bit depth, probe settings and
 * timestamp. Only isConfigured looks at any state, and it defers to the settings' own validity
 * check; every other status check returns false.
 */
package app.core;

import java.io.Serializable;
import java.util.Date;

public class ScanState implements Serializable {
    public byte[] data;
    public int frameCount;
    public int bitDepth;
    public ProbeState settings;
    public Date timestamp;

    public ScanState() {
    }

    public boolean isReady() {
        return false;
    }

    public boolean isBusy() {
        return false;
    }

    public boolean isConfigured() {
        return this.settings != null && this.settings.isValid();
    }

    public boolean isLocked() {
        return false;
    }

    public boolean isFailed() {
        return false;
    }
}
