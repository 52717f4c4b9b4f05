/*
 * A text note placed at its own bounds, drawn as wrapped white text unless highlighted. A hit
 * inside the bounds sets highlighted, and only reset clears it, because a miss leaves the flag
 * unchanged. getKind returns 2 so touch handling can tell notes from figures.
 */
package com.mimero.smartvus3.measure;

import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import app.core.ProbeRenderer;

public class TextAnnotation extends Mark {
    protected String text;
    protected Figure.Bounds bounds   = null;
    protected boolean       highlighted = false;

    public void reset() {
        highlighted = false;
    }

    public void draw(Canvas canvas) {
        // Without bounds a note is neither drawn nor hit.
        if (bounds == null)
            return;

        if (highlighted) {
            // nothing is drawn while highlighted
        } else {
            /*
             * Draw only string
             */
            String s;

            if (text == null || text.length() <= 0)
                s = "ANNOTATE";                                 // default text
            else
                s = text;

            TextPaint tp;
            tp = new TextPaint();
            tp.setARGB(0xff, 255, 255, 255);
            tp.setTextSize(textSize);
            tp.setAntiAlias(true);

            // Lines wrap at the bounds width; taller text runs past the bounds, since the canvas
            // is not clipped.
            StaticLayout layout = new StaticLayout(s, // text
                    tp, // paint
                    (int) bounds.width, // width
                    Layout.Alignment.ALIGN_NORMAL, // justification mode
                    1.0f, // line spacing multiplier
                    0.0f, // line spacing add
                    true); // include padding

            // Translating moves the layout origin to the bounds corner, and save/restore keeps
            // that shift from affecting later drawing.
            canvas.save();
            canvas.translate(bounds.left, bounds.top);
            layout.draw(canvas);
            canvas.restore();
        }
    }

    public int getKind() {
        return 2;
    }

    public Mark hitTest(ProbeRenderer.FloatPoint pt) {
        if (bounds == null || pt == null)
            return null;

        if (bounds.contains(pt.posX, pt.posY)) {
            highlighted = true;
            return this;
        }
        return null;
    }
}
