package app.core;

/**
 * The session with the image-enhance controls. They go to the probe in the channel tables: focus,
 * dynamic range, harmonic and enhance in channel A bytes 4 to 7, the eight grey levels in channel
 * B bytes 4 to 11.
 */
public class PacketParser extends ChannelSettings {

    public int getFocus() {
        return primaryBuffer.get(4);
    }

    public void setFocus(int focus) {
        primaryBuffer.setByte4(focus);
    }

    public int getDynamicRange() {
        return primaryBuffer.get(5);
    }

    public void setDynamicRange(int range) {
        primaryBuffer.setByte5(range);
    }

    public boolean isHarmonic() {
        return primaryBuffer.get(6) != 0;
    }

    public void setHarmonic(boolean harmonic) {
        primaryBuffer.setByte6(harmonic ? 1 : 0);
    }

    public int getEnhance() {
        return primaryBuffer.get(7);
    }

    public void setEnhance(int enhance) {
        primaryBuffer.setByte7(enhance);
    }

    public int getGrayLevel(int index) {
        return secondaryBuffer.get(4 + index);
    }

    public void setGrayLevel(int level, int index) {
        secondaryBuffer.table[4 + index] = (byte) level;
    }

    /** Its frames carry the enhance settings they were taken with (the enhance viewer shows them). */
    @Override
    protected DeviceEvent createEvent() {
        BaseScanner event = new BaseScanner();
        fillEvent(event);
        event.enhanceLevel = getEnhance();
        event.dynamicRange = getDynamicRange();
        event.harmonic = isHarmonic();
        return event;
    }
}
