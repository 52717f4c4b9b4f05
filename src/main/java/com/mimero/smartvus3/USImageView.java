/*
 * Shows a rendered scan frame scaled to the view, optionally flipped left to right, with a marker
 * circle near its top corner and an optional line down the centre column. showImage renders the
 * state through the renderer, stores the bitmap via setBitmap, and maps sample coordinates to
 * screen points with scalePoint. onDraw only paints what those calls stored.
 */
package com.mimero.smartvus3;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.Nullable;

import app.core.ProbeRenderer;
import app.core.ScanState;

public class USImageView extends View {

    Bitmap bitmap;
    Matrix matrix;
    Paint paint;
    ProbeRenderer.FloatPoint greenPoint;
    boolean mirrored = false;
    /** Set from the panel's rrLineVisible: the centre column, from its top to its deepest sample. */
    boolean rrLine = false;
    /**
     * Screen ends of the centre-column line, recomputed only while rrLine is true.
     */
    ProbeRenderer.FloatPoint rrTop, rrBottom;

    public USImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setFlags(paint.getFlags() | Paint.FILTER_BITMAP_FLAG);
    }

    public USImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint = new Paint();
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setFlags(paint.getFlags() | Paint.FILTER_BITMAP_FLAG);
    }

    public void showImage(ScanState state, ProbeRenderer renderer, boolean mirror) {
        setBitmap(renderer.render(state), renderer.getAspectRatio(), mirror);
        // Stored before setGreenPoint, which reads it to pick the marker's side.
        this.mirrored = mirror;

        ProbeRenderer.FloatPoint point = new ProbeRenderer.FloatPoint();
        // When mirrored, the marker is anchored at the image's right edge (x = dataWidth) instead
        // of the left, before the renderer scales it.
        if(mirror)
            point.posX = state.settings.settings.dataWidth;
        else
            point.posX = 0;
        point.posY = 0;
        setGreenPoint(renderer.scalePoint(point));
        if(rrLine) {
            // Centre column in samples, e.g. a width of 128 gives column 63.
            float column = state.settings.getWidth() / 2f - 1;
            rrTop = renderer.scalePoint(new ProbeRenderer.FloatPoint(column, 0));
            rrBottom = renderer.scalePoint(new ProbeRenderer.FloatPoint(column, state.settings.settings.dataHeight - 1));
        }
    }

    protected void setBitmap(Bitmap bmp, float aspectRatio, boolean mirror) {
        if(mirror) {
            Matrix matrix = new Matrix();
            // Negates x only, so createBitmap returns a left-right flipped copy.
            matrix.setValues( new float[] {
                    -1.0f, 0.0f, 0.0f,
                    0.0f, 1.0f, 0.0f,
                    0.0f, 0.0f, 1.0f
            });
            bmp = Bitmap.createBitmap(bmp, 0, 0,
                    bmp.getWidth(),
                    bmp.getHeight(),
                    matrix, true);
        }
        bitmap = bmp;
        matrix = new Matrix();
        // Same factor on both axes, e.g. 2 draws a 100 by 80 frame as 200 by 160 pixels.
        matrix.setScale(aspectRatio, aspectRatio);
        invalidate();
    }

    /**
     * One millimetre in pixels for this display, read at construction, so MainActivity.instance
     * must be set before the view is created.
     */
    private float pointRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 1, MainActivity.instance.getResources().getDisplayMetrics());

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(bitmap != null)
            canvas.drawBitmap(bitmap, matrix, paint);
        // The paint is shared with the bitmap draw, so style and color are reset on each pass.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.parseColor("#009966"));
        if(greenPoint != null) {
            canvas.drawCircle(greenPoint.posX, greenPoint.posY, pointRadius, paint);
        }
        if(rrLine && rrTop != null) {
            paint.setColor(Color.YELLOW);
            paint.setStrokeWidth(pointRadius / 3);
            canvas.drawLine(rrTop.posX, rrTop.posY, rrBottom.posX, rrBottom.posY, paint);
        }
    }

    /**
     * Changes the given point in place, 70 pixels outward and two radii down, then clamps it and
     * keeps that same object as the marker.
     */
    protected void setGreenPoint(ProbeRenderer.FloatPoint p)
    {
        greenPoint = p;
        if(mirrored) {
            // Horizontally mirrored view: the point is placed on the right side.
            greenPoint.posX += 70;
            greenPoint.posY += pointRadius*2;

            // Past width minus 26 the marker is pulled back to width minus 66, e.g. at 1000 wide,
            // 990 becomes 934.
            if(greenPoint.posX > getWidth() - 26)
                greenPoint.posX = getWidth() - 66;
        }
        else {
            greenPoint.posX -= 70;
            greenPoint.posY += pointRadius*2;

            if(greenPoint.posX < 40)
                greenPoint.posX = 40;
        }
    }
}
