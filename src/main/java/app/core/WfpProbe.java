package app.core;

/**
 * Preset for the WFP tag. The angle and the offset both come from 38.4, and the image is inverted.
 */
public class WfpProbe extends BaseConfig{

    public WfpProbe(String name) {
        super(name);
        this.setTag("WFP");
        this.settings.depth = 100000.0F;
        this.settings.angle = ProbeState.toRadians(38.4F);

        this.settings.inverted = true;
        this.settings.offset = 38.4F;
        this.settings.sampleCount = 128;
        this.settings.lineCount = 512;
        this.settings.widths[0] = 512;
        this.settings.widths[1] = 512;
        // Only index 2 differs from the 512 used by the others.
        this.settings.widths[2] = 395;
        this.settings.widths[3] = 512;
        this.settings.rates[0] = 45;
        this.settings.rates[1] = 60;
        this.settings.rates[2] = 80;
        this.settings.rates[3] = 120;
        this.settings.filter = PresetRegistry.getInstance().getFilter(1.1F);

        this.settings.gainMax = 5.0E7F;
        this.settings.gains[0] = 6;
        this.settings.gains[1] = 8;
        this.settings.gains[2] = 13;
        this.settings.gains[3] = 15;

    }
}
