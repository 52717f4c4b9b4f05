/*
 * Describes one probe type as three fixed parameter models and switches between them. For a name
 * starting with "UX-1C ", each nested model's constructor fills its settings, config and
 * channelSettings, then calls initViews to place labels from the data width. Each model also fixes
 * its own key, level caps, decoder, filter, overlay and paper type. The outer constructor builds
 * all three from one name and calls setValue, which picks a model from the page and paper state.
 * setValue then points the outer probe's three settings fields at that model's objects.
 * getMaxLevel, getKey and createSession read the active model, and copy rebuilds the probe and
 * replays the last selection.
 */
package app.core;

/**
 * Holds three parameter models and delegates to whichever one setValue made active. Settings,
 * level limits, model name and session all follow that model.
 */
public class DeviceUX1CLabeled extends BaseProbe {

    /**
     * Model used on page 0 with paper off: data 160 by 512, ranges up to 305, one limit column,
     * channel mode 1, a decoder, no overlay and paper type 1.
     */
    protected static class UxPaperOffModel extends ParamSource {
        protected UxPaperOffModel(String name) {
            super(name);
            // A name starting with the two-space form also starts with the one-space form, so any
            // "UX-1C " name passes; other names keep the ParamSource defaults and skip initViews
            // here.
            if (!name.startsWith("UX-1C  ") && !name.startsWith("UX-1C ")) {
                return;
            }
            this.setTag("UXC");
            ProbeState.ProbeSettings ps = this.settings;
            ps.innerRadius = 45.0f;
            ps.angleSpan = 0.8709193f;
            ps.reversed = false;
            ps.dataWidth = 160;
            ps.dataHeight = 512;
            ps.sampleCounts[0] = 512;
            ps.sampleCounts[1] = 512;
            ps.sampleCounts[2] = 512;
            ps.sampleCounts[3] = 512;
            ps.ranges[0] = 90;
            ps.ranges[1] = 160;
            ps.ranges[2] = 220;
            ps.ranges[3] = 305;
            ps.palette = PresetRegistry.getInstance().create(4);
            ps.frequency = 40000000.0f;
            ps.counts[0] = 9;
            ps.counts[1] = 16;
            ps.counts[2] = 22;
            ps.counts[3] = 31;
            ProbeState.ProbeConfig pc = this.config;
            // channels and lowChannels are 1, so only column 0 of each lowLimits and highLimits
            // row is set; UxModelB uses 2 and fills columns 0 and 1.
            pc.bands = 1;
            pc.channels = 1;
            pc.lowLimits[0][0] = 40.0f;
            pc.lowLimits[1][0] = 60.0f;
            pc.lowLimits[2][0] = 80.0f;
            pc.lowLimits[3][0] = 100.0f;
            pc.lowChannels = 1;
            pc.highLimits[0][0] = 40.0f;
            pc.highLimits[1][0] = 60.0f;
            pc.highLimits[2][0] = 80.0f;
            pc.highLimits[3][0] = 100.0f;
            // shiftCount is 3 and exactly shifts 0 to 2 are set, to 0, -7 and 7; all three models
            // use these same values.
            pc.shiftCount = 3;
            pc.shifts[0] = 0;
            pc.shifts[1] = -7;
            pc.shifts[2] = 7;
            pc.gainStep = 3.5f;
            pc.gainMax = 5.0f;
            ProbeState.ProbeInstanceSettings cs = this.channelSettings;
            cs.channelMode = 1;
            cs.channelCount = 4;
            cs.thresholds[0] = 40.0f;
            cs.thresholds[1] = 60.0f;
            cs.thresholds[2] = 80.0f;
            cs.thresholds[3] = 100.0f;
            cs.windowSize = 20;
            cs.stepCount = 16;
            // Integer division gives (512 * 2) / 5 = 1024 / 5 = 204; this reads dataHeight, so
            // dataHeight must be assigned before this line.
            cs.bufferSize = (ps.dataHeight * 2) / 5;
            cs.historySize = 16;
            cs.blockSize = 64;
            cs.blockCount = 4;
            cs.frequencies[0] = 1250;
            cs.frequencies[1] = 1600;
            cs.frequencies[2] = 2000;
            cs.frequencies[3] = 2500;
            cs.frequencyScale = 2.5f;
            cs.smoothWindow = 16;
            cs.phaseCount = 1;
            cs.phaseOffsets[0] = 0;
            cs.reverse = false;
            cs.tapCount = 4;
            cs.levels[0] = 40;
            cs.levels[1] = 60;
            cs.levels[2] = 80;
            cs.levels[3] = 100;
            cs.levelCount = 4;
            cs.rates[0] = 1250;
            cs.rates[1] = 1600;
            cs.rates[2] = 2000;
            cs.rates[3] = 2500;
            cs.rateCount = 8;
            cs.rateScale = 2.5f;
            cs.direction = 1;
            cs.offsets[0] = 0;
            cs.kernelSize = 3;
            cs.gains[0] = 255;
            cs.gains[1] = 128;
            cs.gains[2] = 64;
            cs.enabled = false;
            // Must stay last because initViews positions labels from settings.dataWidth. With
            // width 160, the labels go at 50, 110 and centre 80.
            this.initViews();
        }

        @Override
        public String getKey() {
            return "UX-1CA_PAOFF";
        }

        /**
         * Pages 0 and 1 cap at 111 and every other page at 150; colorMode is not read. The outer
         * probe forwards here only while this model is active.
         */
        @Override
        protected int getMaxLevel(int page, boolean colorMode) {
            if (page != 0 && page != 1) {
                return 150;
            }
            return 111;
        }

        /**
         * Runs the base setup first, then sets label size 40 and no inversion, and places three
         * labels: one at the centre of dataWidth and one 30 to each side of it.
         */
        @Override
        protected void initViews() {
            super.initViews();
            this.setLabelSize(40);
            this.setInverted(false);
            AppInitializer init = AppInitializer.create(null);
            this.leftLabel = init.createLabel(this.getLabelLeft(), this.settings.dataWidth / 2 - 30);
            this.rightLabel = init.createLabel(this.getLabelRight(), this.settings.dataWidth / 2 + 30);
            this.centerLabel = init.createLabel(this.getLabelCenter(), this.settings.dataWidth / 2);
        }

        /**
         * Fills four weights from getWeight(0) to getWeight(3) and returns a new decoder on every
         * call, sized by getDataWidth and getDataHeight.
         */
        @Override
        public ProbeChannel createPrinter() {
            float[] weights = new float[4];
            for (int i = 0; i < 4; i++) {
                weights[i] = this.getWeight(i);
            }
            int dataWidth = this.getDataWidth();
            int dataHeight = this.getDataHeight();
            ProbeChannel decoder = new ProbeChannel();
            // The 45.0 and 0.8709192967451703 here repeat ps.innerRadius and ps.angleSpan from the
            // constructor, so change them together.
            decoder.setup(dataWidth, dataHeight, 45.0, 0.8709192967451703, 0.12217304763960307, weights);
            return decoder;
        }

        /**
         * Takes the base filter and sets type 2 and temporal weight 2; UxModelB sets only type 2,
         * and UxPaperOnModel uses weight 3 and adds smoothing and correction.
         */
        @Override
        public RadarFrameFilter createConfig() {
            RadarFrameFilter filter = super.createConfig();
            filter.setFilterType(2);
            filter.setTemporalWeight(2);
            return filter;
        }

        /**
         * Returns null rather than the base overlay, unlike UxModelB, which adjusts the base one.
         */
        @Override
        public ImageReverser createOverlay() {
            return null;
        }

        @Override
        public FrameBuffer createScanner() {
            return super.createScanner();
        }

        /**
         * Paper type 1 belongs only to this model; the other two return 0.
         */
        @Override
        public int getPaperType() {
            return 1;
        }
    }

    /**
     * Model used on every page other than 0, whatever the paper state: data 128 by 512, two limit
     * columns, five phase offsets, inverted labels, a decoder, and a cropped, reversed overlay.
     */
    protected static class UxModelB extends ParamSource {
        protected UxModelB(String name) {
            super(name);
            if (!name.startsWith("UX-1C  ") && !name.startsWith("UX-1C ")) {
                return;
            }
            this.setTag("UXC");
            ProbeState.ProbeSettings ps = this.settings;
            ps.innerRadius = 45.0f;
            ps.angleSpan = 0.8709193f;
            ps.reversed = false;
            // With width 128, initViews places the side labels at 34 and 94 and the centre label
            // at 64.
            ps.dataWidth = 128;
            ps.dataHeight = 512;
            ps.sampleCounts[0] = 502;
            ps.sampleCounts[1] = 502;
            ps.sampleCounts[2] = 502;
            ps.sampleCounts[3] = 502;
            ps.ranges[0] = 20;
            ps.ranges[1] = 40;
            ps.ranges[2] = 60;
            ps.ranges[3] = 80;
            ps.palette = PresetRegistry.getInstance().create(4);
            ps.frequency = 40000000.0f;
            ps.counts[0] = 2;
            ps.counts[1] = 4;
            ps.counts[2] = 6;
            ps.counts[3] = 8;
            ProbeState.ProbeConfig pc = this.config;
            pc.bands = 1;
            pc.channels = 2;
            pc.lowLimits[0][0] = 6.0f;
            pc.lowLimits[0][1] = 15.0f;
            pc.lowLimits[1][0] = 9.0f;
            pc.lowLimits[1][1] = 20.0f;
            pc.lowLimits[2][0] = 12.0f;
            pc.lowLimits[2][1] = 25.0f;
            pc.lowLimits[3][0] = 15.0f;
            pc.lowLimits[3][1] = 30.0f;
            pc.lowChannels = 2;
            pc.highLimits[0][0] = 4.0f;
            pc.highLimits[0][1] = 9.0f;
            pc.highLimits[1][0] = 9.0f;
            pc.highLimits[1][1] = 15.0f;
            pc.highLimits[2][0] = 9.0f;
            pc.highLimits[2][1] = 20.0f;
            pc.highLimits[3][0] = 12.0f;
            pc.highLimits[3][1] = 25.0f;
            pc.gainStep = 7.5f;
            pc.gainMax = 10.0f;
            pc.shiftCount = 3;
            pc.shifts[0] = 0;
            pc.shifts[1] = -7;
            pc.shifts[2] = 7;
            ProbeState.ProbeInstanceSettings cs = this.channelSettings;
            cs.channelMode = 0;
            cs.channelCount = 4;
            cs.thresholds[0] = 6.0f;
            cs.thresholds[1] = 12.0f;
            cs.thresholds[2] = 20.0f;
            cs.thresholds[3] = 25.0f;
            cs.windowSize = 10;
            cs.stepCount = 16;
            // 512 / 2 = 256; this reads dataHeight, so dataHeight must already be set.
            cs.bufferSize = ps.dataHeight / 2;
            cs.blockCount = 4;
            cs.frequencies[0] = 1250;
            cs.frequencies[1] = 2000;
            cs.frequencies[2] = 3200;
            cs.frequencies[3] = 4000;
            cs.frequencyScale = 6.6666665f;
            cs.smoothWindow = 16;
            // phaseCount 5 matches the five phaseOffsets set next, at indices 0 to 4.
            cs.phaseCount = 5;
            cs.phaseOffsets[0] = 0;
            cs.phaseOffsets[1] = -7;
            cs.phaseOffsets[2] = -12;
            cs.phaseOffsets[3] = 7;
            cs.phaseOffsets[4] = 12;
            cs.reverse = true;
            cs.tapCount = 4;
            cs.levels[0] = 6;
            cs.levels[1] = 12;
            cs.levels[2] = 20;
            cs.levels[3] = 25;
            cs.levelCount = 4;
            cs.rates[0] = 1250;
            cs.rates[1] = 2000;
            cs.rates[2] = 3200;
            cs.rates[3] = 4000;
            cs.rateCount = 8;
            cs.rateScale = 6.6666665f;
            cs.direction = 5;
            cs.offsets[0] = 0;
            cs.offsets[1] = -7;
            cs.offsets[2] = -12;
            cs.offsets[3] = 7;
            cs.offsets[4] = 12;
            cs.kernelSize = 3;
            cs.gains[0] = 255;
            cs.gains[1] = 128;
            cs.gains[2] = 64;
            cs.enabled = true;
            this.initViews();
        }

        @Override
        public String getKey() {
            return "UX-1CB";
        }

        /**
         * Pages 0 and 1 cap at 81 and every other page at 142; colorMode is not read.
         */
        @Override
        protected int getMaxLevel(int page, boolean colorMode) {
            if (page != 0 && page != 1) {
                return 142;
            }
            return 81;
        }

        @Override
        protected void initViews() {
            super.initViews();
            this.setLabelSize(40);
            // The only one of the three models that turns inversion on; cs.reverse is true here
            // too.
            this.setInverted(true);
            AppInitializer init = AppInitializer.create(null);
            this.leftLabel = init.createLabel(this.getLabelLeft(), this.settings.dataWidth / 2 - 30);
            this.rightLabel = init.createLabel(this.getLabelRight(), this.settings.dataWidth / 2 + 30);
            this.centerLabel = init.createLabel(this.getLabelCenter(), this.settings.dataWidth / 2);
        }

        @Override
        public ProbeChannel createPrinter() {
            float[] weights = new float[4];
            for (int i = 0; i < 4; i++) {
                weights[i] = this.getWeight(i);
            }
            int dataWidth = this.getDataWidth();
            int dataHeight = this.getDataHeight();
            ProbeChannel decoder = new ProbeChannel();
            // Same radius and angle constants as UxPaperOffModel, matching this model's
            // innerRadius and angleSpan.
            decoder.setup(dataWidth, dataHeight, 45.0, 0.8709192967451703, 0.12217304763960307, weights);
            return decoder;
        }

        @Override
        public RadarFrameFilter createConfig() {
            RadarFrameFilter filter = super.createConfig();
            filter.setFilterType(2);
            return filter;
        }

        @Override
        public FrameBuffer createScanner() {
            return super.createScanner();
        }

        /**
         * Reports a paper sensor, unlike UxPaperOnModel; UxPaperOffModel does not override this.
         */
        @Override
        public boolean hasPaperSensor() {
            return true;
        }

        @Override
        public FrameResult createSession() {
            return super.createSession();
        }

        /**
         * Example: dataHeight 512 gives blockSize 512 and chunkSize 256. The chained assignment
         * sets blockSize before halving it.
         */
        @Override
        public ImageReverser createOverlay() {
            ImageReverser encoder = super.createOverlay();
            // chunk size is half of the block size, which follows the image height
            encoder.chunkSize = (encoder.blockSize = this.settings.dataHeight) / 2;
            encoder.reverseEnabled = true;
            encoder.cropEnabled = true;
            encoder.halved = false;
            return encoder;
        }

        @Override
        public int getPaperType() {
            return 0;
        }
    }

    /**
     * Model used on page 0 with paper on: innerRadius 0 with a wider angleSpan, data 128 by 512,
     * no decoder and no overlay. It is the only model whose level cap depends on colorMode.
     */
    protected static class UxPaperOnModel extends ParamSource {
        protected UxPaperOnModel(String name) {
            super(name);
            if (!name.startsWith("UX-1C  ") && !name.startsWith("UX-1C ")) {
                return;
            }
            this.setTag("UXC");
            ProbeState.ProbeSettings ps = this.settings;
            ps.innerRadius = 0.0f;
            ps.angleSpan = 1.1868238f;
            ps.reversed = false;
            ps.dataWidth = 128;
            ps.dataHeight = 512;
            ps.sampleCounts[0] = 512;
            ps.sampleCounts[1] = 512;
            ps.sampleCounts[2] = 512;
            ps.sampleCounts[3] = 512;
            ps.ranges[0] = 90;
            ps.ranges[1] = 120;
            ps.ranges[2] = 140;
            ps.ranges[3] = 160;
            ps.palette = PresetRegistry.getInstance().create(4);
            ps.frequency = 40000000.0f;
            ps.counts[0] = 9;
            ps.counts[1] = 12;
            ps.counts[2] = 14;
            ps.counts[3] = 16;
            ProbeState.ProbeConfig pc = this.config;
            pc.bands = 1;
            pc.channels = 1;
            pc.lowLimits[0][0] = 50.0f;
            pc.lowLimits[1][0] = 50.0f;
            pc.lowLimits[2][0] = 80.0f;
            pc.lowLimits[3][0] = 80.0f;
            pc.lowChannels = 1;
            pc.highLimits[0][0] = 50.0f;
            pc.highLimits[1][0] = 50.0f;
            pc.highLimits[2][0] = 80.0f;
            pc.highLimits[3][0] = 80.0f;
            pc.shiftCount = 3;
            pc.shifts[0] = 0;
            pc.shifts[1] = -7;
            pc.shifts[2] = 7;
            pc.gainStep = 2.5f;
            pc.gainMax = 5.0f;
            ProbeState.ProbeInstanceSettings cs = this.channelSettings;
            cs.channelMode = 1;
            cs.channelCount = 4;
            cs.thresholds[0] = 50.0f;
            cs.thresholds[1] = 50.0f;
            cs.thresholds[2] = 80.0f;
            cs.thresholds[3] = 80.0f;
            cs.windowSize = 20;
            cs.stepCount = 16;
            // Same (512 * 2) / 5 = 204 as UxPaperOffModel, since both use height 512.
            cs.bufferSize = (ps.dataHeight * 2) / 5;
            cs.historySize = 16;
            cs.blockSize = 64;
            cs.blockCount = 4;
            cs.frequencies[0] = 2500;
            cs.frequencies[1] = 3200;
            cs.frequencies[2] = 4000;
            cs.frequencies[3] = 5000;
            cs.frequencyScale = 2.5f;
            cs.smoothWindow = 16;
            cs.phaseCount = 1;
            cs.phaseOffsets[0] = 0;
            cs.reverse = false;
            cs.tapCount = 4;
            cs.levels[0] = 50;
            cs.levels[1] = 50;
            cs.levels[2] = 80;
            cs.levels[3] = 80;
            cs.levelCount = 4;
            cs.rates[0] = 2000;
            cs.rates[1] = 2500;
            cs.rates[2] = 3200;
            cs.rates[3] = 4000;
            cs.rateCount = 8;
            cs.rateScale = 2.5f;
            cs.direction = 1;
            cs.offsets[0] = 0;
            cs.kernelSize = 3;
            cs.gains[0] = 255;
            cs.gains[1] = 128;
            cs.gains[2] = 64;
            cs.enabled = false;
            this.initViews();
        }

        @Override
        public String getKey() {
            return "UX-1CA_PAON";
        }

        /**
         * Outside pages 0 and 1 the cap is 95; on pages 0 and 1 colorMode picks 66, otherwise 51.
         * Example: page 1 without colorMode gives 51.
         */
        @Override
        protected int getMaxLevel(int page, boolean colorMode) {
            if (page != 0 && page != 1) {
                return 95;
            }
            if (colorMode) {
                return 66;
            }
            return 51;
        }

        @Override
        protected void initViews() {
            super.initViews();
            this.setLabelSize(40);
            this.setInverted(false);
            AppInitializer init = AppInitializer.create(null);
            this.leftLabel = init.createLabel(this.getLabelLeft(), this.settings.dataWidth / 2 - 30);
            this.rightLabel = init.createLabel(this.getLabelRight(), this.settings.dataWidth / 2 + 30);
            this.centerLabel = init.createLabel(this.getLabelCenter(), this.settings.dataWidth / 2);
        }

        @Override
        public ProbeChannel createPrinter() {
            // This model provides no decoder, and callers get null.
            return null;
        }

        /**
         * Beyond type 2, this sets temporal weight 3, smoothing level 1, and correction on with
         * 48, the fullest filter setup of the three.
         */
        @Override
        public RadarFrameFilter createConfig() {
            RadarFrameFilter filter = super.createConfig();
            filter.setFilterType(2);
            filter.setTemporalWeight(3);
            filter.setSmoothLevel(1);
            filter.setCorrection(true, 48);
            return filter;
        }

        @Override
        public ImageReverser createOverlay() {
            return null;
        }

        @Override
        public FrameBuffer createScanner() {
            return super.createScanner();
        }

        @Override
        public int getPaperType() {
            return 0;
        }

        /**
         * No paper sensor for this model; UxModelB reports one.
         */
        @Override
        public boolean hasPaperSensor() {
            return false;
        }
    }

    /**
     * Built once per probe and kept; setValue only changes which one is active, so each model
     * keeps its own settings objects across switches.
     */
    UxPaperOffModel modelPaperOff = null;
    UxPaperOnModel modelPaperOn = null;
    UxModelB modelB = null;

    /**
     * Only names starting with "UX-1C " build the models; setValue(0, false) then makes the
     * paper-off model active, so a new probe reports key UX-1CA_PAOFF. Other names leave all three
     * null, and setValue is not called.
     */
    protected DeviceUX1CLabeled(String name) {
        super(name);
        if (!name.startsWith("UX-1C ")) {
            return;
        }
        this.setTag("UXC");
        this.modelPaperOff = new UxPaperOffModel(name);
        this.modelPaperOn = new UxPaperOnModel(name);
        this.modelB = new UxModelB(name);
        this.setValue(0, false);
    }

    /**
     * Always true for this probe type.
     */
    @Override
    public boolean isSupported() {
        return true;
    }

    /**
     * Forwards to the active model, so the cap changes with each setValue call; activeModel is set
     * only when the constructor accepted the name.
     */
    @Override
    protected int getMaxLevel(int page, boolean colorMode) {
        return this.activeModel.getMaxLevel(page, colorMode);
    }

    /**
     * Runs the base setValue first, then chooses the model and points this probe's settings,
     * config and channelSettings at that model's own objects, so they are shared, not copied.
     * Example: setValue(0, true) picks modelPaperOn, and setValue(3, false) picks modelB.
     */
    @Override
    public void setValue(int page, boolean paperOn) {
        super.setValue(page, paperOn);
        // page 0 picks the A model by paper state, any other page the B model
        this.activeModel = page == 0 ? (!paperOn ? this.modelPaperOff : this.modelPaperOn) : this.modelB;
        // When the chosen model is null, as for a name the constructor rejected, the probe's
        // current settings are left as they are.
        if (this.activeModel != null) {
            this.settings = this.activeModel.settings;
            this.config = this.activeModel.config;
            this.channelSettings = this.activeModel.channelSettings;
        }
    }

    @Override
    public String getKey() {
        return this.activeModel.getKey();
    }

    /**
     * Copies the active model's config, filter, decoder, encoder and offset into a fresh
     * ChannelSettings, but sets probe to this outer object.
     */
    @Override
    public FrameResult createSession() {
        ChannelSettings result = new ChannelSettings();
        // The active model's session must be a ChannelSettings, or this cast throws.
        ChannelSettings source = (ChannelSettings)this.activeModel.createSession();
        result.config = source.config;
        result.filter = source.filter;
        result.decoder = source.decoder;
        result.encoder = source.encoder;
        result.setOffset(source.getOffset());
        result.probe = this;
        // Half the active model's width: 160 / 2 = 80 for the paper-off model, and 128 / 2 = 64
        // for the others.
        result.setSize(this.activeModel.settings.dataWidth / 2);
        return result;
    }

    /**
     * Builds a new probe from the same name, so it gets fresh models, then replays lastValue and
     * paperOn through setValue to pick the matching model. Its settings objects belong to the new
     * models, not to this probe.
     */
    @Override
    public ProbeState copy() {
        DeviceUX1CLabeled instance = new DeviceUX1CLabeled(name);
        instance.setValue(lastValue, paperOn);
        return instance;
    }
}
