/*
 * A container that lays out a list of child figures and passes calls on to them. Every group
 * shares one static label Bounds, which the view's layout pass sets through setLayoutBounds. draw
 * gives each child its own offset copy of those bounds before drawing it. Hit tests and
 * completeness checks go through the children in list order.
 */
package com.mimero.smartvus3.measure;

import android.graphics.Canvas;

import app.core.ProbeRenderer;

import java.util.ArrayList;

public class FigureGroup extends Figure {
    protected static Bounds label = new Bounds(0,0,0,0);

    public static void setLayoutBounds(Bounds bounds) {
        label = bounds;
    }

    public ArrayList<Figure> children;

    public void reset() {
        if (children != null) {
            for (Figure figure : children) {
                figure.reset();
            }
        }
    }

    public void draw(Canvas canvas) {
        if (children != null) {
            Bounds labelbounds = label;
            float offsety = labelbounds.height;
            // stack the children vertically, one label height apart
            for (int i = 0; i < children.size(); i++) {
                Figure measure = children.get(i);
                // Child i sits i label heights below the first: with label top 300 and height 160,
                // child 2 gets top 620.
                Bounds bounds = labelbounds.offset(0,i * offsety);
                measure.setBounds(bounds);
                measure.draw(canvas);
            }
        }
    }

    public Mark hitTest(ProbeRenderer.FloatPoint position) {
        if (children != null) {
            Figure measure = null;
            for (int i = 0; i < children.size(); i++) {
                measure = (Figure)children.get(i);
                // Stops at the first hit, and children after it are not tested. After a full miss
                // the variable holds the last child's null result, so null is returned.
                if ((measure = (Figure) measure.hitTest(position)) != null) {
                    return measure;
                }
            }
            return measure;
        }
        return null;
    }

    @Override
    public void moveTo(float x, float y) {

    }

    public boolean isComplete() {
        if (children != null) {
            for (Figure child : children) {
                if (!child.isComplete()) {
                    return false;
                }
            }
            return true;
        }
        // With no child list the group counts as complete.
        return true;
    }
}
