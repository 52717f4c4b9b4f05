/*
 * Checks that the save image and save video buttons put files into MediaStore, using Robolectric's
 * FakeMediaProvider and a fake H.264 encoder from addEncoder. MainActivity is started with
 * detection off, and three 128 × 512 frames of zeros are fed through its probeListener. Each save
 * is then looked up with onlyItem. Video saving runs while a.saving is true, so the test idles the
 * looper until it clears or 60 s pass. With an encoder that accepts only ARGB input, the video
 * save must fail with a toast and leave the gallery unchanged.
 */
package com.mimero.smartvus3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.mimero.smartvus.cn.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.FakeMediaProvider;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.time.Duration;
import java.util.Date;

import app.core.DeviceEvent;
import app.core.DeviceMonitor;
import app.core.WmpProbe;

/** Save image and save video put the screen and the kept frames into the gallery. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GallerySaveTest {
    /**
     * Kept as a field so tearDown can close the screen even when the test fails.
     */
    ActivityController<MainActivity> controller;

    @After
    public void tearDown() throws Exception {
        MainActivityTest.closeMainScreen(controller);
    }

    /** Name and size of the only item of a MediaStore collection with this file type. */
    static String onlyItem(MainActivity a, Uri collection, String type) throws Exception {
        // Matches display names ending in "." plus the type, e.g. "%.jpg".
        try (Cursor c = a.getContentResolver().query(collection, null,
                MediaStore.MediaColumns.DISPLAY_NAME + " LIKE ?", new String[]{"%." + type}, null)) {
            // Exactly one match is required, so this also checks that nothing was saved twice.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            Uri item = Uri.withAppendedPath(collection, c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)));
            try (InputStream in = a.getContentResolver().openInputStream(item)) {
                // Returns the name and byte count joined by a space, e.g. "123.jpg 4567".
                return c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)) + " " + in.readAllBytes().length;
            }
        }
    }

    @Test
    public void imageAndVideoOfTheKeptFramesLandInTheGallery() throws Exception {
        Robolectric.setupContentProvider(FakeMediaProvider.class, MediaStore.AUTHORITY);
        // Semi-planar input is one of the two formats the app's video save accepts.
        addEncoder(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);

        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = controller.get();
        // Detection is off so no probe adds frames besides the three fed below.
        DeviceMonitor.getInstance(null).setDetectionEnabled(false);
        // the start shows the placeholder viewer a second after onCreate; frames come after it
        Thread.sleep(1500);
        // Advances the looper's clock 5 s so the delayed placeholder step has run before the
        // frames arrive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        for (int i = 0; i < 3; i++) {
            DeviceEvent frame = new DeviceEvent();
            frame.settings = new WmpProbe("SS-1S 0001");
            frame.timestamp = new Date();
            frame.data = new byte[128 * 512];
            a.probeListener.onRecordReceived(frame);
        }
        // Idling lets the main thread handle anything the frames posted.
        shadowOf(Looper.getMainLooper()).idle();

        a.findViewById(R.id.button_save_image).performClick();
        // The name must be all digits and the size at least 1 byte.
        assertTrue(onlyItem(a, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "jpg").matches("\\d+\\.jpg [1-9]\\d*"));

        a.findViewById(R.id.button_save_video).performClick();
        // Loops in 20 ms steps, idling the looper each time, until saving clears or 60 s pass.
        for (long end = System.currentTimeMillis() + 60000; a.saving && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        String video = onlyItem(a, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "mp4");
        assertTrue(video, video.matches("\\d+\\.mp4 [1-9]\\d*"));

        // an encoder that takes neither planar nor semi-planar frames saves no video, and says so
        ShadowMediaCodecList.reset();
        addEncoder(MediaCodecInfo.CodecCapabilities.COLOR_Format32bitARGB8888);
        a.findViewById(R.id.button_save_video).performClick();
        for (long end = System.currentTimeMillis() + 60000; a.saving && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(a.getString(R.string.video_failed), ShadowToast.getTextOfLatestToast());
        // The single mp4 keeps the same name and size, so the failed save added or changed
        // nothing.
        assertEquals(video, onlyItem(a, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "mp4"));
    }

    /** An H.264 encoder taking this colour format, whose output is one byte per frame. */
    static void addEncoder(int colorFormat) {
        MediaFormat avc = new MediaFormat();
        avc.setString(MediaFormat.KEY_MIME, "video/avc");
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc).setIsEncoder(true)
                        .setColorFormats(new int[]{colorFormat}).build())
                .build());
        // Each input buffer yields at most one output byte, and an empty input buffer yields none.
        ShadowMediaCodec.addEncoder("test.avc.encoder", new ShadowMediaCodec.CodecConfig(2 << 20, 16, (in, out) -> {
            if (in.hasRemaining()) out.put(in.get());
        }));
    }
}
