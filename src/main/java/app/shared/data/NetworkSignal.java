package app.shared.data;

/**
 * The app's byte table, looked up by id. It holds only the pseudo-colour tables that PolarRenderer
 * loads per level (5133 gray, 5134 red, 5135 green, 5136 blue, 5137 yellow, 5139 purple, 5140
 * rainbow, 5142 metal): plain placeholders computed here, each 256 RGB triplets ramping from black
 * to the level's colour. Any other id gives the id itself as bytes.
 */
public class NetworkSignal {
    // Colour at the top of each ramp, by id from 5133; -1 marks ids without a table, 0 the rainbow.
    private static final int[] TOP_COLORS = {0xFFFFFF, 0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00, -1, 0xA040FF, 0, -1, 0xE0C090};

    public static byte[] read(int id) {
        int k = id - 5133;
        if (k < 0 || k >= TOP_COLORS.length || TOP_COLORS[k] == -1) {
            return String.valueOf(id).getBytes();
        }
        byte[] table = new byte[768];
        for (int i = 0; i < 256; i++) {
            int color = TOP_COLORS[k] != 0 ? TOP_COLORS[k] : rainbow(i);
            for (int j = 0; j < 3; j++) {
                table[3 * i + j] = (byte) (((color >> (16 - 8 * j)) & 255) * i / 255);
            }
        }
        return table;
    }

    // Blue, cyan, green, yellow, red from entry 0 to 255.
    private static int rainbow(int i) {
        int f = (i & 63) * 4;
        switch (i >> 6) {
            case 0:
                return f << 8 | 255;
            case 1:
                return 0xFF00 | 255 - f;
            case 2:
                return f << 16 | 0xFF00;
            default:
                return 0xFF0000 | (255 - f) << 8;
        }
    }
}
