/*
 * Stands in as a panel that shows no image. setActivity inflates one of two layouts depending on
 * controlsVisible, fills the gain, zoom, mode and frame-count labels with placeholders, and starts
 * a one-second timer. Each tick posts a message to refreshHandler, which rewrites the time label
 * with the current date and time.
 */
package com.mimero.smartvus3;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core.ScanState;

import com.mimero.smartvus.cn.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class NullViewer extends ScanPanel {

	TextView gainLabel;
	TextView zoomLabel;
	TextView timeLabel;
	protected static NullViewer nullViewer = null;

	/**
	 * Lazily creates the single shared instance; synchronized so that concurrent first calls
	 * cannot build two.
	 */
	public static synchronized NullViewer getInstance() {
		if (nullViewer == null) {
			nullViewer = new NullViewer();

		}
		return nullViewer;
	}

	@Override
	public void setActivity(Activity act) {
		super.setActivity(act);

		if (controlsVisible) {
			rootView = this.activity.getLayoutInflater().inflate(
					R.layout.null_viewer, null);
		} else {
			rootView = this.activity.getLayoutInflater().inflate(
					R.layout.null_viewer_phpne, null);
		}

		timeLabel = rootView.findViewById(R.id.null_timelabel);
		zoomLabel = rootView.findViewById(R.id.null_zoomlabel);
		gainLabel = rootView.findViewById(R.id.null_gainlabel);

		contentLayout = (LinearLayout) rootView
				.findViewById(R.id.null_patient_view);

		modeText = rootView.findViewById(R.id.null_live_label);
		frameCountText = (TextView) rootView
				.findViewById(R.id.null_count_label);

		// timeLabel is already assigned above, because the first tick fires at once.
		startTimer();
		zoomLabel.setText(act.getResources().getString(R.string.zoom)
				+ "--");
		gainLabel.setText(act.getResources().getString(R.string.gain)
				+ "--");
		String freezeText = rootView.getResources().getString(R.string.freeze);
		modeText.setText(freezeText);
		frameCountText.setText("0/0");
	}

	/**
	 * Left empty, so sessions bound here are ignored and the labels keep their placeholders.
	 */
	@Override
	public void bindSession(ScanState session) {
	}

	public void startTimer() {
		Timer timer = new Timer();
		// TimerTask runs on the Timer's background thread, so it only posts a message and leaves
		// the view update to the handler.
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				Message msg = new Message();
				msg.what = 100001;
				refreshHandler.sendMessage(msg);
			}
		}, 0, 1000);
	}

	Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Only code 100001 refreshes the clock.
			if (msg.what == 100001) {
				updateClock();
			}
		}
	};

	public void updateClock() {
		SimpleDateFormat zoneDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date today = new Date();
		timeLabel.setText(zoneDate.format(today));
	}

}
