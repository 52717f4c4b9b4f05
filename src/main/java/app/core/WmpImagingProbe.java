/*
 * Probe settings whose sessions hand raw frames to a FrameBuffer of dataWidth lines with no
 * secondary channel. The constructor fixes the geometry, per-bit-depth sample counts and ranges, a
 * curve palette and six named presets of gain and zoom; createSession builds the raw-mode frame
 * reader from these settings.
 */
package app.core;

public class WmpImagingProbe extends ParamSource {
    public WmpImagingProbe(String name) {
        super(name);
        setTag("WMP");
        ProbeState.ProbeSettings settings = this.settings;
        settings.innerRadius = 16.0f;
        settings.angleSpan = 1.3962634f;
        settings.reversed = false;
        settings.offset = 0.0f;
        settings.dataWidth = 128;
        settings.dataHeight = 512;
        // Indexed by bit depth 0 to 3; ProbeRenderer passes sampleCounts[bitDepth] to each
        // renderer it builds.
        settings.sampleCounts[0] = 280;
        settings.sampleCounts[1] = 392;
        settings.sampleCounts[2] = 450;
        settings.sampleCounts[3] = 512;
        settings.ranges[0] = 100;
        settings.ranges[1] = 140;
        settings.ranges[2] = 160;
        settings.ranges[3] = 180;
        settings.palette = PresetRegistry.getInstance().buildCurvePalette(-0.026d, 1.0d, 0.27450980392156865d, 1.05d);
        settings.frequency = 2222222.0f;
        settings.counts[0] = 1;
        settings.counts[1] = 1;
        settings.counts[2] = 1;
        settings.counts[3] = 1;
        setPresets("{'abdomen':{'gain':80,'zoom':3},'gynecology':{'gain':60,'zoom':2},'obstetric':{'gain':60,'zoom':2},'cardiac':{'gain':60,'zoom':2},'urology':{'gain':60,'zoom':2},'kidney':{'gain':40,'zoom':1}}");
    }

    @Override
    public FrameResult createSession() {
        RawFrameProbe frame = new RawFrameProbe();
        frame.setRawMode(true);
        // With dataWidth 128 the buffer stores 128 lines of 512 bytes, 65536 bytes per frame, and
        // the session size is 64.
        frame.buffer = new FrameBuffer(this.settings.dataWidth, 0);
        frame.probe = this;
        frame.setSize(this.settings.dataWidth / 2);
        return frame;
    }
}
