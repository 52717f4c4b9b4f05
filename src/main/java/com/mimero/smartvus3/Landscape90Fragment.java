/*
 * Inflates one screen layout, points MainActivity's shared control fields at its views, and on
 * resume attaches a viewer for the stored session through ScanPanel, like PortraitFragment and
 * Landscape270Fragment. Here the frame binding waits on the panel's size: the layout callback
 * polls until the panel's height is within 100px of MainActivity.screenWidth, re-registering
 * itself to wait for another layout when it is not. A static firstLayout flag, shared by all
 * instances, can end that callback without binding.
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

import java.util.Date;

public class Landscape90Fragment extends Fragment {
    /**
     * Static, so it outlives this instance; starts true and is cleared by every onResume that
     * passes the ready check.
     */
    public static boolean firstLayout = true;
	private MainActivity activity;
	View view;
	/**
	 * Start of the current polling interval; reset when the callback begins and at each check.
	 */
	private Date lastTick;
	private boolean ready = false;
	private FrameData session = null;
	/**
	 * Polling period in milliseconds; a check runs once more than 50 ms has passed since lastTick.
	 */
	private int intervalMs = 50;
	/**
	 * Arms ready, so the next onResume attaches and binds this session.
	 */
	public void setSession(FrameData session) {
		this.session = session;
		ready = true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_landscape_90, container, false);
		activity =  MainActivity.instance;
		// Overwrites the activity-wide control fields, which then point at this layout's views
		// until another fragment is created.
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

	    float dimension20px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, getActivity().getResources().getDisplayMetrics());
	    // Size is 20sp converted to pixels for the display's density.
	    activity.wifiLabel.setTextSize(dimension20px);
	    // Rotated -90 with x coordinate -100 for this layout.
	    activity.wifiLabel.setRotateAngle(-90);
	    activity.wifiLabel.setmCoordinateX(-100);
		activity.wifiLabel.setOnClickListener(activity);
	    
	    activity.wifiLabel.setText(MainActivity.probeName);
	    activity.snapshotView = view.findViewById(R.id.copy_view);	    
	    
	    activity.versionText = view.findViewById(R.id.version_name);
	    activity.versionText.setClickable(true);
	    activity.versionText.setOnClickListener(activity);
	    

	    activity.enhanceLayout= view.findViewById(R.id.enhance_layout);
	    activity.enhanceLayout.setOnClickListener(activity);

	    // A throwing getVersionName only prints its trace; the label keeps its inflated text.
	    try {
			activity.versionText.setText("V " + activity.getVersionName());
		} catch (Exception e) {
			e.printStackTrace();
		}
	    activity.updateControlsPhone();
	    
	    ready = true;
	    view.findViewById(R.id.main_about).setOnClickListener(activity);
		return  view;
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		// Applied on each resume, before the ready check.
		MainActivity.defaultDepth = 16;
		if(!ready) {
			return;
		}
		if(session != null ) {	    	
	    	// Configured frames use EnhanceViewer; others use GeneralViewer.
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
	            	ScanPanel.getInstance().rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                	// The loop below returns once it binds, takes the firstLayout exit, or waits for
                	// the next layout. It checks the panel once every intervalMs.
                	lastTick= new Date();
                	// poll every intervalMs until the panel height fits the screen width
                	while(true){
						Date now = new Date();
						// Elapsed ms since lastTick; nothing is checked until it exceeds
						// intervalMs, e.g. 51 against 50.
						long diff = now.getTime() - lastTick.getTime() ;
						if(diff > intervalMs ){      
							lastTick = now;
			            	// Waits while the panel height is more than 100px short of the screen
			            	// width. For example, with width 1080, a height of 950 leaves 130
			            	// (wait), and a height of 1000 leaves 80 (go on). The wait is for the
			            	// panel's next layout, which cannot come while this thread spins.
			            	if((MainActivity.screenWidth - ScanPanel.getInstance().rootView.getHeight()) > 100){
			            		ScanPanel.getInstance().rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
			            		return;
			            	}
							// Reached only when the height is within 100px; if it is also at least
							// the screen width and firstLayout is set, returns without binding or
							// re-registering.
							if( MainActivity.screenWidth <= ScanPanel.getInstance().rootView.getHeight()){
								if (firstLayout){
									return;
								}
							}
							if(session.frame.isConfigured()) {
			            		EnhanceViewer.getInstance().bindSession(session.frame);
			            	} else {
			                	GeneralViewer.getInstance().bindSession(session.frame);
			            	}
							// Shows the record position 1-based, e.g. recordIndex 2 of 5 records
							// shows 3 of 5.
							ScanPanel.getInstance().setFrameCount(activity.recordIndex + 1, activity.recordList.size());
							return;
						}
                	}
	            } 
	        });  
	 } else {//reset all
	 		// No session: NullViewer replaces whatever viewer was attached.
	 		NullViewer.getInstance().setActivity(activity);
	 		ScanPanel.attachTo(activity.imageArea, NullViewer.getInstance(), MainActivity.overlayView);  		
	 }
	 // Both flags drop after any armed resume, whether or not a session was bound.
	 firstLayout = false;
	 ready = false;
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
}
