package com.mimero.smartvus3;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core.DeviceMonitor;
import app.core.FrameResult;
import app.core.ProbeRenderer;
import app.core.ProbeState;
import app.core.ScanState;

import com.mimero.smartvus.cn.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Panel that shows one frame with time, gain and zoom labels and a measurement overlay (loinView)
 * whose lines or freehand outline are edited by touch.
 */
public class GeneralViewer extends ScanPanel {

	ProbeState currentFrame; // settings of the displayed frame
	TextView gainLabel;
	TextView zoomLabel;
	TextView timeLabel;
	private long lastTapTime;
	float touchX;
	float touchY;
	boolean moved = false;
	boolean gestureAborted = false;
	protected Handler handler;
	USLoinView loinView;

	/**
	 * Cleared only when the phone branch of bindSession picks the landscape renderer; nothing here
	 * sets it back to true.
	 */
	private static boolean landscapeChosen = true;

	// closed hand-drawn outline, kept so that a later double tap can extend it
	private static RecordedPath tracePath = new RecordedPath();
	/**
	 * Holds the vertices of tracePath; both are static, so the kept outline survives later
	 * bindTrace calls and is always replaced or cleared together with tracePath.
	 */
	private static ArrayList<RecordedPath.Point2> traceVertices = new ArrayList<>();

	protected static GeneralViewer generalViewer = null;

	GestureDetector gestureDetector;

	protected GeneralViewer() {
	}

	/**
	 * Lazily creates the one shared panel; synchronized so that two first calls on different
	 * threads get the same object.
	 */
	public static synchronized GeneralViewer getInstance() {
		if (generalViewer == null) {
			generalViewer = new GeneralViewer();
		}
		return generalViewer;
	}

	/**
	 * Returns null for a null path and "0" when no grid point is inside. For example, 50 points at
	 * scale 0.1 give 50 * 100 * 0.01 / 100 = 0.5, shown as "0.5cm²".
	 */
	private String measureArea(Path path) {
		if (path == null) {
			return null;
		}
		// The scale of the renderer that shows the image the outline was drawn on.
		double scale = controller.getScale();
		RectF bounds = new RectF();
		path.computeBounds(bounds, true);
		Region region = new Region();
		// Clipping to the path's bounds makes the region hold just the enclosed area.
		region.setPath(path, new Region((int) bounds.left, (int) bounds.top,
				(int) bounds.right, (int) bounds.bottom));
		// count the points of a 10 px grid that lie inside the outline
		int count = 0;
		// Only grid points inside loinView are counted, so any part of the outline beyond the view
		// adds nothing.
		for (int col = 0; col < loinView.getWidth() / 10; col++) {
			for (int row = 0; row < loinView.getHeight() / 10; row++) {
				if (region.contains(col * 10, row * 10)) {
					count++;
				}
			}
		}
		if (count == 0) {
			return "0";
		}
		// each grid point stands for 10 x 10 px
		double area = count * 100;
		return new DecimalFormat("##0.0").format((float) (area * scale * scale / 100.0)) + "cm\u00b2";
	}

	@Override
	public void setActivity(Activity act) {
		super.setActivity(act);

		if (controlsVisible) {
			rootView = this.activity.getLayoutInflater().inflate(
					R.layout.general_viewer, null);
		} else {
			rootView = this.activity.getLayoutInflater().inflate(
					R.layout.general_viewer_phone, null);
		}
		scaleView = rootView.findViewById(R.id.general_scale);
		imageView = rootView.findViewById(R.id.general_image);
		previewImage = (ImageView) rootView
				.findViewById(R.id.general_grayBars);
		timeLabel = rootView.findViewById(R.id.general_timelabel);
		gainLabel = rootView.findViewById(R.id.general_gainlabel);
		zoomLabel = rootView.findViewById(R.id.general_zoomlabel);

		contentLayout = (LinearLayout) rootView
				.findViewById(R.id.general_patient_view);
		bottomLayout = (LinearLayout) rootView
				.findViewById(R.id.general_image_information_layout);

		modeText = rootView.findViewById(R.id.general_live_label);
		frameCountText = (TextView) rootView
				.findViewById(R.id.general_count_label);

		loinView = rootView.findViewById(R.id.general_loin);

		TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_MM, 7, act.getResources()
						.getDisplayMetrics());

		pregnancyStateText = (TextView) rootView
				.findViewById(R.id.general_pregstate_label);

		// Needs rootView, so it must run after the layout is inflated.
		setupGestures();
	}

	@Override
	public void bindSession(ScanState session) {
		if (rootView.getHeight() <= 0 | rootView.getWidth() <= 0)
			return; // the view is not measured yet

		if (session == null)
			return;

		// The session is kept even when the renderer size does not change below.
		dataSource = session;

		if (controlsVisible) {
			if (session != null && session.settings != null) {
				String controllerName;
				// Probe code 12 gets the loin renderer; measureArea takes its scale from the
				// renderer chosen here.
				if (MainActivity.probeCode(session.settings.name) == 12)
					controllerName = "GENERAL_VIEW_DSCOR_LOIN";
				else
					controllerName = "GENERAL_VIEW_DSCOR";

				controller = ProbeRenderer.getInstance(controllerName);
			}
		} else {
			// set the controller according to MainActivity.defaultDepth
			if ((MainActivity.defaultDepth == 16
					&& landscapeChosen
					&& MainActivity.screenWidth < rootView.getHeight() || (MainActivity.defaultDepth == 16
					&& landscapeChosen && (MainActivity.screenWidth - ScanPanel
					.getInstance().rootView.getHeight()) > 100))) {
				return;
			}

			// Any depth other than 15 picks landscape and clears landscapeChosen, so the early
			// return above cannot fire again.
			if (MainActivity.defaultDepth != 15) {
				controller = ProbeRenderer
						.getInstance("GENERAL_VIEW_DSCOR_PHONE_LANDSCAPE");
				landscapeChosen = false;
			} else {
				controller = ProbeRenderer
						.getInstance("GENERAL_VIEW_DSCOR_PHONE_PORTRAIT");
			}
		}

		// size the renderer to fit this view
		boolean changed = controller.setSize(rootView.getWidth(),
				rootView.getHeight());
		// setSize reports true whenever the renderer has a size, its first one included, so the
		// image, scale, palette and labels are refreshed on every bind of a measured view.
		if (changed) {

			// prepare a new image
			if (session == null)
				return;

			// Must be set before buildPalette, which reads it.
			currentFrame = session.settings;

			imageView.rrLine = rrLineVisible;
			imageView.showImage(session, controller, frozen);
			applyScale(session, controller);

			// redraw the palette bar
			Bitmap palette = controller.buildPalette(currentFrame);

			float srcWidth = palette.getWidth();
			float srcHeight = palette.getHeight();

			float dstWidth = previewImage.getWidth();
			float dstHeight = previewImage.getHeight();

			// UI may not have finished layout at this point, so this may be 0
			if (dstHeight > 0 && dstWidth > 0) {
				Matrix matrix = new Matrix();
				// Stretches the palette to the preview, e.g. 16x256 into 32x512 scales by 2 in
				// both directions.
				matrix.setScale(dstWidth / srcWidth, dstHeight / srcHeight);
				palette = Bitmap.createBitmap(palette, 0, 0, palette.getWidth(),
						palette.getHeight(), matrix, true);
				previewImage.setImageBitmap(palette);
			}

			SimpleDateFormat zoneDate = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			timeLabel.setText(zoneDate.format(session.timestamp));
			gainLabel.setText(activity.getResources().getString(R.string.gain)
					+ session.frameCount + "dB");
			zoomLabel.setText(activity.getResources()
					.getString(R.string.zoom)
					+ session.settings.settings.ranges[session.bitDepth]
					+ "mm");
		}
	}

	/**
	 * A null or invalid trace hides the overlay. Each call installs a new touch listener that
	 * captures this trace.
	 */
	public void bindTrace(CurveTrace trace) {
		if (trace == null) {
			loinView.setVisibility(View.INVISIBLE);
			return;
		}
		if (trace.isValid()) {
			loinView.setVisibility(View.VISIBLE);
			loinView.setMeasurement(trace);
			loinView.setClickable(true);
		} else
			loinView.setVisibility(View.INVISIBLE);

		loinView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					touchX = event.getX();
					touchY = event.getY();

					// a second tap within 200 ms toggles the selection
					if (System.currentTimeMillis() - lastTapTime < 200
							&& trace.isSelected()) {
						trace.setSelected(false);
						trace.setState(-1);
						if (trace.getMode() == 5) {
							trace.getPath().reset();
							tracePath.reset();
							traceVertices.clear();
						}
						loinView.setMeasurement(trace);
						gestureAborted = true;
						return false;
					}

					// In freehand mode, appends the kept outline, restores its vertices and
					// recomputes the area; the break then reaches setMeasurement below.
					if (System.currentTimeMillis() - lastTapTime < 200
							&& !trace.isSelected()) {
						// Add the kept outline to the trace

						if (trace.getMode() == 5) {
							trace.appendPath(tracePath);
							trace.getPath().reset();
							trace.getPath().addPoints(traceVertices);

							tracePath.reset();
							traceVertices.clear();

							trace.setLabel(measureArea(trace.getPath()
									.toPath()));

						}
						trace.setSelected(true);
						trace.setState(-1);
					} else {

						// User's first touch, so work out which line the
						// next movement should drag
						if (trace.getMode() != 5) {
							// Grab distance is 80 px. The upper line is tested first and wins when
							// both lines are that close; state 0 is never chosen here.
							if (Math.abs(trace.getUpperBound() - touchY) < 80)
								trace.setState(1);
							else if (Math.abs(trace.getBaseline() - touchY) < 80)
								trace.setState(2);
							else
								trace.setState(-1);

						} else if (!trace.isSelected()) {
							trace.getPath().reset();
							trace.getPath().moveTo(touchX, touchY);
						}
						// Not consuming the event lets other handlers see it; both flags are reset
						// for every new gesture.
						moved = false;
						gestureAborted = false;
						return false;
					}
					break;

				case MotionEvent.ACTION_MOVE:
					// Once set, moved stays true until the next ACTION_DOWN.
					if ((Math.abs(event.getX() - touchX) > 100)
							| (Math.abs(event.getY() - touchY) > 100))
						moved = true;

					// Continue to track the user's finger and update the display
					if (trace.getMode() != 5) {

						// a horizontal swipe removes the lines
						if (Math.abs(event.getX() - touchX) > 100
								&& !trace.isSelected()
								&& Math.abs(event.getY() - touchY) < 20) {
							loinView.setClickable(false);
							loinView.setVisibility(View.INVISIBLE);
							trace.reset();
							return false;
						} else if (trace.isSelected() == false) {
							if (trace.getState() == -1)
								return false; // no line is being dragged
							if (trace.getState() == 1) {

								// Dragged lines keep a 20 px gap to their neighbours and stay 40
								// px above the bottom of the view.
								if (trace.getBaseline() > 0) { // stay between
																// baseline and
																// lower bound
									if (event.getY() < (trace.getBaseline() - 20)
											&& event.getY() > trace
													.getLowerBound() + 20)
										trace.setUpperBound(event.getY());

								} else if (event.getY() > trace
										.getLowerBound() + 20
										&& event.getY() < rootView.getHeight() - 40) {
									trace.setUpperBound(event.getY());
								}

							} else if (trace.getState() == 2) {
								// stay below the upper line
								if (event.getY() > trace.getUpperBound() + 20
										&& event.getY() < rootView.getHeight() - 40)
									trace.setBaseline(event.getY());

							} else if (trace.getState() == 0) {
								// stay above the upper line
								if (event.getY() < (trace.getUpperBound() - 20)
										&& event.getY() > 10)
									trace.setLowerBound(event.getY());
							}
						}
					} else // hand-draw mode
					{
						if (!trace.isSelected()) {
							trace.getPath().lineTo(event.getX(), event.getY());
						}

					}
					break;

				case MotionEvent.ACTION_UP:
					lastTapTime = System.currentTimeMillis();

					// The closing segment back to the start point and the area label are added
					// only for a real drag that was not aborted by a double tap.
					if (trace.getMode() == 5 && !trace.isSelected()) {
						if (!gestureAborted && moved) {
							trace.getPath().lineTo(touchX, touchY);
							trace.setLabel(measureArea(trace.getPath()
									.toPath()));
						}
						trace.getPath().close();
						loinView.setMeasurement(trace);
						// keep a copy of the closed outline so that a later
						// double tap can extend it
						if (moved) {
							tracePath.reset();
							tracePath.addPath(trace.getPath());

							traceVertices.clear();
							traceVertices.addAll(trace.getPath().getPoints());
						}
					}

					// Uses the same codes as onFling (8193 for a leftward swipe, 8194 for a
					// rightward one); setHandler must have been called first.
					if (trace.isSelected()) {
						Message msg;
						if (event.getX() - touchX < -100) {
							msg = new Message();
							msg.what = 8193;
							handler.sendMessage(msg);
						} else if (event.getX() - touchX > 100) {
							msg = new Message();
							msg.what = 8194;
							handler.sendMessage(msg);
						}
					}
					return false;
				default:
					return false;
				}

				// Reached only from the unselected double tap and from ACTION_MOVE.
				loinView.setMeasurement(trace); // apply the tracked lines
				return false; // so that touches are passed along to frame flipping handlers too
			}
		});
	}

	protected void setupGestures() {
		// Set up gesture listeners on the image view
		gestureDetector = new GestureDetector(activity, new GestureListener());
		rootView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Every event goes to the detector; returning true keeps the move and up events
				// coming to rootView.
				gestureDetector.onTouchEvent(event);
				// give the rootView the input focus on touch
				rootView.setFocusable(true);
				rootView.setFocusableInTouchMode(true);
				rootView.requestFocus();
				return true;
			}
		});

		rootView.setClickable(true);
		rootView.setLongClickable(true);

	}

	public void setHandler(Handler handle) {
		this.handler = handle;
	}

	protected void applyScale(ScanState session, ProbeRenderer controller) {
		scaleView.setScale(controller.getScale());
	}

	protected class GestureListener extends
			GestureDetector.SimpleOnGestureListener {
		public GestureListener() {
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {

			ProbeState ps = DeviceMonitor.getInstance(null).getCurrentDevice();
			FrameResult dumpPlayer = DeviceMonitor.getInstance(null)
					.getSession();

			if (ps != null && dumpPlayer != null && !dumpPlayer.isPlaying()
					&& ps.name.startsWith("SS-1SA "))
			{
				// Centre column minus one on the top row, mapped to view coordinates; the lower
				// bound sits loinOffset / scale below it.
				ProbeRenderer.FloatPoint dmuPoint = new ProbeRenderer.FloatPoint(
						ps.getWidth() / 2f - 1, 0);
				ProbeRenderer.FloatPoint dmuPoint2 = controller.scalePoint(dmuPoint);
				float imgScale = controller.getScale();
				ProbeRenderer.FloatPoint loinPoint = new ProbeRenderer.FloatPoint(0,
						dmuPoint2.posY + MainActivity.loinOffset / imgScale);
				// Bounds are built for request mode 3 (no baseline), the mode the trace keeps.
				MainActivity.currentRecord.trace = new CurveTrace(dataSource, 3);
				MainActivity.currentRecord.trace.setMode(3);
				MainActivity.currentRecord.trace.setLowerBound(loinPoint.posY);
				bindTrace(MainActivity.currentRecord.trace);

			}

			return super.onDoubleTap(e);
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			float dX = (e1.getX() - e2.getX());
			float dY = e1.getY() - e2.getY();
			float adX = Math.abs(dX); // horizontal flings change frames,
										// vertical ones step the playback
			float adY = Math.abs(dY);

			FrameResult dumpPlayer = DeviceMonitor.getInstance(activity)
					.getSession();

			// Horizontal flings switch frames only while playback is stopped; vertical ones step
			// frames only while it plays, with an upward fling going to the next frame.
			if (adX > adY)
			{
				if (dumpPlayer != null && !dumpPlayer.isPlaying()
						&& handler != null) {
					Message msg;
					if (dX > 0) {
						msg = new Message();
						msg.what = 8193;
						handler.sendMessage(msg);
					} else {
						msg = new Message();
						msg.what = 8194;
						handler.sendMessage(msg);
					}

				}

			} else {
				if (dumpPlayer != null && dumpPlayer.isPlaying()) {
					if (dY > 0) {
						dumpPlayer.nextFrame();
					} else {
						dumpPlayer.previousFrame();
					}
				}

			}
			return super.onFling(e1, e2, velocityX, velocityY);
		}
	}
}
