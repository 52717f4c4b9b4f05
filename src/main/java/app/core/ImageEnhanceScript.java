/*
 * Binds the RenderScript compute script named "imageenhance" to a RenderScript context. It loads
 * the script bitcode and its length from ScriptBitcode, then creates element types for six
 * primitive kinds against that same context.
 */
package app.core;

import androidx.renderscript.Element;
import androidx.renderscript.RenderScript;
import androidx.renderscript.ScriptC;

public class ImageEnhanceScript extends ScriptC {
    private Element boolElement;
    private Element byteElement;
    private Element floatElement;
    private Element intElement;
    private Element shortElement;
    private Element ushortElement;

    public ImageEnhanceScript(RenderScript renderScript) {
        // The language requires super to run first, so the script is registered before any element
        // exists. Every element below is then built for the same context.
        super(renderScript, "imageenhance", ScriptBitcode.bytes(), ScriptBitcode.length());
        this.intElement = Element.I32(renderScript);
        this.ushortElement = Element.U16(renderScript);
        this.floatElement = Element.F32(renderScript);
        this.boolElement = Element.BOOLEAN(renderScript);
        this.byteElement = Element.U8(renderScript);
        this.shortElement = Element.I16(renderScript);
    }
}
