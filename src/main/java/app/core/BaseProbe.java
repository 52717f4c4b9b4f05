/*
 * setValue records the value and paper flag, selects a channel and copies its settings;
 * createSession then builds that channel's session and marks this model as its probe, so a
 * non-null channel must be selected first.
 */
package app.core;

/**
 * A model with two channels; setValue picks the active one, whose settings and session this
 * model then uses.
 */
public class BaseProbe extends ProbeState {
    public ProbeState primaryChannel;
    public ProbeState secondaryChannel;
    public ProbeState activeModel;
    public int lastValue;
    public boolean paperOn;

    public BaseProbe(String name) {
        super(name);
    }

    public void setValue(int value) {
        setValue(value, paperOn);
    }

    public void setValue(int value, boolean paperOn) {
        lastValue = value;
        this.paperOn = paperOn;
        // Only 0 picks the primary channel; any other value, negative included, picks the
        // secondary.
        activeModel = value == 0 ? primaryChannel : secondaryChannel;
        if (activeModel != null) {
            settings = activeModel.settings;
        }
    }

    public boolean isDualChannel() {
        return false;
    }

    public boolean isMultiplexed() {
        return false;
    }

    public boolean isLegacy() {
        return true;
    }

    @Override
    public FrameResult createSession() {
        FrameResult session = activeModel.createSession();
        session.probe = this;
        return session;
    }
}
