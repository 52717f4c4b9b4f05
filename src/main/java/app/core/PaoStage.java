package app.core;

/**
 * The session of a PAO variant, taking the source's depth, gain, frequency, mode and focus.
 */
public class PaoStage extends FrameResult {
    protected float frequency;
    protected int mode;
    protected int focus;

    public void setFocus(int focus) {
        this.focus = focus;
    }
}
