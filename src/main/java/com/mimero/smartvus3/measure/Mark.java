/*
 * Base mark with no-op draw and reset and kind 0; subclasses read the sizes below.
 */
package com.mimero.smartvus3.measure;

import android.graphics.Canvas;

import java.io.Serializable;

public class Mark implements Serializable {
    /**
     * Static, so one value serves all marks.
     */
    protected static float iconSize = 40.0f;
    protected       float        textSize   = 40.f;

    protected float labelOffsetY = 40.0f;

    public void reset() {
    }

    public void draw(Canvas canvas) {
    }

    /**
     * 1 for figures, 2 for text annotations.
     */
    public int getKind() {
        return 0;
    }
}
