// Stand-in for androidx.renderscript.Element: an element type is its size in bytes.
package androidx.renderscript;

/**
 * Elements here carry only a byte size, unlike the library's, which also record data type and
 * kind.
 */
public class Element {
    private final int size;

    Element(int size) {
        this.size = size;
    }

    public int getBytesSize() {
        return size;
    }

    public static Element BOOLEAN(RenderScript rs) {
        return new Element(1);
    }

    public static Element U8(RenderScript rs) {
        return new Element(1);
    }

    public static Element I16(RenderScript rs) {
        return new Element(2);
    }

    public static Element U16(RenderScript rs) {
        return new Element(2);
    }

    public static Element I32(RenderScript rs) {
        return new Element(4);
    }

    public static Element U32(RenderScript rs) {
        return new Element(4);
    }

    public static Element F32(RenderScript rs) {
        return new Element(4);
    }

    public static Element F64(RenderScript rs) {
        return new Element(8);
    }
}
