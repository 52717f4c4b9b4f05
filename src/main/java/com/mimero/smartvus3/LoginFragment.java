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
import android.widget.SeekBar;
import android.widget.TextView;

import com.mimero.smartvus.cn.R;

/**
 * Fills MainActivity's shared control fields from this layout. The listener methods here are
 * empty, and all clicks go to the activity.
 */
public class LoginFragment extends Fragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
	  private MainActivity activity;
	  View view;
	  /**
	   * Set by onCreateView and cleared by onResume. onStart therefore attaches a viewer only on
	   * the start that follows a freshly created view.
	   */
	  private boolean viewReady = false;
	  private ScanRecord session = null;
	  public void setSession(ScanRecord session) {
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
		// From here on, the MainActivity fields point at this layout's views and replace those of
		// any fragment inflated earlier.
		view = inflater.inflate(R.layout.fragment_loin, container, false);
		activity = MainActivity.instance;
		
		 activity.imageArea = (LinearLayout)view.findViewById(R.id.image_area);
	     activity.freezeImageButton = (ImageButton) view.findViewById(R.id.button_freeze);
	     activity.freezeImageButton.setOnClickListener(activity);
	     
	     activity.gainAddButton = (USButton) view.findViewById(R.id.button_gain_add);
	     activity.gainAddButton.setOnClickListener(activity);
	     activity.gainMinusButton = (USButton) view.findViewById(R.id.button_gain_minus);
	     activity.gainMinusButton.setOnClickListener(activity);
	     
	     activity.patientButton = (Button)view.findViewById(R.id.button_patient);
	     activity.patientButton.setOnClickListener(activity);

	     activity.saveImageButton = (ImageButton) view.findViewById(R.id.button_save_image);
	     activity.saveImageButton.setOnClickListener(activity);
	     
	     activity.saveVideoButton = (ImageButton) view.findViewById(R.id.button_save_video);
	     activity.saveVideoButton.setOnClickListener(activity);

	     activity.measureButtonB = (ImageButton) view.findViewById(R.id.button_measure);
	     activity.measureButtonB.setOnClickListener(activity);	     

	     activity.rulerView = (RulerView) view.findViewById(R.id.play_picker);
	     activity.rulerView.setOnValueChangeListener(activity.rulerListener);
	     activity.rulerView.setScrollable(false);  
	     activity.rulerView.setValue(0, 0, 10, 1, false);
	     activity.rulerView.setEnabled(false);
	     activity.playPickerCenter =view.findViewById(R.id.play_picker_center);
	     activity.measureButton = (ImageButton) view.findViewById(R.id.button_measure_data);
	     activity.measureButton.setOnClickListener(activity);
	     activity.saveButton = (ImageButton) view.findViewById(R.id.button_save_database);
	     activity.saveButton.setOnClickListener(activity);	   	     
	     
	     activity.enhanceLayout= (LinearLayout) view.findViewById(R.id.enhance_layout);
	     activity.enhanceLayout.setOnClickListener(activity);
	     activity.playButton = (ImageButton)view.findViewById(R.id.button_open_csv);	
	     activity.playButton.setOnClickListener(activity);
	     
	     activity.snapshotView = (ImageView) view.findViewById(R.id.copy_view);
	     activity.progressBar = (ProgressBar)view.findViewById(R.id.save_video_progressbar);
	     activity.progressText = (TextView) view.findViewById(R.id.save_video_count);
	     activity.patientButton = (Button)view.findViewById(R.id.button_patient);
		    
		 // Controls start dimmed and disabled. onStart re-enables save and measure only when a
		 // session is set.
		 activity.freezeImageButton.setAlpha(0.5f);
		 activity.freezeImageButton.setEnabled(false);	     	     
	     activity.gainAddButton.setAlpha(0.5f);
	     activity.gainAddButton.setEnabled(false);
	     activity.gainMinusButton.setAlpha(0.5f);
	     activity.gainMinusButton.setEnabled(false);	    
	     // Dimmed but left enabled, unlike the buttons around it.
	     activity.saveImageButton.setAlpha(0.5f);	     
	     activity.saveVideoButton.setAlpha(0.5f);
	     activity.saveVideoButton.setEnabled(false);
	      activity.measureButtonB.setAlpha(0.5f);
          activity.measureButtonB.setEnabled(false);  
	        activity.saveButton.setAlpha(0.5f);
	        activity.saveButton.setEnabled(false);  
	     activity.measureButton.setAlpha(0.5f);
	     activity.measureButton.setEnabled(false); 
	     // Must be the last step, so onStart never runs against half-assigned activity fields.
	     viewReady = true;
		return  view;
	}
	
	
	@Override
	public void onStart() {	
		super.onStart();	
		// A start without a new view, such as a return from the background, leaves the current
		// viewer attached.
		if(!viewReady) {
			return;
		}
		if(session != null) {
	    	// session.frame must be non-null whenever a session is set.
	    	if(session.frame.isEnhanced()) {
	    		EnhanceViewer.getInstance3().setActivity(activity); 
	    		ScanPanel.attachTo(activity.imageArea, EnhanceViewer.getInstance3() , MainActivity.overlayView);
	    	} else {
	    		GeneralViewer.getInstance2().setActivity(activity);
	    		ScanPanel.attachTo(activity.imageArea, GeneralViewer.getInstance2(), MainActivity.overlayView);
			}
	    	// playRecord waits for the panel's first layout so its size is known. The listener
	    	// removes itself, so playback starts only once per attach.
	    	ScanPanel.getInstance().rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
	            @Override
	            public void onGlobalLayout() {
	                ScanPanel.getInstance().rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
	                // Reads recordPosition when the layout fires, not when onStart ran.
	                activity.playRecord(session, activity.recordPosition);
	            } 
	        });
	    		    
	    	activity.saveButton.setAlpha(1f);
	        activity.saveButton.setEnabled(true);
	         
	         activity.measureButtonB.setAlpha(1f);
	         activity.measureButtonB.setEnabled(true);
	    
	    	} else {//reset all	
	    		// With no session, the empty viewer is attached and save and measure stay
	    		// disabled.
	    		NullViewer.getInstance4().setActivity(activity);
	    		ScanPanel.attachTo(activity.imageArea, NullViewer.getInstance4(), MainActivity.overlayView); 
	    		
	    	}
		// Runs on every start that passed the ready check, after the viewer is attached.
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
		// Cleared on each resume, so a later onStart without a new view does nothing.
		viewReady = false;
		
	}

}
