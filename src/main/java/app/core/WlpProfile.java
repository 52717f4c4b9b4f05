package app.core;

/**
 * Preset for the "WLP" profile. Unlike WFP, all four sizes are 512 and it carries named presets.
 */
public class WlpProfile extends BaseConfig {
    public WlpProfile(String name) {
        super(name);
        this.setProfileTag("WLP");
        this.settings.frequency = 100000f;
        this.settings.clockFrequency = ProbeState.toFrequency(38.4f);
        this.settings.enabled = true;
        this.settings.gain = 38.4f;
        this.settings.depth = 128;
        this.settings.width = 512;
        this.settings.sizes[0] = 512;
        this.settings.sizes[1] = 512;
        this.settings.sizes[2] = 512;
        this.settings.sizes[3] = 512;
        this.settings.zooms[0] = 40;
        this.settings.zooms[1] = 60;
        this.settings.zooms[2] = 80;
        this.settings.zooms[3] = 100;
        this.settings.gainFactor = PresetRegistry.getInstance().scale(1.3f);
        this.settings.threshold = 50000000f;
        this.settings.levels[0] = 5;
        this.settings.levels[1] = 8;
        this.settings.levels[2] = 10;
        this.settings.levels[3] = 13;
        // Maps each exam name to a gain and a zoom. For example, thyroid uses gain 80 and zoom 3,
        // and msk uses gain 40 and zoom 1.
        this.setPresetJson("{\'thyroid\':{\'gain\':80,\'zoom\':3},\'smallParts\':{\'gain\':60,\'zoom\':2,\'},\'pediatrics\':{\'gain\':60,\'zoom\':2,\'},\'vascular\':{\'gain\':60,\'zoom\':2,\'},\'carotid\':{\'gain\':60,\'zoom\':2,\'},\'breast\':{\'gain\':60,\'zoom\':2,\'},\'msk\':{\'gain\':40,\'zoom\':1,\'}}");
    }
}
