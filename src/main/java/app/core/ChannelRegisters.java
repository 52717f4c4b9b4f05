package app.core;

/**
 * One 16-byte register table of the 5003 stream: two header bytes (5F F5 global, 58 85 channel A,
 * 59 95 channel B), byte 2 enabled, byte 3 level, then the registers. ProtocolParser reads the
 * probe's tables into it, and ChannelSettings sends it back in the same form.
 */
public class ChannelRegisters {
    public final byte[] table = new byte[16];
    protected int flowAngle;

    public ChannelRegisters(int head0, int head1) {
        table[0] = (byte) head0;
        table[1] = (byte) head1;
    }

    public int get(int index) {
        return table[index] & 255;
    }

    public void setByte4(int v) { table[4] = (byte) v; }
    public void setByte5(int v) { table[5] = (byte) v; }
    public void setByte6(int v) { table[6] = (byte) v; }
    public void setByte7(int v) { table[7] = (byte) v; }
    public void setByte8(int v) { table[8] = (byte) v; }
    public void setByte9(int v) { table[9] = (byte) v; }
    public void setByte10(int v) { table[10] = (byte) v; }
    public void setByte11(int v) { table[11] = (byte) v; }
    public void setByte12(int v) { table[12] = (byte) v; }
    public void setByte13(int v) { table[13] = (byte) v; }

    public void setEnabled(boolean enabled) {
        table[2] = (byte) (enabled ? 1 : 0);
    }

    public void configure(boolean enabled, int level) {
        setEnabled(enabled);
        table[3] = (byte) level;
    }

    /** The table as sent while its channel is the one in use. */
    public byte[] getActiveFrame() {
        return table.clone();
    }

    /** The table as sent for the channel not in use: switched off. */
    public byte[] getInactiveFrame() {
        byte[] frame = table.clone();
        frame[2] = 0;
        return frame;
    }

    public byte getScaleByte() {
        return table[4];
    }

    /** 0 straight, 1 and 2 the two steered directions. */
    public int getSteerDirection() {
        return table[5] & 3;
    }

    public int getFlowAngle() {
        return flowAngle;
    }

    public void setFlowAngle(int flowAngle) {
        this.flowAngle = flowAngle;
    }
}
