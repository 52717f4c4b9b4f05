package app.core;

import androidx.renderscript.RenderScript;

/**
 * The adjust callback of a RenderScript context; it holds the context it was made for.
 */
public class AdjustCallback {
    protected final RenderScript renderScript;

    public AdjustCallback(RenderScript renderScript) {
        this.renderScript = renderScript;
    }
}
