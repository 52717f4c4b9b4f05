package app.core;

/**
 * Grey-level curves of the presets: int[256] tables from a pixel value to a level 0..65535.
 */
public class PresetRegistry {
    private static PresetRegistry instance;

    public static synchronized PresetRegistry getInstance() {
        if (instance == null) {
            instance = new PresetRegistry();
        }
        return instance;
    }

    /** Gamma curve: level = 65535 * (i / 255) ^ gamma; 1.0 is linear, above 1 darkens the mid greys. */
    public int[] buildPalette(float gamma) {
        int[] curve = new int[256];
        for (int i = 0; i < 256; i++) {
            curve[i] = (int) Math.round(65535 * Math.pow(i / 255.0, gamma));
        }
        return curve;
    }

    /**
     * Contrast curve: (i / 255 - pivot) * contrast + pivot, times scale, plus offset, clamped to
     * 0..1 and scaled to 0..65535.
     */
    public int[] buildCurvePalette(double offset, double scale, double pivot, double contrast) {
        int[] curve = new int[256];
        for (int i = 0; i < 256; i++) {
            double v = ((i / 255.0 - pivot) * contrast + pivot) * scale + offset;
            curve[i] = (int) Math.round(65535 * Math.max(0, Math.min(1, v)));
        }
        return curve;
    }

    /** Gamma curve in quarter steps: create(4) is linear. */
    public int[] create(int quarters) {
        return buildPalette(quarters / 4f);
    }
}
