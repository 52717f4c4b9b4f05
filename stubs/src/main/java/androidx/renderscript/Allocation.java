// Stand-in for androidx.renderscript.Allocation: the cells live in a little-endian byte buffer.
// A bitmap allocation holds one int per pixel in the Bitmap's own ARGB form.
package androidx.renderscript;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Allocation {
    private final ByteBuffer data;
    private final int width;

    private Allocation(int count, int elementSize, int width) {
        data = ByteBuffer.allocate(count * elementSize).order(ByteOrder.LITTLE_ENDIAN);
        this.width = width;
    }

    /**
     * The RenderScript argument is ignored; the library makes the allocation in that context,
     * while this stub only holds a Java ByteBuffer.
     */
    public static Allocation createSized(RenderScript rs, Element e, int count) {
        return new Allocation(count, e.getBytesSize(), count);
    }

    public static Allocation createFromBitmap(RenderScript rs, Bitmap b) {
        Allocation a = new Allocation(b.getWidth() * b.getHeight(), 4, b.getWidth());
        int[] pixels = new int[b.getWidth() * b.getHeight()];
        b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        a.copyFrom(pixels);
        return a;
    }

    public void copy1DRangeFrom(int off, int count, byte[] d) {
        data.position(off);
        data.put(d, 0, count);
    }

    public void copy1DRangeFrom(int off, int count, int[] d) {
        data.position(off * 4);
        data.asIntBuffer().put(d, 0, count);
    }

    public void copyFrom(int[] d) {
        copy1DRangeFrom(0, d.length, d);
    }

    public void copyTo(byte[] d) {
        data.position(0);
        data.get(d);
    }

    public void copyTo(int[] d) {
        data.position(0);
        data.asIntBuffer().get(d);
    }

    public void copyTo(Bitmap b) {
        int[] pixels = new int[data.capacity() / 4];
        copyTo(pixels);
        b.setPixels(pixels, 0, width, 0, 0, width, pixels.length / width);
    }
}
