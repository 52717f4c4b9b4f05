package app.core;

import androidx.renderscript.RenderScript;

/**
 * Registers the render kernel with a new RenderScript context by running its callback at once.
 */
public class ScriptRegistrar {
    public static void register(RenderScript renderScript, RegistrarCallback callback) {
        callback.run();
    }
}
