package app.core;

import androidx.renderscript.RenderScript;

/**
 * Holds the RenderScript context and its adjust callback for the app's lifetime.
 */
public class ScriptHolder {
    private static final ScriptHolder instance = new ScriptHolder();
    private RenderScript renderScript;
    private AdjustCallback adjustCallback;

    public static ScriptHolder getInstance() {
        return instance;
    }

    public void register(RenderScript renderScript, AdjustCallback adjustCallback) {
        this.renderScript = renderScript;
        this.adjustCallback = adjustCallback;
    }
}
