/*
 * Channel settings that switch mode from incoming header data and append extra four-byte headers
 * to outgoing frames. parseHeaderExtra and parseHeaderFlags each read a mode from the data, and
 * when it differs from the current one setMode rebuilds the settings from a fresh session of the
 * probe and notifies the monitor. encodeFrame adds one header from buildHeader while
 * pendingHeaders is positive, and tables are built only for every fifth index.
 */
package app.core;

public class PacketProbe extends ChannelSettings {
    protected int mode;
    int pendingHeaders;
    int headerFlags;

    /**
     * Each call consumes one pending header; byte 2 carries the low two bits of headerFlags, and
     * index is not used.
     */
    private byte[] buildHeader(int index) {
        if (pendingHeaders <= 0) {
            return null;
        }
        pendingHeaders--;
        byte[] header = new byte[]{87, 117, 0, 0};
        header[2] = (byte) (headerFlags & 3);
        return header;
    }

    private boolean isConnected() {
        return ((BaseProbe) probe).activeModel.isRunning();
    }

    @Override
    public byte[] buildPrimaryTable(int index) {
        // Only indexes divisible by 5 yield a table, e.g. 0, 5 and 10; the rest give null.
        if (index % 5 != 0) {
            return null;
        }
        // While the model runs the buffer takes its current level; otherwise it is configured off
        // with level 0.
        if (isConnected()) {
            int level = ((BaseProbe) probe).activeModel.getLevel();
            primaryBuffer.configure(true, level);
        } else {
            primaryBuffer.configure(false, 0);
        }
        return usePrimary() ? primaryBuffer.getActiveFrame() : primaryBuffer.getInactiveFrame();
    }

    @Override
    public byte[] buildSecondaryTable(int index) {
        if (index % 5 != 0) {
            return null;
        }
        if (isConnected()) {
            int level = ((BaseProbe) probe).activeModel.getLevel();
            secondaryBuffer.configure(true, level);
        } else {
            secondaryBuffer.configure(false, 0);
        }
        return usePrimary() ? secondaryBuffer.getActiveFrame() : secondaryBuffer.getInactiveFrame();
    }

    @Override
    public void parseHeaderExtra(byte[] data) {
        // Only 512-byte blocks carry the mode, in byte 8.
        if (data.length == 512) {
            int nextMode = data[8] & 255;
            if (mode != nextMode) {
                setMode(nextMode);
                if (monitor != null) {
                    monitor.notifyCode(nextMode);
                }
            }
        }

        super.parseHeaderExtra(data);
    }

    /**
     * Synchronized so that a mode switch replaces the copied fields as one step.
     */
    protected synchronized void setMode(int nextMode) {
        mode = nextMode;
        BaseProbe baseProbe = (BaseProbe) probe;
        baseProbe.setValue(nextMode);
        ChannelSettings updated = (ChannelSettings) baseProbe.createSession();
        updated.restore(true);
        config = updated.config;
        filter = updated.filter;
        decoder = updated.decoder;
        encoder = updated.encoder;
        setOffset(updated.getOffset());
        registers = updated.registers;
        primaryBuffer = updated.primaryBuffer;
        secondaryBuffer = updated.secondaryBuffer;
        // The registers and buffers are the new session's own objects, now referenced by both and
        // enabled.
        registers.setEnabled(true);
        primaryBuffer.setEnabled(true);
        secondaryBuffer.setEnabled(true);
        // For imagingMode 5 or 6 the new session is switched off unless colour flow is enabled,
        // for 7 unless pulsed wave is enabled; other modes leave its status unchanged.
        if (imagingMode != 5 && imagingMode != 6
                ? imagingMode == 7 && !probe.state.pulsedWaveEnabled
                : !probe.state.colorFlowEnabled) {
            updated.setStatus(false);
        }
    }

    @Override
    public byte[] encodeFrame(int index) {
        byte[] header = super.encodeFrame(index);
        int headerLength = header != null ? header.length : 0;
        byte[] output = buildHeader(index);
        // When neither part exists the result is an empty array, not null.
        byte[] merged = new byte[output != null ? headerLength + output.length : headerLength];
        if (header != null) {
            System.arraycopy(header, 0, merged, 0, header.length);
        }
        if (output != null) {
            System.arraycopy(output, 0, merged, headerLength, output.length);
        }
        return merged;
    }

    @Override
    public void parseHeaderFlags(byte[] data) {
        if (data.length >= 4 && data[0] == 90 && data[1] == -91) {
            // Bit 64 of byte 2 selects mode 1, otherwise mode 0; only data beginning with the two
            // expected bytes is read.
            int mappedMode = (data[2] & 64) != 0 ? 1 : 0;
            if (mode != mappedMode) {
                setMode(mappedMode);
                if (monitor != null) {
                    monitor.notifyCode(mappedMode);
                }
            }
        }

        super.parseHeaderFlags(data);
    }
}
