/*
 * Decodes the byte stream handed to parseHeaderFlags into a mode, an upside-down flag, register
 * values and per-channel values, and turns flow and angle fields into JSON messages for monitor.
 * parseHeaderFlags appends each chunk to frameBytes and walks it from the front. It matches
 * two-byte headers to packets of 4 or 16 bytes and drops single bytes that match no header; an
 * incomplete packet stays buffered for the next call. The overrides of getOrientation,
 * getCurrentScale, getOffset and getMode translate that state for callers, and restore switches
 * LineHistory's layout with the link state.
 */
package app.core;

import java.util.ArrayList;
import java.util.List;

public class ProtocolParser extends ChannelSettings {
    /**
     * parseHeaderFlags assigns one of these two as decoder on every call: the first when the base
     * orientation is 2, otherwise the second.
     */
    protected ProbeChannel primaryChannel;
    protected ProbeChannel secondaryChannel;
    /**
     * Bit 7 of the fourth byte of the last console packet.
     */
    protected boolean upsideDown;
    /**
     * Numerators over 16: atan(value / 16) gives the beam angle, and the 18 entries cover indexes
     * 0 to 17.
     */
    private int[] angleTable = new int[]{0, 1, 3, 4, 6, 7, 9, 11, 13, 16, 19, 23, 28, 34, 44, 60, 90, 127};
    /**
     * Raw list of Byte values not yet consumed.
     */
    private ArrayList frameBytes = new ArrayList();

    private void appendBytes(List list, byte[] data){
        for(int i = 0; i < data.length; ++i) {
            list.add(data[i]);
        }
    }

    private byte[] toByteArray(List data){
        byte[] bytes = new byte[data.size()];
        for(int i = 0; i < data.size(); ++i) {
            bytes[i] = (Byte) data.get(i);
        }

        return bytes;
    }
    /**
     * Removes the range by deleting at from again and again, since each removal shifts the rest
     * left; an empty or reversed range does nothing.
     */
    private void removeBytes(List data, int from, int to) {
        if (from >= to) {
            return;
        }

        for(int i = from; i < to; ++i) {
            data.remove(from);
        }

    }
    @Override
    public int getOrientation() {
        int orientation = super.getOrientation();
        // Orientations 1 and 3 both read as 0; 0, 2 and any other value pass through.
        if (orientation == 1 || orientation == 3) {
            orientation = 0;
        }
        return orientation;
    }

    @Override
    public int getCurrentScale() {
        int v = (secondaryBuffer.getScaleByte() & 255) * 2;
        int orientation = getOrientation();
        int scale = this.probe.settings.counts[orientation];
        // Rounds to nearest; for example, a scale byte of 100 gives v = 200, and with a count of 20
        // the result is (200 + 10) / 20 = 10.
        v = (v + scale / 2) / scale;
        return v;
    }

    @Override
    public int getOffset() {
        // Offset 1 only for orientation 0, which after getOrientation's mapping includes 1 and 3.
        return getOrientation() == 0 ? 1 : 0;
    }

    public boolean isUpsideDown() {
        return upsideDown;
    }

    @Override
    public int getMode() {
        // Its return value is ignored; the result comes from this.mode.
        super.getMode();
        int current = this.mode;
        int result = 0;
        // Mode 3 maps to 7, mode 2 maps to 6 or, with contrast 0, to 5, and every other mode, 1
        // included, maps to 0.
        if (current != 0) {
            if (current != 2) {
                if (current == 3) {
                    result = 7;
                }
            } else {
                result = getContrastValue() == 0 ? 5 : 6;
            }
        }

        return result;
    }

    @Override
    public void restore(boolean restored) {
        super.restore(restored);
        // With capacity 4000, connected gives 4000 / 8 * 6 = 3000 history lines and disconnected
        // gives 2000.
        if (restored){
            LineHistory.getInstance().setLayout(8, 6);
        }else {
            LineHistory.getInstance().setLayout(8, 4);
        }
    }

    @Override
    public void onReceive(byte[] data) {
        super.onReceive(data);
    }

    @Override
    public void parseHeaderFlags(byte[] buffer) {
        super.parseHeaderFlags(buffer);

        this.decoder = super.getOrientation() == 2 ? primaryChannel : secondaryChannel;
        appendBytes(frameBytes, buffer);

        // Each pass works on a fresh copy of the list and removes what it used; the loop ends when
        // fewer than 4 bytes remain or a 16-byte packet is incomplete.
        while(frameBytes.size() >= 4){
            byte[] frameBuffer = toByteArray(frameBytes);
            String strFlow;

            // Header 0x5A 0xA5 starts a 4-byte console packet.
            if ((frameBuffer[0] & 255) == 90 && (frameBuffer[1] & 255) == 165) {
                //read console mode data
                int mode = (frameBuffer[2] & 0xC) >> 2;
                if (mode == 2) {
                    this.mode = 2;
                } else if (mode == 3) {
                    this.mode = 3;
                } else {
                    this.mode = 0;
                }

                boolean flipped = (frameBuffer[3] & 128) != 0;

                // The monitor hears only of changes, not of every packet.
                if (flipped != this.upsideDown) {
                    this.upsideDown = flipped;
                    if (this.monitor != null) {
                        strFlow = flipped ? "{'duman_upsidedown':true}" : "{'duman_upsidedown':false}";
                        this.monitor.notifyMessage(strFlow);
                    }
                }

                this.removeBytes(frameBytes, 0, 4);

            } else if ((frameBuffer[0] & 255) == 95 && (frameBuffer[1] & 255) == 245) {
                //read global data
                if (frameBytes.size() >= 16) {
                    this.registers.setByte6(frameBuffer[6]);
                    this.registers.setByte8(frameBuffer[8]);
                    this.registers.setByte10(frameBuffer[10]);
                    this.registers.setByte11(frameBuffer[11]);
                } else {
                    break;
                }

                removeBytes(frameBytes, 0, 16);

            } else if ((frameBuffer[0] & 255) == 88 && (frameBuffer[1] & 255) == 133) {
                //read channel a data
                if (frameBytes.size() >= 16) {
                    primaryBuffer.setByte4(frameBuffer[4]);
                    primaryBuffer.setByte5(frameBuffer[5]);
                    primaryBuffer.setByte6(frameBuffer[6]);
                    primaryBuffer.setByte7(frameBuffer[7]);
                    primaryBuffer.setByte8(frameBuffer[8]);
                    primaryBuffer.setByte9(frameBuffer[9]);
                    primaryBuffer.setByte10(frameBuffer[10]);
                    primaryBuffer.setByte11(frameBuffer[11]);
                    primaryBuffer.setByte12(frameBuffer[12]);
                    primaryBuffer.setByte13(frameBuffer[13]);
                } else {
                    break;
                }

                removeBytes(frameBytes, 0, 16);

            } else if ((frameBuffer[0] & 255) == 89 && (frameBuffer[1] & 255) == 149) {
                //read channel b data
                if (frameBytes.size() >= 16) {
                    secondaryBuffer.setByte4(frameBuffer[4]);
                    secondaryBuffer.setByte5(frameBuffer[5]);
                    secondaryBuffer.setByte6(frameBuffer[6]);
                    secondaryBuffer.setByte7(frameBuffer[7]);
                    secondaryBuffer.setByte8(frameBuffer[8]);
                    secondaryBuffer.setByte9(frameBuffer[9]);
                    secondaryBuffer.setByte10(frameBuffer[10]);
                    secondaryBuffer.setByte11(frameBuffer[11]);
                } else {
                    break;
                }

                // Removes 16 bytes; bytes 16 to 23, read below from the copy, stay in the list for
                // the next pass.
                removeBytes(frameBytes, 0, 16);
                //parse flow data
                if (frameBuffer.length >= 22 && frameBuffer[16] == 1) {
                    float diameter = (frameBuffer[17] & 255) / 10.0F;
                    int flow_speed = frameBuffer[18] & 255 | (frameBuffer[19] & 255) << 8;
                    float volume = (float) (frameBuffer[20] & 255 | (frameBuffer[21] & 255) << 8) / 10.0F;
                    // Reported only in mode 7, that is, internal mode 3.
                    if (this.getMode() == 7 && this.monitor != null) {
                        strFlow = "{'pw_flow':{'vesssel_diameter':" + diameter + ",'volume_of_flow':" + volume + ",'flow_speed':" + flow_speed + "}}";
                        this.monitor.notifyMessage(strFlow);
                    }
                }
                //parse angle info
                if (frameBuffer.length >= 24 && frameBuffer[22] == 1) {
                    byte angleByte = frameBuffer[23];
                    // Bit 7 is the sign and bits 0 to 6 are the table index. The return leaves the
                    // remaining bytes buffered.
                    int sign = (angleByte & 128) >> 7 != 0 ? -1 : 1;
                    int index = angleByte & ~128 & 255;
                    // Indexes 18 to 127 fall outside the 18-entry table.
                    if (index >= angleTable.length) {
                        return;
                    }

                    double tangent = sign * angleTable[index];
                    // For example, index 16 gives 90 / 16 = 5.625, an angle of about 1.395 rad or
                    // 79.9 degrees.
                    double angle = Math.atan(tangent / 16.0D);
                    // Steer direction 1 or 2 shifts the angle by 0.2094 rad, or 12 degrees, in
                    // opposite directions, and upside down swaps the two; other values leave it
                    // unchanged.
                    if (!this.isUpsideDown()) {
                        if (this.secondaryBuffer.getSteerDirection() == 1) {
                            angle -= -0.20943951023931953;
                        } else if (this.secondaryBuffer.getSteerDirection() == 2) {
                            angle += -0.20943951023931953;
                        }
                    } else if (this.secondaryBuffer.getSteerDirection() == 1) {
                        angle += -0.20943951023931953;
                    } else if (this.secondaryBuffer.getSteerDirection() == 2) {
                        angle -= -0.20943951023931953;
                    }

                    // Adds 0.5 and then truncates toward zero, so positives round to nearest but
                    // negatives round up: index 0 with direction 1 upside down gives -12, then
                    // -11.5, then -11.
                    int degrees = (int) (angle * 180.0D / Math.PI + 0.5D);
                    int flowAngle;
                    // Measured from 90: 0 degrees gives 90, 12 gives 78 and -11 gives -79.
                    if (degrees >= 0) {
                        flowAngle = 90 - degrees;
                    } else {
                        flowAngle = -(90 + degrees);
                    }

                    // Upside down flips the sign, so the -79 above is reported as 79.
                    if (this.isUpsideDown()) {
                        flowAngle = -flowAngle;
                    }

                    // An unchanged angle returns here too, which also leaves them buffered.
                    if (this.secondaryBuffer.getFlowAngle() == flowAngle) {
                        return;
                    }

                    // A frozen state suppresses the message, but the new angle is still stored.
                    this.secondaryBuffer.setFlowAngle(flowAngle);
                    if (this.getMode() == 7 && !this.isFrozen() && this.monitor != null) {
                        strFlow = "{'pw_flow_angle':{'angle':" + flowAngle + "}}";
                        this.monitor.notifyMessage(strFlow);
                    }
                }

            } else if (frameBytes.size() > 0) {
                // No known header at the front, so one byte is dropped and the match is tried
                // again from the next one.
                removeBytes(frameBytes, 0, 1);
            }
        }

        // Whatever is left, such as a partial packet, stays buffered for the next read.
    }
}
