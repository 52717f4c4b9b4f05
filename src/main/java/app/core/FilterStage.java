package app.core;

import androidx.renderscript.Allocation;
import androidx.renderscript.Element;
import androidx.renderscript.RenderScript;

/**
 * One output-sized stage of the render kernel: an int per output pixel, row by row.
 */
public class FilterStage {
    private final Allocation allocation;

    private FilterStage(Allocation allocation) {
        this.allocation = allocation;
    }

    public static FilterStage create(RenderScript renderScript, int width, int height) {
        return new FilterStage(Allocation.createSized(renderScript, Element.I32(renderScript), width * height));
    }

    public Allocation getAllocation() {
        return allocation;
    }
}
