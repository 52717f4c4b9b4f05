// Stand-in for androidx.renderscript (no registry serves it and it can't run under Robolectric):
// a plain context object. Allocations keep their data in Java memory; no kernels run here.
package androidx.renderscript;

import android.content.Context;

public class RenderScript {
    private RenderScript() {
    }

    public static RenderScript create(Context context) {
        return new RenderScript();
    }
}
