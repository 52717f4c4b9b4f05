/*
 * Reassembles image frames from a byte stream of fixed 525-byte packets: feed appends incoming
 * bytes, resynchronises on an eight-byte marker, and copies each packet's 512-byte scanline into
 * frameData at the row given by its line number. feed returns a status code each time a frame
 * starts or ends, and the caller then reads the stored rows through getPrimaryFrame,
 * getSecondaryFrame or getSecondaryFrameRaw. inputBuffer, fillLevel, frameCount and lastTag carry
 * state across calls, so a packet that ends a frame stays buffered and is handled on the next
 * feed. Rows 0 to primaryCount-1 form the primary frame and the following secondaryCount rows the
 * secondary one.
 */
package app.core;

import java.util.Date;

public class FrameBuffer {
    private static final int SCANLINE_BYTES = 512;
    /**
     * Scanline data starts at this offset in each packet; bytes 8 and 9 before it hold the tag and
     * the line number.
     */
    private static final int FRAME_HEADER_BYTES = 10;
    /**
     * Packet tag of the first line of the current frame; with variant 1 only its high four bits
     * are kept.
     */
    protected byte mode;
    /**
     * 1 selects the packet layout where the tag's low four bits extend the line number; the
     * two-argument constructor leaves it 0.
     */
    protected int variant;
    protected boolean flipVertical;
    protected boolean smooth;
    protected byte[] inputBuffer;
    /**
     * Number of valid bytes at the start of inputBuffer; feed only accepts input that keeps it
     * below capacity.
     */
    protected int fillLevel;
    /**
     * lastTag and frameCount are the tag and the next expected line of the frame being assembled,
     * so frameCount also counts the consecutive lines stored so far.
     */
    protected int lastTag = 0;
    protected int frameCount = 0;
    protected int primaryCount;
    protected int secondaryCount;
    protected int capacity;
    protected byte[] frameData;
    protected int frameBytes;
    protected Date timestamp;

    protected FrameBuffer() {
    }

    public FrameBuffer(int primaryCount, int secondaryCount) {
        this.primaryCount = primaryCount;
        this.secondaryCount = secondaryCount;
        fillLevel = 0;
        // Room for five frames of raw scanlines, e.g. 128 primary and no secondary lines give a
        // 327680-byte input buffer and a 65536-byte frame.
        capacity = (primaryCount + secondaryCount) * SCANLINE_BYTES * 5;
        inputBuffer = new byte[capacity];
        frameBytes = (primaryCount + secondaryCount) * SCANLINE_BYTES;
        frameData = new byte[frameBytes];
    }

    public FrameBuffer(int primaryCount, int secondaryCount, int variant) {
        this.primaryCount = primaryCount;
        this.secondaryCount = secondaryCount;
        fillLevel = 0;
        capacity = (primaryCount + secondaryCount) * SCANLINE_BYTES * 5;
        inputBuffer = new byte[capacity];
        frameBytes = (primaryCount + secondaryCount) * SCANLINE_BYTES;
        frameData = new byte[frameBytes];
        this.variant = variant;
    }

    /**
     * Returns 0 when more data is needed or the input was rejected, 1 after the first line of a
     * frame is stored, 2 when a frame of at least primaryCount lines ended and 3 when one of at
     * least primaryCount+secondaryCount lines ended. It returns as soon as one of these happens,
     * so packets may stay buffered; calling again, even with an empty array, continues with them.
     */
    public int feed(byte[] input) {
        // Input that would fill the buffer is dropped whole, and nothing already buffered is
        // processed on this call.
        if (input.length + fillLevel >= capacity) {
            return 0;
        }
        System.arraycopy(input, 0, inputBuffer, fillLevel, input.length);
        fillLevel += input.length;
        // Packets are 525 bytes long and start with an 8-byte sync marker; scanline data begins at byte 10
        while (true) {
            if (fillLevel < 525) {
                break;
            }
            int headerStart = 0;
            boolean synced = false;
            // Only offsets with eight bytes left are tested, so a marker cut off at the end
            // survives until more data arrives.
            while (headerStart <= (fillLevel - 8)) {
                if (inputBuffer[headerStart + 0] == 90
                        && inputBuffer[headerStart + 1] == (byte) 165
                        && inputBuffer[headerStart + 2] == -1
                        && inputBuffer[headerStart + 3] == 0
                        && inputBuffer[headerStart + 4] == 90
                        && inputBuffer[headerStart + 5] == (byte) 165
                        && inputBuffer[headerStart + 6] == -1
                        && inputBuffer[headerStart + 7] == 0) {
                    synced = true;
                    break;
                }
                headerStart++;
            }
            if (synced) {
                if (headerStart > 0) {
                    fillLevel -= headerStart;
                    for (int index = 0; index < fillLevel; index++) {
                        inputBuffer[index] = inputBuffer[index + headerStart];
                    }
                }
            } else {
                // No marker found: headerStart is fillLevel-7 here, so all but the last seven
                // bytes are discarded, since those may begin a marker.
                fillLevel -= headerStart;
                for (int index = 0; index < fillLevel; index++) {
                    inputBuffer[index] = inputBuffer[index + headerStart];
                }
            }
            // A partial packet waits in the buffer for more input.
            if (fillLevel < 525) break;
            int tag = inputBuffer[8] & 255;
            int line = inputBuffer[9] & 255;
            if (variant == 1) {
                line |= (tag & 15) << 8;
                tag &= 240;
            }

            // An unexpected packet after a full set of lines ends the frame
            if (frameCount != line || lastTag != tag) {
                // The ending packet is not consumed and the counters now expect a new frame, so on
                // the next call a line-0 packet starts it and any other line is discarded.
                if (secondaryCount > 0) {
                    if (frameCount >= secondaryCount + primaryCount) {
                        frameCount = 0;
                        lastTag = tag;
                        return 3;
                    }
                    if (frameCount >= primaryCount) {
                        frameCount = 0;
                        lastTag = tag;
                        return 2;
                    }
                } else if (frameCount >= primaryCount) {
                    frameCount = 0;
                    lastTag = tag;
                    return 2;
                }
            }
            if (line == 0) {
                frameCount = 0;
                lastTag = tag;
            }
            // Packets of another tag or out of sequence are dropped, so a frame only grows with
            // consecutive lines starting at 0.
            if (lastTag != tag) {
                fillLevel -= 525;
                for (int index = 0; index < fillLevel; index++) {
                    inputBuffer[index] = inputBuffer[index + 525];
                }
            } else if (frameCount != line) {
                fillLevel -= 525;
                for (int index = 0; index < fillLevel; index++) {
                    inputBuffer[index] = inputBuffer[index + 525];
                }
            } else if (lastTag == tag && frameCount == line) {
                // Lines beyond primaryCount+secondaryCount are counted but not stored.
                if (frameCount < frameData.length / SCANLINE_BYTES) {
                    System.arraycopy(inputBuffer, FRAME_HEADER_BYTES, frameData, frameCount * SCANLINE_BYTES, SCANLINE_BYTES);
                }
                fillLevel -= 525;
                for (int index = 0; index < fillLevel; index++) {
                    inputBuffer[index] = inputBuffer[index + 525];
                }
                // Only the first line reports, capturing the frame's mode and arrival time; later
                // lines keep the loop running.
                if (++frameCount == 1) {
                    mode = (byte) (tag & 255);
                    timestamp = new Date();
                    if (variant == 1) {
                        mode = (byte) (tag & 240);
                    }
                    return 1;
                }
            }
        }
        return 0;
    }

    public byte getMode() {
        return mode;
    }

    public void setFlipVertical(boolean flipVertical) {
        this.flipVertical = flipVertical;
    }

    public void setSmooth(boolean smooth) {
        this.smooth = smooth;
    }

    /**
     * Row r of the input becomes row rows-1-r of a new array; the input is left unchanged.
     */
    protected byte[] reverseRows(byte[] input, int rows, int bytesPerRow) {
        byte[] output = new byte[rows * bytesPerRow];
        for (int row = 0; row < rows; row++) {
            System.arraycopy(input, row * bytesPerRow, output, (rows - 1 - row) * bytesPerRow, bytesPerRow);
        }
        return output;
    }

    public byte[] getPrimaryFrame() {
        byte[] frame = new byte[primaryCount * SCANLINE_BYTES];
        System.arraycopy(frameData, 0, frame, 0, primaryCount * SCANLINE_BYTES);
        if (flipVertical) {
            frame = reverseRows(frame, primaryCount, SCANLINE_BYTES);
        }
        // Each row except the last becomes the average of itself and the row below, e.g. 200 and
        // 101 give 150; reading from the copy keeps later rows from using already averaged values.
        if (smooth) {
            byte[] source = new byte[primaryCount * SCANLINE_BYTES];
            System.arraycopy(frame, 0, source, 0, primaryCount * SCANLINE_BYTES);
            for (int row = 0; row < primaryCount - 1; row++) {
                for (int col = 0; col < SCANLINE_BYTES; col++) {
                    int index = row * SCANLINE_BYTES + col;
                    frame[index] = (byte) (((source[index] & 255)
                            + (source[row * SCANLINE_BYTES + SCANLINE_BYTES + col] & 255)) / 2 & 255);
                }
            }
        }
        return frame;
    }

    /**
     * Secondary rows are flipped like the primary ones but never smoothed; null when the buffer
     * has no secondary lines.
     */
    public byte[] getSecondaryFrame() {
        if (secondaryCount <= 0) {
            return null;
        }
        byte[] frame = new byte[secondaryCount * SCANLINE_BYTES];
        System.arraycopy(frameData, primaryCount * SCANLINE_BYTES, frame, 0, secondaryCount * SCANLINE_BYTES);
        return flipVertical ? reverseRows(frame, secondaryCount, SCANLINE_BYTES) : frame;
    }

    /**
     * Same rows as getSecondaryFrame, without the vertical flip.
     */
    public byte[] getSecondaryFrameRaw() {
        if (secondaryCount <= 0) {
            return null;
        }
        byte[] frame = new byte[secondaryCount * SCANLINE_BYTES];
        System.arraycopy(frameData, primaryCount * SCANLINE_BYTES, frame, 0, secondaryCount * SCANLINE_BYTES);
        return frame;
    }
}
