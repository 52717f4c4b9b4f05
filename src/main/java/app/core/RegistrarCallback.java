package app.core;

import androidx.renderscript.RenderScript;

/**
 * Builds the render kernel on its RenderScript context and hands both to ProbeRenderer.
 */
public class RegistrarCallback implements Runnable {
    private final RenderScript renderScript;

    public RegistrarCallback(RenderScript renderScript) {
        this.renderScript = renderScript;
    }

    @Override
    public void run() {
        ProbeRenderer.init(renderScript, new RenderHelper(renderScript));
    }
}
