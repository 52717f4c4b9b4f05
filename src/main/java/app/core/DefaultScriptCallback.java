package app.core;

import androidx.renderscript.RenderScript;

/**
 * The default callback of a RenderScript context; it holds the context it was made for.
 */
public class DefaultScriptCallback {
    protected final RenderScript renderScript;

    public DefaultScriptCallback(RenderScript renderScript) {
        this.renderScript = renderScript;
    }
}
