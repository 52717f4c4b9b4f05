/*
 * Inflates the fragment_portrait layout, makes its views the activity's current controls with
 * MainActivity as their click listener, and on resume attaches a viewer for the stored session
 * through ScanPanel. Frame binding and the record counter wait for the panel's first global
 * layout; with no session NullViewer is attached instead. The ready flag, armed by setSession or a
 * new view and cleared by onResume, limits this to one attach per arming.
 */
package com.mimero.smartvus3;

import android.app.Fragment;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.mimero.smartvus.cn.R;

public class PortraitFragment extends Fragment {
	private MainActivity activity;
	View view;
	/**
	 * True after setSession or onCreateView; onResume does its attach work only while it is set.
	 */
	private boolean ready = false;
	private FrameData session = null;

	public void setSession(FrameData session) {
		this.session = session;
		ready = true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_portrait, container, false);
		activity = MainActivity.instance;
		// These activity fields are shared by all screen fragments, so this overwrites the views a
		// previous layout set.
		activity.imageArea = view.findViewById(R.id.image_area);
		
		activity.freezeButton = view.findViewById(R.id.button_freeze);
	    activity.freezeButton.setOnClickListener(activity);
		     
		activity.gainAddTap = view.findViewById(R.id.button_gain_add);
		activity.gainAddTap.setOnClickListener(activity);
		activity.gainMinusTap = view.findViewById(R.id.button_gain_minus);
		activity.gainMinusTap.setOnClickListener(activity);
    	activity.saveImageButton = view.findViewById(R.id.button_save_image);
		activity.saveImageButton.setOnClickListener(activity);
		activity.videoButton = view.findViewById(R.id.button_save_video);
		activity.videoButton.setOnClickListener(activity);

		activity.progressBar = view.findViewById(R.id.save_video_progressbar);
	    activity.progressText = view.findViewById(R.id.save_video_count);
		
		activity.rotateButton = view.findViewById(R.id.button_rotate);
		activity.rotateButton.setOnClickListener(activity);
    	
		activity.wifiButton = view.findViewById(R.id.button_wifi);
	    activity.wifiButton.setOnClickListener(activity);
	    activity.wifiLabel = view.findViewById(R.id.wifilabel);
        activity.wifiLabel.setTextColor("#6699ff");

	    // 20sp in pixels for the current display metrics.
	    float dimension20px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, getActivity().getResources().getDisplayMetrics());
	    activity.wifiLabel.setTextSize(dimension20px);
	    // Angle 0 and x coordinate 0 in this layout, where the landscape layouts use 90 or -90.
	    activity.wifiLabel.setRotateAngle(0);
	    activity.wifiLabel.setmCoordinateX(0);
		activity.wifiLabel.setOnClickListener(activity);
	    
	      activity.wifiLabel.setText(MainActivity.probeName);
	    activity.snapshotView = view.findViewById(R.id.copy_view);	   
	    
	    activity.versionText = view.findViewById(R.id.version_name);
	    activity.versionText.setClickable(true);
	    activity.versionText.setOnClickListener(activity);
	    
	   
	    activity.enhanceLayout= view.findViewById(R.id.enhance_layout);
	    activity.enhanceLayout.setOnClickListener(activity);
	  
	    // On exception the trace is printed and the version label keeps its inflated text.
	    try {
			activity.versionText.setText("V " + activity.getVersionName());
		} catch (Exception e) {
			e.printStackTrace();
		}
	    // Called after every control field has been pointed at this layout.
	    activity.updateControlsPhone();
	  
	    ready = true;
	    view.findViewById(R.id.main_about).setOnClickListener(activity);
		return  view;
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		// Written on every resume, even when nothing else happens.
		MainActivity.defaultDepth = 15;
		if(!ready) {
			return;
		}
		if(session != null) {		    	
	    	if(session.frame.isConfigured()) {
	    		EnhanceViewer.getInstance().setActivity(activity); 
	    		ScanPanel.attachTo(activity.imageArea, EnhanceViewer.getInstance() , MainActivity.overlayView);
	    	} else {
	    		GeneralViewer.getInstance().setActivity(activity);
	    		ScanPanel.attachTo(activity.imageArea, GeneralViewer.getInstance(), MainActivity.overlayView);
			}
			final ViewTreeObserver observer = ScanPanel.getInstance().rootView.getViewTreeObserver();
			observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
	            @Override
	            public void onGlobalLayout() {
	                // Removes itself before binding, so the frame is bound once per attach rather
	                // than on each layout pass.
	                ScanPanel.getInstance().rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
	                // Uses the session field's value at layout time, not at registration.
	                if(session.frame.isConfigured()) 
	            		EnhanceViewer.getInstance().bindSession(session.frame);
	            	 else 
	                	GeneralViewer.getInstance().bindSession(session.frame);
	            	 // recordIndex is 0-based, so the +1 shows e.g. 1 of 3 for the first of three
	            	 // records.
	            	 ScanPanel.getInstance().setFrameCount(activity.recordIndex + 1, activity.recordList.size());
	                  
	            } 
	        });
		    
	 } else {//reset all	
	 		NullViewer.getInstance().setActivity(activity);
	 		ScanPanel.attachTo(activity.imageArea, NullViewer.getInstance(), MainActivity.overlayView);  
	 		
	 }
	 // Drops the flag, so another resume attaches nothing until setSession or a new view re-arms
	 // it.
	 ready = false;
	}
	
	@Override
	public void onStart() {
		super.onStart();		
	}
}
