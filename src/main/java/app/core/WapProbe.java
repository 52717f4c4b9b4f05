package app.core;

/**
 * Preset for the WAP tag. The arrays widths, rates and gains each hold four entries, indexed 0 to
 * 3.
 */
public class WapProbe extends BaseConfig{
public WapProbe(String name) {
            super(name);
            this.setTag("WAP");
            this.settings.depth = 60.0F;

            // 1.0471976 rad is 60 degrees (π/3).
            this.settings.angle = 1.0471976F;
            this.settings.inverted = false;
            this.settings.offset = 0.0F;
            this.settings.sampleCount = 128;
            this.settings.lineCount = 512;
            this.settings.widths[0] = 512;
            this.settings.widths[1] = 512;
            this.settings.widths[2] = 512;
            this.settings.widths[3] = 512;
            this.settings.rates[0] = 90;
            this.settings.rates[1] = 120;
            this.settings.rates[2] = 160;
            this.settings.rates[3] = 200;

            this.settings.filter = PresetRegistry.getInstance().getFilter(1.0F);

            this.settings.gainMax = 5.0E7F;
            this.settings.gains[0] = 11;
            this.settings.gains[1] = 16;
            this.settings.gains[2] = 20;
            this.settings.gains[3] = 25;
            // The defaults use single-quoted JSON, giving a gain and zoom per exam type.
            setDefaults("{'abdomen':{'gain':80,'zoom':3},'gynecology':{'gain':60,'zoom':2},'obstetric':{'gain':60,'zoom':2},'cardiac':{'gain':60,'zoom':2},'urology':{'gain':60,'zoom':2},'kidney':{'gain':40,'zoom':1}}");

        }
}
