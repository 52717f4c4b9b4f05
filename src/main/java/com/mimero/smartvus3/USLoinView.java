/*
 * Overlays measurement results on a scan: horizontal lines at three depths held by the CurveTrace,
 * an outlined region, and text for the distances and the region's area. setMeasurement stores the
 * trace and requests a redraw. On each pass onDraw reads the trace's selection state and mode and
 * calls the three text helpers, which convert pixel distances or areas with the trace's scale. A
 * selected trace gets short centred lines; otherwise the mode picks full-width lines or the
 * outline. A trace must be set before the first draw, because every branch of onDraw reads it.
 */
package com.mimero.smartvus3;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.Nullable;

import com.mimero.smartvus.cn.R;

import java.text.DecimalFormat;

public class USLoinView extends View {

    /**
     * Trace being shown; its bounds are y positions in view pixels, and onDraw treats a value of
     * zero or less as a bound that is not set.
     */
    private CurveTrace measurement;


    public USLoinView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public USLoinView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Gap between the lower and upper bounds times the trace scale, to one decimal; e.g. bounds
     * 200 and 300 with scale 0.05 give 5.0.
     */
    private String getBackFact(){
        double cm_per_pixel = measurement.getScale();
        double backfat_pixel = measurement.getUpperBound()-measurement.getLowerBound();
        double backfat_cm = backfat_pixel*cm_per_pixel;
        DecimalFormat format = new DecimalFormat("##0.0");
        return getResources().getString(R.string.BackFact)+"："+format.format((float)backfat_cm)+"mm";
    }

    private String getLoinArea(){
        if(measurement.getPath().toPath() == null)
            return "";

        double cm_per_pixel = measurement.getScale();
        RectF rect = new RectF();
        measurement.getPath().toPath().computeBounds(rect, true);

        // Samples every tenth pixel across the whole view and counts the points inside the region,
        // so each hit stands for 10 by 10 pixels.
        int size = 10; // test point distance, pixel
        Region region = new Region();
        // Clipping to the path's own bounds makes the region exactly the area the closed path
        // encloses.
        region.setPath(measurement.getPath().toPath(), new Region((int)rect.left, (int)rect.top,
                                                                  (int)rect.right, (int)rect.bottom));

        int count = 0;
        for(int i = 0; i < getWidth() / size;i++) {
            for(int j = 0; j < getHeight() / size; j++) {
                if (region.contains(i * size, j * size))
                    count++;
            }
        }

        // A region too small to hold any sample point leaves the label empty rather than showing
        // zero.
        if (count == 0)
            return "";

        // E.g. 50 hits give 5000 pixels; with scale 0.1 that is 50, shown divided by 100 as 0.5.
        double pixel = (size*size) * count;
        double loinArea_cm2 = pixel*cm_per_pixel*cm_per_pixel;
        DecimalFormat format = new DecimalFormat("##0.0");
        return getResources().getString(R.string.LoinArea)+"："+format.format((float)(loinArea_cm2/100.0))+"cm²";
    }

    private String getLoinDepth(){
        // Returns null without a baseline, which tells onDraw to skip this label.
        if (measurement.getBaseline() <= 0)
            return null;

        double cm_per_pixel = measurement.getScale();
        // Distance from the upper bound down to the baseline, e.g. baseline 400 and upper 250 with
        // scale 0.05 give 7.5.
        double loinDepth_pixel = measurement.getBaseline()-measurement.getUpperBound();
        double loinDepth_cm = loinDepth_pixel * cm_per_pixel;
        DecimalFormat format = new DecimalFormat("##0.0");
        return getResources().getString(R.string.LoinDepth)+"："+format.format((float)loinDepth_cm)+"mm";
    }

    public void setMeasurement(CurveTrace measurement) {
        this.measurement = measurement;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.parseColor("#6699ff"));
        // At least 4 pixels wide even on low-density screens, otherwise 1.5 dp.
        paint.setStrokeWidth(Math.max(
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.5f, getResources().getDisplayMetrics()), 4.f
        ));
        // Dashes and gaps of 10 pixels each, starting 1 pixel into the pattern.
        paint.setPathEffect(new DashPathEffect(new float[] {10, 10, 10, 10}, 1));

        Paint textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setStrokeWidth(2);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics()));
        // Selected trace: centred 200-pixel lines and white labels; this branch returns before the
        // mode handling below.
        if(measurement.isSelected()) {
            textPaint.setColor(Color.WHITE);

            // With a baseline, all three lines and both distance labels are shown; with only an
            // upper bound, the baseline line and the depth label are left out.
            if (measurement.getBaseline() > 0) {
                paint.setColor(Color.parseColor("#6699ff"));
                if (measurement.getLowerBound() > 0) {
                    Path path = new Path();
                    path.moveTo(getWidth() / 2 - 100, measurement.getLowerBound());
                    path.lineTo(getWidth() / 2 + 100, measurement.getLowerBound());
                    canvas.drawPath(path, paint);
                }
                if (measurement.getUpperBound() > 0) {
                    Path path = new Path();
                    path.moveTo(getWidth() / 2 - 100, measurement.getUpperBound());
                    path.lineTo(getWidth() / 2 + 100, measurement.getUpperBound());
                    canvas.drawPath(path, paint);
                }
                if (measurement.getBaseline() > 0) {
                    Path path = new Path();
                    path.moveTo(getWidth() / 2 - 100, measurement.getBaseline());
                    path.lineTo(getWidth() / 2 + 100, measurement.getBaseline());
                    canvas.drawPath(path, paint);
                }
                if (getBackFact() != null) {
                    canvas.drawText(getBackFact(), 40, getHeight() / 2, textPaint);
                }
                if (getLoinDepth() != null) {
                    canvas.drawText(getLoinDepth(), 40, getHeight() / 2 + 50, textPaint);
                }
            } else if(measurement.getUpperBound()>0){
                paint.setColor(Color.parseColor("#6699ff"));
                if (measurement.getLowerBound() > 0) {
                    Path path = new Path();
                    path.moveTo(getWidth() / 2 - 100, measurement.getLowerBound());
                    path.lineTo(getWidth() / 2 + 100, measurement.getLowerBound());
                    canvas.drawPath(path, paint);
                }
                if (measurement.getUpperBound() > 0) {
                    Path path = new Path();
                    path.moveTo(getWidth() / 2 - 100, measurement.getUpperBound());
                    path.lineTo(getWidth() / 2 + 100, measurement.getUpperBound());
                    canvas.drawPath(path, paint);
                }
                if (getBackFact() != null) {
                    canvas.drawText(getBackFact(), 40, getHeight() / 2, textPaint);
                }
            }

            // Without a closed outline the area part is skipped; otherwise the outline is drawn in
            // white and the area label goes 100 pixels below the centre.
            if(measurement.getPath().toPath() == null)
                return;

            paint.setColor(Color.WHITE);
            canvas.drawPath(measurement.getPath().toPath(), paint);
            canvas.drawText(getLoinArea(), 40, getHeight() / 2 + 100, textPaint);
            return;
        }

        // Unselected traces are labelled in yellow instead of white.
        textPaint.setColor(Color.YELLOW);

        // Every mode except 5 gets a dashed vertical centre line; mode 5 instead draws the shapes
        // below in white.
        if(measurement.getMode() != 5)
        {
            paint.setColor(Color.parseColor("#6699ff"));
            Path path = new Path();
            path.moveTo(getWidth() / 2, 0);
            path.lineTo(getWidth() / 2, getHeight());
            canvas.drawPath(path, paint);
        }
        else
        {
            paint.setColor(Color.WHITE);
        }

        // Mode 4 draws all three bounds across the full width with both distance labels. Mode 3
        // draws only the lower and upper bounds with the thickness label. Any other mode,
        // including 5, draws the outline and the area.
        if(measurement.getMode() == 4)
        {
            if (measurement.getLowerBound() > 0) {
                Path path = new Path();
                path.moveTo(0, measurement.getLowerBound());
                path.lineTo(getWidth(), measurement.getLowerBound());
                canvas.drawPath(path, paint);
            }
            if (measurement.getUpperBound() > 0) {
                Path path = new Path();
                path.moveTo(0, measurement.getUpperBound());
                path.lineTo(getWidth(), measurement.getUpperBound());
                canvas.drawPath(path, paint);
            }
            if (measurement.getBaseline() > 0) {
                Path path = new Path();
                path.moveTo(0, measurement.getBaseline());
                path.lineTo(getWidth(), measurement.getBaseline());
                canvas.drawPath(path, paint);
            }
            if (getBackFact() != null) {
                canvas.drawText(getBackFact(), 40, getHeight() / 2, textPaint);
            }
            if (getLoinDepth() != null) {
                canvas.drawText(getLoinDepth(), 40, getHeight() / 2 + 50, textPaint);
            }
        }
        else if(measurement.getMode() == 3)
        {
            if (measurement.getLowerBound() > 0) {
                Path path = new Path();
                path.moveTo(0, measurement.getLowerBound());
                path.lineTo(getWidth(), measurement.getLowerBound());
                canvas.drawPath(path, paint);
            }
            if (measurement.getUpperBound() > 0) {
                Path path = new Path();
                path.moveTo(0, measurement.getUpperBound());
                path.lineTo(getWidth(), measurement.getUpperBound());
                canvas.drawPath(path, paint);
            }
            if (getBackFact() != null) {
                canvas.drawText(getBackFact(), 40, getHeight() / 2, textPaint);
            }
        }
        else {
            // The area label is drawn even when empty, which shows nothing.
            if(measurement.getPath().toPath() != null) {
                canvas.drawPath(measurement.getPath().toPath(), paint);
            }
            canvas.drawText(getLoinArea(), 40, getHeight()/2 + 100, textPaint);
        }
    }
}
