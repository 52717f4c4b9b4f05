/*
 * Fills the parameter settings for the WFP type, as WapProbe does, but with a 38.4-degree span,
 * reversed set true, its own ranges and counts, and a palette factor of 1.1.
 */
package app.core;

public class WfpProbe extends ParamSource{

    public WfpProbe(String name) {
        super(name);
        this.setTag("WFP");
        this.settings.innerRadius = 100000.0F;
        // The same 38.4 is passed through ProbeState.toRadians here and stored as is in offset.
        this.settings.angleSpan = ProbeState.toRadians(38.4F);

        this.settings.reversed = true;
        this.settings.offset = 38.4F;
        this.settings.dataWidth = 128;
        this.settings.dataHeight = 512;
        this.settings.sampleCounts[0] = 512;
        this.settings.sampleCounts[1] = 512;
        // Index 2 holds 395 samples, the other three 512.
        this.settings.sampleCounts[2] = 395;
        this.settings.sampleCounts[3] = 512;
        this.settings.ranges[0] = 45;
        this.settings.ranges[1] = 60;
        this.settings.ranges[2] = 80;
        this.settings.ranges[3] = 120;
        this.settings.palette = PresetRegistry.getInstance().buildPalette(1.1F);

        this.settings.frequency = 5.0E7F;
        this.settings.counts[0] = 6;
        this.settings.counts[1] = 8;
        this.settings.counts[2] = 13;
        this.settings.counts[3] = 15;

    }
}
