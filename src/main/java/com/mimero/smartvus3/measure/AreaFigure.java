/*
 * A closed polygon measurement: touch points become a dashed white outline, and a label shows the
 * estimated enclosed area. Points accumulate through addPoint until close() marks the outline
 * finished, and the next addPoint after that starts a fresh outline. hitTest checks the label
 * bounds assigned to the figure, not the polygon, and the selected flag it sets makes drawLabel
 * fill those bounds.
 */
package com.mimero.smartvus3.measure;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;

import app.core.ProbeRenderer;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class AreaFigure extends Figure implements Serializable {
    protected ArrayList<ProbeRenderer.FloatPoint> points = new ArrayList<ProbeRenderer.FloatPoint>();
    protected boolean              selected = false;
    private boolean closed = false;


    public void reset() {
        selected = false;
    }

    public void draw(Canvas canvas) {

        Paint paint = new Paint();
        paint.setStrokeWidth(2.0f);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setPathEffect(new DashPathEffect(new float[] { 10, 10, 10, 10 },2));
        Path path = buildPath();
        // draw only when there are points
        if (path != null) {
            canvas.drawPath(path, paint);
            drawLabel(canvas);
        }
    }




    public Path buildPath() {
        // Returns null for an empty list, which draw treats as nothing to draw and computeArea as
        // zero area.
        if (points.size() <= 0)
            return null;
        Path path = new Path();
        path.moveTo(points.get(0).posX, points.get(0).posY);

        // the ith point in list
        for (int i = 1; i < points.size(); i++) {
            path.lineTo(points.get(i).posX, points.get(i).posY);
        }

        // The closing segment back to the first point is added even while points are still
        // arriving, so the outline always shows closed.
        path.close();
        return path;
    }

    @Override
    public void addPoint(ProbeRenderer.FloatPoint pos) {
        // After close(), the old outline is discarded and this point begins a new one.
        if (closed){
            points.clear();
            closed = false;
        }
        points.add(pos);
    }

    @Override
    public Mark hitTest(ProbeRenderer.FloatPoint pos) {
        // A miss clears selected, so a hit test at a point outside the bounds deselects the
        // figure.
        if (super.isInsideBounds(pos)) {
            selected = true;
            return this;
        }
        selected = false;
        return null;
    }

    public boolean isComplete(){
        // Closing alone is not enough; a complete outline also needs at least one point.
        return (points.size() > 0 && closed);
    }

    public boolean isClosable(){
        return true;
    }

    public void setBounds(Bounds bounds){
        super.setBounds(bounds);
    }

    public void moveTo(float x, float y) {

    }

    protected float computeArea(Canvas canvas) {
        Path path = buildPath();
        if (path == null) {
            return 0.0f;
        }
        RectF pathBound = new RectF();
        path.computeBounds(pathBound, true);
        Region reg = new Region();
        // The clip region is the path's bounds truncated to ints, and setPath keeps only the
        // path's interior within it.
        reg.setPath(path,
                new Region((int) pathBound.left, (int) pathBound.top,
                        (int) pathBound.right, (int) pathBound.bottom));
        // estimate the area by counting grid points inside the path
        int x, y;
        int areaSum = 0;
        int gridSize = 10;
        // Samples every 10th pixel across the whole canvas, so each inside point stands for a 10
        // by 10 pixel cell.
        for (x = 0; x < canvas.getWidth() / gridSize; x++) {
            for (y = 0; y < canvas.getHeight() / gridSize; y++) {
                if (reg.contains(x * gridSize, y * gridSize)) {
                    areaSum++;
                }
            }
        }
        int pointAreaInCM = 100;
        if (areaSum == 0)
            return 0.0f;
        // Reduces to areaSum times scale squared: 12 inside points at scale 1.0 give
        // 100×12×1×1/100 = 12.0, shown as "Area: 12.00cm²".
        return pointAreaInCM * areaSum * scale * scale / 100;
    }

    public void close(){
        this.closed = true;
    }

    /**
     * Draw label: area and icon
     *
     * @param canvas
     */
    protected void drawLabel(Canvas canvas) {
        if (selected) {
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            int color = 0x7000FF00;
            paint.setColor(color);
            canvas.drawRect(bounds.left, bounds.top,
                    bounds.left+ bounds.width, bounds.top+ bounds.height,
                    paint);
        }

        // Draw icon at top-left corner
        Bitmap bmp = USMarkView.createIcon(order, false);
        if (bmp != null) {
            float h = bmp.getWidth();
            float v = bmp.getHeight();
            float s = 0.5f;
            Matrix m = new Matrix();
            // Scales the icon to half of iconSize on each side: an 80-pixel icon with iconSize 40
            // gives 40/80×0.5 = 0.25, a 20-pixel icon.
            m.setScale(iconSize / h * s, iconSize / v * s);
            bmp = Bitmap.createBitmap(bmp, 0, 0, (int) h, (int) v, m, true);
            canvas.drawBitmap(bmp, this.bounds.left, this.bounds.top, null);
        }

        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2.0f);
        // draw area value
        paint.setTextSize(textSize);
        float area = computeArea(canvas);
        DecimalFormat decimalFormat = new DecimalFormat("##0.00");
        String text = "Area: " + decimalFormat.format(area) + "cm\u00b2";
        // The text starts half an icon right of the bounds' left edge and labelOffsetY below their
        // top.
        canvas.drawText(text, this.bounds.left + iconSize / 2,
                this.bounds.top + labelOffsetY, paint);
    }




    public boolean isClosed(){
        return closed;
    }


}
