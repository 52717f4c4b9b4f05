package app.core;

/**
 * A session whose probe also takes channel register tables (58 85 channel A, 59 95 channel B),
 * sent every fifth tick beside the session's state. It is the session of the single models; the
 * dual-channel models copy its config, filter, decoder, encoder and offset into their own.
 */
public class ChannelSettings extends FrameResult {
    public ProbeState.ProbeConfig config;
    public RadarFrameFilter filter;
    public ProbeChannel decoder;
    public ImageReverser encoder;
    public ChannelRegisters registers = new ChannelRegisters(0x5F, 0xF5);
    public ChannelRegisters primaryBuffer = new ChannelRegisters(0x58, 0x85);
    public ChannelRegisters secondaryBuffer = new ChannelRegisters(0x59, 0x95);
    protected int mode;
    protected int imagingMode;
    protected int orientation;
    protected int offset;

    public int getOrientation() {
        return orientation;
    }

    public int getCurrentScale() {
        return getDepth();
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getMode() {
        return mode;
    }

    public int getContrastValue() {
        return registers.get(11);
    }

    protected boolean usePrimary() {
        return getOffset() == 0;
    }

    public void setStatus(boolean enabled) {
        primaryBuffer.setEnabled(enabled);
        secondaryBuffer.setEnabled(enabled);
    }

    /** Byte 3 of the mode packet holds the orientation in its low two bits. */
    @Override
    protected void readMode(byte[] packet, int at) {
        super.readMode(packet, at);
        orientation = packet[at + 3] & 3;
        imagingMode = getMode();
    }

    @Override
    public void parseHeaderFlags(byte[] data) {
        super.parseHeaderFlags(data);
        parseHeaderExtra(data);
    }

    /** Status data beyond the common packets; the plain session has none. */
    public void parseHeaderExtra(byte[] data) {
    }

    public byte[] buildPrimaryTable(int index) {
        if (index % 5 != 0) {
            return null;
        }
        return usePrimary() ? primaryBuffer.getActiveFrame() : primaryBuffer.getInactiveFrame();
    }

    public byte[] buildSecondaryTable(int index) {
        if (index % 5 != 0) {
            return null;
        }
        return usePrimary() ? secondaryBuffer.getActiveFrame() : secondaryBuffer.getInactiveFrame();
    }

    @Override
    public byte[] encodeFrame(int index) {
        byte[][] parts = {super.encodeFrame(index), buildPrimaryTable(index), buildSecondaryTable(index)};
        int length = 0;
        for (byte[] part : parts) {
            length += part != null ? part.length : 0;
        }
        if (length == 0) {
            return null;
        }
        byte[] out = new byte[length];
        length = 0;
        for (byte[] part : parts) {
            if (part != null) {
                System.arraycopy(part, 0, out, length, part.length);
                length += part.length;
            }
        }
        return out;
    }
}
