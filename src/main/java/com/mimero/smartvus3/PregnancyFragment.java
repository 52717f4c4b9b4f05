/*
 * Fragment that shows one saved record's image area and wires its buttons into MainActivity.
 * onCreateView inflates the layout, hands each view to a field of MainActivity.instance with that
 * activity as click listener, and dims the controls that need data. onStart then attaches
 * EnhanceViewer, GeneralViewer or NullViewer to the image area and, for a record, replays it once
 * the layout has been measured.
 */
package com.mimero.smartvus3;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.mimero.smartvus.cn.R;

public class PregnancyFragment extends Fragment {

    private MainActivity activity;
    View rootView;

    FrameData record = null;
    /**
     * Set by setRecord and onCreateView and cleared in onResume; since onStart runs before
     * onResume, a later onStart, such as on returning from the background, skips re-attaching
     * unless setRecord is called again.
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

        // The views are stored on MainActivity.instance, so that instance must exist before this
        // fragment inflates; its click handler receives every button wired here.
        activity = MainActivity.instance;
        activity.imageArea = rootView.findViewById(R.id.image_area);
        activity.freezeButton = rootView.findViewById(R.id.button_freeze);
        activity.freezeButton.setOnClickListener(activity);

        activity.gainAddTap = rootView.findViewById(R.id.button_gain_add);
        activity.gainAddTap.setOnClickListener(activity);
        activity.gainMinusTap = rootView.findViewById(R.id.button_gain_minus);
        activity.gainMinusTap.setOnClickListener(activity);

        activity.snapButton = rootView.findViewById(R.id.button_patient);
        activity.snapButton.setOnClickListener(activity);
        activity.saveImageButton = rootView.findViewById(R.id.button_save_image);
        activity.saveImageButton.setOnClickListener(activity);
        activity.videoButton = rootView.findViewById(R.id.button_save_video);
        activity.videoButton.setOnClickListener(activity);
        activity.measureButton = rootView.findViewById(R.id.button_measure);
        activity.measureButton.setOnClickListener(activity);
        activity.rulerView = rootView.findViewById(R.id.play_picker);
        activity.rulerView.setOnValueChangeListener(activity.rulerListener);
        activity.rulerView.setEditable(false);
        // The playback ruler starts with a 0 to 10 range, not editable and disabled.
        activity.rulerView.setRange(0,0,10,1,false);
        activity.rulerView.setEnabled(false);

        activity.playPickerCenter = rootView.findViewById(R.id.play_picker_center);

        activity.measureDataButton = rootView.findViewById(R.id.button_measure_data);
        activity.measureDataButton.setOnClickListener(activity);
        activity.saveDatabaseButton = rootView.findViewById(R.id.button_save_database);
        activity.saveDatabaseButton.setOnClickListener(activity);
        activity.enhanceLayout = rootView.findViewById(R.id.enhance_layout);
        activity.enhanceLayout.setOnClickListener(activity);
        activity.playButton = rootView.findViewById(R.id.button_open_csv);
        activity.playButton.setOnClickListener(activity);
        activity.settingButton = rootView.findViewById(R.id.button_setting);
        activity.settingButton.setOnClickListener(activity);
        rootView.findViewById(R.id.button_play).setOnClickListener(activity);

        activity.snapshotView = rootView.findViewById(R.id.copy_view);
        activity.progressBar = rootView.findViewById(R.id.save_video_progressbar);
        activity.progressText = rootView.findViewById(R.id.save_video_count);
        activity.snapButton = rootView.findViewById(R.id.button_patient);

        rootView.findViewById(R.id.button_ca).setOnClickListener(activity);

        // Freeze, gain, video, measure, save-to-database and measure-data start at half alpha and
        // disabled; the save-image button is only dimmed and stays clickable.
        activity.freezeButton.setAlpha(0.5f);
        activity.freezeButton.setEnabled(false);

        activity.gainAddTap.setAlpha(0.5f);
        activity.gainAddTap.setEnabled(false);
        activity.gainMinusTap.setAlpha(0.5f);
        activity.gainMinusTap.setEnabled(false);

        activity.saveImageButton.setAlpha(0.5f);
        activity.videoButton.setAlpha(0.5f);
        activity.videoButton.setEnabled(false);
        activity.measureButton.setAlpha(0.5f);
        activity.measureButton.setEnabled(false);
        activity.saveDatabaseButton.setAlpha(0.5f);
        activity.saveDatabaseButton.setEnabled(false);
        activity.measureDataButton.setAlpha(0.5f);
        activity.measureDataButton.setEnabled(false);

        // The measure button is hidden entirely in this fragment.
        activity.measureButton.setVisibility(View.GONE);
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
        ready = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        if(!ready) return;
        if(record != null){
            // A configured frame gets the enhance viewer with its ENH, DR and frequency labels,
            // otherwise the general viewer is used; each viewer is a shared instance, so
            // setActivity re-inflates its views for this activity before the panel attaches it.
            if (record.frame.isConfigured()) {
                EnhanceViewer.getInstance().setActivity(activity);
                ScanPanel.attachTo(activity.imageArea, EnhanceViewer.getInstance(), MainActivity.overlayView);
            } else {
                GeneralViewer.getInstance().setActivity(activity);
                ScanPanel.attachTo(activity.imageArea, GeneralViewer.getInstance(), MainActivity.overlayView);
            }

            // Playback waits for the first layout pass so the panel has its size. The listener
            // removes itself, so showSavedRecord runs only once per onStart.
            ScanPanel.getInstance().rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    ScanPanel.getInstance().rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    activity.showSavedRecord(record, activity.recordIndex);
                }
            });
            // Saving to the database is enabled only in this branch, when a record is being shown.
            activity.saveDatabaseButton.setAlpha(1f);
            activity.saveDatabaseButton.setEnabled(true);

        }else{
            // Without a record the empty viewer is attached and the save button keeps its disabled
            // state.
            NullViewer.getInstance().setActivity(activity);
            ScanPanel.attachTo(activity.imageArea, NullViewer.getInstance(), MainActivity.overlayView);
        }
        // Runs in both branches once a viewer has been attached.
        activity.updateControlsPhone();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
