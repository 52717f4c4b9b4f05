/*
 * Checks that ProbeRenderer turns one frame of a WmpProbe "SV-3" into a 320-pixel-wide sector
 * image. setUp registers the script kernel, fills the frame with the value 120 and a bright block,
 * and sizes the renderer. pixelAt maps a beam and sample through the renderer's own scalePoint, so
 * each check looks where the renderer places that point. setLevel is static, so tearDown resets it
 * to 0 after every test.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.renderscript.RenderScript;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProbeRendererTest {
    private final ScanState frame = new ScanState();
    private ProbeRenderer renderer;

    @Before
    public void setUp() {
        // As DeviceMonitor.initialize registers the kernel with a new context.
        RenderScript rs = RenderScript.create(RuntimeEnvironment.getApplication());
        ScriptRegistrar.register(rs, new RegistrarCallback(rs));
        frame.settings = new WmpProbe("SV-3");
        ProbeState.ProbeSettings s = frame.settings.settings;
        // Samples are stored beam by beam, each beam dataHeight bytes long, so the frame holds
        // dataWidth × dataHeight bytes.
        frame.data = new byte[s.dataWidth * s.dataHeight];
        Arrays.fill(frame.data, (byte) 120);
        // A bright block around beam 32, sample 140.
        for (int beam = 31; beam <= 33; beam++) {
            // The end index is exclusive, so each of beams 31 to 33 gets samples 137 to 143 set to
            // 255; beam 32's block starts at 32 × dataHeight + 137.
            Arrays.fill(frame.data, beam * s.dataHeight + 137, beam * s.dataHeight + 144, (byte) 255);
        }
        renderer = ProbeRenderer.getInstance("TEST");
        renderer.setImageSize(320, 240, 0);
    }

    @After
    public void tearDown() {
        ProbeRenderer.setLevel(0);
    }

    private int pixelAt(Bitmap image, float beam, float sample) {
        ProbeRenderer.FloatPoint p = renderer.scalePoint(new ProbeRenderer.FloatPoint(beam, sample));
        // scalePoint returns fractional coordinates, and rounding picks the nearest pixel.
        return image.getPixel(Math.round(p.posX), Math.round(p.posY));
    }

    @Test
    public void frameRendersAsSectorWithSamplesWhereToPointPutsThem() {
        Bitmap image = renderer.render(frame);
        assertEquals(320, image.getWidth());
        int fill = pixelAt(image, 64, 200);
        int marker = pixelAt(image, 32, 140);
        assertNotEquals(Color.BLACK, fill);
        // The bright block must come out brighter than the fill around it.
        assertTrue(Color.red(marker) > Color.red(fill));
        // Both edge beams and the first sample lie inside; just past them is black.
        assertEquals(fill, pixelAt(image, 0, 100));
        // Beams 0 to 127 are expected to fall inside the sector, and -3 and 130 outside it.
        assertEquals(fill, pixelAt(image, 127, 100));
        assertEquals(fill, pixelAt(image, 64, 0));
        assertEquals(Color.BLACK, pixelAt(image, -3, 100));
        assertEquals(Color.BLACK, pixelAt(image, 130, 100));
        assertEquals(Color.BLACK, pixelAt(image, 64, -4));
        assertEquals(Color.BLACK, image.getPixel(0, 0));
    }

    @Test
    public void changingTheLevelChangesTheColours() {
        int gray = pixelAt(renderer.render(frame), 32, 140);
        // At level 0 the marker must be gray, with equal red, green and blue.
        assertTrue(Color.red(gray) == Color.green(gray) && Color.green(gray) == Color.blue(gray));
        ProbeRenderer.setLevel(1);
        int red = pixelAt(renderer.render(frame), 32, 140);
        // Level 1 maps the same sample to pure red, with green and blue at zero.
        assertTrue(Color.red(red) > 0 && Color.green(red) == 0 && Color.blue(red) == 0);
    }
}
