/*
 * Encodes frames drawn by a MainActivity.FrameProvider into an H.264 MP4 file at 10 frames per
 * second. startEncoding runs a fresh EncodeTask on the thread pool: onPreExecute creates an empty
 * file in the app's external Movies directory, and the background thread picks an AVC encoder with
 * a YUV 4:2:0 input format. For each frame index that thread asks the UI thread, through
 * publishProgress, for a bitmap, which onProgressUpdate passes back through a one-bitmap FrameSlot
 * guarded by wait and notifyAll, so the two threads alternate frame by frame. Each bitmap is
 * converted to YUV and queued to MediaCodec, and a MediaMuxer writes the output; onPostExecute has
 * MainActivity save the file and reports "DONE" or null.
 */
package com.mimero.smartvus3;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class VideoExporter {

    private static VideoExporter instance;
    /**
     * Must be set before startEncoding: onProgressUpdate calls getFrame on it without a null
     * check, while onPostExecute does check.
     */
    protected MainActivity.FrameProvider listener;

    private VideoExporter() {
    }

    /**
     * Synchronized so that concurrent first calls still build a single instance.
     */
    public static synchronized VideoExporter getInstance() {
        if(instance == null) {
            instance = new VideoExporter();
        }
        return instance;
    }

    public void setListener(MainActivity.FrameProvider listener) {
        this.listener = listener;
    }

    /**
     * Each call builds its own task with its own buffers, output file and frame slot, and the
     * thread pool lets several tasks run at once.
     */
    public void startEncoding(Context context, int frameCount, int w, int h) {
        EncodeTask task = new EncodeTask();
        task.setup(context, frameCount, w, h);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class EncodeTask extends AsyncTask<Void, Integer, Void> {

        // Hands one captured frame from the UI thread to the encoder thread
        public class FrameSlot {

            /**
             * Holds at most one bitmap; takeBitmap and putBitmap are unsynchronized and are only
             * called while the task holds the slot's monitor.
             */
            private Bitmap bmp = null;

            public synchronized boolean hasBitmap() {
                return bmp != null;
            }

            /**
             * Emptying the slot is what lets the UI thread waiting in onProgressUpdate put the
             * next bitmap.
             */
            public Bitmap takeBitmap() {
                Bitmap out = bmp;
                bmp = null;
                return out;
            }

            public void putBitmap(Bitmap in) {
                bmp = in;
            }
        }

        private Context context;
        private int frameCount;
        /**
         * Copied from frameCount in encodeFrames; feedEncoder sends end of stream once this many
         * frames are queued.
         */
        private int totalFrames;
        private FrameSlot frameSlot;
        /**
         * Used both as the encoder's frame size and as the pixel size the conversion reads from
         * each bitmap; -1 until setup.
         */
        private int width = -1;
        private int height = -1;
        /**
         * Set to width × height × 2 bits per second in encodeFrames, e.g. 640 × 480 gives 614400.
         */
        private int bitrate = -1;

        private File outputFile = null;
        private MediaCodec encoder;
        private MediaMuxer muxer;
        /**
         * Created empty in onPreExecute; the muxer writes into it and onPostExecute hands its path
         * to saveVideo.
         */
        private File tempFile;

        // Lookup tables for gray pixels (R == G == B)
        protected int[] YTable = new int[256];   // Table to convert a gray level to Y
        protected int[] UTable = new int[256];   // Table to convert a gray level to U
        protected int[] VTable = new int[256];   // Table to convert a gray level to V
        /**
         * Guards initColorTable so the tables are filled once per task.
         */
        protected boolean colorTableCreated = false;


        /**** Color format APIs - begin ****/

        // Planar color format: the Y plane is followed by the U and V planes.
        // U is sampled on even rows and V on odd rows; gray pixels use the lookup tables.
        private void ColorConvertRGB2PlaneYUV(int[] input, int width, int height, byte[] output) {
            // Example for a 4 × 4 frame: Y takes bytes 0 to 15, U starts at 16 and V at 20, four
            // bytes each, filling the width × height × 3 / 2 = 24 bytes that feedEncoder
            // allocates.
            final int frameSize = width * height;
            int yIndex = 0;
            int uIndex = frameSize;
            int vIndex = frameSize + (frameSize / 4);
            int Y, U, V;
            int R, G, B;
            boolean gray;

            for (int j = 0; j < height; j++) {
                for (int i = 0; i < width; i++) {
                    // Input is ARGB from getPixels and alpha is dropped; yIndex walks input and
                    // output together, so the bitmap must be exactly width pixels wide and at
                    // least height rows tall.
                    R = (input[yIndex] & 0xff0000) >> 16;
                    G = (input[yIndex] & 0xff00) >> 8;
                    B = (input[yIndex] & 0xff) >> 0;
                    gray = R == G && G == B;
                    if (gray) {
                        Y = YTable[R];
                    } else {
                        // Studio-range luma: white (255, 255, 255) gives ((220 × 255 + 128) >> 8)
                        // + 16 = 235, and black gives 16.
                        Y = ((66 * R + 129 * G + 25 * B + 128) >> 8) + 16;
                        Y = (Y < 0) ? 0 : ((Y > 255) ? 255 : Y);
                    }
                    output[yIndex++] = (byte) Y;
                    // Only even columns are sampled: on even rows they feed U and on odd rows V,
                    // so each plane gets width / 2 × height / 2 bytes.
                    if (i % 2 == 0 && j % 2 == 0) {
                        if (gray) {
                            U = UTable[R];
                        } else {
                            U = ((-38 * R - 74 * G + 112 * B + 128) >> 8) + 128;
                            U = (U < 0) ? 0 : ((U > 255) ? 255 : U);
                        }
                        output[uIndex++] = (byte) U;
                    } else if (i % 2 == 0) {
                        if (gray) {
                            V = VTable[R];
                        } else {
                            V = ((112 * R - 94 * G - 18 * B + 128) >> 8) + 128;
                            V = (V < 0) ? 0 : ((V > 255) ? 255 : V);
                        }
                        output[vIndex++] = (byte) V;
                    }
                }
            }
        }

        // Semi-planar color format: the Y plane is followed by interleaved U and V samples.
        private void ColorConvertRGB2SemiPlannarYUV(int[] input, int width, int height, byte[] output) {
            // For the same 4 × 4 frame, the bytes after the 16 Y values run U, V, U, V from 16 to
            // 23, one pair per 2 × 2 block taken from its top-left pixel.
            final int frameSize = width * height;
            int yIndex = 0;
            int uvIndex = frameSize;
            int Y, U, V;

            int R, G, B;
            boolean gray;

            for (int j = 0; j < height; j++) {
                for (int i = 0; i < width; i++) {
                    R = (input[yIndex] & 0xff0000) >> 16;
                    G = (input[yIndex] & 0xff00) >> 8;
                    B = (input[yIndex] & 0xff) >> 0;
                    gray = R == G && G == B;
                    if (gray) {
                        Y = YTable[R];
                    } else {
                        Y = ((66 * R + 129 * G + 25 * B + 128) >> 8) + 16;
                        Y = (Y < 0) ? 0 : ((Y > 255) ? 255 : Y);
                    }
                    output[yIndex++] = (byte) Y;
                    // Cb and Cr subsampling
                    if (i % 2 == 0 && j % 2 == 0) {
                        if (gray) {
                            U = UTable[R];
                            V = VTable[R];
                        } else {
                            U = ((-38 * R - 74 * G + 112 * B + 128) >> 8) + 128;
                            U = (U < 0) ? 0 : ((U > 255) ? 255 : U);
                            V = ((112 * R - 94 * G - 18 * B + 128) >> 8) + 128;
                            V = (V < 0) ? 0 : ((V > 255) ? 255 : V);
                        }
                        output[uvIndex++] = (byte) U;
                        output[uvIndex++] = (byte) V;
                    }
                }
            }
        }

        /**
         * With R = G = B the U and V weights sum to zero (−38 − 74 + 112 and 112 − 94 − 18), so
         * every UTable and VTable entry is 128, and YTable runs from 16 at level 0 to 235 at level
         * 255.
         */
        private void initColorTable() {
            if (colorTableCreated) return;
            for (int i = 0; i < 256; i++) {
                YTable[i] = ((66 * i + 129 * i + 25 * i + 128) >> 8) + 16;
                YTable[i] = (YTable[i] < 0) ? 0 : ((YTable[i] > 255) ? 255 : YTable[i]);
                UTable[i] = ((-38 * i - 74 * i + 112 * i + 128) >> 8) + 128;
                UTable[i] = (UTable[i] < 0) ? 0 : ((UTable[i] > 255) ? 255 : UTable[i]);
                VTable[i] = ((112 * i - 94 * i - 18 * i + 128) >> 8) + 128;
                VTable[i] = (VTable[i] < 0) ? 0 : ((VTable[i] > 255) ? 255 : VTable[i]);
            }
            colorTableCreated = true;
        }

        /**** Color format APIs - end ****/

        /* Obtains the frame PTS for a frame number
         * @param frameIndex the frame number
         * @return the frame presentation time
         */
        private long computePresentationTimeUs(int frameIndex) {
            // Frame 3 is stamped 3 × 1000000 / 10 + 132 = 300132 microseconds; the rate of 10
            // matches KEY_FRAME_RATE set in runEncoder.
            final int kFramesPerSecond = 10;
            return frameIndex * 1000000L / kFramesPerSecond + 132L;
        }

        /* Encodes a video for a given number of frames
         * @return true on successful operation, false otherwise
         */
        @SuppressLint("InlinedApi")
        public boolean runEncoder() throws IOException {
            // Returns false without encoding when no AVC encoder exists, when it lists no 4:2:0
            // planar or semi-planar format, or when the muxer can't be created; otherwise it
            // returns feedEncoder's result.
            boolean result = false;
            try {
                final String mime = "video/avc";
                MediaCodecInfo codecInfo = null;
                int colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;

                // Get the capabilities of the AVC encoder
                codecInfo = findEncoder(mime);
                if (codecInfo == null) return false;

                try {
                    // If the capability query throws, the empty catch keeps the semi-planar
                    // default.
                    colorFormat = selectColorFormat(codecInfo, mime);
                } catch (Exception e) {
                }
                // 0: the encoder takes neither planar nor semi-planar input, which the frames need.
                if (colorFormat == 0) return false;

                MediaFormat format = MediaFormat.createVideoFormat(mime, width, height);
                // Set the format for the encoder
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
                format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
                format.setInteger(MediaFormat.KEY_FRAME_RATE, 10);
                // The interval is in seconds, so this requests a key frame every 10 seconds, that
                // is every 100 frames at this frame rate.
                format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 10);
                // Create a MediaCodec encoder
                encoder = MediaCodec.createByCodecName(codecInfo.getName());
                encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                // The encoder is started before the muxer exists; if the muxer fails, the finally
                // block still stops and releases the encoder.
                encoder.start();
                final String outputPath = outputFile.getAbsolutePath();
                try {
                    muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                } catch (
                        IOException ioe) {
                    ioe.printStackTrace();
                    return false;
                }
                result = feedEncoder(encoder, colorFormat);
            } finally {
                // release encoder and muxer; stop throws for one that never started, and release
                // still runs
                if (encoder != null) {
                    try {
                        encoder.stop();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                    encoder.release();
                }
                if (muxer != null) {
                    try {
                        muxer.stop();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                    muxer.release();
                }
            }
            return result;
        }

        /**
         * Both are set when the encoder first reports its output format; samples can be written
         * only after that.
         */
        private int trackIndex;
        private boolean muxerStarted;
        /** Whether runEncoder finished; only then is the video saved. */
        private boolean encoded;

        @SuppressLint("InlinedApi")
        private boolean feedEncoder(MediaCodec codec, int colorFormat) {
            // Legacy buffer arrays: the index returned by dequeueInputBuffer selects the buffer in
            // this array.
            ByteBuffer[] codecInputBuffers = codec.getInputBuffers();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

            final int colorZero = 0x00000000;

            boolean feedDone = false;

            int inputIndex = -1;
            int frameIndex = 0;

            final long kTimeoutUs = 10000;

            // Example: 640 × 480 needs 307200 Y bytes plus 76800 each for U and V, 460800 in all;
            // every frame is queued with this full size.
            final int k420FrameSize = width * height * 3 / 2;
            byte[] frameArray = new byte[k420FrameSize];
            // Waits up to 10 ms per input buffer and retries when none is free; with totalFrames
            // 3, frames 0 to 2 carry pixels and the fourth buffer carries only the end-of-stream
            // flag.
            while (!feedDone) {
                inputIndex = codec.dequeueInputBuffer(kTimeoutUs);
                if (inputIndex >= 0) {
                    // Compute and set the presentation time for the frame
                    final long ptsUsec = computePresentationTimeUs(frameIndex);

                    if (frameIndex >= totalFrames) {
                        // Application input is over
                        codec.queueInputBuffer(inputIndex, 0, 0, ptsUsec, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        // This final drain runs until the encoder returns its end-of-stream
                        // buffer; any exception from signalEndOfInputStream inside it is ignored,
                        // and the flag queued here is what ends the stream.
                        drainEncoder(true, info);
                        feedDone = true;
                    } else {
                        int sizeData = k420FrameSize;

                        // Call the function to create an YUV frame
                        // Based on the color format we need to call the appropriate color conversion
                        try {
                            fillInputFrame(frameIndex, colorFormat, frameArray);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A frame that fails to convert is still queued, filled with zero
                            // bytes, so the frame count and timestamps stay in step.
                            Arrays.fill(frameArray, (byte) colorZero);
                        }

                        ByteBuffer inputBuffer = codecInputBuffers[inputIndex];
                        inputBuffer.clear();
                        inputBuffer.put(frameArray);

                        codec.queueInputBuffer(inputIndex, 0, sizeData, ptsUsec, 0);
                        // Draining after each queued frame frees output buffers so the encoder
                        // keeps accepting input.
                        drainEncoder(false, info);
                    }
                    frameIndex++;
                }
            }

            // Return status of successfully completing the task
            return true;
        }

        /**
         * Without endOfStream it returns at the first INFO_TRY_AGAIN_LATER; with it, it keeps
         * polling until a buffer flagged END_OF_STREAM has been released.
         */
        private void drainEncoder(boolean endOfStream, MediaCodec.BufferInfo info) {
            final int TIMEOUT_USEC = 10000;

            if (endOfStream) {
                try {
                    encoder.signalEndOfInputStream();
                } catch (Exception e) {
                }
            }
            ByteBuffer[] encoderOutputBuffers = encoder.getOutputBuffers();
            while (true) {
                int encoderStatus = encoder.dequeueOutputBuffer(info, TIMEOUT_USEC);

                if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // Allow Encoding to Finish
                    if (!endOfStream) {
                        break;      // out of while
                    }
                } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // not expected for an encoder
                    encoderOutputBuffers = encoder.getOutputBuffers();
                } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // should happen before receiving buffers, and should only happen once
                    if (muxerStarted) {
                        throw new RuntimeException("format changed twice");
                    }
                    MediaFormat newFormat = encoder.getOutputFormat();

                    // now that the output format is known, start the muxer
                    trackIndex = muxer.addTrack(newFormat);
                    muxer.start();
                    muxerStarted = true;
                } else if (encoderStatus < 0) {
                    // let's ignore it
                } else {
                    ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
                    if (encodedData == null) {
                        throw new RuntimeException("encoderOutputBuffer " + encoderStatus + " was null");
                    }

                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        // The codec config data was pulled out and fed to the muxer when we got
                        // the INFO_OUTPUT_FORMAT_CHANGED status.  Ignore it.
                        info.size = 0;
                    }

                    // Config buffers were zeroed above, so only coded frames reach
                    // writeSampleData; any exception from writing is dropped and that frame is not
                    // written.
                    if (info.size != 0) {
                        if (!muxerStarted) {
                            throw new RuntimeException("muxer hasn't started");
                        }

                        // adjust the ByteBuffer values to match BufferInfo
                        encodedData.position(info.offset);
                        encodedData.limit(info.offset + info.size);

                        try {
                            muxer.writeSampleData(trackIndex, encodedData, info);
                        } catch (Exception e) {
                        }
                    }

                    // Released in every case, written or not, so the codec can reuse the buffer.
                    encoder.releaseOutputBuffer(encoderStatus, false);

                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;      // out of while
                    }
                }
            }
        }

        // Requests a frame from the UI thread, waits for it and converts it to YUV
        private void fillInputFrame(int frameIndex, int colorFormat, byte[] frameBuffer) {
            // publishProgress makes the UI thread call onProgressUpdate for this index, which
            // fills frameSlot; this thread blocks until the bitmap arrives, and notifyAll then
            // wakes a UI thread waiting to put the next one.
            publishProgress(frameIndex);

            Bitmap inputBmp = null;
            synchronized (frameSlot) {
                try {
                    while (!frameSlot.hasBitmap()) {
                        frameSlot.wait();
                    }
                    inputBmp = frameSlot.takeBitmap();
                    frameSlot.notifyAll();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The tables serve only gray pixels but are built before the first conversion in any
            // case.
            initColorTable();

            int[] input = new int[inputBmp.getWidth() * inputBmp.getHeight()];
            int stride = inputBmp.getWidth();
            inputBmp.getPixels(input, 0, stride, 0, 0, inputBmp.getWidth(), inputBmp.getHeight());

            // The format is either one selectColorFormat accepted or the semi-planar default, and
            // 0 was rejected earlier, so one branch always runs.
            if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                ColorConvertRGB2SemiPlannarYUV(input, width, height, frameBuffer);
            } else if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                ColorConvertRGB2PlaneYUV(input, width, height, frameBuffer);
            }
        }

        /**** HELPER functions - begin ****/

        // Accepts the YUV 4:2:0 planar and semi-planar color formats
        private boolean isColorFormat(int colorFormat) {
            if ((colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) ||
                    (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)) {
                return true;
            }
            return false;
        }

        // Finds the first encoder that supports the given MIME type
        private MediaCodecInfo findEncoder(String mimeType) {
            // Returns the first encoder in MediaCodecList order that lists the MIME type, compared
            // case-insensitively, or null when none does.
            MediaCodecInfo result = null;
            int numCodecs = MediaCodecList.getCodecCount();
            for (int i = 0; i < numCodecs; i++) {
                MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
                if (!codecInfo.isEncoder()) {
                    continue;
                }

                String[] types = codecInfo.getSupportedTypes();
                for (int j = 0; j < types.length; j++) {
                    if (types[j].equalsIgnoreCase(mimeType)) {
                        if (result == null) {
                            result = codecInfo;
                            return result;
                        }
                    }
                }
            }

            return null;
        }

        // Selects the color format the device supports for the given codec
        private int selectColorFormat(MediaCodecInfo codecInfo, String mimeType) {
            // Takes the first of the encoder's listed formats, in the encoder's own order, that
            // isColorFormat accepts, or 0 when none is accepted.
            MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(mimeType);
            for (int i = 0; i < capabilities.colorFormats.length; i++) {
                int colorFormat = capabilities.colorFormats[i];
                if (isColorFormat(colorFormat)) {
                    return colorFormat;
                }
            }
            return 0;
        }

        /**** HELPER functions - end ****/

        /** Sets up the encoder properties and encodes the frames */
        public void encodeFrames() {
            // Frames go to the file made in onPreExecute; if runEncoder throws, encoded stays
            // false and the save is skipped.
            totalFrames = frameCount;
            outputFile = tempFile;
            // Encoder properties
            bitrate = width * height * 2;
            try {
                encoded = runEncoder();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // With no frames the encoder is never created and onPostExecute reports null; the
            // empty file from onPreExecute remains.
            if (frameCount <= 0) {
                return null;
            }

            encodeFrames();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // A failed encode or save is reported with a null path.
            boolean saved = encoded && MainActivity.instance.saveVideo(tempFile.getAbsolutePath());
            if (listener != null) {
                listener.onFinished(saved ? "DONE" : null);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Runs on the UI thread: the frame is drawn before taking the lock, and if the encoder
            // hasn't taken the previous bitmap yet, the UI thread waits here.
            Bitmap bitmap = listener.getFrame(values[0], width, height);
            synchronized (frameSlot) {
                try {
                    while (frameSlot.hasBitmap()) {
                        frameSlot.wait();
                    }
                    frameSlot.putBitmap(bitmap);
                    frameSlot.notifyAll();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background work; the file name is the current time
            // in milliseconds followed by .mp4.
            final File dir = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
            if (!dir.exists()) {
                dir.mkdir();
            }

            String timeStamp = System.currentTimeMillis() + ".mp4";
            tempFile = new File(dir, timeStamp);
            try {
                tempFile.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Must be called before the task executes; each task gets a new, empty FrameSlot.
         */
        public void setup(Context context, int frameCount, int w, int h) {
            this.context = context;
            this.frameCount = frameCount;
            width = w;
            height = h;
            frameSlot = new FrameSlot();
        }
    }

}
