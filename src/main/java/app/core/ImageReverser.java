/*
 * Treats a byte buffer as a run of equal-size blocks and emits them last to first. Each of the two
 * operations is off by default, and while off it returns its input unchanged.
 */
package app.core;

/**
 * Reverses the order of fixed-size blocks in a byte buffer.
 */
public class ImageReverser {
    protected boolean cropEnabled;
    protected int blockSize;
    protected int chunkSize;
    protected boolean halved;
    protected boolean reverseEnabled;

    public ImageReverser() {
        super();
        this.reverseEnabled = false;
        this.cropEnabled = false;
        this.halved = false;
        this.blockSize = 512;
        this.chunkSize = 256;
    }

    /**
     * When enabled, copies the first end-start+1 chunks of chunkSize bytes into a new array in
     * reverse order; start only sets the count. With halved set, both bounds are integer-halved
     * first, so start 3 and end 10 become 1 and 5, giving 5 chunks. Data comes back unchanged when
     * the count is not positive or data holds fewer whole chunks.
     */
    public byte[] cropBlocks(byte[] data, int start, int end) {
        if(!this.cropEnabled) {
            return data;
        }

        // Counts only whole chunks, so trailing bytes past the last full chunk never count.
        int available = data.length / this.chunkSize;
        if(this.halved) {
            start /= 2;
            end /= 2;
        }

        int count = end - start + 1;
        if(count > 0) {
            if(available >= count) {
                byte[] result = new byte[this.chunkSize * count];
                int index;
                for(index = 0; index < count; ++index) {
                    System.arraycopy(data, index * this.chunkSize, result, (count - 1 - index) * this.chunkSize, this.chunkSize);
                }

                return result;
            }
        }

        return data;
    }

    public byte[] reverseBlocks(byte[] data) {
        if(!this.reverseEnabled) {
            return data;
        }

        if(data == null) {
            return null;
        }

        // A buffer of one block or less is returned as is.
        if(data.length <= this.blockSize) {
            return data;
        }

        // With 1300 bytes and blockSize 512 there are 2 blocks: bytes 0-511 move to 512-1023 and
        // 512-1023 move to 0-511. Only whole blocks are copied, so the last 276 bytes of result
        // remain zero.
        int blocks = data.length / this.blockSize;
        byte[] result = new byte[data.length];
        int index;
        for(index = 0; index < blocks; ++index) {
            System.arraycopy(data, index * this.blockSize, result, (blocks - 1 - index) * this.blockSize, this.blockSize);
        }

        return result;
    }
}
