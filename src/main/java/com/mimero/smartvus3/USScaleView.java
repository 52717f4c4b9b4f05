/*
 * Draws a vertical depth ruler: a line at the left edge, horizontal ticks at a fixed spacing, and
 * a triangular pointer for each value in a given array. Values and scale come in through the
 * update methods, which can defer the redraw. onDraw divides by scale to turn each value into a y
 * position.
 */
package com.mimero.smartvus3;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.Nullable;

public class USScaleView extends View {

    protected float[] values;
    protected int color;
    /**
     * Value units per pixel; a larger scale brings the ticks closer together and moves the
     * pointers higher.
     */
    public double scale = 0.2;
    private float strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, MainActivity.instance.getResources().getDisplayMetrics());

    public USScaleView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public USScaleView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setValues(float[] values, int color) {
        updateValues(values, color, true);
    }

    /**
     * Passing false stores the new data without redrawing, so several updates can be drawn at
     * once.
     */
    public void updateValues(float[] values, int color, boolean bRefresh) {
        this.values = values;
        this.color = color;
        if(bRefresh)
            invalidate();
    }

    public void updateScale(float scal, boolean refresh) {
        scale = scal;
        if(refresh)
            invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();

        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(strokeWidth);

        canvas.drawLine(0, 0, 0, height, paint);
        // Reduces to 5 / scale, e.g. 25 pixels at the default 0.2.
        float grid = (float)(height / (scale * height) * 5.0);
        boolean labelOnLeft = true;
        for(float i = 1; i <= height; i+= grid) {
            // Ticks alternate between the full width and 60 percent of it.
            canvas.drawLine(0, i, labelOnLeft ? width : width * 0.6f, i, paint);
            labelOnLeft = !labelOnLeft;
        }

        paint.setColor(color);
        if(values != null) {
            for(int index = 0; index < values.length; index++) {
                Path path = new Path();
                // Pointer tip at the edge, with a 30-pixel-tall base 20 pixels in; e.g. value 10
                // at scale 0.2 points at y 50.
                path.moveTo(0, (float)(values[index] / scale));
                path.lineTo(20, (float)(values[index] / scale - 15));
                path.lineTo(20, (float)(values[index] / scale + 15));
                path.close();
                canvas.drawPath(path, paint);
            }
        }
    }

    public void setScale(float scal) {
        updateScale(scal, true);
    }
}
