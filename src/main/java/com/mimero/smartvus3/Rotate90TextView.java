/*
 * Rotates the canvas 90 degrees clockwise about the view's centre before the usual text drawing,
 * so text appears on its side while the measured size stays as laid out.
 */
package com.mimero.smartvus3;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class Rotate90TextView extends AppCompatTextView {
    public Rotate90TextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    @Override
    protected void onDraw(Canvas canvas) {
        //以视图中心为轴顺时针旋转90度
        canvas.rotate(90,getMeasuredWidth() / 2,getMeasuredHeight() / 2);
        super.onDraw(canvas);
    }
}
