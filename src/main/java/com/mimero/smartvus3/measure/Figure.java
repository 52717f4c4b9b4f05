/*
 * Abstract base for measurement figures. It holds the label bounds used for hit testing, a scale
 * applied to measurements and an order number. It also supplies default behaviour that subclasses
 * such as AreaFigure override. getKind returns 1 so touch handling can recognise figures.
 */
package com.mimero.smartvus3.measure;

import app.core.ProbeRenderer;

import java.io.Serializable;

public abstract class Figure extends Mark implements Serializable {
    public static class Bounds implements Serializable {
        public float left;
        public float top;
        public float width;
        public float height;
        public Bounds (float left, float top, float width, float height) {
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;
        }

        /**
         * Returns a new Bounds and leaves this one unchanged, so one shared layout Bounds can be
         * offset for each child.
         */
        public Bounds offset(float x, float y) {
            return new Bounds(left + x, top + y, width, height);
        }

        public boolean contains(float x, float y) {
            // Half-open: left and top edges are inside, right and bottom edges are not, so a
            // (0,0,10,10) box contains x 0 but not x 10.
            return x >= left && x < (left + width) && y >= top
                    && y < (top + height);
        }
    }

    public static class Placeholder implements Serializable {

    }

    protected Bounds bounds = null;
    protected float scale = 1.0f;
    protected int             order;

    public abstract void moveTo(float x, float y);

    protected boolean isInsideBounds(ProbeRenderer.FloatPoint position) {
        if (bounds != null && bounds.contains(position.posX, position.posY)) {
            return true;
        }
        return false;
    }

    public int getKind() {
        return 1;
    }

    public void addPoint(ProbeRenderer.FloatPoint startPos) {

    }

    public Mark hitTest(ProbeRenderer.FloatPoint position) {
        return null;
    }

    public void setBounds(Bounds bounds){
        this.bounds = bounds;
    }

    public Placeholder getLabel() {
        return null;
    }

    public boolean isComplete() {
        return true;
    }

    public boolean isClosable(){
        return false;
    }
}
