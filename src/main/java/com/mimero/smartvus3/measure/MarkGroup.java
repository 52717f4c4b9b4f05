/*
 * An annotation that holds other annotations and passes reset, draw and hit tests to each in list
 * order. While the list is null it does nothing.
 */
package com.mimero.smartvus3.measure;

import android.graphics.Canvas;

import app.core.ProbeRenderer;

import java.util.ArrayList;

public class MarkGroup extends TextAnnotation {
    protected ArrayList<TextAnnotation> marks;

    public void reset() {
        if (marks != null) {
            for (int i = 0; i < marks.size(); i++)
                marks.get(i).reset();
        }
    }

    public void draw(Canvas canvas) {
        if (marks != null) {
            for (int i = 0; i < marks.size(); i++)
                marks.get(i).draw(canvas);
        }
    }

    public Mark hitTest(ProbeRenderer.FloatPoint pt) {
        if (marks != null) {
            for (int i = 0; i < marks.size(); i++) {
                TextAnnotation ta = marks.get(i);
                // The first annotation reporting a hit wins; later ones are not tested, so their
                // highlight state is left alone.
                Mark m = ta.hitTest(pt);
                if (m != null)
                    return m;
            }
        }
        return null;
    }
}
