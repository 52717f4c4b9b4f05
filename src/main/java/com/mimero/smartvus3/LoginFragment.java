/*
 * Inflates its screen, points MainActivity's shared controls at its views, and starts most of them
 * dimmed and disabled. On a start that follows a fresh view, a stored session gets a viewer
 * attached through ScanPanel and, after the panel's first layout, is played back through
 * activity.showSavedRecord at activity.pendingPosition; measure and save-to-database are then
 * enabled. Without a session NullViewer is attached. onResume clears the view flag, so only the
 * first start after each onCreateView does this work.
 */
package com.mimero.smartvus3;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.SeekBar;

import com.mimero.smartvus.cn.R;

/**
 * Implements click and seek-bar callbacks with empty bodies; no view here is given this fragment
 * as listener, and every click goes to the activity.
 */
public class LoginFragment extends Fragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
	  private MainActivity activity;
	  View view;
	  /**
	   * Set by onCreateView and cleared by onResume; since onStart runs before onResume, only the
	   * first start after view creation passes.
	   */
	  private boolean viewReady = false;
	  private FrameData session = null;
	  /**
	   * Unlike the other layouts, this arms no flag; the session is used only on a start after a
	   * new view.
	   */
	  public void setSession(FrameData session) {
		  this.session = session;
	  }

	  @Override
	  public void onClick(View v) {	 
	  }
	 
		
	  @Override
	  public void onStartTrackingTouch(SeekBar seekBar) {
	  }

	  @Override
	  public void onStopTrackingTouch(SeekBar seekBar) {
	  }

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_loin, container, false);
		activity = MainActivity.instance;
		
		 activity.imageArea = view.findViewById(R.id.image_area);
	     activity.freezeButton = view.findViewById(R.id.button_freeze);
	     activity.freezeButton.setOnClickListener(activity);
	     
	     activity.gainAddTap = view.findViewById(R.id.button_gain_add);
	     activity.gainAddTap.setOnClickListener(activity);
	     activity.gainMinusTap = view.findViewById(R.id.button_gain_minus);
	     activity.gainMinusTap.setOnClickListener(activity);
	     
	     activity.snapButton = view.findViewById(R.id.button_patient);
	     activity.snapButton.setOnClickListener(activity);

	     activity.saveImageButton = view.findViewById(R.id.button_save_image);
	     activity.saveImageButton.setOnClickListener(activity);
	     
	     activity.videoButton = view.findViewById(R.id.button_save_video);
	     activity.videoButton.setOnClickListener(activity);

	     activity.measureButton = view.findViewById(R.id.button_measure);
	     activity.measureButton.setOnClickListener(activity);	     

	     activity.rulerView = view.findViewById(R.id.play_picker);
	     // The ruler starts read-only and disabled; its listener is the activity's rulerListener.
	     activity.rulerView.setOnValueChangeListener(activity.rulerListener);
	     activity.rulerView.setEditable(false);  
	     activity.rulerView.setRange(0, 0, 10, 1, false);
	     activity.rulerView.setEnabled(false);
	     activity.playPickerCenter =view.findViewById(R.id.play_picker_center);
	     activity.measureDataButton = view.findViewById(R.id.button_measure_data);
	     activity.measureDataButton.setOnClickListener(activity);
	     activity.saveDatabaseButton = view.findViewById(R.id.button_save_database);
	     activity.saveDatabaseButton.setOnClickListener(activity);	   	     
	     
	     activity.enhanceLayout= view.findViewById(R.id.enhance_layout);
	     activity.enhanceLayout.setOnClickListener(activity);
	     activity.playButton = view.findViewById(R.id.button_open_csv);	
	     activity.playButton.setOnClickListener(activity);
	     activity.settingButton = view.findViewById(R.id.button_setting);
	     activity.settingButton.setOnClickListener(activity);
	     // This play button is wired but not stored on the activity.
	     view.findViewById(R.id.button_play).setOnClickListener(activity);
	     
	     activity.snapshotView = view.findViewById(R.id.copy_view);
	     activity.progressBar = view.findViewById(R.id.save_video_progressbar);
	     activity.progressText = view.findViewById(R.id.save_video_count);
	     activity.snapButton = view.findViewById(R.id.button_patient);
		    
		 // Half alpha marks each control as inactive; all but saveImageButton are also disabled,
		 // and onStart later restores only measure and save-to-database.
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
	     viewReady = true;
		return  view;
	}
	
	
	@Override
	public void onStart() {	
		super.onStart();	
		// Also skips updateControlsPhone on a start without a new view.
		if(!viewReady) {
			return;
		}
		if(session != null) {
	    	// Viewer is chosen by whether the frame is configured: EnhanceViewer if so, else
	    	// GeneralViewer.
	    	if(session.frame.isConfigured()) {
	    		EnhanceViewer.getInstance().setActivity(activity); 
	    		ScanPanel.attachTo(activity.imageArea, EnhanceViewer.getInstance() , MainActivity.overlayView);
	    	} else {
	    		GeneralViewer.getInstance().setActivity(activity);
	    		ScanPanel.attachTo(activity.imageArea, GeneralViewer.getInstance(), MainActivity.overlayView);
			}
	    	// showSavedRecord waits for the panel's first layout so its size is known. The listener
	    	// removes itself, so playback starts only once per attach.
	    	ScanPanel.getInstance().rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
	            @Override
	            public void onGlobalLayout() {
	                ScanPanel.getInstance().rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
	                // Reads pendingPosition when the layout fires, not when onStart ran.
	                activity.showSavedRecord(session, activity.pendingPosition);
	            } 
	        });
	    		    
	    	// Enabled as soon as the session is attached, before the deferred playback runs.
	    	activity.saveDatabaseButton.setAlpha(1f);
	        activity.saveDatabaseButton.setEnabled(true);
	         
	         activity.measureButton.setAlpha(1f);
	         activity.measureButton.setEnabled(true);
	    
	    	} else {//reset all	
	    		// Reset path: NullViewer takes the panel and the dimmed controls stay disabled.
	    		NullViewer.getInstance().setActivity(activity);
	    		ScanPanel.attachTo(activity.imageArea, NullViewer.getInstance(), MainActivity.overlayView); 
	    		
	    	}
		// Runs on every start that passes the view check, with or without a session.
		activity.updateControlsPhone();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Clears the flag after the first start, so later restarts keep the attached viewer and
		// playback.
		viewReady = false;
		
	}

}
