package com.mimero.smartvus3;

import app.core.ScanState;

import java.io.Serializable;

/**
 * This class holds a {@link ScanState} together with its {@link CurveTrace}
 * and {@link ConfigItem}.
 */
public class FrameData implements Serializable {
    public ScanState frame = null;
    public CurveTrace trace = null;
    public ConfigItem probe = null;
    /**
     * Neither constructor sets it, so it starts at 0.
     */
    public int frameIndex;

    public FrameData() {
    }

	public FrameData(ScanState scan) {
        this.frame = scan;
    }

}
