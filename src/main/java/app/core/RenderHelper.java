package app.core;

import androidx.renderscript.Allocation;
import androidx.renderscript.RenderScript;

/**
 * The render kernel PolarRenderer drives. computeMapping stores, for each output pixel, the
 * (beam, sample) that PolarRenderer.toPoint puts there, as beam << 16 | sample, or -1 outside the
 * sector; renderImage turns the input samples through the colour curve and the 768-byte table
 * (256 RGB triplets) into opaque ARGB pixels, black outside the sector.
 */
public class RenderHelper {
    private Allocation palette;
    private Allocation input;
    private Allocation colors;
    private int outWidth;
    private int outHeight;
    private int inWidth;
    private int inHeight;
    private int shift;
    private long dataWidth;
    private long dataHeight;
    private float innerRadius;
    private float angleSpan;
    private float radialStep;
    private float unitScale;
    private float centerX;
    private float centerY;

    public RenderHelper(RenderScript renderScript) {
    }

    public void setOutputWidth(int width) {
        outWidth = width;
    }

    public void setOutputHeight(int height) {
        outHeight = height;
    }

    public void setInputWidth(int width) {
        inWidth = width;
    }

    public void setInputHeight(int height) {
        inHeight = height;
    }

    public void setShift(int shift) {
        this.shift = shift;
    }

    public void bindPalette(Allocation allocation) {
        palette = allocation;
    }

    public void bindInput(Allocation allocation) {
        input = allocation;
    }

    public void bindColors(Allocation allocation) {
        colors = allocation;
    }

    public void setGeometry(long dataWidth, long dataHeight, float innerRadius, float angleSpan, float radialStep, float unitScale, float centerX, float centerY) {
        this.dataWidth = dataWidth;
        this.dataHeight = dataHeight;
        this.innerRadius = innerRadius;
        this.angleSpan = angleSpan;
        this.radialStep = radialStep;
        this.unitScale = unitScale;
        this.centerX = centerX;
        this.centerY = centerY;
    }

    /**
     * toPoint puts (angle a, distance d) at center + d / radialStep · (sin a, cos a), mirrored
     * left to right for a negative inner radius; this solves that for a and d per pixel.
     */
    public void computeMapping(Allocation in, Allocation out) {
        int[] map = new int[outWidth * outHeight];
        double span = (double) (dataWidth - 1);
        for (int y = 0; y < outHeight; y++) {
            for (int x = 0; x < outWidth; x++) {
                double dx = x - centerX;
                double dy = y - centerY;
                double radius = Math.hypot(dx, dy);
                if (innerRadius < 0.0f) {
                    // Above the apex the distance is negative.
                    if (dy < 0.0d) {
                        radius = -radius;
                        dy = -dy;
                    } else {
                        dx = -dx;
                    }
                }
                long beam = Math.round(Math.atan2(dx, dy) * span / angleSpan + span / 2.0d);
                long sample = Math.round((radius * radialStep - innerRadius) / unitScale);
                boolean inside = beam >= 0 && beam < dataWidth && sample >= 0 && sample < dataHeight;
                map[y * outWidth + x] = inside ? (int) (beam << 16 | sample) : -1;
            }
        }
        out.copyFrom(map);
    }

    public void renderImage(Allocation mapping, Allocation out) {
        int[] map = new int[outWidth * outHeight];
        mapping.copyTo(map);
        byte[] samples = new byte[inWidth * inHeight];
        input.copyTo(samples);
        int[] curve = new int[256];
        colors.copyTo(curve);
        byte[] table = new byte[768];
        palette.copyTo(table);
        int[] pixels = new int[map.length];
        for (int i = 0; i < map.length; i++) {
            int m = map[i];
            int rgb = 0;
            if (m >= 0) {
                int c = 3 * (curve[samples[(m >>> 16) * inHeight + (m & 0xFFFF)] & 255] / 256);
                rgb = (table[c] & 255) << 16 | (table[c + 1] & 255) << 8 | (table[c + 2] & 255);
            }
            pixels[i] = 0xFF000000 | rgb;
        }
        out.copyFrom(pixels);
    }

    /**
     * Moves the stage's cells shift columns to the right (left when negative); cells moved in
     * from past the edge are 0.
     */
    public void applyFilter(Allocation in, Allocation out) {
        int[] cells = new int[outWidth * outHeight];
        in.copyTo(cells);
        int[] moved = new int[cells.length];
        for (int y = 0; y < outHeight; y++) {
            for (int x = Math.max(0, shift); x < Math.min(outWidth, outWidth + shift); x++) {
                moved[y * outWidth + x] = cells[y * outWidth + x - shift];
            }
        }
        out.copyFrom(moved);
    }
}
