/*
 * Holds one process-wide rolling history of 128-byte lines taken from incoming frames and returns
 * it as one flat array. filterFrame drops mostly-0xFF lines from each 96-line frame, appends the
 * rest to a list capped at bufferCount, and copies the list out. setCapacity and setLayout
 * recompute bufferCount as capacity / lineCount * groupSize and rebuild the list as that many zero
 * lines. The list itself is only touched under its own lock.
 */
package app.core;

import java.util.ArrayList;

public class LineHistory {
    /**
     * Created eagerly with an empty list, so until rebuildBuffer fills it, filterFrame's result is
     * zero-padded.
     */
    private static LineHistory INSTANCE = new LineHistory();

    /**
     * The defaults give 4000 / 8 * 4 = 2000 lines, matching the initial bufferCount.
     */
    private int lineCount = 8;
    private int groupSize = 4;
    private int bufferCount = 2000;
    private int capacity = 4000;
    private ArrayList<byte[]> frames = new ArrayList<>();
    /**
     * Set by setCapacity for one second after a rebuild; while it is set, filterFrame adds nothing
     * and returns the freshly zeroed history.
     */
    private boolean flushing = false;

    public static LineHistory getInstance() {
        return INSTANCE;
    }

    /**
     * frameData must hold at least 96 * 128 = 12288 bytes, or the reads below throw
     * ArrayIndexOutOfBoundsException.
     */
    public byte[] filterFrame(byte[] frameData) {
        if (!flushing) {
            // frameData: 96 lines, each 128 bytes
            boolean wasActive = false;
            for (int line = 0; line < 96; line++) {
                // skip lines where at least 120 bytes are 0xFF
                int saturatedCount = 0;
                int idx;
                // The loop stops early only when the 120th 0xFF byte (-1 as a signed byte) is
                // counted, leaving idx below 128. A line with 119 or fewer 0xFF bytes, contiguous
                // or not, runs to idx 128 and is kept.
                for (idx = 0; idx < 128 && (frameData[line * 128 + idx] != -1 || ++saturatedCount < 120); idx++) {
                }
                if (idx >= 128) {
                    byte[] lastLine = new byte[128];
                    synchronized (frames) {
                        System.arraycopy(frameData, line * 128, lastLine, 0, 128);
                        frames.add(lastLine);
                        // Drops the oldest line once the list is over the cap, so it never grows
                        // beyond bufferCount.
                        if (frames.size() > bufferCount) {
                            frames.remove(0);
                        }
                    }
                    // The first kept line of each call is added four more times, five copies in
                    // all, so a frame with 96 kept lines adds 100 entries.
                    if (!wasActive) {
                        synchronized (frames) {
                            for (int copy = 0; copy < 4; copy++) {
                                byte[] dup = new byte[128];
                                System.arraycopy(frameData, line * 128, dup, 0, 128);
                                frames.add(dup);
                                if (frames.size() > bufferCount) {
                                    frames.remove(0);
                                }
                            }
                            wasActive = true;
                        }
                    }
                }
            }
        }

        byte[] result;
        synchronized (frames) {
            // Sized from bufferCount, not from the list, so slots past the list's end stay zero;
            // 2000 lines give 256000 bytes.
            result = new byte[bufferCount * 128];
            for (int i = 0; i < frames.size(); i++) {
                System.arraycopy(frames.get(i), 0, result, i * 128, 128);
            }
        }
        return result;
    }

    public void rebuildBuffer() {
        synchronized (frames){
            frames.clear();
            // Division comes first: capacity 4000 with layout 8 and 6 gives 500 * 6 = 3000, and
            // capacity 4001 gives the same 3000.
            bufferCount = capacity / lineCount  * groupSize;
            for (int i = 0; i < bufferCount; i++){
                byte[] line = new byte[128];
                frames.add(line);
            }
        }
    }

    public void setCapacity(int v){
        int lastBufferCount = bufferCount;
        capacity = v;

        // rebuildBuffer sets bufferCount under the frames lock, together with the lines.
        if (lastBufferCount != capacity / lineCount  * groupSize) {
            // Set before the rebuild so filterFrame stops adding while the list is replaced; the
            // thread below clears it after one second.
            flushing = true;
            rebuildBuffer();
            Thread freezer = new Thread() {
                @Override
                public void run() {
                    super.run();
                    try{
                        sleep(1000);
                    }catch(Exception e){e.printStackTrace();}

                    flushing = false;
                }
            };
            freezer.start();
        }
    }

    public synchronized void setLayout(int lines, int group) {
        int lastBufferCount = bufferCount;

        lineCount = lines;
        groupSize = group;

        // rebuildBuffer sets bufferCount under the frames lock, together with the lines.
        if (lastBufferCount != capacity / lineCount  * groupSize) {
            // Unlike setCapacity, this leaves flushing alone, so filterFrame adds to the rebuilt
            // list at once.
            rebuildBuffer();
        }

    }


}
