/*
 * Extends a parameter source with a PAO on/off flag. The flag is appended to the source's key.
 * Sessions are built as PaoStage objects that carry this source's current depth, gain, frequency,
 * mode and focus.
 */
package app.core;

public class PaoVariantSource extends ParamSource {
    boolean paoEnabled;

    public PaoVariantSource(String name) {
        super(name);
    }

    @Override
    public String getKey() {
        StringBuilder sb = new StringBuilder();
        sb.append(super.getKey());
        // The suffix keeps the keys for the on and off states of the same source distinct.
        sb.append(this.paoEnabled ? "_PAON" : "_PAOFF");
        return sb.toString();
    }

    public void setPaoEnabled(boolean isPaoOn) {
        this.paoEnabled = isPaoOn;
    }

    @Override
    public FrameResult createSession() {
        PaoStage paoStage = new PaoStage();
        paoStage.depth = getDepth();
        paoStage.gain = getGain();
        paoStage.frequency = getFrequency();
        paoStage.mode = getMode();
        paoStage.probe = this;
        paoStage.setFocus(getFocus());
        return paoStage;
    }
}
