/*
 * Draws a single string rotated about the view centre, with the angle, x position, color and size
 * set from outside.
 */
package com.mimero.smartvus3;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

public class VerticalTextView extends View {
    private String text = new String();
    private Paint paint = new Paint();
    private int rotateAngle = 0;
    private float mCoordinateX = 0;

    public VerticalTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Rotating before drawing turns the text about the centre, e.g. 90 runs it top to bottom.
        canvas.rotate(rotateAngle, getWidth()/2, getHeight()/2);
        if (text != null && (!text.isEmpty()))
            canvas.drawText(text, mCoordinateX, getHeight()/2+10, paint);
        super.onDraw(canvas);
    }

    public void setmCoordinateY(float mCoordinateY) {
    }

    public void setmCoordinateX(float mCoordinateX) {
        this.mCoordinateX = mCoordinateX;
    }

    /**
     * Like the color, size and x setters, this takes effect only on the next redraw, for instance
     * after setText.
     */
    public void setRotateAngle(int rotateAngle) {
        this.rotateAngle = rotateAngle;
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    /**
     * Color.parseColor throws IllegalArgumentException for an unrecognised color string.
     */
    public void setTextColor(String color) {
        this.paint.setColor(Color.parseColor(color));
    }

    public void setTextSize(float textSize) {
        this.paint.setTextSize(textSize);
    }
}
