/*
 * Scanner that always reports itself enabled, with a nested helper that inspects eight 512-byte
 * blocks of a buffer.
 */
package app.core;

import java.io.Serializable;

public class LinearProbe extends BaseScanner {

    @Override
    public boolean isEnabled() {
        return true;
    }

    public static class BlockCounter implements Serializable {
        public int rows;
        public int columns;

        /**
         * Reads bytes at offsets up to 7*512+15, so data must be at least 3600 bytes long.
         */
        public void countBlocks(byte[] data) {
            int count = 0;

            // A block counts unless its first 16 bytes are all 0xFF
            for (int col = 0; col < 8; col++) {
                int index = 0;
                int tempCount = 0;
                while (true) {
                    if (index >= 16) {
                        // Set only when all 16 bytes equal 255, which keeps the block out of the
                        // count.
                        tempCount = 1;
                        break;
                    }
                    if (data[col * 512 + index] != (byte) 255) {
                        break;
                    }
                    index++;
                }
                if (tempCount == 0) {
                    count++;
                }
            }

            byte[] output = new byte[count * 512];
            System.arraycopy(data, 0, output, 0, Math.min(output.length, data.length));
        }
    }
}
