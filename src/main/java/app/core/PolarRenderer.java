/*
 * Turns frames of byte samples, laid out as beam columns by range rows, into a fan-shaped bitmap
 * using RenderScript. init must supply the RenderScript context and helper first. configure then
 * derives the sector geometry, allocates the bitmaps and buffers, and runs ComputeTask to build
 * the pixel mapping. Each render call uploads one frame, reloads the palette if it has changed,
 * and runs CopyOutputTask to fill outputBitmap. initFilters creates four filter stages sized from
 * the configured output. Every task runs on the thread pool, but the caller blocks on get(), so
 * each call returns only after its GPU work is done.
 */
package app.core;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import androidx.renderscript.Allocation;
import androidx.renderscript.Element;
import androidx.renderscript.RenderScript;

import app.shared.data.NetworkSignal;

public class PolarRenderer {
    /**
     * lastPalette and palette are static, so they are shared by every renderer. Because
     * lastPalette starts at -1, the first render reloads the palette table unless palette was set
     * to -1.
     */
    private static int lastPalette = -1;
    private static int palette;
    private ComputeTask computeTask = null;
    protected FilterStage filterStageA;
    protected FilterStage filterStageB;
    protected FilterStage filterStageC;
    protected FilterStage filterStageD;
    protected FilterStage outputStage;
    private RenderHelper helper;
    protected Allocation indexAlloc;
    protected Bitmap outputBitmap;
    protected Allocation outputAlloc;
    protected Allocation paletteAlloc;
    protected Bitmap scratchBitmap;
    protected Allocation scratchAlloc;
    protected Allocation colorAlloc;
    private RenderScript renderScript;
    protected double innerRadius = 0.0d;
    protected double angleSpan = 0.0d;
    protected double resolution = 0.0d;
    protected int dataWidth = 0;
    protected int dataHeight = 0;
    protected int outWidth = 0;
    protected int outHeight = 0;
    protected int sampleCount = 0;
    /**
     * Set in configure as the distance covered by one output pixel; toPoint divides distances by
     * it.
     */
    protected double radialStep;
    /**
     * Distance covered by one range sample, computed in configure from resolution.
     */
    protected double unitScale;
    /**
     * Pixel position of the sector's apex. It can lie outside the image, for example with a
     * negative y above the top edge.
     */
    protected Point2 center = new Point2();

    /**
     * Draws the output stage's mapping with the current input into outputAlloc, then copies it
     * into outputBitmap; render runs this task.
     */
    private class CopyOutputTask extends AsyncTask<Integer, Integer, Integer> {
        @Override
        protected Integer doInBackground(Integer... numArr) {
            PolarRenderer.this.helper.renderImage(PolarRenderer.this.outputStage.getAllocation(), PolarRenderer.this.outputAlloc);
            PolarRenderer.this.outputAlloc.copyTo(PolarRenderer.this.outputBitmap);
            return 0;
        }
    }

    public static class PolarCoord {
        double angleIndex;
        double rangeIndex;
    }

    public static class Point2 {
        double x;
        double y;
    }

    /**
     * Passes the geometry fields to the helper, then computes the mapping into the output stage's
     * allocation, using it as both source and target.
     */
    private class ComputeTask extends AsyncTask<Integer, Integer, Integer> {
        private ComputeTask() {
        }

        @Override
        protected Integer doInBackground(Integer... numArr) {
            PolarRenderer.this.helper.setGeometry(PolarRenderer.this.dataWidth, PolarRenderer.this.dataHeight, (float) PolarRenderer.this.innerRadius, (float) PolarRenderer.this.angleSpan, (float) PolarRenderer.this.radialStep, (float) PolarRenderer.this.unitScale, (float) PolarRenderer.this.center.x, (float) PolarRenderer.this.center.y);
            PolarRenderer.this.helper.computeMapping(PolarRenderer.this.outputStage.getAllocation(), PolarRenderer.this.outputStage.getAllocation());
            return 0;
        }
    }

    /**
     * Filters each of the four stages in place, with shifts of -7, 7, -12 and 12 in that order.
     * Each setShift must precede its applyFilter call.
     */
    private class FilterTask extends AsyncTask<Integer, Integer, Integer> {
        @Override
        protected Integer doInBackground(Integer... numArr) {
            PolarRenderer.this.helper.setShift(-7);
            PolarRenderer.this.helper.applyFilter(PolarRenderer.this.filterStageA.getAllocation(), PolarRenderer.this.filterStageA.getAllocation());
            PolarRenderer.this.helper.setShift(7);
            PolarRenderer.this.helper.applyFilter(PolarRenderer.this.filterStageB.getAllocation(), PolarRenderer.this.filterStageB.getAllocation());
            PolarRenderer.this.helper.setShift(-12);
            PolarRenderer.this.helper.applyFilter(PolarRenderer.this.filterStageC.getAllocation(), PolarRenderer.this.filterStageC.getAllocation());
            PolarRenderer.this.helper.setShift(12);
            PolarRenderer.this.helper.applyFilter(PolarRenderer.this.filterStageD.getAllocation(), PolarRenderer.this.filterStageD.getAllocation());
            return 0;
        }
    }

    public PolarRenderer() {
        Math.sin(0.0d);
        Math.cos(0.0d);
        Math.sin(0.0d);
        Math.cos(0.0d);
        Math.tan(0.0d);
    }

    /**
     * Takes effect at the next render call, which compares it against lastPalette.
     */
    public static void setPalette(int i) {
        palette = i;
    }

    /**
     * Requires init first. It returns true in every case, including when the allocation block
     * throws.
     */
    public boolean configure(double innerRadius, double angleSpan, double resolution, int dataWidth, int dataHeight, int outWidth, int outHeight, int sampleCount, int[] colors, int fitMode) {
        this.innerRadius = innerRadius;
        this.angleSpan = angleSpan;
        this.resolution = resolution;
        this.dataWidth = dataWidth;
        this.dataHeight = dataHeight;
        this.outWidth = outWidth;
        this.outHeight = outHeight;
        this.sampleCount = sampleCount;
        this.helper.setOutputWidth(outWidth);
        this.helper.setOutputHeight(this.outHeight);
        // For example, a resolution of 1000 gives 780 distance units per sample.
        this.unitScale = 780000.0d / this.resolution;
        // The image must span from the edges of the inner arc down to the middle of the outer arc.
        // For example, innerRadius 100, a span of 120° (cos 30°... cos of the 60° half-angle is
        // 0.5) and 400 units of samples give arcDepth 50 and extent 450; with outHeight 450,
        // radialStep is 1.
        double arcDepth = this.innerRadius * (1.0d - Math.cos(this.angleSpan / 2.0d));
        double extent = arcDepth + (this.unitScale * this.sampleCount);
        // With a negative inner radius the arcs curve the other way, so the extent uses the sample
        // depth and the half-angle term instead.
        if (this.innerRadius < 0.0d) {
            double sampleDepth = this.unitScale * this.sampleCount;
            extent = ((1.0d - Math.cos(this.angleSpan / 2.0d)) * (-this.innerRadius - sampleDepth)) + sampleDepth;
        }
        this.radialStep = extent / this.outHeight;
        // Continuing the example, the chord is 500 × sin 60° × 2, which is about 866. At outWidth
        // 433 and step 1 only 433 units fit, so the step becomes 2.
        if (fitMode == 1) {
            // Widen the step so the chord of the sector's outer arc fits into the output width.
            double chord = (innerRadius + this.unitScale * this.sampleCount) * Math.sin(angleSpan / 2.0d) * 2.0d;
            if (chord > this.radialStep * this.outWidth) {
                this.radialStep = chord / this.outWidth;
            }
        }
        // With outWidth 433, center.x is 216. center.y puts the apex above row 0 so that the inner
        // arc's edges touch the top; with innerRadius 100, a half-angle cosine of 0.5 and step 1,
        // it is -50.
        this.center.x = (this.outWidth - 1) / 2.0d;
        this.center.y = (-this.innerRadius) * Math.cos(this.angleSpan / 2.0d) / this.radialStep;
        if (innerRadius < 0.0d) {
            this.center.y = (-innerRadius) / this.radialStep;
        }
        try {
            // The bitmaps and their allocations are reused unless the output size has changed.
            if (this.outputBitmap == null) {
                this.outputBitmap = Bitmap.createBitmap(this.outWidth, this.outHeight, Bitmap.Config.ARGB_8888);
                this.outputAlloc = Allocation.createFromBitmap(this.renderScript, this.outputBitmap);
                this.scratchBitmap = Bitmap.createBitmap(this.outWidth, this.outHeight, Bitmap.Config.ARGB_8888);
                this.scratchAlloc = Allocation.createFromBitmap(this.renderScript, this.scratchBitmap);
            } else if (!(this.outputBitmap.getWidth() == this.outWidth && this.outputBitmap.getHeight() == this.outHeight)) {
                this.outputBitmap = Bitmap.createBitmap(this.outWidth, this.outHeight, Bitmap.Config.ARGB_8888);
                this.outputAlloc = Allocation.createFromBitmap(this.renderScript, this.outputBitmap);
                this.scratchBitmap = Bitmap.createBitmap(this.outWidth, this.outHeight, Bitmap.Config.ARGB_8888);
                this.scratchAlloc = Allocation.createFromBitmap(this.renderScript, this.scratchBitmap);
            }
            this.paletteAlloc = Allocation.createSized(this.renderScript, Element.U8(this.renderScript), 768);
            this.paletteAlloc.copy1DRangeFrom(0, 768, loadPalette(palette));
            this.helper.bindPalette(this.paletteAlloc);
            // Holds one byte per data sample. render copies exactly dataWidth × dataHeight bytes,
            // so each frame must be at least that long.
            this.indexAlloc = Allocation.createSized(this.renderScript, Element.U8(this.renderScript), this.dataWidth * this.dataHeight);
            this.helper.bindInput(this.indexAlloc);
            // Holds 256 32-bit values, so colors needs at least 256 entries.
            this.colorAlloc = Allocation.createSized(this.renderScript, Element.U32(this.renderScript), 256);
            this.colorAlloc.copy1DRangeFrom(0, 256, colors);
            this.helper.bindColors(this.colorAlloc);
            // The output stage is rebuilt on every configure call. Waiting on get() ensures the
            // mapping is ready before configure returns.
            this.outputStage = FilterStage.create(this.renderScript, this.outWidth, this.outHeight);
            this.computeTask = new ComputeTask();
            this.computeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
            this.computeTask.get();
        } catch (Exception e) {
        }
        return true;
    }

    public void init(RenderScript renderScript, RenderHelper renderHelper) {
        this.renderScript = renderScript;
        this.helper = renderHelper;
    }

    /**
     * Reads outWidth and outHeight, so call it after configure; before that both are 0.
     */
    public boolean initFilters() {
        try {
            this.filterStageA = FilterStage.create(this.renderScript, this.outWidth, this.outHeight);
            this.filterStageB = FilterStage.create(this.renderScript, this.outWidth, this.outHeight);
            this.filterStageC = FilterStage.create(this.renderScript, this.outWidth, this.outHeight);
            this.filterStageD = FilterStage.create(this.renderScript, this.outWidth, this.outHeight);
            FilterTask filterTask = new FilterTask();
            filterTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
            filterTask.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    // Maps the palette index to the id of its 768-byte color table.
    private byte[] loadPalette(int i) {
        // Indices 1 to 7 each pick their own table. Any other index, including 0, uses the
        // fallback table.
        return NetworkSignal.read(i != 1 ? i != 2 ? i != 3 ? i != 4 ? i != 5 ? i != 6 ? i != 7 ? 5133 : 5142 : 5140 : 5139 : 5137 : 5136 : 5135 : 5134);
    }

    /**
     * Returns the same outputBitmap object on every call, overwritten by the next frame. If a step
     * throws, the bitmap is returned as it was left.
     */
    public Bitmap render(byte[] frame) {
        try {
            if (lastPalette != palette) {
                lastPalette = palette;
                this.paletteAlloc.copy1DRangeFrom(0, 768, loadPalette(palette));
                this.helper.bindPalette(this.paletteAlloc);
            }
            this.indexAlloc.copy1DRangeFrom(0, this.dataWidth * this.dataHeight, frame);
            this.helper.bindInput(this.indexAlloc);
            this.helper.setInputWidth(this.dataWidth);
            this.helper.setInputHeight(this.dataHeight);
            CopyOutputTask copyOutputTask = new CopyOutputTask();
            copyOutputTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
            copyOutputTask.get();
        } catch (Exception e) {
        }
        return this.outputBitmap;
    }

    // Maps a (beam column, range sample) position to output pixel coordinates.
    public Point2 toPoint(PolarCoord polarCoord) {
        // For example, rangeIndex 10, unitScale 780 and innerRadius 100 give a distance of 7900.
        double distance = (polarCoord.rangeIndex * this.unitScale) + this.innerRadius;
        Point2 point2 = new Point2();
        double radius = distance / this.radialStep;
        if (this.innerRadius < 0.0d) {
            radius = -radius;
        }
        // Columns 0 to dataWidth-1 span angleSpan, with the middle column at angle 0. With
        // dataWidth 129, column 64 maps to 0 and column 0 maps to -angleSpan/2.
        double span = this.dataWidth - 1;
        double angle = (this.angleSpan / span) * (polarCoord.angleIndex - (span / 2.0d));
        double sin = Math.sin(angle);
        double cos = Math.cos(angle);
        point2.x = this.center.x + (sin * radius);
        point2.y = this.center.y + (radius * cos);
        // Because radius was negated, this gives y = center.y + cos·distance/radialStep, the same
        // as in the positive case. x, however, is mirrored to center.x − sin·distance/radialStep.
        if (this.innerRadius < 0.0d) {
            point2.y = (-cos) * radius;
            point2.y = this.center.y + point2.y;
        }
        return point2;
    }
}
