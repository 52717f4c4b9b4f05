package app.core;

/**
 * The bitcode of the "imageexenhancer" kernel. That compiled kernel is not part of this project,
 * so this holds none.
 */
public class ImageExBitcode {
    public static byte[] bytes() {
        return new byte[0];
    }

    public static int length() {
        return 0;
    }
}
