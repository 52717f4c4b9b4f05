/*
 * Binds the RenderScript compute script "imageexenhancer" to a RenderScript context, loading its
 * bitcode and length from ImageExBitcode.
 */
package app.core;

import androidx.renderscript.Element;
import androidx.renderscript.RenderScript;
import androidx.renderscript.ScriptC;

public class ImageExEnhancerScript  extends ScriptC{
    private Element byteElement;
    private Element doubleElement;
    private Element floatElement;
    private Element intElement;
    private Element parameterElement;

    public ImageExEnhancerScript(RenderScript renderScript) {
        super(renderScript, "imageexenhancer", ImageExBitcode.bytes(), ImageExBitcode.length());
        // ParamElements builds the parameter element for this context. The other four elements are
        // plain 32-bit int, 32-bit float, 64-bit float and unsigned 8-bit types.
        this.parameterElement = ParamElements.create(renderScript);
        this.intElement = Element.I32(renderScript);
        this.floatElement = Element.F32(renderScript);
        this.doubleElement = Element.F64(renderScript);
        this.byteElement = Element.U8(renderScript);
    }
}
