package app.core;

import androidx.renderscript.RenderScript;

/**
 * Keeps the default callback registered with the RenderScript context.
 */
public class ScriptCallbacks {
    private static DefaultScriptCallback callback;

    public static void register(RenderScript renderScript, DefaultScriptCallback defaultCallback) {
        callback = defaultCallback;
    }
}
