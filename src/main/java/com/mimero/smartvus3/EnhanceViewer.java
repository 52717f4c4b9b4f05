/*
 * Builds the enhanced-scan viewer panel and fills its labels from a scan session. setActivity
 * inflates one of two layouts and looks up each view into the fields inherited from GeneralViewer
 * plus the three labels declared here. bindSession then writes the enhance level, dynamic range
 * and frequency text, and applyScale refreshes the scale view from the renderer. setActivity has
 * to run before bindSession, since the labels stay null until then.
 */
package com.mimero.smartvus3;

import android.app.Activity;
import android.util.TypedValue;
import android.widget.TextView;

import app.core.BaseScanner;
import app.core.ProbeRenderer;
import app.core.ScanSettings;
import app.core.ScanState;

import com.mimero.smartvus.cn.R;

/**
 * Viewer that adds enhance level, dynamic range and frequency labels. One shared instance is
 * obtained through getInstance.
 */
public class EnhanceViewer extends GeneralViewer {

    protected static EnhanceViewer enhanceViewer = null;
    /**
     * Typed views of the bound session and its settings, set by bindSession; they stay null until
     * a non-null session is bound.
     */
    BaseScanner item;
    ScanSettings data;
    TextView enhLabel;
    TextView drLabel;
    TextView freqLabel;

    protected EnhanceViewer() { }

    public synchronized static EnhanceViewer getInstance() {
        if (enhanceViewer == null) {
            enhanceViewer = new EnhanceViewer();
        }
        return enhanceViewer;
    }

    @Override
    public void setActivity(Activity ctx) {
        this.activity = ctx;
        // The layout follows whether the scan controls are visible; both layouts must contain
        // every enhance_* id looked up below, or findViewById leaves that field null.
        if(ScanPanel.controlsVisible)
            rootView = activity.getLayoutInflater().inflate(R.layout.enhance_viewer, null);
        else
            rootView = activity.getLayoutInflater().inflate(R.layout.enhance_viewer_phone, null);

        imageView = rootView.findViewById(R.id.enhance_image);
        scaleView = rootView.findViewById(R.id.enhance_scale);
        previewImage = rootView.findViewById(R.id.enhance_grayBars);

        timeLabel = rootView.findViewById(R.id.enhance_timelabel);
        gainLabel = rootView.findViewById(R.id.enhance_gainlabel);
        zoomLabel = rootView.findViewById(R.id.enhance_zoomlabel);
        contentLayout = rootView.findViewById(R.id.enhance_patient_view);
        bottomLayout = rootView.findViewById(R.id.enhance_image_information_layout);

        enhLabel = rootView.findViewById(R.id.enhance_enh);
        drLabel = rootView.findViewById(R.id.enhance_dr);
        freqLabel = rootView.findViewById(R.id.enhance_f);

        modeText = rootView.findViewById(R.id.enhance_live_label);
        frameCountText = rootView.findViewById(R.id.enhance_count_label);
        loinView = rootView.findViewById(R.id.enhance_loin);

        int size = 7;
        size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, size, activity.getResources().getDisplayMetrics());

        pregnancyStateText = rootView.findViewById(R.id.enhance_pregstate_label);
        setupGestures();
    }

    @Override
    public void bindSession(ScanState item) {
        super.bindSession(item);
        // A null session still reaches the superclass, but the labels keep whatever text they had.
        if (item == null) return;

        this.item = (BaseScanner) item;
        this.data = (ScanSettings) item.settings;

        enhLabel.setText("ENH: " + this.item.enhanceLevel);
        drLabel.setText("DR: " + this.item.dynamicRange);
        // Harmonic imaging shows the probe's harmonic frequency with an H prefix, e.g.
        // harmonicFrequency 3.5 gives "F: H3.5 MHz"; otherwise the base frequency is shown.
        if (this.item.harmonic)
            freqLabel.setText("F: H" + this.data.probe.harmonicFrequency + " MHz");
        else
            freqLabel.setText("F: " + this.data.probe.frequency + " MHz");
    }

    @Override
    public void bindTrace(CurveTrace trace){
        super.bindTrace(trace);
    }

    @Override
    protected void setupGestures()
    {
        super.setupGestures();
    }

    @Override
    protected void applyScale(ScanState item, ProbeRenderer renderer){

        // The scale comes from the renderer and the values from the session, which must be a
        // BaseScanner or the cast throws.
        scaleView.updateScale(renderer.getScale(), false);
        scaleView.setValues(((BaseScanner)item).getValues(), -1);

    }
}
