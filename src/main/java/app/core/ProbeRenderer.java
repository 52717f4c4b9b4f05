/*
 * Turns scan data into bitmaps through PolarRenderer objects, with one ProbeRenderer per screen
 * name kept in a static map. init must supply the RenderScript context before any render, and
 * setImageSize must fix the output size first, because obtainProbe passes the scaled size to each
 * new PolarRenderer and caches it per probe key and bit depth. render selects that cached renderer
 * for the scan state, applies the shared palette level and draws the data; scalePoint and getScale
 * convert between the renderer's coordinates and the original image size through aspectRatio.
 */
package app.core;

import android.graphics.Bitmap;

import androidx.renderscript.RenderScript;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ProbeRenderer {
    /**
     * Shared by all instances; PolarRenderer.init receives both for every newly built renderer.
     */
    protected static RenderScript renderScript;
    protected static RenderHelper scriptContext;
    private static Map<String, ProbeRenderer> instances = new HashMap<>();
    /**
     * Palette level shared by all screens, kept within 0 to 7 by setLevel.
     */
    private static int level = 0;

    protected PolarRenderer probe;
    protected Map<String, PolarRenderer> probeCache = new HashMap<>();
    protected Map<String, Bitmap> bitmapCache = new HashMap<>();
    protected int origWidth;
    protected int origHeight;
    protected int scaledWidth;
    protected int scaledHeight;
    protected float aspectRatio;
    protected int orientation;

    /**
     * A null name yields null; otherwise the renderer for the name is created on first request and
     * reused after.
     */
    public static ProbeRenderer getInstance(String screenName) {
        if (screenName == null) {
            return null;
        }
        // Past the limit, every renderer except the requested one is released
        if (instances.size() > 4) {
            Iterator<String> iterator = instances.keySet().iterator();
            while (iterator.hasNext()) {
                String keyName = iterator.next();
                if (!keyName.equals(screenName)) {
                    instances.get(keyName).reset();
                    iterator.remove();
                }
            }
        }
        ProbeRenderer renderer = instances.get(screenName);
        if (renderer == null) {
            renderer = new ProbeRenderer();
            instances.put(screenName, renderer);
        }
        return renderer;
    }

    public static int getLevel() {
        return level;
    }

    public static void init(RenderScript renderScript, RenderHelper scriptContext) {
        ProbeRenderer.renderScript = renderScript;
        ProbeRenderer.scriptContext = scriptContext;
    }

    /**
     * Values outside 0 to 7 are ignored and the previous level stays.
     */
    public static void setLevel(int level) {
        if (level >= 0 && level < 8) {
            ProbeRenderer.level = level;
        }
    }

    public Bitmap render(ScanState scanState) {
        selectProbe(scanState);
        PolarRenderer.setPalette(level);
        return probe.render(scanState.data);
    }

    /**
     * posX is read as the angle index and posY as the range index; the mapped point is multiplied
     * by aspectRatio to go from the scaled render size back to original pixels, e.g. 100 with a
     * ratio of 2 becomes 200. A renderer must already be selected by selectProbe or render.
     */
    public ProbeRenderer.FloatPoint scalePoint(ProbeRenderer.FloatPoint point) {
        PolarRenderer.PolarCoord polarCoord = new PolarRenderer.PolarCoord();
        polarCoord.angleIndex = point.posX;
        polarCoord.rangeIndex = point.posY;
        PolarRenderer.Point2 mapped = probe.toPoint(polarCoord);
        ProbeRenderer.FloatPoint scaled = new ProbeRenderer.FloatPoint();
        scaled.posX = (float) (aspectRatio * mapped.x);
        scaled.posY = (float) (aspectRatio * mapped.y);
        return scaled;
    }

    protected PolarRenderer obtainProbe(ProbeState probeState, int bitDepth) {
        // A probe gets one renderer per bit depth, e.g. its key plus "_2" for bit depth 2.
        String cacheKey = probeState.getKey() + "_" + bitDepth;
        PolarRenderer polarRenderer = probeCache.get(cacheKey);
        if (polarRenderer == null) {
            polarRenderer = new PolarRenderer();
            polarRenderer.init(renderScript, scriptContext);
            ProbeState.ProbeSettings settings = probeState.getSettings(bitDepth);
            polarRenderer.configure(
                    settings.innerRadius,
                    settings.angleSpan,
                    settings.getResolution(bitDepth),
                    settings.dataWidth,
                    settings.dataHeight,
                    scaledWidth,
                    scaledHeight,
                    settings.sampleCounts[bitDepth],
                    settings.palette,
                    orientation
            );
            if (probeState.requiresInitFilters()) {
                polarRenderer.initFilters();
            }
            probeCache.put(cacheKey, polarRenderer);
            // Past the limit, only renderers of the same probe are kept
            String prefix = probeState.getKey() + "_";
            // Entries of the probe just added are all kept, even when they alone exceed the limit.
            if (probeCache.size() > 4) {
                Iterator<Map.Entry<String, PolarRenderer>> iterator = probeCache.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, PolarRenderer> entry = iterator.next();
                    if (!entry.getKey().startsWith(prefix)) {
                        iterator.remove();
                    }
                }
            }
        }
        return polarRenderer;
    }

    /**
     * Cached renderers are dropped and rebuilt on the next render; the image size and the static
     * context stay.
     */
    public void reset() {
        probe = null;
        probeCache.clear();
    }

    /**
     * Builds a 1-by-256 column, cached by probe name, whose first row holds entry 255, so it runs
     * from index 255 at the top to index 0 at the bottom.
     */
    public Bitmap buildPalette(ProbeState probeState) {
        String key = probeState != null ? probeState.name : "UNKOWN_PROBE";
        Bitmap bitmap = bitmapCache.get(key);
        if (bitmap == null) {
            int[] colors = new int[256];
            int index;
            if (probeState == null) {
                for (index = 0; index < 256; index++) {
                    // Red, green and blue all equal index, and subtracting 1 << 24 wraps the top
                    // byte to 255, giving an opaque gray.
                    int gray = (index << 16)
                            + ((index << 8)
                            + index)
                            - 16777216;
                    colors[255 - index] = gray;
                }
            } else {
                for (index = 0; index < 256; index++) {
                    // Each palette entry is divided by 256 to one byte, e.g. 65280 gives 255, and
                    // used for all three channels.
                    int luma = probeState.settings.palette[index] / 256;
                    int color = (luma << 16)
                            + ((luma << 8)
                            + luma)
                            - 16777216;
                    colors[255 - index] = color;
                }
            }
            bitmap = Bitmap.createBitmap(colors, 1, 256, Bitmap.Config.ARGB_8888);
            bitmapCache.put(key, bitmap);
        }
        return bitmap;
    }

    public float getAspectRatio() {
        return aspectRatio;
    }

    public void selectProbe(ScanState scanState) {
        probe = obtainProbe(scanState.settings, scanState.bitDepth);
    }

    public float getScale() {
        // Falls back to 0.2 before any renderer is selected.
        return probe != null ? (float) probe.radialStep / aspectRatio : 0.2f;
    }

    public boolean setSize(int width, int height) {
        return setImageSize(width, height, 0);
    }

    public boolean setImageSize(int width, int height, int rotationDegrees) {
        // The first valid size sticks; later calls return true without changing anything, even
        // with a different size or rotation.
        if (origWidth > 0 && origHeight > 0) return true;
        if (width > 0 && height > 0) {
            origWidth = width;
            origHeight = height;
            float sourceHeight;
            float targetHeight;
            // Images larger than 307200 pixels are scaled down to about that many pixels
            if ((float) (width * height) <= 307200.0f) {
                scaledWidth = width;
                scaledHeight = height;
                sourceHeight = height;
                targetHeight = height;
            } else {
                float scale = (float) Math.sqrt((float) width * height / 307200.0f);
                scaledHeight = (int) (origHeight / scale + 0.5);
                scaledWidth = (int) (origWidth / scale + 0.5);
                sourceHeight = origHeight;
                targetHeight = scaledHeight;
            }

            aspectRatio = sourceHeight / targetHeight;
            // Width is rounded up to an even number, e.g. 641 becomes 642; height is not.
            scaledWidth = (scaledWidth + 1) / 2 * 2;
            orientation = rotationDegrees;
            return true;
        } else {
            // Non-positive sizes are rejected and leave the renderer unsized, so a later call can
            // still set it.
            return false;
        }
    }

    public static class FloatPoint implements Serializable {
        public float posX = 0.0f;
        public float posY = 0.0f;

        public FloatPoint() {
        }

        public FloatPoint(float x, float y) {
            posX = x;
            posY = y;
        }
    }
}
