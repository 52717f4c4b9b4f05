package app.core;

/**
 * The SV-2 session: its model gives it a FrameBuffer of its own. Out of raw mode, each frame's
 * lines are averaged with their neighbours (FrameBuffer's smoothing).
 */
public class RawFrameProbe extends WifiProbe {
    protected boolean rawMode;

    public void setRawMode(boolean rawMode) {
        this.rawMode = rawMode;
    }

    @Override
    public void start() {
        super.start();
        buffer.setSmooth(!rawMode);
    }
}
