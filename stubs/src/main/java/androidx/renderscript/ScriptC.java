// Stand-in for androidx.renderscript.ScriptC: a compiled kernel's wrapper; this stand-in runs no
// kernel, so it only takes the name and bitcode its subclasses pass.
package androidx.renderscript;

public class ScriptC {
    protected ScriptC(RenderScript rs, String resName, byte[] bitcode, int length) {
    }
}
