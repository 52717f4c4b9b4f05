/*
 * Everything the view draws: a figure group and an annotation group, reset and drawn together,
 * with annotations drawn last so they sit on top.
 */
package com.mimero.smartvus3.measure;

import android.graphics.Canvas;

import app.core.ProbeRenderer;

public class MarkSet extends Mark {
    public  FigureGroup  figures     = new FigureGroup();
    protected  MarkGroup annotations = new MarkGroup();

    public void reset() {
        figures.reset();
        annotations.reset();
    }

    public void draw(Canvas canvas) {
        figures.draw(canvas);
        annotations.draw(canvas);
    }

    public Mark hitTest(ProbeRenderer.FloatPoint pt) {
        Mark m;

        // Annotations are tested first, matching their place on top.
        m = annotations.hitTest(pt);
        if (m != null)
            return m;
        return figures.hitTest(pt);


    }

}
