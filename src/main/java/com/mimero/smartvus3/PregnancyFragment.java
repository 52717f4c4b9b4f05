package com.mimero.smartvus3;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mimero.smartvus.cn.R;

/**
 * Inflates the pregnancy layout and hands its widgets to MainActivity.instance, which is the click
 * listener for every button here.
 */
public class PregnancyFragment extends Fragment {

    private MainActivity activity;
    View rootView;

    FrameData record = null;
    /**
     * Set by setRecord and onCreateView, cleared by onResume. onStart rebuilds the scan panel only
     * while it is true.
     */
    private boolean ready = false;
    public PregnancyFragment() {

    }


    public void setRecord(FrameData record){
        this.record = record;
        ready = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        ready = true;
        rootView = inflater.inflate(R.layout.fragment_preg, container, false);

        // MainActivity.instance must already be set, because every widget below is stored on it
        // and it is the click listener.
        activity = MainActivity.instance;
        activity.imageArea = (LinearLayout) rootView.findViewById(R.id.image_area);
        activity.freezeView = (ImageButton)rootView.findViewById(R.id.button_freeze);
        activity.freezeView.setOnClickListener(activity);

        activity.gainAddButton = (USButton) rootView.findViewById(R.id.button_gain_add);
        activity.gainAddButton.setOnClickListener(activity);
        activity.gainMinusButton = (USButton) rootView.findViewById(R.id.button_gain_minus);
        activity.gainMinusButton.setOnClickListener(activity);

        activity.patientButton = (Button) rootView.findViewById(R.id.button_patient);
        activity.patientButton.setOnClickListener(activity);
        activity.saveImageButton = (ImageButton) rootView.findViewById(R.id.button_save_image);
        activity.saveImageButton.setOnClickListener(activity);
        activity.saveVideoButton = (ImageButton) rootView.findViewById(R.id.button_save_video);
        activity.saveVideoButton.setOnClickListener(activity);
        activity.freezeButton = (ImageButton) rootView.findViewById(R.id.button_measure);
        activity.freezeButton.setOnClickListener(activity);
        activity.rulerView = (RulerView) rootView.findViewById(R.id.play_picker);
        activity.rulerView.setOnValueChangeListener(activity.rulerListener);
        activity.rulerView.setEditable(false);
        activity.rulerView.setRange(0,0,10,1,false);
        activity.rulerView.setEnabled(false);

        activity.playPickerCenter = rootView.findViewById(R.id.play_picker_center);

        activity.measureButton = (ImageButton)rootView.findViewById(R.id.button_measure_data);
        activity.measureButton.setOnClickListener(activity);
        activity.saveButton = (ImageButton)rootView.findViewById(R.id.button_save_database);
        activity.saveButton.setOnClickListener(activity);
        activity.enhanceLayout = (LinearLayout) rootView.findViewById(R.id.enhance_layout);
        activity.enhanceLayout.setOnClickListener(activity);
        activity.playButton = (ImageButton)rootView.findViewById(R.id.button_open_csv);
        activity.playButton.setOnClickListener(activity);

        activity.snapshotView = (ImageView) rootView.findViewById(R.id.copy_view);
        activity.progressBar = (ProgressBar) rootView.findViewById(R.id.save_video_progressbar);
        activity.progressText = (TextView) rootView.findViewById(R.id.save_video_count);
        activity.patientButton = (Button) rootView.findViewById(R.id.button_patient);

        rootView.findViewById(R.id.button_ca).setOnClickListener(activity);

        // Controls start dimmed to half opacity. All but saveImageButton are also disabled until
        // scanning state changes them.
        activity.freezeView.setAlpha(0.5f);
        activity.freezeView.setEnabled(false);

        activity.gainAddButton.setAlpha(0.5f);
        activity.gainAddButton.setEnabled(false);
        activity.gainMinusButton.setAlpha(0.5f);
        activity.gainMinusButton.setEnabled(false);

        activity.saveImageButton.setAlpha(0.5f);
        activity.saveVideoButton.setAlpha(0.5f);
        activity.saveVideoButton.setEnabled(false);
        activity.freezeButton.setAlpha(0.5f);
        activity.freezeButton.setEnabled(false);
        activity.saveButton.setAlpha(0.5f);
        activity.saveButton.setEnabled(false);
        activity.measureButton.setAlpha(0.5f);
        activity.measureButton.setEnabled(false);

        // The measure button is hidden outright, not just disabled, so it takes no layout space.
        activity.freezeButton.setVisibility(View.GONE);
        ready = true;
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A later onStart without a new setRecord or onCreateView finds this false and leaves the
        // current viewer in place.
        ready = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        if(!ready) return;
        if(record != null){
            // A configured frame is shown in EnhanceViewer, otherwise GeneralViewer. With no
            // record at all, NullViewer is used.
            if (record.frame.isConfigured()) {
                EnhanceViewer.getInstance3().setActivity(activity);
                ScanPanel.attachTo(activity.imageArea, EnhanceViewer.getInstance3(), MainActivity.overlayView);
            } else {
                GeneralViewer.getInstance2().setActivity(activity);
                ScanPanel.attachTo(activity.imageArea, GeneralViewer.getInstance2(), MainActivity.overlayView);
            }

            // Playback waits for the first layout pass so the panel has its size. The listener
            // removes itself, so playRecord runs only once per onStart.
            ScanPanel.getInstance().rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    ScanPanel.getInstance().rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    activity.playRecord(record, activity.recordIndex);
                }
            });
            // Saving to the database is only enabled when a record is loaded.
            activity.saveButton.setAlpha(1f);
            activity.saveButton.setEnabled(true);

        }else{
            NullViewer.getInstance4().setActivity(activity);
            ScanPanel.attachTo(activity.imageArea, NullViewer.getInstance4(), MainActivity.overlayView);
        }
        // Runs in both branches so controls match whichever viewer was attached.
        activity.updateControlsPhone();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
