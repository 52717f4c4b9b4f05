package com.mimero.smartvus3;

import app.core.ProbeState;
import app.core.ScanState;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds a {@link RecordedPath} and the bound lines of a measurement, and also
 * a label string for display. The bound lines can be generated from a
 * ScanState object via {@link #buildTrace(ScanState, int)}.
 */
public class CurveTrace implements  Serializable {
    private RecordedPath path;
    private float upperBound;
    private float lowerBound;
    private float baseline;
    private float scale; // scale of the view the trace was made on
    private boolean valid = false;
    private int mode;

    private String label = "--";
    private int state = -1;
    private boolean selected = false;

    /**
     * Defaults give lower 2, upper 100, baseline 200, label "--", state -1, not valid.
     */
    public CurveTrace() {
        lowerBound = 2;
        upperBound = 100;
        baseline = 200;
    }

    /**
     * Takes scale from the shared panel's controller, so one must be set first. requestMode only
     * picks which lines are built and does not set the mode field; 5 and unknown modes give an
     * invalid trace.
     */
    public CurveTrace(ScanState session, int requestMode) {
        scale = ScanPanel.getInstance().getController().getScale();


        CurveTrace t;

        switch (requestMode) {
            case 4:
                t = buildTrace(session, 4);
                break;
            case 3:
                t = buildTrace(session, 3);
                break;
            case 5:
                t = buildTrace(session, 5);
                break;

            default:
                t = buildTrace(session, 6);
        }

        path = new RecordedPath();

        lowerBound = t.lowerBound;
        if (t != null) {
            upperBound = t.upperBound;
            baseline = t.baseline;
        } else
            upperBound = baseline = -100;

        valid = t.valid;

    }

    /**
     * Generate the bound lines from the centre lines of the given frame.
     * Modes other than 3 and 4 give an invalid trace with default bounds.
     * @param scan
     * @param requestMode
     * @return
     */
    public CurveTrace buildTrace(ScanState scan, int requestMode) {
        // Works only from its arguments and the shared controller, and returns a fresh trace.
        CurveTrace trace = new CurveTrace();

        ProbeState.ProbeSettings ps = scan.settings.settings;

        // Each line holds `height` samples, and line n starts at n * height in scan.data.
        int width = ps.dataWidth;
        int height = ps.dataHeight;
        boolean fourLines;

        if (requestMode == 4) {
            // Mode 4 adds a baseline only when bitDepth is non-zero.
            fourLines = scan.bitDepth != 0;
        } else if (requestMode == 3) {
            fourLines = false;
        } else {
            trace.setLowerBound(2);
            trace.setUpperBound(-100);
            trace.setBaseline(-100);
            return trace; // validity stays false, so no lines are drawn
        }

        int[] vertLineAverage = new int[height];
        float[] floatData = new float[height];
        float[] smoothedData = new float[height];

        // Average the signal over the centre two lines
        for (int i = 0; i < height; i++) {
            vertLineAverage[i] = scan.data[(width / 2 - 1) * height + i] & 0xff;
            vertLineAverage[i] += scan.data[(width / 2) * height + i] & 0xff;
            floatData[i] = vertLineAverage[i] / 2.0f;
        }

        // evaluate one sample by averaging it with two neighbours on each side
        for (int i = 0; i < height; i++)
            smoothedData[i] = floatData[i];

        // The first and last two samples keep their raw values; for example, samples 10, 20, 30,
        // 40, 50 give 30 at index 2.
        for (int i = 2; i < height - 2; i++) {
            smoothedData[i] += floatData[i - 2];
            smoothedData[i] += floatData[i - 1];
            smoothedData[i] += floatData[i + 1];
            smoothedData[i] += floatData[i + 2];

            smoothedData[i] /= 5.0f;
        }

        // In this section, we break the (smoothed) line into a series of
        // rising and falling runs, each ending at a peak or trough.

        List<Peak> peaks = new ArrayList<Peak>();

        Peak p = new Peak();
        p.value = smoothedData[0];
        p.index = 0;
        if (smoothedData[0] > smoothedData[1])
            p.rising = true;
        else
            p.rising = false;
        peaks.add(p);

        p = new Peak();
        p.rising = !peaks.get(0).rising; // keep the opposite direction of
        // the very first peak
        p.index = 1;
        p.value = smoothedData[1];

        // Tracks peaks.size(); the run still open when the loop ends is never added.
        int peakCount = 1;

        // At the end of this loop we have a list of all finished runs of
        // the signal (along with their extreme value and direction)
        for (int i = 2; i < height; i++) {

            // Equal samples neither extend nor end a run.
            if (smoothedData[i] != p.value) {

                if (smoothedData[i] < p.value) {
                    if (!p.rising) { // we are already in a descending part of
                        // the signal; continue in that vein
                        // for the lowest point
                        p.value = smoothedData[i];
                        p.index = i;
                    } else { // we were in an uphill part of the signal before
                        // this sample
                        peaks.add(p);
                        peakCount++;
                        Peak next = new Peak();
                        next.rising = !p.rising;
                        next.index = i;
                        next.value = smoothedData[i];
                        p = next;
                    }
                } else { // intensity in this sample is more than the intensity
                    // in the last sample
                    if (p.rising) {
                        p.value = smoothedData[i];
                        p.index = i;
                    } else {
                        peaks.add(p);
                        peakCount++;
                        Peak next = new Peak();
                        next.rising = !p.rising;
                        next.index = i;
                        next.value = smoothedData[i];
                        p = next;
                    }
                }
            }
        }


        int TMaxMax = height;
        if (scan.bitDepth == 2)
            TMaxMax = 395;

        // Search window for the upper line, just below the lower bound
        float startBound = trace.lowerBound;
        float currentScale = ScanPanel.getInstance().getController().getScale();
        // startBound is always 2 here, from the fresh trace. At scale 0.5, distanceToLoin is 4 and
        // the window runs from 14 to 54, both ends excluded.
        float distanceToLoin = startBound / currentScale;
        int tempWindowDistStart = (int) distanceToLoin;
        int tempWindowDistEnd = (int) (((double) startBound + 25.0) /
                currentScale);
        int shiftedStart = (int) (((double) startBound + 5.0) / currentScale);
        if (shiftedStart < TMaxMax)
            tempWindowDistStart = shiftedStart;
        if (tempWindowDistEnd >= TMaxMax)
            tempWindowDistEnd = TMaxMax;
        if (tempWindowDistEnd < tempWindowDistStart)
            tempWindowDistEnd = tempWindowDistStart;

        float maxPeak = 0;
        int maxHeight = 0;

        // walk the peak list from the end; only rising runs within the
        // window are considered
        for (int i = peakCount - 1; i > 0; i--) {
            if (peaks.get(i).rising) {
                if (peaks.get(i).index > tempWindowDistStart &&
                        peaks.get(i).index < tempWindowDistEnd) {
                    if (peaks.get(i).value > maxPeak) {
                        maxPeak = peaks.get(i).value;
                        maxHeight = i;
                        if (maxPeak > width) {
                            break;
                        }
                    }
                }
            }
        }

        // We should now have the location of the upper line
        int TMaxPeakPixel;
        if (maxHeight > 0)
            TMaxPeakPixel = peaks.get(maxHeight).index;
        else
            TMaxPeakPixel = (tempWindowDistEnd + tempWindowDistStart) / 2; // a
        // default place in the middle of the window

        if (TMaxPeakPixel > TMaxMax)
            TMaxPeakPixel = TMaxMax;

        int DIST_MAX_BASELINE = -1;

        // Now we can look for the baseline (if this image should have one).
        if (fourLines) {

            // Do the baseline in the same way, in a window below the upper line
            maxPeak = 0;
            maxHeight = 0;
            // 20 to 60 units below the upper line; at scale 0.5 with the upper line at 34, this
            // gives 74 to 154.
            tempWindowDistStart = (int) (TMaxPeakPixel + 20.0 / currentScale);
            tempWindowDistEnd = (int) (TMaxPeakPixel + 60.0 / currentScale);
            if (tempWindowDistEnd >= TMaxMax)
                tempWindowDistEnd = TMaxMax - 1;

            if (tempWindowDistStart >= TMaxMax)
                tempWindowDistStart = TMaxMax - 1;

            if (tempWindowDistStart > tempWindowDistEnd)
                tempWindowDistEnd = tempWindowDistStart;

            for (int i = 0; i < peakCount; i++) {
                if (peaks.get(i).rising &&
                        peaks.get(i).index > tempWindowDistStart &&
                        peaks.get(i).index < tempWindowDistEnd &&
                        peaks.get(i).value > maxPeak) {
                    maxPeak = peaks.get(i).value;
                    maxHeight = i;
                }
            }

            int basePixel;
            if (maxHeight > 0) // There is a baseline
            {
                basePixel = peaks.get(maxHeight).index;
            } else {
                basePixel = (tempWindowDistEnd + tempWindowDistStart) /
                        2; // a default place.
            }

            if (basePixel > 480)
                basePixel = 470;
            // keep the baseline below the upper line
            DIST_MAX_BASELINE = basePixel < TMaxPeakPixel ? TMaxPeakPixel + 1 : basePixel;
            if (DIST_MAX_BASELINE > 480)
                DIST_MAX_BASELINE = 470;

        }

        trace.setUpperBound(TMaxPeakPixel);
        trace.setBaseline(fourLines ? DIST_MAX_BASELINE : -100);
        // Must come after setUpperBound, since setLowerBound may move the upper line. With lower 4
        // and upper 34, the upper line becomes 104.
        trace.setLowerBound(distanceToLoin);
        trace.setValid(true);

        return trace;
    }

    /**
     * Baseline, label, mode and selection are left as they were.
     */
    public void reset() {
        upperBound = 0;
        lowerBound = 0;
        path = new RecordedPath();
        valid = false;

        state = -1;
    }

    // GETTERS
    public RecordedPath getPath() {
        return path;
    }

    public float getUpperBound() {
        return upperBound;
    }

    public String getLabel() {
        return label;
    }

    public float getBaseline() {
        return baseline;
    }

    public float getLowerBound() {
        return lowerBound;
    }

    public int getMode() {
        return mode;
    }

    public float getScale() {
        return scale;
    }

    public int getState() {
        return state;
    }

    public boolean isValid() {
        return valid;
    }

    public boolean isSelected() {
        return selected;
    }

    // SETTERS
    public void appendPath(RecordedPath subPath) {
        path.addPath(subPath);
    }

    public void setUpperBound(float upperBound) {
        this.upperBound = upperBound;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setBaseline(float baseline) {
        this.baseline = baseline;
    }

    /**
     * Keeps upper at least 100 above lower; lower 150 with upper 120 moves upper to 250.
     */
    public void setLowerBound(float lowerBound) {
        this.lowerBound = lowerBound;
        if (upperBound < lowerBound ||
                Math.abs(upperBound - lowerBound) < 100) {
            upperBound = lowerBound + 100;
        }
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    /**
     * -1 means nothing is being dragged, 1 the upper line, 2 the baseline, 0 the lower bound, as
     * read by the touch handler.
     */
    public void setState(int state) {
        this.state = state;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * One rising or falling run of the smoothed signal.
     */

    public class Peak implements Serializable {
        public float value; // extreme value of the run
        public int index; // sample index of that value
        public boolean rising; // direction of the run
    }

}
