/*
 * Base class for a panel that shows a scan image with its scale, a mode label, a frame counter and
 * a pregnancy label. Subclasses supply the views and take a ScanState through bindSession. The
 * static attachTo makes one panel the current one and moves its root view into a container. Its
 * shared header view is moved into that panel's contentLayout. The static fields instance,
 * listContainer and controlsVisible are shared by every panel. updateMode switches the label text
 * and colour and shows or hides the control layouts to match the mode.
 */
package com.mimero.smartvus3;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core.ProbeRenderer;
import app.core.ScanState;

import com.mimero.smartvus.cn.R;

public abstract class ScanPanel {
   public  boolean frozen = false;
   /** Draws the line down the centre column, where the depths are read (measure_window's R-R). */
   public boolean rrLineVisible = false;
    protected  ProbeRenderer controller;
    protected  ScanState dataSource;
   
    protected  Activity activity;
    protected   View rootView;
    protected   USScaleView scaleView;
    protected   USImageView imageView;
    protected  ImageView previewImage;
    TextView modeText;
    TextView frameCountText;
    
    /**
     * Static, so one setting covers every panel; when false, updateMode leaves contentLayout's
     * visibility alone but still changes bottomLayout.
     */
    protected static boolean controlsVisible = true;
    protected  LinearLayout contentLayout;
    protected  LinearLayout bottomLayout;
	TextView    pregnancyStateText;
    /**
     * Container the current panel was last placed in; together with instance it lets attachTo skip
     * repeating the same attach.
     */
    private static ViewGroup listContainer;
	/**
	 * Panel most recently placed by attachTo, shared by all subclasses; getInstance returns it, or
	 * null if no panel has been set yet.
	 */
	protected static ScanPanel instance;



	public static ScanPanel getInstance(){
    	return instance;
    }
    public static void setControlsVisible(boolean b){
		controlsVisible = b;
	}
	/**
	 * The header must be non-null, and any existing parent of the header or of the panel's root
	 * must be a LinearLayout, or the casts below throw; a null container does nothing.
	 */
	public static void attachTo(ViewGroup container, ScanPanel panel, View header){
		// Attaching the same panel to the same container again returns early, so the header is not
		// torn out and re-added.
		if(container == null || (instance == panel && listContainer != null && listContainer == container)){
			return;
		}
		
		listContainer = container;
		
		instance = panel;

		// A view can have only one parent, so addView would throw IllegalStateException if the
		// header were still attached elsewhere.
		if (header.getParent() != null) {
		    ((LinearLayout) header.getParent()).removeView(header);
		}
		instance.contentLayout.addView(header);
		
		if (panel.getRootView().getParent() != null) {
	        ((LinearLayout) panel.getRootView().getParent()).removeView(panel.getRootView());
	    }
		
		// Drops whatever panel was shown before, so the container holds only this panel.
		container.removeAllViews();
		// -1 is MATCH_PARENT, so the root fills the container in both width and height.
		container.addView(panel.getRootView(),-1,-1);
	}
    public  ProbeRenderer getController(){
    	return this.controller;
    }

    public  void setActivity(Activity activity){
    	this.activity = activity;
    }
    public abstract void bindSession(ScanState controller);
    
	/**
	 * Drops the bound frame and its image, so nothing of it shows under the next frame.
	 */
	public void clear(){
		dataSource = null;
		imageView.bitmap = null;
		// Schedules a redraw so the view stops showing the old image at once.
		imageView.invalidate();
	}

    public View getRootView(){
    	return this.rootView;
    }


	/**
	 * Shows the two numbers as index/total text, e.g. 3 and 12 give "3/12"; no range check is
	 * made.
	 */
	public void setFrameCount(int frameIndex,int frameNumber){
			frameCountText.setText(frameIndex + "/" + frameNumber);
	}
    /**
     * The label text is the pregstate string followed by the matching value string; any other code
     * hides the label, and a panel without this text view ignores the call.
     */
    public void updatePregnancyState(int pregnancyState){
	    if(pregnancyStateText == null){
	        return;
        }
		// 6: pregnant, 7: not pregnant, 8: other
		if(pregnancyState == 6){
			pregnancyStateText.setVisibility(View.VISIBLE);
			pregnancyStateText.setText(this.activity.getString(R.string.pregstate) + this.activity.getString(R.string.pregstate_yes));
		}else if(pregnancyState == 7){
			pregnancyStateText.setVisibility(View.VISIBLE);
			pregnancyStateText.setText(this.activity.getString(R.string.pregstate) + this.activity.getString(R.string.pregstate_no));
		}else if(pregnancyState == 8){
			pregnancyStateText.setVisibility(View.VISIBLE);
			pregnancyStateText.setText(this.activity.getString(R.string.pregstate) + this.activity.getString(R.string.pregstate_other));
		}else{
			pregnancyStateText.setVisibility(View.GONE);
		}
		
	}
	/**
	 * Any code other than the four handled ones shows the freeze label with both layouts visible;
	 * 30001 changes only label and colour, and 30004 shows contentLayout but leaves bottomLayout
	 * as it was.
	 */
	public void updateMode(int mode){
        // Yellow only in mode 30003.
        modeText.setTextColor(mode == 30003 ? Color.YELLOW : Color.WHITE);
        if (mode == 30001) {
            modeText.setText(rootView.getResources().getString(R.string.live));
        } else if (mode == 30002) {
            modeText.setText(rootView.getResources().getString(R.string.edit));
            // contentLayout is changed only while controls are visible; bottomLayout can be null,
            // so it is null-checked in each branch instead.
            if (controlsVisible) {
                contentLayout.setVisibility(View.VISIBLE);
            }
            if(bottomLayout != null) bottomLayout.setVisibility(View.VISIBLE);
        } else if (mode == 30003) {
            modeText.setText(rootView.getResources().getString(R.string.measure));
            if (controlsVisible) {
                // INVISIBLE, unlike GONE, keeps the layouts' space in their parent while hiding
                // them.
                contentLayout.setVisibility(View.INVISIBLE);
            }
            if(bottomLayout != null) bottomLayout.setVisibility(View.INVISIBLE);
        } else if (mode == 30004) {
            modeText.setText(rootView.getResources().getString(R.string.live));
            if (controlsVisible) {
                contentLayout.setVisibility(View.VISIBLE);
            }
        } else {
            modeText.setText(rootView.getResources().getString(R.string.freeze));
            if (controlsVisible) {
                contentLayout.setVisibility(View.VISIBLE);
            }
            if(bottomLayout != null) bottomLayout.setVisibility(View.VISIBLE);
        }
    }
}
