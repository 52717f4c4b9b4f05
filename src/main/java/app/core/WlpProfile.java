/*
 * Configures a "WLP" parameter source with the same angle, radius, reversal and 128 by 512 data
 * size as WfpProfile. It uses 512 samples in all four entries, ranges 40 to 100, counts 5 to 13, a
 * palette built from 1.3 and a set of exam presets.
 */
package app.core;

public class WlpProfile extends ParamSource {
    public WlpProfile(String name) {
        super(name);
        this.setTag("WLP");
        this.settings.innerRadius = 100000f;
        this.settings.angleSpan = ProbeState.toRadians(38.4f);
        this.settings.reversed = true;
        this.settings.offset = 38.4f;
        this.settings.dataWidth = 128;
        this.settings.dataHeight = 512;
        this.settings.sampleCounts[0] = 512;
        this.settings.sampleCounts[1] = 512;
        this.settings.sampleCounts[2] = 512;
        this.settings.sampleCounts[3] = 512;
        this.settings.ranges[0] = 40;
        this.settings.ranges[1] = 60;
        this.settings.ranges[2] = 80;
        this.settings.ranges[3] = 100;
        this.settings.palette = PresetRegistry.getInstance().buildPalette(1.3f);
        this.settings.frequency = 50000000f;
        this.settings.counts[0] = 5;
        this.settings.counts[1] = 8;
        this.settings.counts[2] = 10;
        this.settings.counts[3] = 13;
        // Presets are given as a single-quoted JSON-style string mapping exam names to gain and
        // zoom. thyroid uses gain 80 and zoom 3, msk uses gain 40 and zoom 1, and the rest use 60
        // and 2.
        this.setPresets("{'thyroid':{'gain':80,'zoom':3},'smallParts':{'gain':60,'zoom':2},'pediatrics':{'gain':60,'zoom':2},'vascular':{'gain':60,'zoom':2},'carotid':{'gain':60,'zoom':2},'breast':{'gain':60,'zoom':2},'msk':{'gain':40,'zoom':1}}");
    }
}
