package app.core;

import androidx.renderscript.Element;
import androidx.renderscript.RenderScript;

/**
 * The parameter element of the "imageexenhancer" kernel. The kernel, and with it the layout of its
 * parameter record, is not part of this project; this gives a plain byte element of the context.
 */
public class ParamElements {
    public static Element create(RenderScript renderScript) {
        return Element.U8(renderScript);
    }
}
