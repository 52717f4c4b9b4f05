/*
 * Fills the parameter settings for the WAP type: geometry, four sample counts, four ranges,
 * palette, frequency, four counts and a set of named presets.
 */
package app.core;

public class WapProbe extends ParamSource{
public WapProbe(String name) {
            super(name);
            this.setTag("WAP");
            this.settings.innerRadius = 60.0F;

            // 1.0471976 rad is 60 degrees.
            this.settings.angleSpan = 1.0471976F;
            this.settings.reversed = false;
            this.settings.offset = 0.0F;
            this.settings.dataWidth = 128;
            this.settings.dataHeight = 512;
            // Indexes 0 to 3 of sampleCounts, ranges and counts line up, one entry per setting
            // level.
            this.settings.sampleCounts[0] = 512;
            this.settings.sampleCounts[1] = 512;
            this.settings.sampleCounts[2] = 512;
            this.settings.sampleCounts[3] = 512;
            this.settings.ranges[0] = 90;
            this.settings.ranges[1] = 120;
            this.settings.ranges[2] = 160;
            this.settings.ranges[3] = 200;

            this.settings.palette = PresetRegistry.getInstance().buildPalette(1.0F);

            this.settings.frequency = 5.0E7F;
            this.settings.counts[0] = 11;
            this.settings.counts[1] = 16;
            this.settings.counts[2] = 20;
            this.settings.counts[3] = 25;
            // Single-quoted JSON with six named presets, each with a gain and a zoom.
            setPresets("{'abdomen':{'gain':80,'zoom':3},'gynecology':{'gain':60,'zoom':2},'obstetric':{'gain':60,'zoom':2},'cardiac':{'gain':60,'zoom':2},'urology':{'gain':60,'zoom':2},'kidney':{'gain':40,'zoom':1}}");

        }
}
