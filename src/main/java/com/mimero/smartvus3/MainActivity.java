/*
 * Drives the main scanning screen. A DeviceMonitor callback (ProbeListener) wraps each live probe
 * frame in a FrameData, keeps up to 100 of them in recordList for scrubbing, replay and video
 * export, and draws the current one through the ScanPanel viewer that matches the frame. A band
 * code of 12, 13 or 14, taken from the probe name prefix by probeCode, chooses the fragment in
 * fragment_layout, the row layout of the saved-results list and what the measure button does.
 * Patient details live in the static patientInfo and are stored with frames in a RecordDatabase,
 * which is listed newest first with swipe edit and delete. isLandscape picks between a
 * large-screen layout with the full control set and a phone layout that cycles rotated fragments,
 * and worker threads and timers hand their work to uiHandler by message code.
 */
package com.mimero.smartvus3;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.core.DailyUsageTracker;
import app.core.DeviceEvent;
import app.core.DeviceMonitor;
import app.core.FrameResult;
import app.core.PacketParser;
import app.core.Preferences;
import app.core.ProbeCallback;
import app.core.ProbeSdk;
import app.core.ProbeState;
import app.core.RawFrameProbe;
import app.core.RemoteConfig;
import app.core.ProbeRenderer;
import app.core.ServiceCheck;
import app.core.TimestampStore;
import app.core.WifiProbe;

import com.mimero.smartvus.cn.R;
import com.mimero.smartvus3.fileuntil.MyFileActivity;
import com.mimero.smartvus3.swipe_list_view.ItemHolder;
import com.mimero.smartvus3.swipe_list_view.LoinItemHolder;
import com.mimero.smartvus3.swipe_list_view.SwipeListAdapter;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.AfterPermissionGranted;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Set in onCreate on both layouts. The list-row builders and several toasts use it as their
     * Context, so it must be assigned before the results list is drawn.
     */
    public static MainActivity instance;
    /**
     * Pixel size of the display, refreshed in onCreate, onResume and showMeasureResults.
     * showMeasureResults sizes the results popup at 30% of this width, so 1920 px gives 576 px.
     */
    public static float screenWidth;
    public static float screenHeight;
    /**
     * Shared patient details edited through PatientActivity. New saves store ConfigItem.copy of
     * it, while showSavedRecord and confirmUpdateRecord share the reference itself. probeCode
     * resets its index to -1 whenever it classifies a name starting "SF" or "SU".
     */
    static ConfigItem patientInfo = new ConfigItem();
    /**
     * Frame on screen now. Each live frame, showRecordAt, showSavedRecord and switchProbeMode
     * replace it. The save, measure and rotate handlers read it and assume it is non-null.
     */
    public static FrameData currentRecord;
    /**
     * Non-null while a record picked from the saved list is on screen. Save and confirm then
     * update that record through confirmUpdateRecord instead of adding a new one, and
     * updateControlsTablet disables image saving and the ruler. A live frame or showRecordAt sets
     * it back to null.
     */
    public static FrameData pendingRecord;
    /**
     * Patient overlay passed to every ScanPanel.attachTo call, so the patient labels stay on top
     * of whichever viewer is attached.
     */
    public static View overlayView;
    /**
     * Name of the probe last reported by onProbeConnected or onProbeChanged. It is an empty string
     * after onProbeChanged(null).
     */
    public static String probeName;
    /**
     * When non-null it goes between the millisecond timestamp and the extension of saved image and
     * video names, as in "<millis>_tag.jpg". When null the name is just "<millis>.jpg".
     */
    private static String fileTag = null;
    /**
     * Offset in millimetres below the top of the image where loin and back traces start. onCreate
     * restores it from Preferences key "LOIN_START" with default 2.0, and the offset popup changes
     * it in 0.5 steps between 0 and 10.
     */
    public static float loinOffset = 2.0F;
    public static int defaultDepth = 15;

    /**
     * Moves the screen to the band of the given probe name. It returns -1 with no side effects on
     * the phone layout or when the band is unchanged. Otherwise it stores the frame as both
     * pending and current, replaces the fragment and returns 1. Callers treat a positive result as
     * "the new fragment now owns this frame" and stop their own drawing. Example: with bandLevel
     * 13 and a name starting "SF", the band becomes 14, which differs, so the band-14 fragment is
     * loaded and 1 is returned.
     */
    public int switchProbeMode(String probename, FrameData record) {
        // Only the large-screen layout has band fragments; the phone layout uses the rotation
        // fragments instead.
        if (!isLandscape(this)) {
            return -1;
        }
        int old = bandLevel;
        // probeCode returns only 12, 13 or 14, so one of these branches always sets bandLevel.
        if (probeCode(probename) == 12) {
            bandLevel = 12;
        } else if (probeCode(probename) == 14) {
            bandLevel = 14;
        } else if (probeCode(probename) == 13) {
            bandLevel = 13;
        }
        int current = bandLevel;
        if (current == old) {
            return -1;
        } else {
            // record can be null, as when called from onProbeChanged, and the fragment then starts
            // empty.
            pendingRecord = record;
            currentRecord = record;
            // Band 12 has its own fragment. Bands 13 and 14 share RecordFragment (PregnancyFragment).
            if (current == 12) {
                showSprateState(record);
            } else {
                showRecordFragment(record);
            }
            return 1;
        }
    }

    /**
     * Hands the frame on screen to the reused portrait fragment and swaps it into fragment_layout.
     * commitAllowingStateLoss lets the swap run even after the activity state was saved, at the
     * cost of losing it if the activity is then recreated.
     */
    private void showPortraitFragment() {

        portraitFragment.setSession(currentRecord);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_layout, portraitFragment);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Maps a probe name prefix to a band. "SF" and "SS-1SA " (with its trailing space) give 14,
     * "SU" gives 12, and anything else gives 13. name must be non-null. For "SF" and "SU" it also
     * resets patientInfo's index to -1, so any call, including the list-row and save checks,
     * clears the pregnancy choice for those probes. Example: "SS-1SA 0201" gives 14 and keeps the
     * index, while "SS-1SA0201" gives 13.
     */
    public static int probeCode(String name) {
        int id = 13;
        if (name.startsWith("SF")) {
            id = 14;
            patientInfo.setIndex(-1);
        } else if (name.startsWith("SU")) {
            id = 12;
            patientInfo.setIndex(-1);
        } else if (name.startsWith("SS-1SA ")) {
            id = 14;
        }
        return id;
    }

    /**
     * Loads a new LoginFragment with the given frame; switchProbeMode uses it for band 12, and a
     * null frame gives an empty fragment.
     */
    public void showSprateState(FrameData record) {
        LoginFragment recordFragment = new LoginFragment();
        recordFragment.setSession(record);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_layout, recordFragment);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Entry point for the list's edit action. If the record's band differs from the current one,
     * switchProbeMode loads the right fragment with the record and nothing else is done here.
     * Otherwise the record is drawn in the current fragment through showSavedRecord.
     */
    public void selectResult(FrameData record, int position) {
        pendingPosition = position;
        if (switchProbeMode(record.frame.settings.name, record) < 0) {
            if (ScanPanel.getInstance() == null | ScanPanel.getInstance() == NullViewer.getInstance()) {
                // The placeholder shows no band's fragment, so the record's band is loaded anew.
                bandLevel = 0;
                // No probe name maps to band 0, so on the large-screen layout this call always
                // sees a change, reloads the fragment and returns 1.
                switchProbeMode(record.frame.settings.name, record);
            } else {
                showSavedRecord(record, position);
            }
        }
    }

    /**
     * Ruler scrub handler. The float value is truncated to a history index and shown, unless the
     * stream is frozen or a video is being saved.
     */
    RulerView.OnValueChangeListener rulerListener = new RulerView.OnValueChangeListener() {
        @Override
        public void onValueChanged(float value) {
            if (!frozen && !saving) {
                int index = (int) value;
                // Requires a non-empty history; showRecordAt itself drops an index at or past the
                // end.
                if (index >= 0 && index <= recordList.size() && recordList.size() > 0) {
                    recordIndex = index;
                    showRecordAt(index);
                }
            }
        }
    };
    /**
     * Current band, 12, 13 or 14, as set by switchProbeMode and showRecordAt. It starts at 13, so
     * onCreate loads PregnancyFragment, and it is 0 only briefly while selectResult forces a
     * reload. updateControlsTablet hides the measure button in band 13, and in band 14 the measure
     * button places the loin trace directly.
     */
    int bandLevel = 13;
    /**
     * Set by onProbeConnected. It enables the freeze button, picks the channel message after
     * settings, and stops delayedRequest from posting its not-connected toast.
     */
    boolean probeConnected = false;
    /**
     * Follows onFreezeChanged. While it is true the history is cleared, the gain buttons are
     * enabled, saving and measuring are disabled, and ruler, play-bar and Wi-Fi clicks are
     * ignored.
     */
    boolean frozen = false;
    /**
     * True from saveVideoPermitted until FrameProvider.onFinished. While it is set, incoming
     * frames and freeze changes are dropped and the ruler is ignored, so recordList stays fixed
     * during encoding.
     */
    boolean saving = false;
    /**
     * True when the frame on screen isConfigured and EnhanceViewer draws it. The save and measure
     * handlers use it to pick which viewer gets the trace.
     */
    boolean useEnhancer = false;
    /**
     * True while the replay timer runs; a new live frame or the play button stops it.
     */
    boolean playing = false;
    /**
     * Last depth read from the session. A new depth empties the history, so frames of different
     * depths are never scrubbed together.
     */
    int lastLevel = 0;
    /**
     * Viewer that receives the current frame. It starts as the empty placeholder until a frame or
     * saved record arrives.
     */
    ScanPanel activeDisplay = NullViewer.getInstance();
    /**
     * Frames received since the last freeze change. It is passed with the probe name to
     * DailyUsageTracker on stop, on connect and on onFreezeChanged(false), which then resets it.
     */
    private int recordCounter = 0;
    /**
     * Rolling history of live frames, oldest first, capped at maxRecords; recordIndex points into
     * it.
     */
    ArrayList<FrameData> recordList = new ArrayList<>();
    private int maxRecords = 100;
    /**
     * Index in recordList of the frame on screen. The ruler, the play bar, paging messages and
     * replay move it.
     */
    int recordIndex = 0;
    /**
     * Orientation state for the phone rotate button: 15 portrait, 16 landscape, 17 reverse
     * landscape.
     */
    private int rotateState = 15;
    /**
     * Saved records, newest first, backing resultAdapter. They are reloaded from measureStoreDb
     * whenever the results popup opens.
     */
    ArrayList<FrameData> resultList = new ArrayList<>();
    /**
     * Row backgrounds repeat every four rows by position % 4: translucent blue at alpha 20 and 33,
     * then translucent green at alpha 26 and 50.
     */
    private int colorA0 = Color.argb(20, 0, 0, 255);
    private int colorA1 = Color.argb(33, 0, 0, 255);
    private int colorB0 = Color.argb(26, 0, 255, 0);
    private int colorB1 = Color.argb(50, 0, 255, 0);
    /**
     * Probe of the last successful connection, set to null after a failed one;
     * onFreezeChanged(false) reads its name.
     */
    public ProbeState connectedProbe = null;
    /**
     * Time of the first tap of the measure-data sequence. The sequence resets when a tap comes
     * more than 70 s after it.
     */
    private Date measureStartDate;
    /**
     * Set by a text_record tap while the measure-data count is 3, and needed before hits are
     * counted.
     */
    private boolean measureArmed = false;
    private int measureTapCount = 0;
    private int measureHitCount = 0;
    /**
     * Count and time of the quick taps on the ca button.
     */
    private int caTapCount;
    private Date caTapTime;
    /**
     * Count and time of the quick taps on the save-image button while the history is empty.
     */
    private Date saveImageTapTime;
    private int imageTapCount = 0;
    /**
     * Set by six quick taps on the save-image button with an empty history, and needed by the
     * version-name sequence. It is cleared when either sequence breaks or completes.
     */
    private boolean servicesUnlocked = false;
    /**
     * Count and time of the quick taps on the version label.
     */
    private Date versionTapTime;
    private int versionTapCount = 0;
    /**
     * Set from the status returned by the two service checks.
     */
    private boolean serviceReady;
    /**
     * List position of the saved record being edited. selectResult and showSavedRecord store it,
     * and it is reset to 0 after an update.
     */
    protected int pendingPosition;

    /**
     * The back key sends the task to the background instead of finishing, so the probe connection
     * and the history survive. Returning true consumes the key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            moveTaskToBack(false);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Resumes the action that asked for storage permission, picked by request code: 10018 opens
     * the CSV browser, 10017 exports the database, 10015 saves an image and 10016 saves a video.
     * Only the first entry of grantResults is checked, and a denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults != null && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // 10014 is the startup request from requestWritePermission; granting it does not run
            // delayedRequest.
            if (requestCode == 10014) {
                return;
            } else if (requestCode == 10018) {
                requestStoragePermissionAndOpenCsv();
            } else if (requestCode == 10017) {
                exportDatabase();
            } else if (requestCode == 10015) {
                saveImage();
            } else if (requestCode == 10016) {
                saveVideoPermitted();
            }
        }
    }

    /**
     * Refreshes the screen size, which can change after rotation, and writes a notice on the probe
     * label when the phone has no 5 GHz Wi-Fi.
     */
    @Override
    protected void onResume() {
        super.onResume();
        applyNavigationBarColor();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // is5GHzBandSupported exists only from API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            if (!wifiManager.is5GHzBandSupported()) {
                wifiLabel.setText("该手机不支持5GWifi");
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The service check runs on every start, including returns from other activities.
        checkServiceA();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Reports this session's frame count for the connected probe each time the screen leaves
        // view.
        if (connectedProbe != null) {
            DailyUsageTracker.recordDaily(connectedProbe.name, recordCounter);
        }
    }

    /**
     * Unregisters the probe callbacks and stops the 1 s control timer, so neither reaches the
     * destroyed activity, then lets the screen sleep again.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (probeManager != null)
            probeManager.removeHandler(probeListener);
        if (controlTimer != null)
            controlTimer.cancel();

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Handles both the replay bar and the eight gray-level sliders of the enhance popup. fromUser
     * is not checked, so setProgress calls made in code, such as filling the sliders or pressing
     * reset, also reach the probe.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        switch (seekBar.getId()) {
            // Scrubbing the replay bar shows that index unless the stream is frozen; an empty
            // history is ignored.
            case R.id.seekbar_play:

                if (frozen) {
                    return;
                }
                if (recordList.size() > 0) {
                    recordIndex = progress;
                    showRecordAt(progress);
                }
                break;
            // Sliders 1 to 8 write gray levels 0 to 7 on the session, each in 0..255 as set by
            // setMax, and only when the session supports enhancement. The cast assumes such a
            // session is a PacketParser.
            case R.id.enhance_seekbar1: {
                FrameResult session = DeviceMonitor.getInstance(this).getSession();
                if (session == null || !session.probe.isEnhanceSupported()) {
                    return;
                }
                ((PacketParser) session).setGrayLevel(progress, 0);
                break;
            }
            case R.id.enhance_seekbar2: {
                FrameResult session = DeviceMonitor.getInstance(this).getSession();
                if (session == null || !session.probe.isEnhanceSupported()) {
                    return;
                }
                ((PacketParser) session).setGrayLevel(progress, 1);
                break;
            }
            case R.id.enhance_seekbar3: {
                FrameResult session = DeviceMonitor.getInstance(this).getSession();
                if (session == null || !session.probe.isEnhanceSupported()) {
                    return;
                }
                ((PacketParser) session).setGrayLevel(progress, 2);
                break;
            }
            case R.id.enhance_seekbar4: {
                FrameResult session = DeviceMonitor.getInstance(this).getSession();
                if (session == null || !session.probe.isEnhanceSupported()) {
                    return;
                }
                ((PacketParser) session).setGrayLevel(progress, 3);
                break;
            }
            case R.id.enhance_seekbar5: {
                FrameResult session = DeviceMonitor.getInstance(this).getSession();
                if (session == null || !session.probe.isEnhanceSupported()) {
                    return;
                }
                ((PacketParser) session).setGrayLevel(progress, 4);
                break;
            }
            case R.id.enhance_seekbar6: {
                FrameResult session = DeviceMonitor.getInstance(this).getSession();
                if (session == null || !session.probe.isEnhanceSupported()) {
                    return;
                }
                ((PacketParser) session).setGrayLevel(progress, 5);
                break;
            }
            case R.id.enhance_seekbar7: {
                FrameResult session = DeviceMonitor.getInstance(this).getSession();
                if (session == null || !session.probe.isEnhanceSupported()) {
                    return;
                }
                ((PacketParser) session).setGrayLevel(progress, 6);
                break;
            }
            case R.id.enhance_seekbar8: {
                FrameResult session = DeviceMonitor.getInstance(this).getSession();
                if (session == null || !session.probe.isEnhanceSupported()) {
                    return;
                }
                ((PacketParser) session).setGrayLevel(progress, 7);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Reads the app's version name from PackageManager for the version label and the about dialog.
     */
    public String getVersionName() {
        //获取包管理器：
        PackageManager packageManager = getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        //获取版本号
        return packageInfo.versionName;
    }

    /**
     * Probe callbacks from DeviceMonitor. They are registered on a worker thread in onCreate and
     * removed in onDestroy, or after a connection when the stored service key is found.
     */
    public class ProbeListener extends ProbeCallback {

        @Override
        public void onMessage(String strData) {
            super.onMessage(strData);
        }

        /**
         * Runs after each connect attempt. On success it stores the probe, shows its name, sets
         * the motor option for some probe names from the "enableMotorLE" setting (default true)
         * and saves the name under "lastProbeSSID". On failure it clears the connection state and
         * lets the stream run again. Either way it then checks the service key and reports the
         * frame count.
         */
        @Override
        public void onProbeConnected(boolean success) {

            // On the phone layout, probes named "SS-3S" or "SS-1S" start with fixed image
            // settings: enhance 1, dynamic range 70 and focus 2.
            if (!isLandscape(MainActivity.this)) {
                if (probeManager != null && probeManager.getCurrentDevice() != null
                        && (probeManager.getCurrentDevice().name.startsWith("SS-3S")
                        || probeManager.getCurrentDevice().name.startsWith("SS-1S"))) {
                    PacketParser parser = (PacketParser) probeManager.getSession();

                    parser.setEnhance(1);
                    parser.setDynamicRange(70);
                    parser.setFocus(2);

                }
            }
            ProbeState probe = probeManager.getCurrentDevice();
            if (probe != null && success) {     //连接探头
                TimestampStore.storeKey(probe.name);
                probeConnected = true;
                probeName = probe.name;
                wifiLabel.setText(probeName);
                updateControls();

                // For "SV-2" names the session is cast to RawFrameProbe, while the names below use
                // WifiProbe; each cast relies on the name check.
                if (probe.name != null && probeManager.getCurrentDevice().name.startsWith("SV-2 ")) {
                    boolean enableLe = AppPrefs.getPrefs(MainActivity.this).getBoolean("enableMotorLE", true);
                    RawFrameProbe session = (RawFrameProbe) probeManager.getSession();
                    session.setMotorEnabled(enableLe);
                }
                if (probe.name != null && probe.name.startsWith("SV-3 ") || probe.name.startsWith("HD-2 ")
                        || probe.name.startsWith("SV-1E ")) {
                    boolean enableLe = AppPrefs.getPrefs(MainActivity.this).getBoolean("enableMotorLE", true);
                    WifiProbe session = (WifiProbe) DeviceMonitor.getInstance(null).getSession();
                    session.setMotorEnabled(enableLe);
                }
                connectedProbe = probe;
                lastProbeSsid = probe.name;
                TimestampStore.storeKey(lastProbeSsid);
                // The name is persisted so it survives restarts. commit writes synchronously on
                // the main thread.
                SharedPreferences settings = getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor ed = settings.edit();
                ed.putString("lastProbeSSID", lastProbeSsid);
                ed.commit();
            } else {
                probeConnected = false;
                wifiLabel.setText("");
                frozen = false;
                updateControls();
                connectedProbe = null;
            }

            // decryptDes turns cipherKeyB into this key. When the preferences hold it as its own
            // value, which the version-name tap sequence writes, the listener stops receiving
            // probe events.
            SharedPreferences settings = getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);
            String serviceEncrypt = decryptDes("PREFERENCES_SERVICES", encodeBase64(cipherKeyB));
            String encryption = settings.getString(serviceEncrypt, "");
            if (encryption.equals(serviceEncrypt)) {
                probeManager.removeHandler(probeListener);
            }

            if (connectedProbe != null) {
                DailyUsageTracker.recordDaily(connectedProbe.name, recordCounter);
            }
        }

        /**
         * A new probe moves the screen to its band with no frame and drops the history, so frames
         * of two probes are never mixed. A null probe only clears the name.
         */
        @Override
        public void onProbeChanged(ProbeState probe) {
            if (probe == null) {
                probeName = "";
            } else {
                probeName = probe.name;
                switchProbeMode(probeName, null);
                recordList.clear();
            }
        }

        /**
         * Turns each live frame into a FrameData and shows it, in this order. Playback stops
         * first, and pendingRecord is cleared so a saved record stops being edited. A band change
         * hands over to the new fragment and drops the frame before it reaches the history.
         * Otherwise the frame is appended, drawn by the viewer matching isConfigured and marked
         * live or frozen from the session, and the frame counter, pregnancy state and ruler
         * follow.
         */
        @Override
        public void onRecordReceived(DeviceEvent record) {
            // During video export the history must not change, so frames are dropped and not
            // counted.
            if (saving) {
                return;
            }
            recordCounter++;
            if (playing) {
                playing = false;
                playTimer.cancel();
            }

            FrameData packet = new FrameData(record);
            pendingRecord = null;

            // On a band change the history is emptied and this frame is not kept; the new fragment
            // got it as its record.
            if (switchProbeMode(record.settings.name, packet) > 0) {
                recordList.clear();
                return;
            }

            recordList.add(packet);
            // With 100 frames kept, the 101st removes index 0, so every older frame's index shifts
            // down by one.
            if (recordList.size() > maxRecords) {
                recordList.remove(0);
                record.release();
            }
            // Live frames always show the newest entry.
            recordIndex = recordList.size() - 1;
            currentRecord = packet;

            GeneralViewer viewer;
            // isConfigured frames go to EnhanceViewer and others to GeneralViewer. The viewer is
            // reattached to imageArea with the patient overlay on every frame, so a placeholder or
            // the other viewer is replaced.
            if (record.isConfigured()) {
                useEnhancer = true;
                activeDisplay = EnhanceViewer.getInstance();
                ScanPanel.attachTo(imageArea, activeDisplay, overlayView);
                activeDisplay.bindSession(currentRecord.frame);
                EnhanceViewer.getInstance().bindTrace(currentRecord.trace);
                viewer = EnhanceViewer.getInstance();
            } else {
                useEnhancer = false;
                activeDisplay = GeneralViewer.getInstance();
                ScanPanel.attachTo(imageArea, activeDisplay, overlayView);
                activeDisplay.bindSession(currentRecord.frame);
                GeneralViewer.getInstance().bindTrace(currentRecord.trace);
                viewer = GeneralViewer.getInstance();
            }
            // The viewer gets uiHandler so its messages reach this activity's handler.
            viewer.setHandler(uiHandler);

            FrameResult frameResult = DeviceMonitor.getInstance(null).getSession();
            if (frameResult != null) {
                if (frameResult.isFrozen()) {
                    // 30001 is set when the session is frozen and 30000 when it is not. Elsewhere
                    // this screen uses 30002 for an open saved record, 30003 for a finished trace
                    // and 30004 for video frames.
                    activeDisplay.updateMode(30001);
                } else {
                    activeDisplay.updateMode(30000);
                }

                // Depth is compared with the last one seen; a change clears the history and
                // refreshes the controls.
                int level = frameResult.getDepth();
                if (level != lastLevel) {
                    lastLevel = level;
                    recordList.clear();
                    updateControls();
                }
            }

            // The counter shows a 1-based position, such as 100 of 100 once the history is full.
            activeDisplay.setFrameCount(recordIndex + 1, recordList.size());

            // A frame with no patient data shows pregnancy state 0.
            if (currentRecord.probe == null) {
                activeDisplay.updatePregnancyState(0);
            } else {
                activeDisplay.updatePregnancyState(currentRecord.probe.getIndex());
            }

            if (rulerView != null) {
                rulerView.setRange(recordIndex, 0, recordIndex, 1, true);
            }
        }

        /**
         * Follows the probe's freeze flag. With freeze true the counter restarts, the screen is
         * kept on, the idle timer stops, and the history and ruler are reset. With false the count
         * is reported and a 15-minute idle timer starts that lets the screen sleep. The panel mode
         * and the controls then follow.
         */
        @Override
        public void onFreezeChanged(boolean freeze) {
            if (saving) {
                return;
            }
            if (freeze) {
                recordCounter = 0;
                setKeepScreenOn(true);
                setIdleTimer(false);
                recordList.clear();

                if (rulerView != null) {
                    rulerView.setRange(0, 0, 0, 1, false);
                    playPickerCenter.setBackgroundColor(Color.parseColor("#3366ff"));
                }
            } else {
                // connectedProbe must be non-null here.
                DailyUsageTracker.recordDaily(connectedProbe.name, recordCounter);
                recordCounter = 0;
                setIdleTimer(true);
                if (rulerView != null) {
                    rulerView.reset();
                }
            }
            frozen = freeze;

            // The panel mode follows the new flag: 30001 when frozen, 30000 otherwise.
            if (ScanPanel.getInstance() != null) {
                if (frozen) {
                    ScanPanel.getInstance().updateMode(30001);
                } else {
                    ScanPanel.getInstance().updateMode(30000);
                }
            }

            updateControls();
        }
    }

    /**
     * true replaces any running idle timer with a fresh one, restarting the countdown; false stops
     * it. A cancelled thread keeps sleeping for up to a second before it sees the flag.
     */
    protected void setIdleTimer(boolean active) {
        if (active) {
            if (idleTimerThread != null) {
                idleTimerThread.cancel();
            }
            idleTimerThread = new IdleTimer();
            idleTimerThread.start();
        } else {
            if (idleTimerThread != null) {
                idleTimerThread.cancel();
                idleTimerThread = null;
            }
        }
    }

    protected IdleTimer idleTimerThread = null;

    // Signals the UI after 15 minutes without being cancelled
    protected class IdleTimer extends Thread {
        /**
         * Cleared by cancel. It is checked every second and again before the message is sent, so a
         * cancelled timer never posts.
         */
        boolean running = true;

        public void cancel() {
            running = false;
        }

        @Override
        public void run() {
            int count;
            // 900 sleeps of one second make about 15 minutes. An interrupted sleep is printed and
            // still counted as a second.
            int seconds = 900;      // 15分钟
            for (count = 0; running && count < seconds; count++) {
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (running) {
                Message message = new Message();
                // 10006 makes uiHandler clear FLAG_KEEP_SCREEN_ON.
                message.what = 10006;
                uiHandler.sendMessage(message);
            }
        }
    }

    /**
     * Adds or clears FLAG_KEEP_SCREEN_ON on this window only; the flag holds while the window is
     * shown.
     */
    protected void setKeepScreenOn(boolean wake) {
        if (wake) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Single click handler for the main buttons and for views inside popups, which register this
     * activity as their listener after inflating. Many cases assume that a session, a probe or a
     * current frame exists. Several read fields that hold the last inflated popup.
     */
    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            // The probe label opens SettingActivity with the probe's 5 GHz flag and channel; the
            // answer arrives in onActivityResult under 10001.
            case R.id.wifilabel: {
                if (frozen) {
                    return;
                }
                FrameResult frameResult = probeManager.getSession();
                if (frameResult == null) {
                    return;
                }
                Intent intent = new Intent(this, SettingActivity.class);
                intent.putExtra("is5g", frameResult.probe.is5G());
                intent.putExtra("channel", frameResult.probe.channel);
                startActivityForResult(intent, 10001);
                break;
            }
            case R.id.main_about:
                showAboutDialog();
                break;
            // Cycles 15 → 16 → 17 → 15: portrait with the window chrome, then landscape and
            // reverse landscape full screen, each with its own fragment. Example: at 17 a tap
            // gives 18, which wraps to 15 and shows the portrait fragment. An orientation is only
            // requested when it differs from the current one.
            case R.id.button_rotate:
                rotateState++;
                if (rotateState > 17) {
                    rotateState = 15;
                }
                if (rotateState == 15) {

                    if (!(getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        setFullscreen(false);
                    }
                    showPortraitFragment();
                }
                if (rotateState == 16) {
                    if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        setFullscreen(true);
                    }
                    showLandscape90Fragment();
                }
                if (rotateState == 17) {
                    if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                        setFullscreen(true);
                    }
                    showLandscape270Fragment();
                }
                break;
            // Only asks the session to toggle; the UI changes when onFreezeChanged arrives.
            case R.id.button_freeze:
                FrameResult result = probeManager.getSession();
                result.toggleFreeze();
                break;

            // eight quick taps show the hidden result message
            case R.id.button_ca: {
                if (probeManager == null) {
                    break;
                }
                final FrameResult frameResult1 = probeManager.getSession();

                if (frameResult1 == null) {
                    break;
                }
                // Taps only count while the session gain is exactly 81.
                if (frameResult1.getGain() != 81)
                    break;
                // Each tap less than 200 ms after the last adds one. A slower tap resets the count
                // to 0 and the time to null, so the next tap starts again at 1. Example: eight
                // taps 100 ms apart reach 8 on the eighth.
                if (caTapTime == null) {
                    caTapTime = new Date();
                    caTapCount++;
                } else {
                    Date caresult = new Date();
                    long caDelta = caresult.getTime() - this.caTapTime.getTime();
                    if (caDelta >= 200) {
                        caTapTime = null;
                        caTapCount = 0;
                    } else {
                        caTapTime = caresult;
                        caTapCount++;
                    }
                }
                // At 8 a centred popup, 30% of the image area in each direction, shows the text
                // decryptDes gives for cipherTextA, and the count starts over.
                if (caTapCount == 8) {
                    resultWindowView = getLayoutInflater().inflate(R.layout.buton_window, null, false);
                    resultPopup = new PopupWindow(resultWindowView, (int) (imageArea.getWidth() * 0.3f),
                            (int) (imageArea.getHeight() * 0.3f));
                    resultPopup.showAtLocation(imageArea, Gravity.CENTER, 0, 0);
                    TextView textView = resultWindowView.findViewById(R.id.information);
                    textView.setText(decryptDes("SETTING_RESULT", encodeBase64(cipherTextA)));
                    Button buttonSure = this.resultWindowView.findViewById(R.id.button_sure);

                    buttonSure.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (resultPopup != null && resultPopup.isShowing()) {
                                resultPopup.dismiss();
                                resultPopup = null;
                            }
                        }
                    });
                    caTapCount = 0;
                }
                break;
            }
            case R.id.button_open_csv:
                requestStoragePermissionAndOpenCsv();
                break;

            case R.id.button_save_video:
                saveVideoPermitted();
                break;

            // With frames in the history this saves a snapshot. With none, taps under 300 ms apart
            // are counted and the sixth sets servicesUnlocked, while a slower tap clears both.
            case R.id.button_save_image:
                if (recordList.size() > 0) {
                    saveImage();
                } else {
                    if (saveImageTapTime == null) {
                        saveImageTapTime = new Date();
                        servicesUnlocked = false;
                        imageTapCount++;
                    } else {
                        Date now = new Date();
                        long delta = now.getTime() - saveImageTapTime.getTime();
                        if (delta >= 300) {
                            saveImageTapTime = null;
                            imageTapCount = 0;
                            servicesUnlocked = false;
                        } else {
                            saveImageTapTime = now;
                            imageTapCount++;
                        }
                    }
                    if (imageTapCount == 6) {
                        servicesUnlocked = true;
                    }
                }
                break;

            // Every tap opens the results popup. Three taps followed by a text_record tap arm the
            // sequence. Three more taps, all within 70 s of the first, then replace the results
            // popup with the decrypted message.
            case R.id.button_measure_data: {

                showMeasureResults();

                if (measureStartDate == null) {
                    measureStartDate = new Date();
                } else {
                    Date now = new Date();
                    long delta = now.getTime() - measureStartDate.getTime();
                    if (delta > 70000) {
                        measureStartDate = null;
                        measureTapCount = 0;
                        measureHitCount = 0;
                        measureArmed = false;
                    }
                }

                // The count stops at 3, because a fourth tap is held at 3, so later taps keep
                // meeting the armed check.
                measureTapCount++;
                if (measureTapCount == 4)
                    measureTapCount = 3;

                // While armed, measureHitCount counts taps, and the early return skips its reset.
                // Any tap when not armed disarms and clears it.
                if (measureTapCount == 3 && measureArmed) {
                    measureHitCount++;
                    if (measureHitCount != 3) {
                        return;
                    }

                    measureResultPopup.dismiss();
                    measureResultPopup = null;
                    resultWindowView = getLayoutInflater().inflate(R.layout.buton_window, null, false);
                    resultPopup = new PopupWindow(resultWindowView, (int) (imageArea.getWidth() * 0.3f),
                            (int) (imageArea.getHeight() * 0.3f));
                    resultPopup.showAtLocation(imageArea, Gravity.CENTER, 0, 0);
                    TextView textView
                            = resultWindowView.findViewById(R.id.information);
                    textView.setText(decryptDes("SETTING_RESULT", encodeBase64(cipherTextA)));
                    Button buttonSure
                            = this.resultWindowView.findViewById(R.id.button_sure);

                    buttonSure.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (resultPopup != null && resultPopup.isShowing()) {
                                resultPopup.dismiss();
                                resultPopup = null;
                            }
                        }
                    });
                    measureStartDate = null;
                    measureArmed = false;
                    measureTapCount = 0;
                } else {
                    measureArmed = false;
                }
                measureHitCount = 0;
                break;
            }

            // Arms only when the measure-data count is 3; at any other count it starts that
            // sequence over.
            case R.id.text_record:
                if (measureTapCount == 3) {
                    measureArmed = true;
                } else {
                    measureTapCount = 0;
                }
                break;

            // six quick taps after unlocking via the save image button
            case R.id.version_name: {
                Date now;
                // Same 300 ms rule as the save-image taps.
                if (versionTapTime == null) {
                    now = new Date();
                    versionTapTime = now;
                    versionTapCount++;
                } else {
                    now = new Date();
                    long delta = now.getTime() - versionTapTime.getTime();
                    if (delta >= 300) {
                        versionTapTime = null;
                        versionTapCount = 0;
                    } else {
                        versionTapTime = now;
                        versionTapCount++;
                    }
                }
                // The sixth tap acts only when servicesUnlocked is set. It clears both sequences,
                // stores the key from cipherKeyB as its own value, which onProbeConnected later
                // checks, and unregisters the probe listener at once.
                if (versionTapCount == 6) {
                    if (servicesUnlocked) {
                        imageTapCount = 0;
                        saveImageTapTime = null;
                        versionTapCount = 0;
                        servicesUnlocked = false;
                        SharedPreferences settings = getSharedPreferences("SharedPreferences", MODE_PRIVATE);
                        SharedPreferences.Editor ed = settings.edit();
                        String encrypt = decryptDes("PREFERENCES_SERVICES", encodeBase64(cipherKeyB));
                        ed.putString(encrypt, encrypt);
                        ed.commit();

                        probeManager.removeHandler(probeListener);
                    }
                }
                break;
            }

            case R.id.button_patient:
                // The patient editor gets the current patientInfo; its result comes back under
                // 10004.
                Intent patientIntent = new Intent(this, PatientActivity.class);
                patientIntent.putExtra("Patient", patientInfo);
                startActivityForResult(patientIntent, 10004);
                break;

            case R.id.button_save_database:
                // Saving needs a patient name. Bands 12 and 14, judged by the current frame's
                // probe name, save at once: an open saved record goes through confirmUpdateRecord,
                // an unselected trace is selected and redrawn, and a new record is stored. Other
                // bands first open the pregnancy-check popup.
                if (patientInfo.getName().equals("")) {
                    Toast.makeText(instance, getString(R.string.id_empty), Toast.LENGTH_SHORT).show();
                    return;
                }

                if (probeCode(currentRecord.frame.settings.name) == 12
                        | probeCode(currentRecord.frame.settings.name) == 14) {

                    if (pendingRecord != null) {
                        confirmUpdateRecord();
                        return;
                    }
                    if (currentRecord.trace != null && !currentRecord.trace.isSelected()) {
                        currentRecord.trace.setSelected(true);
                        GeneralViewer display = useEnhancer ? EnhanceViewer.getInstance() : GeneralViewer.getInstance();

                        display.loinView.invalidate();
                        ScanPanel.getInstance().updateMode(30000);
                    }

                    if (patientInfo.getName().equals("")) {
                        Toast.makeText(instance, getString(R.string.id_empty), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The new record shares frame and trace with the history entry but holds a
                    // copy of patientInfo, so later patient edits stay out of the stored row.
                    FrameData packetClone = new FrameData();
                    packetClone.frame = currentRecord.frame;
                    packetClone.trace = currentRecord.trace;
                    packetClone.probe = ConfigItem.copy(patientInfo);

                    measureStoreDb.addRecord(packetClone);
                    showMeasureResults();
                } else {
                    // The popup is 800 px wide and focusable. Below API 24 a touch on its content
                    // dismisses it.
                    pregcheckView = getLayoutInflater().inflate(R.layout.pregcheck_window, null, false);
                    pregcheckPopup = new PopupWindow(pregcheckView, 800, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                    pregcheckPopup.showAtLocation(saveDatabaseButton, Gravity.TOP, 0, 100);
                    if (Build.VERSION.SDK_INT < 24) {
                        pregcheckView.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                if (pregcheckPopup != null && pregcheckPopup.isShowing()) {
                                    pregcheckPopup.dismiss();
                                    pregcheckPopup = null;
                                }
                                return false;
                            }
                        });
                    }
                    //怀孕
                    pregPregnancyButton = pregcheckView.findViewById(R.id.pregcheck_pregnancy);
                    pregPregnancyButton.setOnClickListener(this);
                    pregBarrenButton = pregcheckView.findViewById(R.id.pregcheck_barren);
                    pregBarrenButton.setOnClickListener(this);
                    //其他
                    pregOtherButton = pregcheckView.findViewById(R.id.pregcheck_other);
                    pregOtherButton.setOnClickListener(this);
                    // Only type 0 patients can pick a state. Other types see the three buttons
                    // greyed out and disabled.
                    if (patientInfo.getType() == 0) {//雌性
                        pregPregnancyButton.setAlpha(1.0f);
                        pregPregnancyButton.setEnabled(true);
                        pregBarrenButton.setAlpha(1.0f);
                        pregBarrenButton.setEnabled(true);
                        pregOtherButton.setAlpha(1.0f);
                        pregOtherButton.setEnabled(true);
                    } else {
                        pregPregnancyButton.setAlpha(0.50f);
                        pregPregnancyButton.setEnabled(false);
                        pregBarrenButton.setAlpha(0.50f);
                        pregBarrenButton.setEnabled(false);
                        pregOtherButton.setAlpha(0.50f);
                        pregOtherButton.setEnabled(false);
                    }
                    // 确定
                    Button sureBtn = pregcheckView.findViewById(R.id.pregcheck_sure);
                    sureBtn.setOnClickListener(this);
                    // 取消
                    Button cancelBtn = pregcheckView.findViewById(R.id.pregcheck_cancel);
                    cancelBtn.setOnClickListener(this);
                    pregcheckAnnote = pregcheckView.findViewById(R.id.pregcheck_annote);
                    // When a saved record is open, its note is filled in with the cursor at its
                    // end.
                    if (pendingRecord != null) {
                        if (pendingRecord.probe != null) {
                            pregcheckAnnote.setText(pendingRecord.probe.getNote());
                            pregcheckAnnote.setSelection(pendingRecord.probe.getNote().length());
                        }
                    }
                    // Highlights the stored state: 6 pregnancy, 7 barren, 8 other.
                    if (currentRecord != null) {
                        if (currentRecord.probe != null) {
                            if (currentRecord.probe.getIndex() == 8) {
                                pregOtherButton.setBackgroundColor(Color.parseColor("#6699ff"));
                                pregPregnancyButton.setBackgroundColor(Color.WHITE);
                                pregBarrenButton.setBackgroundColor(Color.WHITE);
                            } else if (currentRecord.probe.getIndex() == 6) {
                                pregOtherButton.setBackgroundColor(Color.WHITE);
                                pregPregnancyButton.setBackgroundColor(Color.parseColor("#6699ff"));
                                pregBarrenButton.setBackgroundColor(Color.WHITE);
                            } else if (currentRecord.probe.getIndex() == 7) {
                                pregOtherButton.setBackgroundColor(Color.WHITE);
                                pregPregnancyButton.setBackgroundColor(Color.WHITE);
                                pregBarrenButton.setBackgroundColor(Color.parseColor("#6699ff"));
                            }
                        }
                    }
                }
                break;

            // Advanced sessions step gainLevel by one and set it on the session. A takeTouchState
            // of 1 first reloads gainLevel from the session, 3 skips the click, and other values
            // step from the cached gainLevel. Other sessions use their own step.
            case R.id.button_gain_add: {
                FrameResult session = probeManager.getSession();
                if (session.isAdvanced()) {
                    int mode = gainAddTap.takeTouchState();
                    if (mode == 1) {
                        gainLevel = session.getGain();
                    } else if (mode == 3) {
                        break;
                    }
                    gainLevel = gainLevel + 1;
                    session.setGain(gainLevel);
                } else {
                    session.increaseGain();
                }
                break;
            }
            case R.id.button_gain_minus: {
                FrameResult session = probeManager.getSession();
                if (session.isAdvanced()) {
                    int mode = gainMinusTap.takeTouchState();
                    if (mode == 1) {
                        gainLevel = session.getGain();
                    } else if (mode == 3) {
                        break;
                    }
                    gainLevel = gainLevel - 1;
                    session.setGain(gainLevel);
                } else {
                    session.decreaseGain();
                }
                break;
            }

            // Opens the 600 × 300 px start-offset popup showing the current value, such as
            // "2.0mm". Its three buttons come back to this handler.
            case R.id.button_setting:
                baisView = getLayoutInflater().inflate(R.layout.bais_window, null, false);
                baisPopup = new PopupWindow(baisView, 600, 300, true);
                baisPopup.showAtLocation(imageArea, Gravity.CENTER, 0, 0);
                if (Build.VERSION.SDK_INT < 24) {
                    baisView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (baisPopup != null && baisPopup.isShowing()) {
                                baisPopup.dismiss();
                                baisPopup = null;
                            }
                            return false;
                        }
                    });
                }
                ImageButton bais_less = baisView.findViewById(R.id.bais_lessen);
                bais_less.setOnClickListener(this);
                ImageButton bais_add = baisView.findViewById(R.id.bais_add);
                bais_add.setOnClickListener(this);
                baisLabel = baisView.findViewById(R.id.bais_label);
                String initloin = loinOffset + "mm";
                baisLabel.setText(initloin);
                TextView bais_close = baisView.findViewById(R.id.bais_close);
                bais_close.setOnClickListener(this);
                break;
            // Replay restarts from 0 when at or past the last frame. The timer posts the index
            // after 200 ms and then every 100 ms, advancing until the last index, where it stops
            // itself. Example: 3 frames from index 0 post 0, 1 and 2, then stop.
            case R.id.button_play:
                if (playing) {
                    playing = false;
                    playTimer.cancel();
                    updateControls();
                } else {
                    if (recordIndex >= recordList.size() - 1) {
                        recordIndex = 0;
                    }
                    playing = true;
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            Message message = new Message();
                            message.what = 10003;
                            // Only the index crosses to the main thread; the handler does the
                            // drawing there.
                            message.obj = recordIndex;
                            uiHandler.sendMessage(message);

                            if (recordIndex >= recordList.size() - 1) {
                                playTimer.cancel();
                                playing = false;
                                return;
                            }
                            recordIndex++;
                        }
                    };
                    playTimer = new Timer();
                    playTimer.schedule(task, 200, 100);
                }
                break;
            // Builds the enhance popup dp_200 wide and as tall as the image area. It sits on the
            // right, or on the left on the phone layout in reverse landscape. The labels and the
            // eight 0..255 gray sliders are filled from the session when it supports enhancement,
            // and probes named "SU-3" get no harmonic row.
            case R.id.enhance_layout: {
                int[] locations = new int[2];
                imageArea.getLocationOnScreen(locations);
                enhanceView = getLayoutInflater().inflate(R.layout.enhance_window, null, false);

                enhancePopup = new PopupWindow(enhanceView, (int) getResources().getDimension(R.dimen.dp_200), imageArea.getHeight(), true);
                if (!isLandscape(MainActivity.instance) && rotateState == 17) {
                    enhancePopup.showAtLocation(enhanceLayout, Gravity.TOP | Gravity.LEFT, 0, locations[1]);
                } else {
                    enhancePopup.showAtLocation(enhanceLayout, Gravity.TOP | Gravity.RIGHT, 0, locations[1]);
                }

                if (Build.VERSION.SDK_INT < 24) {
                    enhanceView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (enhancePopup != null && enhancePopup.isShowing()) {
                                enhancePopup.dismiss();
                                enhancePopup = null;
                            }
                            return false;
                        }
                    });
                }
                focusLayout = enhanceView.findViewById(R.id.enhance_fcous);
                focusLayout.setOnClickListener(this);
                focusLabel = enhanceView.findViewById(R.id.enhance_fcous_label);
                dynamicLayout = enhanceView.findViewById(R.id.enhance_dynamic);
                dynamicLayout.setOnClickListener(this);
                dynamicLabel = enhanceView.findViewById(R.id.enhance_dynamic_label);
                harmonicLayout = enhanceView.findViewById(R.id.enhance_harmonic);
                harmonicLayout.setOnClickListener(this);
                harmonicLabel = enhanceView.findViewById(R.id.enhance_harmonic_label);
                enhanceButtonLayout = enhanceView.findViewById(R.id.enhance_enhance);
                enhanceButtonLayout.setOnClickListener(this);
                enhanceLabel = enhanceView.findViewById(R.id.enhance_enhance_label);
                final SeekBar seekbar1 = enhanceView.findViewById(R.id.enhance_seekbar1);
                seekbar1.setMax(255);
                seekbar1.setOnSeekBarChangeListener(MainActivity.this);
                final SeekBar seekbar2 = enhanceView.findViewById(R.id.enhance_seekbar2);
                seekbar2.setMax(255);
                seekbar2.setOnSeekBarChangeListener(MainActivity.this);
                final SeekBar seekbar3 = enhanceView.findViewById(R.id.enhance_seekbar3);
                seekbar3.setMax(255);
                seekbar3.setOnSeekBarChangeListener(MainActivity.this);
                final SeekBar seekbar4 = enhanceView.findViewById(R.id.enhance_seekbar4);
                seekbar4.setMax(255);
                seekbar4.setOnSeekBarChangeListener(MainActivity.this);
                final SeekBar seekbar5 = enhanceView.findViewById(R.id.enhance_seekbar5);
                seekbar5.setMax(255);
                seekbar5.setOnSeekBarChangeListener(MainActivity.this);
                final SeekBar seekbar6 = enhanceView.findViewById(R.id.enhance_seekbar6);
                seekbar6.setMax(255);
                seekbar6.setOnSeekBarChangeListener(MainActivity.this);
                final SeekBar seekbar7 = enhanceView.findViewById(R.id.enhance_seekbar7);
                seekbar7.setMax(255);
                seekbar7.setOnSeekBarChangeListener(MainActivity.this);
                final SeekBar seekbar8 = enhanceView.findViewById(R.id.enhance_seekbar8);
                seekbar8.setMax(255);
                seekbar8.setOnSeekBarChangeListener(MainActivity.this);
                DeviceMonitor deviceMonitor = DeviceMonitor.getInstance(null);
                //获取当前配置
                final FrameResult session = deviceMonitor.getSession();
                // getCurrentDevice() must be non-null here, or this throws before the popup is filled.
                String model = deviceMonitor.getCurrentDevice().name;
                if (model.startsWith("SU-3"))
                    harmonicLayout.setVisibility(View.GONE);

                if (session != null && session.probe.isEnhanceSupported()) {
                    PacketParser packetParser = (PacketParser) session;
                    focusLabel.setText("" + packetParser.getFocus());
                    dynamicLabel.setText("" + packetParser.getDynamicRange());
                    if (packetParser.isHarmonic()) {
                        harmonicLabel.setText("ON");
                    } else {
                        harmonicLabel.setText("OFF");
                    }
                    enhanceLabel.setText("" + packetParser.getEnhance());

                    // These setProgress calls also fire onProgressChanged, which writes the same
                    // values back to the session.
                    seekbar1.setProgress(packetParser.getGrayLevel(0));
                    seekbar2.setProgress(packetParser.getGrayLevel(1));
                    seekbar3.setProgress(packetParser.getGrayLevel(2));
                    seekbar4.setProgress(packetParser.getGrayLevel(3));
                    seekbar5.setProgress(packetParser.getGrayLevel(4));
                    seekbar6.setProgress(packetParser.getGrayLevel(5));
                    seekbar7.setProgress(packetParser.getGrayLevel(6));
                    seekbar8.setProgress(packetParser.getGrayLevel(7));
                }

                // Reset sets every slider to 127 and, through onProgressChanged, every gray level
                // on the session.
                Button reset = enhanceView.findViewById(R.id.enhance_reset);
                reset.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        seekbar1.setProgress(127);
                        seekbar2.setProgress(127);
                        seekbar3.setProgress(127);
                        seekbar4.setProgress(127);
                        seekbar5.setProgress(127);
                        seekbar6.setProgress(127);
                        seekbar7.setProgress(127);
                        seekbar8.setProgress(127);
                    }
                });
                break;
            }

            // Steps by 0.5 only while the value is above 0, so from a multiple of 0.5 it stops at
            // 0.0. The new value is saved under "LOIN_START" each time, for onCreate to restore.
            case R.id.bais_lessen:
                if (loinOffset > 0) {
                    loinOffset = loinOffset - 0.5f;
                }
                Preferences.getInstance(null).putFloat("LOIN_START", loinOffset);
                String bais_label_lessen = "" + loinOffset + "mm";
                baisLabel.setText(bais_label_lessen);
                break;
            // Steps by 0.5 only while the value is below 10, so 9.5 goes to 10.0 and stays there.
            case R.id.bais_add:
                if (loinOffset < 10) {
                    loinOffset = loinOffset + 0.5f;
                }
                Preferences.getInstance(null).putFloat("LOIN_START", loinOffset);
                String bais_label_add = "" + loinOffset + "mm";
                baisLabel.setText(bais_label_add);
                break;
            case R.id.bais_close:
                baisPopup.dismiss();
                baisPopup = null;
                break;

            // Focus cycles 0, 1, 2, 3, 0; for example 3 + 1 = 4 wraps to 0. The label reads the
            // value back from the session rather than using the local one.
            case R.id.enhance_fcous: {

                FrameResult session = DeviceMonitor.getInstance(null).getSession();
                if (session == null || !session.probe.isEnhanceSupported()) {
                    return;
                }
                PacketParser packetParser = (PacketParser) session;
                int focus = packetParser.getFocus() + 1;
                packetParser.setFocus(focus <= 3 ? focus : 0);
                focusLabel.setText("" + packetParser.getFocus());
                break;
            }

            // Dynamic range steps by 10 and wraps to 40 above 110, so 110 → 120 → 40. For "SU-3"
            // names any value over 100 is sent as 60, so 100 → 110 becomes 60.
            case R.id.enhance_dynamic: {
                DeviceMonitor deviceMonitor = DeviceMonitor.getInstance(null);
                FrameResult session = deviceMonitor.getSession();
                if (session == null || !session.probe.isEnhanceSupported()) {
                    return;
                }
                PacketParser packetParser = (PacketParser) session;
                int range = packetParser.getDynamicRange() + 10;
                if (range > 110) {
                    range = 40;
                }
                // SU-3 does not accept values above 100
                String probeType = deviceMonitor.getCurrentDevice().name;
                packetParser.setDynamicRange(probeType.startsWith("SU-3") && range > 100 ? 60 : range);
                dynamicLabel.setText("" + packetParser.getDynamicRange());
                break;
            }

            // Toggles harmonic and shows ON or OFF; "SU-3" probes ignore the click. The name is
            // read first, so getCurrentDevice must be non-null.
            case R.id.enhance_harmonic: {
                DeviceMonitor deviceMonitor = DeviceMonitor.getInstance(null);

                FrameResult session = deviceMonitor.getSession();
                String probeType = deviceMonitor.getCurrentDevice().name;

                if (probeType.startsWith("SU-3")) {
                    return;
                }

                if (session == null || !session.probe.isEnhanceSupported()) {
                    return;
                }
                PacketParser packetParser = (PacketParser) session;
                if (packetParser.isHarmonic()) {
                    packetParser.setHarmonic(false);
                    harmonicLabel.setText("OFF");
                } else {
                    packetParser.setHarmonic(true);
                    harmonicLabel.setText("ON");
                }
                break;
            }

            // Enhance cycles 0 to 4 and back to 0. "SU-3" probes only take 0 or 1, so for them 1 →
            // 2 is sent as 0.
            case R.id.enhance_enhance: {
                DeviceMonitor deviceMonitor = DeviceMonitor.getInstance(null);

                FrameResult session = deviceMonitor.getSession();
                if (session == null || !session.probe.isEnhanceSupported()) {
                    return;
                }
                PacketParser packetParser = (PacketParser) session;
                int level = packetParser.getEnhance() + 1;
                if (level > 4) {
                    level = 0;
                }

                String probeType = deviceMonitor.getCurrentDevice().name;
                packetParser.setEnhance(!probeType.startsWith("SU-3") || level <= 1 ? level : 0);
                enhanceLabel.setText("" + packetParser.getEnhance());
                break;
            }

            case R.id.button_wifi:
                // Opens the system Wi-Fi settings unless the stream is frozen.
                if (frozen) {
                    return;
                }
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                break;

            // Each state button stores 6, 7 or 8 in patientInfo, shows it on the panel at once and
            // highlights itself.
            case R.id.pregcheck_barren:
                patientInfo.setIndex(7);
                ScanPanel.getInstance().updatePregnancyState(7);

                pregPregnancyButton.setBackgroundColor(Color.WHITE);
                pregBarrenButton.setBackgroundColor(Color.parseColor("#6699ff"));
                pregOtherButton.setBackgroundColor(Color.WHITE);
                break;
            case R.id.pregcheck_other:// 其他
                patientInfo.setIndex(8);
                ScanPanel.getInstance().updatePregnancyState(8);

                pregPregnancyButton.setBackgroundColor(Color.WHITE);
                pregBarrenButton.setBackgroundColor(Color.WHITE);
                pregOtherButton.setBackgroundColor(Color.parseColor("#6699ff"));
                break;

            case R.id.pregcheck_pregnancy:// 怀孕
                patientInfo.setIndex(6);
                ScanPanel.getInstance().updatePregnancyState(6);

                pregPregnancyButton.setBackgroundColor(Color.parseColor("#6699ff"));
                pregBarrenButton.setBackgroundColor(Color.WHITE);
                pregOtherButton.setBackgroundColor(Color.WHITE);
                break;
            // With a saved record open, the note and choice are stored by confirmUpdateRecord.
            // Otherwise the note is copied into patientInfo and a new record with a copy of it is
            // added.
            case R.id.pregcheck_sure:
                if (pendingRecord != null) {
                    confirmUpdateRecord();
                    return;
                }
                if (patientInfo.getName().equals("")) {
                    Toast.makeText(instance, getString(R.string.id_empty), Toast.LENGTH_SHORT).show();
                    return;
                }

                patientInfo.setNote(pregcheckAnnote.getText().toString());
                FrameData pregcheckPacketClone = new FrameData();
                pregcheckPacketClone.frame = currentRecord.frame;
                pregcheckPacketClone.trace = currentRecord.trace;
                pregcheckPacketClone.probe = ConfigItem.copy(patientInfo);
                measureStoreDb.addRecord(pregcheckPacketClone);
                pregcheckPopup.dismiss();
                pregcheckPopup = null;
                showMeasureResults();
                break;

            case R.id.pregcheck_cancel:
                // Cancelling still leaves patientInfo at state 8.
                patientInfo.setIndex(8);
                pregcheckPopup.dismiss();
                pregcheckPopup = null;
                break;

            // In band 14 the button places a loin trace with no popup. The point at column width/2
            // − 1 (63 for the default width 128) and row 0 is mapped through the panel controller,
            // and the lower bound sits loinOffset / scale below it. Example: offset 2.0 and scale
            // 0.25 put it 8 units lower. Other bands open the measure menu.
            case R.id.button_measure: {
                if (bandLevel == 14) {
                    ProbeState ps = DeviceMonitor.getInstance(null).getCurrentDevice();
                    int probewidth = ps != null ? ps.getWidth() : 128;
                    ProbeRenderer.FloatPoint pointLeft = new ProbeRenderer.FloatPoint(probewidth / 2.0f - 1, 0);
                    pointLeft = ScanPanel.getInstance().getController().scalePoint(pointLeft);
                    float scale = ScanPanel.getInstance().getController().getScale();
                    ProbeRenderer.FloatPoint pointRight = new ProbeRenderer.FloatPoint(0, pointLeft.posY + loinOffset / scale);
                    // A selected trace is kept and only unselected, moved and given its mode;
                    // otherwise a new trace is built.
                    if (!(currentRecord.trace == null || !currentRecord.trace.isSelected())) {
                        currentRecord.trace.setSelected(false);
                        currentRecord.trace.setLowerBound(pointRight.posY);
                        if (ps != null && ps.name.startsWith("SS-1SA ")) {
                            currentRecord.trace.setMode(3);
                        } else {
                            currentRecord.trace.setMode(4);
                        }
                    } else {
                        // The mode follows the lines built: 3 (no baseline) for SS-1SA, else 4.
                        if (ps != null && ps.name.startsWith("SS-1SA")) {
                            currentRecord.trace = new CurveTrace(currentRecord.frame, 3);
                            currentRecord.trace.setMode(3);
                        } else {
                            currentRecord.trace = new CurveTrace(currentRecord.frame, 4);
                            currentRecord.trace.setMode(4);
                        }
                        currentRecord.trace.setLowerBound(pointRight.posY);
                    }

                    // The trace is rebound so the active viewer draws this object.
                    if (useEnhancer) {
                        EnhanceViewer.getInstance().bindTrace(currentRecord.trace);
                    } else {
                        GeneralViewer.getInstance().bindTrace(currentRecord.trace);
                    }

                    return;
                }
                // The menu is 400 px tall, placed 140 px left of and 420 px above the measure
                // button. A touch on its content dismisses it.
                measureView = getLayoutInflater().inflate(R.layout.measure_window, null, false);
                measurePopup = new PopupWindow(measureView, WindowManager.LayoutParams.WRAP_CONTENT, 400, true);
                int[] location = new int[2];
                measureButton.getLocationOnScreen(location);
                measurePopup.showAtLocation(view, Gravity.NO_GRAVITY, location[0] - 140, location[1] - 420);

                measureView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (measurePopup != null && measurePopup.isShowing()) {
                            measurePopup.dismiss();
                            measurePopup = null;
                        }
                        return false;
                    }
                });

                TextView measure_loin = measureView.findViewById(R.id.measure_loin);
                measure_loin.setOnClickListener(this);

                TextView measure_back = measureView.findViewById(R.id.measure_back);
                measure_back.setOnClickListener(this);

                // 面积
                TextView measure_area = measureView.findViewById(R.id.measure_area);
                measure_area.setOnClickListener(this);

                if (bandLevel == 14) {
                    measure_area.setVisibility(View.GONE);
                }

                TextView measure_ca = measureView.findViewById(R.id.measure_r_r);
                measure_ca.setOnClickListener(this);

                break;
            }

            // Loin: a selected trace with an upper bound or a path but no baseline is rebuilt in
            // mode 4, copying bounds, baseline and validity, and then given the offset lower
            // bound. Otherwise a new mode-4 trace starts at the offset.
            case R.id.measure_loin: {
                ProbeState ps = DeviceMonitor.getInstance(null).getCurrentDevice();
                int probewidth = ps != null ? ps.getWidth() : 128;
                ProbeRenderer.FloatPoint pointLeft = new ProbeRenderer.FloatPoint(probewidth / 2.0f - 1, 0);
                pointLeft = ScanPanel.getInstance().getController().scalePoint(pointLeft);
                float scale = ScanPanel.getInstance().getController().getScale();
                ProbeRenderer.FloatPoint pointRight = new ProbeRenderer.FloatPoint(0, pointLeft.posY + loinOffset / scale);
                if (!(currentRecord.trace == null || !currentRecord.trace.isSelected())) {
                    currentRecord.trace.setSelected(false);
                    if ((currentRecord.trace.getUpperBound() > 0 | currentRecord.trace.getPath() != null)
                            && currentRecord.trace.getBaseline() <= 0) {
                        CurveTrace ct = currentRecord.trace.buildTrace(currentRecord.frame, 4);
                        currentRecord.trace.setLowerBound(ct.getLowerBound());
                        currentRecord.trace.setUpperBound(ct.getUpperBound());
                        currentRecord.trace.setBaseline(ct.getBaseline());
                        currentRecord.trace.setValid(true);
                        // Overrides the lower bound just copied, so the offset position always
                        // wins.
                        currentRecord.trace.setLowerBound(pointRight.posY);
                    }
                    currentRecord.trace.setMode(4);
                } else {
                    currentRecord.trace = new CurveTrace(currentRecord.frame, 4);
                    currentRecord.trace.setMode(4);
                    currentRecord.trace.setLowerBound(pointRight.posY);
                }
                if (useEnhancer) {
                    EnhanceViewer.getInstance().bindTrace(currentRecord.trace);
                } else {
                    GeneralViewer.getInstance().bindTrace(currentRecord.trace);
                }
                measurePopup.dismiss();
                measurePopup = null;
                break;
            }

            // Back: works like loin but in mode 3, and rebuilds when the trace has a baseline or a
            // path.
            case R.id.measure_back: {
                ProbeState ps = DeviceMonitor.getInstance(null).getCurrentDevice();
                int probewidth = ps != null ? ps.getWidth() : 128;
                ProbeRenderer.FloatPoint pointLeft = new ProbeRenderer.FloatPoint(probewidth / 2.0f - 1, 0);
                pointLeft = ScanPanel.getInstance().getController().scalePoint(pointLeft);
                float scale = ScanPanel.getInstance().getController().getScale();
                ProbeRenderer.FloatPoint pointRight = new ProbeRenderer.FloatPoint(0, pointLeft.posY + loinOffset / scale);
                if (!(currentRecord.trace == null || !currentRecord.trace.isSelected())) {
                    currentRecord.trace.setSelected(false);

                    if (currentRecord.trace.getBaseline() > 0 | currentRecord.trace.getPath() != null) {
                        CurveTrace ct = currentRecord.trace.buildTrace(currentRecord.frame, 3);
                        currentRecord.trace.setLowerBound(ct.getLowerBound());
                        currentRecord.trace.setUpperBound(ct.getUpperBound());
                        currentRecord.trace.setBaseline(ct.getBaseline());
                        currentRecord.trace.setValid(true);
                        currentRecord.trace.setLowerBound(pointRight.posY);
                    }
                    currentRecord.trace.setMode(3);
                } else {
                    currentRecord.trace = new CurveTrace(currentRecord.frame, 3);
                    currentRecord.trace.setMode(3);
                    currentRecord.trace.setLowerBound(pointRight.posY);
                }
                if (useEnhancer) {
                    EnhanceViewer.getInstance().bindTrace(currentRecord.trace);
                } else {
                    GeneralViewer.getInstance().bindTrace(currentRecord.trace);
                }
                measurePopup.dismiss();
                measurePopup = null;
                break;
            }

            // 测量面积
            case R.id.measure_area:
                if (!(currentRecord.trace == null || !currentRecord.trace.isSelected())) {
                    currentRecord.trace.setSelected(false);

                    currentRecord.trace.setMode(5);
                } else {
                    currentRecord.trace = new CurveTrace(currentRecord.frame, 5);
                    currentRecord.trace.setValid(true);
                    currentRecord.trace.setMode(5);
                    float loinScale = ProbeRenderer.getInstance("GENERAL_VIEW_DSCOR_LOIN").getScale();
                    currentRecord.trace.setLowerBound(loinOffset / loinScale);
                }
                if (useEnhancer) {
                    EnhanceViewer.getInstance().bindTrace(currentRecord.trace);
                } else {
                    GeneralViewer.getInstance().bindTrace(currentRecord.trace);
                }
                measurePopup.dismiss();
                measurePopup = null;
                break;

            case R.id.measure_r_r:
                // Toggles the rr line on the current panel and rebinds the frame so it is redrawn.
                ScanPanel.getInstance().rrLineVisible = !ScanPanel.getInstance().rrLineVisible;
                activeDisplay.bindSession(currentRecord.frame);
                measurePopup.dismiss();
                measurePopup = null;
                break;

            case R.id.measure_result_clear:

                this.confirmClearResults();
                break;

            case R.id.savedb_cenal_btn:
                savePopup.dismiss();
                savePopup = null;
                break;

            case R.id.savedb_sure_btn:
                confirmSaveDatabase();
                break;

            // Opens the file-name popup for the CSV export with today's date as a faint hint. A
            // hint is not text, so an untouched field exports with an empty name. The results
            // popup is closed.
            case R.id.measure_result_save: {
                savePopupView = getLayoutInflater().inflate(R.layout.savedb_name_window, null, false);
                savePopup = new PopupWindow(savePopupView, 600, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                savePopup.showAtLocation(imageArea, Gravity.TOP, 0, 300);
                savePopupView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent ev) {
                        if (savePopup != null && savePopup.isShowing()) {
                            // When the soft keyboard is visible, a touch only hides it. Below API
                            // 24 a touch when it is hidden dismisses the popup.
                            int inputType = getWindow().getAttributes().softInputMode;
                            if (inputType == WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)//如果输入法可见 则隐藏
                            {
                                InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                im.hideSoftInputFromWindow(saveNameEdit.getWindowToken(), 0);
                                return false;
                            }
                            if (Build.VERSION.SDK_INT < 24) {
                                savePopup.dismiss();
                                savePopup = null;
                            }
                        }
                        return false;
                    }
                });

                Button savedbCenal = savePopupView.findViewById(R.id.savedb_cenal_btn);
                savedbCenal.setOnClickListener(this);
                Button savaDbTure = savePopupView.findViewById(R.id.savedb_sure_btn);
                savaDbTure.setOnClickListener(this);
                saveNameEdit = savePopupView.findViewById(R.id.savedb_name_et);
                SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");
                String date = dateformat.format(Long.valueOf(System.currentTimeMillis()));
                saveNameEdit.setHintTextColor(Color.argb(64, 0, 0, 0));
                saveNameEdit.setHint(date);
                measureResultPopup.dismiss();
                measureResultPopup = null;
                break;
            }
            default:
                break;
        }
    }

    ImageButton saveImageButton;
    Button pregBarrenButton;
    ImageButton measureButton;
    Button pregOtherButton;
    RulerView rulerView;
    View savePopupView;
    View playPickerCenter;
    ImageButton playButton;
    PopupWindow savePopup;
    EditText saveNameEdit;
    ImageButton measureDataButton;
    ImageButton saveDatabaseButton;
    View measureResultView;
    LinearLayout enhanceLayout;
    PopupWindow measureResultPopup;
    ImageButton settingButton;
    private ListView measureListView;
    /**
     * Store of saved records, created only on the large-screen layout.
     */
    RecordDatabase measureStoreDb;
    VerticalTextView wifiLabel;
    private SwipeListAdapter<FrameData> resultAdapter;
    ProbeListener probeListener;
    String lastProbeSsid;
    /**
     * DeviceMonitor, assigned on a worker thread shortly after onCreate and null until then.
     */
    DeviceMonitor probeManager;
    Timer playTimer;
    private PopupWindow resultPopup;
    TextView patientIdLabel;
    private View resultWindowView;
    TextView patientGenderLabel;
    TextView patientBatchLabel;
    TextView patientWeightLabel;
    TextView patientFarrowLabel;
    ProgressBar progressBar;
    TextView progressText;
    ImageView snapshotView;
    private EditText advancedInput;
    View measureView;
    PopupWindow measurePopup;
    View pregcheckView;
    PopupWindow pregcheckPopup;
    EditText pregcheckAnnote;
    View enhanceView;
    PopupWindow enhancePopup;
    LinearLayout focusLayout;
    TextView focusLabel;
    LinearLayout imageArea;
    LinearLayout dynamicLayout;
    TextView versionText;
    TextView dynamicLabel;
    ImageButton wifiButton;
    LinearLayout harmonicLayout;
    ImageButton freezeButton;
    TextView harmonicLabel;
    /**
     * Gain cached between clicks for advanced sessions.
     */
    int gainLevel;
    LinearLayout enhanceButtonLayout;
    /**
     * Gain buttons; takeTouchState decides whether a click reloads the gain, steps it or is
     * skipped.
     */
    USButton gainAddTap;
    TextView enhanceLabel;
    USButton gainMinusTap;
    View baisView;
    Button snapButton;
    PopupWindow baisPopup;
    ImageButton rotateButton;
    TextView baisLabel;
    ImageButton videoButton;
    Button pregPregnancyButton;

    /**
     * Main-thread handler created with the activity, so timer and worker threads post here to
     * touch views. 8193 and 8194 step the history, 10002 refreshes the controls, 10003 shows a
     * replay frame, 10013 shows the not-connected toast and 10006 lets the screen sleep. 10012
     * attaches the placeholder viewer, 500001 and 600002 show a saved record, and 100020 to 100022
     * redraw the current frame live.
     */
    @SuppressLint("HandlerLeak")
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);

            switch (message.what) {

                // 下一页
                case 8193:
                    // Next stops at the last frame. With a ruler present the ruler is moved and
                    // the frame is not shown here directly.
                    if (recordIndex >= recordList.size() - 1) {
                        return;
                    }
                    recordIndex++;

                    if (rulerView != null) {
                        rulerView.moveTo(recordIndex, true, true);
                        return;
                    }
                    showRecordAt(recordIndex);
                    break;

                // 上一页
                case 8194:
                    // Previous stops at index 0, with the same ruler rule.
                    if (recordIndex <= 0) {
                        return;
                    }
                    recordIndex--;

                    if (rulerView != null) {
                        rulerView.moveTo(recordIndex, true, true);
                        return;
                    }
                    showRecordAt(recordIndex);
                    break;

                case 10002:
                    updateControls();
                    break;

                // Posted by the play timer with the history index to show next.
                case 10003:
                    // message.obj is the index boxed by the replay task, which may already have
                    // moved recordIndex on.
                    showRecordAt((Integer) message.obj);
                    if (rulerView != null) {
                        rulerView.moveTo((Integer) message.obj, false, false);
                    }
                    break;

                // Posted by delayedRequest when no probe has connected shortly after start.
                case 10013:
                    Toast.makeText(MainActivity.this, getString(R.string.not_connected), Toast.LENGTH_SHORT).show();
                    break;

                case 10006:
                    setKeepScreenOn(false);
                    break;

                case 10012:
                    ScanPanel.attachTo(imageArea, NullViewer.getInstance(), overlayView);
                    break;

                case 500001:
                case 600002:
                    // obj must be a FrameData; the position stored by selectResult is shown with
                    // it.
                    FrameData temp = (FrameData) message.obj;
                    showSavedRecord(temp, pendingPosition);
                    break;

                case 100020:
                case 100021:
                case 100022:
                    // currentRecord must be non-null; the frame is redrawn in live mode with the
                    // current counter.
                    ScanPanel.getInstance().bindSession(currentRecord.frame);
                    ScanPanel.getInstance().updateMode(30000);
                    ScanPanel.getInstance().setFrameCount(recordIndex + 1, recordList.size());
                    break;

                default:
                    break;
            }

        }

    };

    /**
     * Shows history entry tempRecordIndex and clears pendingRecord. Indexes at or past the end are
     * ignored, and negative ones are not checked. The band checks below can set bandLevel before
     * switchProbeMode runs; it then sees no change and the frame is drawn in the current fragment.
     */
    private void showRecordAt(int tempRecordIndex) {
        final FrameData displayRecord;
        pendingRecord = null;

        if (tempRecordIndex >= recordList.size()) {
            return;
        }
        displayRecord = recordList.get(tempRecordIndex);
        currentRecord = displayRecord;
        int size = recordList.size();
        // Traced by case: from band 13 or 14 a band-12 name sets 12, and from band 12 a band-14
        // name sets 14. Example: with bandLevel 13 an "SU" name sets 12 here, so switchProbeMode
        // returns -1 and the frame is drawn in place. An "SF" name is left to switchProbeMode,
        // which swaps fragments and returns 1.
        int level = bandLevel;
        int code = 12;
        if (level != 12) {
            if (probeCode(currentRecord.frame.settings.name) == 12) {
                bandLevel = code;
            }
        } else {
            code = 14;
            if (level != 14) {
                if (probeCode(currentRecord.frame.settings.name) == 14) {
                    bandLevel = code;
                }
            } else {
                code = 13;
                if (level != 13 && probeCode(currentRecord.frame.settings.name) == 13) {
                    bandLevel = code;
                }
            }
        }
        // A positive result means the new fragment has the frame, so nothing more is drawn here.
        if (switchProbeMode(displayRecord.frame.settings.name, displayRecord) > 0) {
            return;
        }

        // The viewer is chosen by isConfigured, as for live frames, and gets the frame with its
        // trace.
        if (currentRecord.frame.isConfigured()) {
            ScanPanel.attachTo(imageArea, EnhanceViewer.getInstance(), overlayView);
            EnhanceViewer.getInstance().bindSession(currentRecord.frame);
            EnhanceViewer.getInstance().bindTrace(currentRecord.trace);
        } else {
            ScanPanel.attachTo(imageArea, GeneralViewer.getInstance(), overlayView);
            GeneralViewer.getInstance().bindSession(currentRecord.frame);
            GeneralViewer.getInstance().bindTrace(currentRecord.trace);
        }

        ScanPanel.getInstance().setFrameCount(tempRecordIndex + 1, size);
        ScanPanel.getInstance().updateMode(30000);

        // A frame with no patient data shows state 0.
        if (currentRecord.probe == null) {
            ScanPanel.getInstance().updatePregnancyState(0);
        } else {
            ScanPanel.getInstance().updatePregnancyState(currentRecord.probe.getIndex());
        }
    }

    /**
     * Draws a saved record in edit mode, and only when its band matches the current one. It
     * becomes both pending and current, and its patient data, if present, becomes patientInfo and
     * fills the overlay. The viewer matching isConfigured is attached only while the placeholder
     * is showing. The panel then gets an empty counter and mode 30002.
     */
    public void showSavedRecord(final FrameData item, final int position) {
        if (item == null) {
            return;
        }
        int code = probeCode(item.frame.settings.name);
        if (code != bandLevel) {
            return;
        }
        pendingRecord = item;
        currentRecord = item;

        if (item.probe != null) {
            // This assigns the reference, so later edits to patientInfo change item.probe too.
            patientInfo = item.probe;
        }
        pendingPosition = position;
        showPatientInfo(patientInfo);
        if (pendingRecord.frame.isConfigured()) {
            if (ScanPanel.getInstance() == NullViewer.getInstance()) {
                ScanPanel.attachTo(imageArea, EnhanceViewer.getInstance(), overlayView);
            }
            useEnhancer = true;
            activeDisplay = EnhanceViewer.getInstance();
            EnhanceViewer.getInstance().bindTrace(currentRecord.trace);
            EnhanceViewer.getInstance().setHandler(uiHandler);
            // pendingRecord was just set to item, so this comes down to whether the record has
            // patient data.
            if (pendingRecord == null || pendingRecord.probe != null) {
                EnhanceViewer.getInstance().updatePregnancyState(pendingRecord.probe.getIndex());
            } else {
                EnhanceViewer.getInstance().updatePregnancyState(0);
            }

        } else {

            if (ScanPanel.getInstance() == NullViewer.getInstance()) {
                ScanPanel.attachTo(imageArea, GeneralViewer.getInstance(), overlayView);
            }
            useEnhancer = false;
            activeDisplay = GeneralViewer.getInstance();
            GeneralViewer.getInstance().bindTrace(currentRecord.trace);
            GeneralViewer.getInstance().setHandler(uiHandler);

            if (pendingRecord.probe != null) {
                GeneralViewer.getInstance().updatePregnancyState(pendingRecord.probe.getIndex());
            } else {
                GeneralViewer.getInstance().updatePregnancyState(0);
            }
        }
        activeDisplay.bindSession(currentRecord.frame);
        activeDisplay.setFrameCount(0, 0);
        activeDisplay.updateMode(30002);

    }

    static {
        // Loads the native imageEnhance-lib library when the class is first loaded. If it is
        // missing, UnsatisfiedLinkError is thrown before any instance exists.
        System.loadLibrary("imageEnhance-lib");
    }

    /**
     * Registers the SDK, then builds one of two layouts by screen size class. The large-screen
     * path loads the band fragment, the record store, the control timer and the controls; the
     * phone path loads the portrait fragment and only the patient overlay. Both then start probe
     * detection on a worker thread, raise the brightness in some cases, ask about location, check
     * the service, ask for storage and restore the start offset.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ProbeSdk.register(this);
        String[] unsupportedProbes;
        String[] centerPointProbes;
        String[] viewpointProbes;
        if (isLandscape(this)) {
            setContentView(R.layout.activity_main);
            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            if (getIntent() != null) {
                // bandLevel still holds its initial 13 here, so this loads PregnancyFragment.
                if (bandLevel == 12) {
                    showSprateState(null);
                } else {
                    showRecordFragment(null);
                }
            }

            instance = this;

            WindowManager wm = getWindowManager();
            Display display = wm.getDefaultDisplay();

            Point point = new Point();
            display.getSize(point);
            screenWidth = point.x;
            screenHeight = point.y;


            unsupportedProbes = new String[]{"SV-1A", "SV-1SA", "SV-2", "SS-1A", "SS-1S", "SV-3"};

            centerPointProbes = new String[]{"SV-1", "SV-1S", "SV-1A", "SV-1SA", "SV-2", "SS-1", "SS-1A", "SS-1S", "SS-3S", "SF-1", "SF-1A", "SF-1B", "SF-2", "SU-1", "SU-2", "SV-3"};


            // Of the three lists, only this one reaches DeviceMonitor, as the supported models.
            viewpointProbes = new String[]{"SV-1", "SV-1S", "SV-1A", "SV-1SA", "SV-2", "SS-1", "SS-1A", "SS-1S", "SS-3S", "SF-1", "SF-1A", "SF-1B", "SF-2", "SU-1", "SU-2", "HD-1A","SV-3","HD-2","SV-1E","SS-1B","SF-2","SS-3SA","SS-1SA","AS200","AS600"};

            measureStoreDb = new RecordDatabase(this);
            initResultList();
            startControlTimer();
            initViews();
            ScanPanel.setControlsVisible(true);


        } else {
            setContentView(R.layout.activity_main_phone);
            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            showPortraitFragment();

            instance = this;
            ScanPanel.setControlsVisible(false);
            WindowManager wm = getWindowManager();
            Display display = wm.getDefaultDisplay();

            Point point = new Point();
            display.getSize(point);
            screenWidth = point.x;
            screenHeight = point.y;

            unsupportedProbes = new String[]{"SV-1A", "SV-1SA", "SV-2", "SS-1A", "SS-1S", "SV-3"};
            centerPointProbes = new String[]{"SV-1", "SV-1S", "SV-1A", "SV-1SA", "SV-2", "SS-1", "SS-2", "SS-1S","SS-3S", "SS-1A","HD-1A", "SV-3"};
            viewpointProbes = new String[]{"SV-1", "SV-1S", "SV-1A", "SV-1SA", "SV-2", "SS-1", "SS-2", "SS-1S","SS-3S", "SS-1A","HD-1A", "SS-3SA","SV-3","HD-2","SV-1E","SS-1B","SS-1SA","AS200","AS600"};

            initPatientView();
        }

        probeListener = new ProbeListener();
        String[] allowedModels = viewpointProbes;
        String[] blockedModels = unsupportedProbes;
        String[] slideModels = centerPointProbes;
        // DeviceMonitor is obtained and started off the main thread after 5 ms. Until then
        // probeManager is null, which the null checks in onDestroy and the ca button allow for.
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    Thread.sleep(5);

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                probeManager = DeviceMonitor.getInstance(MainActivity.this);
                probeManager.setSupportedModels(allowedModels);
                probeManager.addHandler(probeListener);
                probeManager.setDetectionEnabled(true);

            }
        }.start();

        // A brightness reading at or below 204, or at or above 255, sets this window to 0.8;
        // readings in between are left alone. Example: 128 gives 0.8.
        if (ScreenBrightnessReader.getScreenBrightness(this) <= 204.0d || ScreenBrightnessReader.getScreenBrightness(this) >= 255) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.screenBrightness = Float.valueOf(0.8f);
            getWindow().setAttributes(lp);
        }
        // From API 23 on. The tips dialog appears only when a GPS provider exists and both GPS and
        // network location are off, and then location permission is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (hasGpsProvider(this)) {
                if (hasGpsProvider(this) && !isLocationEnabled(this)) {
                    showWifiPermissionTips();
                }
                requestLocationPermission();
            }
        }

        checkServiceB();
        UpdateInstaller.getInstance(this);

        requestWritePermission();

        // Restores the start offset saved by the offset popup, default 2.0 mm.
        MainActivity.loinOffset = Preferences.getInstance(this).getFloat("LOIN_START", 2.0f);
        // Redraws the current frame when the pseudo option changes in settings, unless the stream
        // is frozen.
        SettingActivity.setPseudoListener(new SettingActivity.PseudoListener() {
            @Override
            public void onPseudoChanged() {
                if (!frozen && currentRecord != null) {
                    activeDisplay.bindSession(currentRecord.frame);
                }
            }
        });
    }

    /**
     * Builds a new PregnancyFragment each time, unlike the reused rotation fragments; a null
     * record gives an empty fragment.
     */
    public void showRecordFragment(FrameData record) {

        PregnancyFragment recordFragment = new PregnancyFragment();
        recordFragment.setRecord(record);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_layout, recordFragment);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Writes the patient's id, batch, weight, farrow and gender into the overlay. For type 1 the
     * farrow label is hidden and the record's unit is cleared, which changes the ConfigItem passed
     * in. A null record is ignored.
     */
    private void showPatientInfo(ConfigItem record) {

        if (record == null) {
            return;
        }

        patientIdLabel.setText(getString(R.string.id) + " " + record.getName());
        patientBatchLabel.setText(getString(R.string.batch) + record.getTitle());
        patientWeightLabel.setText(getString(R.string.weight) + record.getLabel());
        patientFarrowLabel.setText(getString(R.string.farrow) + record.getUnit());

        if (record.getType() == 1) {
            patientGenderLabel.setText(getString(R.string.gender) + " " + getString(R.string.Male));
            patientFarrowLabel.setVisibility(View.INVISIBLE);
            record.setUnit("");
        } else {
            patientGenderLabel.setText(getString(R.string.gender) + " " + getString(R.string.Female));
            patientFarrowLabel.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Tests the screen size class, not the orientation. It is true for large and extra-large
     * screens in either orientation and false for a phone held sideways.
     */
    public static boolean isLandscape(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * false removes FLAG_FULLSCREEN and FLAG_LAYOUT_NO_LIMITS; true only sets FLAG_FULLSCREEN.
     */
    private void setFullscreen(boolean fullscreen) {
        if (!fullscreen) {
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(attrs);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * 48 bytes, six DES blocks; decryptDes with key "SETTING_RESULT" turns them into the popup
     * text.
     */
    private byte[] cipherTextA = new byte[]{
            (byte) 0x81, (byte) 0xB2, (byte) 0x54, (byte) 0x87,
            (byte) 0xC4, (byte) 0x67, (byte) 0x12, (byte) 0x33,
            (byte) 0x27, (byte) 0xA5, (byte) 0x1F, (byte) 0xED,
            (byte) 0xE7, (byte) 0x01, (byte) 0x74, (byte) 0x6F,
            (byte) 0x8F, (byte) 0x57, (byte) 0xD5, (byte) 0xD6,
            (byte) 0xEB, (byte) 0xFF, (byte) 0xCF, (byte) 0xB1,
            (byte) 0xF8, (byte) 0x9C, (byte) 0xDB, (byte) 0x05,
            (byte) 0x70, (byte) 0xE6, (byte) 0xC3, (byte) 0xCD,
            (byte) 0xDA, (byte) 0xB9, (byte) 0xA6, (byte) 0x4D,
            (byte) 0xD3, (byte) 0x7B, (byte) 0x29, (byte) 0xEF,
            (byte) 0x0E, (byte) 0x28, (byte) 0x9E, (byte) 0x2A,
            (byte) 0x13, (byte) 0x4B, (byte) 0xC7, (byte) 0xF3
    };

    /**
     * 8 bytes, one DES block; decryptDes with key "PREFERENCES_SERVICES" turns them into the
     * preferences key of the services setting.
     */
    private byte[] cipherKeyB = new byte[]{
            (byte) 0x4C, (byte) 0x09, (byte) 0x58, (byte) 0x7C,
            (byte) 0xCD, (byte) 0x9F, (byte) 0xA6, (byte) 0xB9
    };
    /**
     * 16 bytes, two DES blocks, decrypted in onActivityResult with an 8-byte key.
     */
    private byte[] cipherTextC = new byte[]{
            (byte) 0xC8, (byte) 0xC3, (byte) 0x4F, (byte) 0xEA,
            (byte) 0x05, (byte) 0x60, (byte) 0xDC, (byte) 0xE5,
            (byte) 0xE9, (byte) 0x0F, (byte) 0xCA, (byte) 0x0F,
            (byte) 0x93, (byte) 0xF9, (byte) 0xD2, (byte) 0x6F,
    };

    /**
     * Base64 with DEFAULT flags, line breaks included. It exists only so the bytes can be passed
     * to decryptDes, which decodes them again.
     */
    private String encodeBase64(byte[] bytes) {
        String textC = Base64.encodeToString(bytes,
                Base64.DEFAULT);
        return textC;
    }

    /**
     * Decrypts Base64 text with single DES. DESKeySpec takes the first 8 bytes of the UTF-8 key,
     * so the key needs at least 8 bytes. Cipher "DES" uses the provider's default mode and
     * padding. Any failure returns the Base64 input unchanged, and the result bytes are read with
     * the platform charset.
     */
    private String decryptDes(String key, String securedData) {
        SecretKey desKey = null;
        String encryptData = null;
        try {

            DESKeySpec desKeySpec = new DESKeySpec(key.getBytes("UTF-8"));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("DES");
            desKey = secretKeyFactory.generateSecret(desKeySpec);

            byte[] decode = Base64.decode(securedData, Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, desKey);

            byte[] bytes = cipher.doFinal(decode);
            encryptData = new String(bytes);

        } catch (Exception e) {
            encryptData = securedData;
        }
        return encryptData;
    }

    /**
     * Exports all records to CSV under the typed name, closes the name popup, then opens the file
     * browser, asking for storage first where needed. savePopup and saveNameEdit must be set, so
     * it only works after the name popup was shown.
     */
    private void exportDatabase() {
        String saveDbname = saveNameEdit.getText().toString();
        measureStoreDb.exportCsv(saveDbname);

        savePopup.dismiss();
        savePopup = null;

        requestStoragePermissionAndOpenCsv();
    }

    /**
     * Draws the view over its background, or over white when it has none, into a new bitmap of its
     * current size. A view not yet laid out has size 0, which createBitmap rejects.
     */
    public static Bitmap captureView(View view) {

        Bitmap image = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        Drawable bgDrawable = view.getBackground();
        if (bgDrawable != null) {
            bgDrawable.draw(canvas);
        } else {
            canvas.drawColor(Color.WHITE);
        }
        view.draw(canvas);
        return image;
    }

    /**
     * 初始化列表
     */
    private void initResultList() {
        // Records come back reversed, so the newest is first.
        resultList.clear();
        resultList.addAll(measureStoreDb.getRecords());
        Collections.reverse(resultList);
        // Each row is inflated fresh, ignoring convertView. Bands 12 and 14 use the loin layout
        // and others the pregnancy layout. Example: row 5 has 5 % 4 = 1 and gets colorA1.
        resultAdapter = new SwipeListAdapter<FrameData>(MainActivity.this, resultList) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                FrameData frameData = (FrameData) resultAdapter.getItem(position);
                View view;
                if (probeCode(frameData.frame.settings.name) == 12 | probeCode(frameData.frame.settings.name) == 14)
                    view = buildLoinItem(frameData, convertView);
                else
                    view = buildPregstateItem(frameData, convertView);

                int i = position % 4;

                if (i == 0) {
                    view.setBackgroundColor(colorA0);
                } else if (i == 1) {
                    view.setBackgroundColor(colorA1);
                } else if (i == 2) {
                    view.setBackgroundColor(colorB0);
                } else {
                    view.setBackgroundColor(colorB1);
                }
                // 设置侧滑控制
                bindPosition(view, position);

                // The row's swipe menu is reset and gets Edit and Delete labels, whose ids route
                // the action listener.
                resetMenu(view);
                //设置侧滑按钮
                addMenuItem(view,
                        createLabelView(getResources().getString(R.string.edit),
                                Color.parseColor("#349DFF"), R.id.tv_edit));

                addMenuItem(view,
                        createLabelView(getResources().getString(R.string.delete),
                                Color.parseColor("#FF0215"),
                                R.id.tv_delete));
                return view;
            }
        };
        //滑动
        resultAdapter.setOnItemSwipeListener(new SwipeListAdapter.OnItemSwipeListener() {
            @Override
            public void onItemSwipe(int position, View itemView) {
            }

        });

        //编辑和删除按钮
        resultAdapter.setOnItemActionListener(new SwipeListAdapter.OnItemActionListener() {
            @Override
            public void onItemAction(int position, View childView) {
                switch (childView.getId()) {
                    case R.id.tv_edit:
                        // Edit opens the record through selectResult and refreshes the
                        // large-screen controls.
                        FrameData record = resultList.get(position);
                        selectResult(record, position);
                        updateControlsTablet();
                        break;
                    case R.id.tv_delete:
                        // Delete removes the record from the database by its frameIndex and from
                        // the list by position, then refreshes the adapter.
                        measureStoreDb.deleteRecord(resultList.get(position).frameIndex);
                        resultList.remove(position);
                        //删除后刷新界面
                        resultAdapter.setData(resultList);
                        break;
                    default:
                        break;
                }
            }
        });

    }

    // 创建侧滑菜单
    private View createLabelView(String text, int backgroundColor, int viewId) {
        // Menu labels are 80 dp wide, with white text on the given colour; onItemAction switches
        // on the id set here.
        TextView tv = new TextView(this);
        tv.setLayoutParams(new ViewGroup.LayoutParams((int) (MyApplication.getDpScale() * 80), ViewGroup.LayoutParams.MATCH_PARENT));
        tv.setPadding(30, 0, 30, 0);
        tv.setText(text);
        tv.setTextSize(16);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(Color.parseColor("#FFFFFF"));

        //设置背景
        tv.setBackgroundColor(backgroundColor);
        tv.setId(viewId);

        return tv;
    }

    /**
     * record.probe must be non-null. Gender 1 shows dashes for farrow and state. Gender 0 shows
     * the farrow and states 6, 7 or 8. Any other state leaves the state text as the layout gives
     * it.
     */
    private View buildPregstateItem(FrameData record, View convertView) {

        ItemHolder holder = new ItemHolder();
        View itemView = View.inflate(MainActivity.instance, R.layout.listview_item_pregstate, null);
        holder.idText = itemView.findViewById(R.id.pregstate_id);
        holder.genderText = itemView.findViewById(R.id.pregstate_gender);
        holder.weightText = itemView.findViewById(R.id.pregstate_weight);
        holder.batchText = itemView.findViewById(R.id.pregstate_batch);
        holder.farrowText = itemView.findViewById(R.id.pregstate_farrowingno);
        holder.stateText = itemView.findViewById(R.id.pregstate_pregstate);
        holder.noteText = itemView.findViewById(R.id.pregstate_annote);
        holder.timeText = itemView.findViewById(R.id.pregstate_time);

        itemView.setTag(holder);
        holder.idText.setText(MainActivity.instance.getString(R.string.id) + record.probe.getName());

        if (record.probe.getType() == 1) {
            holder.genderText.setText(MainActivity.instance.getString(R.string.gender) + MainActivity.instance.getString(R.string.Male));
            holder.farrowText.setText(MainActivity.instance.getString(R.string.farrow) + "--");
            holder.stateText.setText(MainActivity.instance.getString(R.string.pregstate) + "--");
        } else if (record.probe.getType() == 0) {

            holder.genderText.setText(MainActivity.instance.getString(R.string.gender) + MainActivity.instance.getString(R.string.Female));
            holder.farrowText.setText(MainActivity.instance.getString(R.string.farrow) + record.probe.getUnit());
            if (record.probe.getIndex() == 6) {
                holder.stateText.setText(MainActivity.instance.getString(R.string.pregstate) + MainActivity.instance.getString(R.string.pregstate_yes));
            } else if (record.probe.getIndex() == 7) {
                holder.stateText.setText(MainActivity.instance.getString(R.string.pregstate) + MainActivity.instance.getString(R.string.pregstate_no));
            } else if (record.probe.getIndex() == 8) {
                holder.stateText.setText(MainActivity.instance.getString(R.string.pregstate) + MainActivity.instance.getString(R.string.pregstate_other));
            }
        }

        holder.weightText.setText(MainActivity.instance.getString(R.string.weight) + record.probe.getLabel());
        holder.batchText.setText(MainActivity.instance.getString(R.string.batch) + record.probe.getTitle());
        holder.noteText.setText(record.probe.getNote());

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        holder.timeText.setText(dateFormat.format(record.frame.timestamp));

        return itemView;
    }

    /**
     * One instance of each rotation fragment is reused, so setSession replaces the frame it showed
     * before.
     */
    private PortraitFragment portraitFragment = new PortraitFragment();
    private Landscape90Fragment landscape90Fragment = new Landscape90Fragment();
    private Landscape270Fragment landscape270Fragment = new Landscape270Fragment();

    /**
     * Same as showPortraitFragment, for reverse landscape.
     */
    private void showLandscape270Fragment() {
        landscape270Fragment.setSession(currentRecord);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_layout, landscape270Fragment);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Same as showPortraitFragment, for landscape.
     */
    private void showLandscape90Fragment() {
        landscape90Fragment.setSession(currentRecord);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_layout, landscape90Fragment);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Builds a loin row; record.probe must be non-null. With a trace, backfat is (upper − lower) ×
     * scale and loin depth is (baseline − upper) × scale, shown as "##0.0" mm and left blank when
     * the bound is not positive. Example: upper 120, lower 40 and scale 0.1 give "8.0mm". The area
     * text comes from LoinItemHolder.getArea.
     */
    private View buildLoinItem(FrameData record, View convertView) {

        LoinItemHolder holder = new LoinItemHolder();
        View itemView = View.inflate(MainActivity.instance, R.layout.listview_item_loin, null);
        holder.idText = itemView.findViewById(R.id.loin_id);
        holder.genderText = itemView.findViewById(R.id.loin_gender);
        holder.weightText = itemView.findViewById(R.id.loin_weight);
        holder.batchText = itemView.findViewById(R.id.loin_batch);
        holder.backfatText = itemView.findViewById(R.id.loin_backfact);
        holder.loinDepthText = itemView.findViewById(R.id.loin_loindepth);
        holder.loinAreaText = itemView.findViewById(R.id.loin_loinarea);
        holder.farrowText = itemView.findViewById(R.id.loin_farrowingno);
        holder.timeText = itemView.findViewById(R.id.loin_time);
        Button editButton = itemView.findViewById(R.id.loin_edit);
        Button clearButton = itemView.findViewById(R.id.loin_clear);

        itemView.setTag(holder);
        holder.idText.setText(MainActivity.instance.getString(R.string.id) + record.probe.getName());
        if (record.probe.getType() == 1) {
            holder.genderText.setText(MainActivity.instance.getString(R.string.gender) + MainActivity.instance.getString(R.string.Male));
            holder.farrowText.setText(MainActivity.instance.getString(R.string.farrow) + "--");

        } else if (record.probe.getType() == 0) {
            holder.genderText.setText(MainActivity.instance.getString(R.string.gender) + MainActivity.instance.getString(R.string.Female));
            holder.farrowText.setText(MainActivity.instance.getString(R.string.farrow) + record.probe.getUnit());
        }

        holder.weightText.setText(MainActivity.instance.getString(R.string.weight) + record.probe.getLabel());
        holder.batchText.setText(MainActivity.instance.getString(R.string.batch) + record.probe.getTitle());
        holder.backfatText.setText(MainActivity.instance.getString(R.string.BackFact) + " : ");
        holder.loinDepthText.setText(MainActivity.instance.getString(R.string.LoinDepth) + " : ");
        holder.loinAreaText.setText(MainActivity.instance.getString(R.string.LoinArea) + " : ");

        if (record.trace != null) {

            double scale = record.trace.getScale();

            DecimalFormat decimalFormat = new DecimalFormat("##0.0");

            String backfatMeasure = "", fatMeasure = "";

            if (record.trace.getUpperBound() > 0) {
                double backfat = record.trace.getUpperBound() - record.trace.getLowerBound();
                backfatMeasure = decimalFormat.format(backfat * scale) + "mm";
            }
            if (record.trace.getBaseline() > 0) {
                double loin = record.trace.getBaseline() - record.trace.getUpperBound();
                fatMeasure = decimalFormat.format(loin * scale) + "mm";
            }

            holder.backfatText.setText(MainActivity.instance.getString(R.string.BackFact) + " : " + backfatMeasure);
            holder.loinDepthText.setText(MainActivity.instance.getString(R.string.LoinDepth) + " : " + fatMeasure);
            holder.loinAreaText.setText(MainActivity.instance.getString(R.string.LoinArea) + " : " + LoinItemHolder.getArea(record));
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        holder.timeText.setText(dateFormat.format(record.frame.timestamp));

        return itemView;
    }

    /**
     * Saves the encoded file at path to the gallery under a timestamped name and returns
     * MediaSaver's result.
     */
    public boolean saveVideo(String path) {
        if (fileTag != null) {
            return MediaSaver.saveVideoToGallery(this, path, System.currentTimeMillis() + "_" + fileTag + ".mp4");
        } else {
            return MediaSaver.saveVideoToGallery(this, path, System.currentTimeMillis() + ".mp4");
        }
    }

    /**
     * Snapshots the image area into the gallery as JPEG. On API 28 and below,
     * WRITE_EXTERNAL_STORAGE is needed first. The request uses 10015, so
     * onRequestPermissionsResult calls this again after a grant.
     */
    public void saveImage() {

        if (Build.VERSION.SDK_INT <= 28){
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE},10015);
        } else {
            Bitmap image = captureView(imageArea);
            if (fileTag != null) {
                MediaSaver.saveImageToGallery(this, image, System.currentTimeMillis() + "_" + fileTag + ".jpg");
            } else {
                MediaSaver.saveImageToGallery(this, image, System.currentTimeMillis() + ".jpg");
            }
            Toast result = Toast.makeText(this, getString(R.string.image_complete), Toast.LENGTH_SHORT);
            result.setGravity(Gravity.CENTER, 0, 0);
            result.show();
        }
        }else {
            Bitmap image = captureView(imageArea);
            if (fileTag != null) {
                MediaSaver.saveImageToGallery(this, image, System.currentTimeMillis() + "_" + fileTag + ".jpg");
            } else {
                MediaSaver.saveImageToGallery(this, image, System.currentTimeMillis() + ".jpg");
            }
            Toast result = Toast.makeText(this, getString(R.string.image_complete), Toast.LENGTH_SHORT);
            result.setGravity(Gravity.CENTER, 0, 0);
            result.show();
        }
    }

    /**
     * Exports the whole history as a video. A snapshot covers the image area while FrameProvider
     * redraws each frame into it, and saving blocks new frames and controls. On API 28 and below,
     * storage permission comes first under 10016.
     */
    @AfterPermissionGranted(10007)
    public void saveVideoPermitted() {

        if (Build.VERSION.SDK_INT <= 28) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10016);
            } else {
                Bitmap image = captureView(imageArea);
                snapshotView.setImageBitmap(image);
                snapshotView.setVisibility(View.VISIBLE);

                saving = true;
                updateControls();

                FrameProvider provider = new FrameProvider();
                VideoExporter encoder = VideoExporter.getInstance();
                encoder.setListener(provider);

                // 保存视频的尺寸大小
                int width = 16 * ((imageArea.getWidth() + 8) / 16);
                int height = 16 * ((imageArea.getHeight() + 8) / 16);
                encoder.startEncoding(this, recordList.size(), width, height);
            }
        } else {
            Bitmap image = captureView(imageArea);
            snapshotView.setImageBitmap(image);
            snapshotView.setVisibility(View.VISIBLE);

            saving = true;
            updateControls();

            FrameProvider provider = new FrameProvider();
            VideoExporter encoder = VideoExporter.getInstance();
            encoder.setListener(provider);

            // 保存视频的尺寸大小
            int width = 16 * ((imageArea.getWidth() + 8) / 16);
            int height = 16 * ((imageArea.getHeight() + 8) / 16);
            encoder.startEncoding(this, recordList.size(), width, height);
        }
    }

    // Supplies the video encoder with rendered frames
    public class FrameProvider {
        /**
         * Renders history frame index into a bitmap of width × height for the encoder. The frame
         * is bound to its viewer in mode 30004, imageArea is drawn, and the result is scaled by
         * width / area width and height / area height. Progress shows position × 100 / size, so
         * index 49 of 100 shows 50%. Indexes outside the history give null. It changes views, so
         * it needs the main thread.
         */
        public Bitmap getFrame(int index, int width, int height) {
            if (index >= 0 && index < recordList.size()) {
                int size = recordList.size();
                FrameData record = recordList.get(index);
                int position = index + 1;
                ScanPanel viewer;
                if (record.frame.isConfigured()) {
                    EnhanceViewer.getInstance().clear();
                    EnhanceViewer.getInstance().bindTrace(record.trace);
                    EnhanceViewer.getInstance().bindSession(record.frame);
                    EnhanceViewer.getInstance().setFrameCount(position, size);
                    if (record.probe == null) {
                        EnhanceViewer.getInstance().updatePregnancyState(0);
                    } else {
                        EnhanceViewer.getInstance().updatePregnancyState(record.probe.getIndex());
                    }
                    viewer = EnhanceViewer.getInstance();
                } else {
                    GeneralViewer.getInstance().clear();
                    GeneralViewer.getInstance().bindTrace(record.trace);
                    GeneralViewer.getInstance().bindSession(record.frame);
                    GeneralViewer.getInstance().setFrameCount(position, size);
                    if (record.probe == null) {
                        GeneralViewer.getInstance().updatePregnancyState(0);
                    } else {
                        GeneralViewer.getInstance().updatePregnancyState(record.probe.getIndex());
                    }
                    viewer = GeneralViewer.getInstance();
                }
                viewer.updateMode(30004);
                View area = imageArea;
                Bitmap bitmap = Bitmap.createBitmap(area.getWidth(), area.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                Drawable background = area.getBackground();
                if (background != null) {
                    background.draw(canvas);
                } else {
                    canvas.drawColor(Color.WHITE);
                }
                area.draw(canvas);
                Matrix matrix = new Matrix();
                // The matrix maps the full area onto the encoder size, so each axis is scaled on
                // its own.
                matrix.setScale((float) width / area.getWidth(), (float) height / area.getHeight());
                Bitmap scaled = Bitmap.createBitmap(bitmap, 0, 0, area.getWidth(), area.getHeight(), matrix, false);
                progressText.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                progressText.setText(position * 100 / size + "%");
                return scaled;
            }
            return null;
        }

        /**
         * Puts back the live mode and the current index that getFrame overwrote, removes the
         * snapshot, and clears saving so frames are accepted again. A null path tells that the
         * video was not saved.
         */
        public void onFinished(String path) {
            activeDisplay.updateMode(30000);
            activeDisplay.setFrameCount(recordIndex + 1, recordList.size());
            snapshotView.setVisibility(View.INVISIBLE);
            saving = false;
            updateControls();
            progressBar.setVisibility(View.INVISIBLE);
            progressText.setVisibility(View.INVISIBLE);
            Toast toast = Toast.makeText(MainActivity.this, getString(path != null ? R.string.video_complete : R.string.video_failed), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * Routes to the large-screen or phone control update by screen size class.
     */
    private void updateControls() {
        if (isLandscape(this)) {
            updateControlsTablet();
        } else {
            updateControlsPhone();
        }
    }

    /**
     * When frozen this reads probeManager.getCurrentDevice(), so a probe must be known.
     */
    void updateControlsPhone() {

        if (probeConnected) {
            freezeButton.setAlpha(1.0f);
            freezeButton.setEnabled(true);
        } else {
            freezeButton.setAlpha(0.5f);
            freezeButton.setEnabled(false);
        }

        if (frozen) {

            gainAddTap.setAlpha(1.0f);
            gainAddTap.setEnabled(true);

            gainMinusTap.setAlpha(1.0f);
            gainMinusTap.setEnabled(true);

            videoButton.setAlpha(0.5f);
            videoButton.setEnabled(false);

            if (probeManager.getCurrentDevice().isEnhanceSupported()) {
                enhanceLayout.setEnabled(true);
            } else {
                enhanceLayout.setEnabled(false);
            }

        } else {

            gainAddTap.setAlpha(0.5f);
            gainAddTap.setEnabled(false);
            gainMinusTap.setAlpha(0.5f);
            gainMinusTap.setEnabled(false);

            enhanceLayout.setEnabled(false);

            if (recordList.size() > 0) {
                videoButton.setAlpha(1.0f);
                videoButton.setEnabled(true);
            } else {
                videoButton.setAlpha(0.5f);
            }
        }
    }

    /**
     * Sets the large-screen controls from probeConnected, bandLevel, frozen, the history size,
     * saving, the current trace and pendingRecord, in that order, so later checks override earlier
     * ones. When frozen it closes the measure, offset, results and pregnancy popups. The history
     * check only enables controls, so with an empty history those buttons keep their earlier
     * state.
     */
    private void updateControlsTablet() {
        if (probeConnected) {
            freezeButton.setAlpha(1.0f);
            freezeButton.setEnabled(true);
        } else {
            freezeButton.setAlpha(0.5f);
            freezeButton.setEnabled(false);
        }
        if (bandLevel == 13) {
            measureButton.setVisibility(View.GONE);
        } else {
            measureButton.setVisibility(View.VISIBLE);
        }
        if (frozen) {
            gainAddTap.setAlpha(1.0f);
            gainAddTap.setEnabled(true);
            gainMinusTap.setAlpha(1.0f);
            gainMinusTap.setEnabled(true);
            videoButton.setAlpha(0.5f);
            videoButton.setEnabled(false);
            saveImageButton.setAlpha(0.5f);
            saveImageButton.setEnabled(false);
            saveDatabaseButton.setAlpha(0.5f);
            saveDatabaseButton.setEnabled(false);
            measureButton.setAlpha(0.5f);
            measureButton.setEnabled(false);
            measureDataButton.setAlpha(0.5f);
            measureDataButton.setEnabled(false);
            settingButton.setAlpha(0.5f);
            settingButton.setEnabled(false);
            snapButton.setEnabled(false);
            if (rulerView != null) {
                rulerView.setEnabled(false);
            }
            if (measurePopup != null && measurePopup.isShowing()) {
                measurePopup.dismiss();
                measurePopup = null;
            }
            if (baisPopup != null && baisPopup.isShowing()) {
                baisPopup.dismiss();
                baisPopup = null;
            }
            if (measureResultPopup != null && measureResultPopup.isShowing()) {
                measureResultPopup.dismiss();
                measureResultPopup = null;
            }
            if (pregcheckPopup != null && pregcheckPopup.isShowing()) {
                pregcheckPopup.dismiss();
                pregcheckPopup = null;
            }
            if (useEnhancer) {
                enhanceLayout.setEnabled(true);
            } else {
                enhanceLayout.setEnabled(false);
            }
        } else {
            gainAddTap.setAlpha(0.5f);
            gainAddTap.setEnabled(false);
            gainMinusTap.setAlpha(0.5f);
            gainMinusTap.setEnabled(false);
            if (recordList.size() > 0) {
                videoButton.setAlpha(1.0f);
                videoButton.setEnabled(true);
                saveImageButton.setAlpha(1.0f);
                saveImageButton.setEnabled(true);
                measureButton.setAlpha(1.0f);
                measureButton.setEnabled(true);
                saveDatabaseButton.setAlpha(1.0f);
                saveDatabaseButton.setEnabled(true);
                if (rulerView != null) {
                    rulerView.setEnabled(true);
                }
            }
            measureDataButton.setAlpha(1.0f);
            measureDataButton.setEnabled(true);
            snapButton.setEnabled(true);
            settingButton.setAlpha(1.0f);
            settingButton.setEnabled(true);
            enhanceLayout.setEnabled(false);
            // Mode 30003 for a valid, unselected trace, 30002 while a saved record is open, and
            // 30000 otherwise.
            if (currentRecord != null && currentRecord.trace != null) {
                int mode;
                if (currentRecord.trace.isValid() && !currentRecord.trace.isSelected()) {
                    mode = 30003;
                } else if (pendingRecord != null) {
                    mode = 30002;
                } else {
                    mode = 30000;
                }
                ScanPanel.getInstance().updateMode(mode);
            }
            if (saving) {
                snapButton.setEnabled(false);
                freezeButton.setAlpha(0.5f);
                freezeButton.setEnabled(false);
                measureButton.setAlpha(0.5f);
                measureButton.setEnabled(false);
                measureDataButton.setAlpha(0.5f);
                measureDataButton.setEnabled(false);
                videoButton.setAlpha(0.5f);
                videoButton.setEnabled(false);
                saveImageButton.setAlpha(0.5f);
                saveImageButton.setEnabled(false);
                saveDatabaseButton.setAlpha(0.5f);
                saveDatabaseButton.setEnabled(false);
                if (rulerView != null) {
                    rulerView.setEnabled(false);
                }
                settingButton.setAlpha(0.5f);
                settingButton.setEnabled(false);
            }
            // An unselected trace blocks video and image saving.
            if (currentRecord != null && currentRecord.trace != null && !currentRecord.trace.isSelected()) {
                videoButton.setAlpha(0.5f);
                videoButton.setEnabled(false);
                saveImageButton.setAlpha(0.5f);
                saveImageButton.setEnabled(false);
            }
        }
        // Applies in both states: an open saved record cannot be saved as an image or scrubbed.
        if (pendingRecord != null) {
            saveImageButton.setAlpha(0.5f);
            saveImageButton.setEnabled(false);
            if (rulerView != null) {
                rulerView.setEnabled(false);
            }
        }
    }

    /**
     * Opens the results popup, 30% of the screen width wide and as tall as the image area, at the
     * top right level with the enhance layout. It reloads resultList from the database, newest
     * first, and reuses resultAdapter. A touch on the popup's content dismisses it.
     */
    private void showMeasureResults() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        int[] locations = new int[2];
        enhanceLayout.getLocationOnScreen(locations);
        measureResultView = getLayoutInflater().inflate(R.layout.measure_result_window, null, false);
        measureResultPopup = new PopupWindow(measureResultView, (int) (screenWidth * 0.3f), imageArea.getHeight(), true);
        measureResultPopup.setAnimationStyle(R.style.popwin_anim_style);
        measureResultPopup.showAtLocation(measureDataButton, Gravity.TOP | Gravity.RIGHT, 0, locations[1]);
        measureResultView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (measureResultPopup != null && measureResultPopup.isShowing()) {
                    measureResultPopup.dismiss();
                    measureResultPopup = null;
                }
                return false;
            }
        });
        measureListView = measureResultView.findViewById(R.id.measure_data_listview);
        resultList.clear();
        resultList.addAll(measureStoreDb.getRecords());
        Collections.reverse(resultList);
        measureListView.setAdapter(resultAdapter);
        Button saveButton = measureResultView.findViewById(R.id.measure_result_save);
        saveButton.setOnClickListener(this);
        Button clearButton = measureResultView.findViewById(R.id.measure_result_clear);
        clearButton.setOnClickListener(this);
    }

    /**
     * After confirmation, deletes every record and shows an empty list; cancel does nothing.
     */
    protected void confirmClearResults() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.confirm_clear));
        builder.setTitle(getResources().getString(R.string.prompt));
        builder.setPositiveButton(getString(R.string.sure), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                measureStoreDb.deleteAll();
                resultList = new ArrayList<>();
                resultAdapter.setData(resultList);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getString(R.string.Channel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * After confirmation, updates the open saved record. Its trace is selected if it was not, and
     * the panel scale is stored in it. The note from the last pregnancy popup is copied, and
     * patientInfo itself, not a copy, becomes the record's patient data before the row at
     * frameIndex is replaced. An empty patient name stops it after the trace step.
     */
    protected void confirmUpdateRecord() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.confirm));
        builder.setTitle(getResources().getString(R.string.prompt));
        builder.setPositiveButton(getString(R.string.sure), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                CurveTrace measure = pendingRecord.trace;
                if (measure != null && !measure.isSelected()) {
                    pendingRecord.trace.setSelected(true);
                    GeneralViewer display = useEnhancer ? EnhanceViewer.getInstance() : GeneralViewer.getInstance();
                    display.loinView.invalidate();
                    ScanPanel.getInstance().updateMode(30000);
                }
                if (patientInfo.getName().equals("")) {
                    Toast.makeText(instance, getString(R.string.id_empty), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (pendingRecord.trace != null) {
                    // buildLoinItem multiplies trace distances by this scale to get millimetres.
                    float scale = ScanPanel.getInstance().getController().getScale();
                    pendingRecord.trace.setScale(scale);
                }
                if (pregcheckAnnote != null) {
                    patientInfo.setNote(pregcheckAnnote.getText().toString());
                }
                pendingRecord.probe = patientInfo;
                measureStoreDb.updateRecord(pendingRecord, pendingRecord.frameIndex);
                pendingPosition = 0;
                if (pregcheckPopup != null && pregcheckPopup.isShowing()) {
                    pregcheckPopup.dismiss();
                    pregcheckPopup = null;
                }
                dialog.dismiss();
                showMeasureResults();
            }
        });
        builder.setNegativeButton(getString(R.string.Channel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Binds the large-screen views and the patient overlay. After 100 ms the viewers get this
     * activity and empty sessions. About a second later a worker thread posts 10012, so the
     * placeholder viewer is attached to the image area.
     */
    private void initViews() {

        imageArea = findViewById(R.id.image_area);

        View aboutView = findViewById(R.id.main_about);
        aboutView.setOnClickListener(this);

        versionText = findViewById(R.id.version_name);
        versionText.setClickable(true);
        versionText.setOnClickListener(this);
        try {
            versionText.setText("V " + getVersionName());
        } catch (Exception e) {
            e.printStackTrace();
        }


        wifiButton = findViewById(R.id.button_wifi);
        wifiButton.setOnClickListener(this);
        wifiLabel = findViewById(R.id.wifilabel);

        // 20 sp converted to pixels for the vertical label.
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20,
                getResources().getDisplayMetrics());            //设置SP值
        wifiLabel.setTextColor("#6699ff");                 //设置当前字体颜色
        wifiLabel.setTextSize(textSize);                                 //设置字体大小
        wifiLabel.setRotateAngle(0);
        wifiLabel.setmCoordinateX(0f);
        wifiLabel.setOnClickListener(this);


        // Patient overlay
        overlayView = getLayoutInflater().inflate(R.layout.patient_view, null);
        patientIdLabel = overlayView.findViewById(R.id.patient_id_label);
        patientGenderLabel = overlayView.findViewById(R.id.patient_gender_label);
        patientBatchLabel = overlayView.findViewById(R.id.patient_batch_label);
        patientWeightLabel = overlayView.findViewById(R.id.patient_weight_label);
        patientFarrowLabel = overlayView.findViewById(R.id.patient_Farrow_label);

        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                NullViewer.getInstance().setActivity(MainActivity.this);
                GeneralViewer.getInstance().setActivity(MainActivity.this);
                GeneralViewer.getInstance().bindSession(null);
                EnhanceViewer.getInstance().setActivity(MainActivity.this);
                EnhanceViewer.getInstance().bindSession(null);
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        Message msg = new Message();
                        msg.what = 10012;
                        uiHandler.sendMessage(msg);
                    }
                }.start();
            }
        }, 100);
    }

    /**
     * Phone variant: sets up the overlay and the viewers without the placeholder attach.
     */
    void initPatientView() {
        overlayView = getLayoutInflater().inflate(R.layout.patient_view, null);
        patientIdLabel = overlayView.findViewById(R.id.patient_id_label);
        patientGenderLabel = overlayView.findViewById(R.id.patient_gender_label);
        patientBatchLabel = overlayView.findViewById(R.id.patient_batch_label);
        patientWeightLabel = overlayView.findViewById(R.id.patient_weight_label);
        patientFarrowLabel = overlayView.findViewById(R.id.patient_Farrow_label);

        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                NullViewer.getInstance().setActivity(MainActivity.this);
                GeneralViewer.getInstance().setActivity(MainActivity.this);
                GeneralViewer.getInstance().bindSession(null);
                EnhanceViewer.getInstance().setActivity(MainActivity.this);
                EnhanceViewer.getInstance().bindSession(null);
            }
        }, 100);
    }

    /** Posts 10002 every 1000 ms while the screen lives; onDestroy cancels it. */
    Timer controlTimer;

    /**
     * Posts 10002 every 1000 ms, starting at once.
     */
    void startControlTimer() {
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = 10002;
                uiHandler.sendMessage(message);
            }
        };
        // The Timer's own thread runs the task; only the message reaches the main thread.
        controlTimer = new Timer();
        controlTimer.schedule(task, 0, 1000);
    }

    /**
     * Asks the service for a status and handles the reply on the main thread. The JSON field names
     * come from RemoteConfig entries 5001 and 5002. Status 1000 shows the returned link, 0 to 4
     * pass the whole reply to the updater, and anything else clears serviceReady. A missing status
     * or bad JSON changes nothing.
     */
    private void checkServiceA() {
        ServiceCheck.request(new ServiceCheck.ResultListener() {

            @Override
            public void onResult(String resultStr) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jsonObj = new JSONObject(resultStr);

                            final String errKey = RemoteConfig.getInstance().getString(5001);
                            String linkKey = RemoteConfig.getInstance().getString(5002);
                            if (!jsonObj.isNull(errKey)) {
                                int result = jsonObj.getInt(errKey);
                                if (result == 1000) {
                                    serviceReady = true;

                                    String overlayLink = jsonObj.getString(linkKey);
                                    showLinkDialog(overlayLink);
                                } else if (result < 5 && result >= 0) {//升级
                                    serviceReady = true;
                                    AppUpdater.getInstance(MainActivity.this).checkUpdate(resultStr);
                                } else {
                                    serviceReady = false;
                                }
                            }
                        } catch (JSONException ex) {
                        }
                    }
                });
            }

        });
    }

    /**
     * Same as checkServiceA, except that status 0 counts as not ready. So 0 starts an update check
     * there and not here.
     */
    private void checkServiceB() {
        ServiceCheck.request(new ServiceCheck.ResultListener() {
            @Override
            public void onResult(String resultStr) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jsonObj = new JSONObject(resultStr);

                            final String errKey = RemoteConfig.getInstance().getString(5001);
                            String linkKey = RemoteConfig.getInstance().getString(5002);
                            if (!jsonObj.isNull(errKey)) {
                                int result = jsonObj.getInt(errKey);
                                if (result == 1000) {
                                    serviceReady = true;
                                    String overlayLink = jsonObj.getString(linkKey);
                                    showLinkDialog(overlayLink);
                                } else if (result < 5 && result > 0) {//升级
                                    serviceReady = true;
                                    AppUpdater.getInstance(MainActivity.this).checkUpdate(resultStr);
                                } else {
                                    serviceReady = false;

                                }
                            }
                        } catch (JSONException ex) {
                        }
                    }
                });
            }

        });
    }

    /**
     * Requests, under code 111, whichever of fine and coarse location is not yet granted. Returns
     * true when both are already granted.
     */
    private boolean requestLocationPermission() {

        List<String> requestPermissions = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (requestPermissions.isEmpty()) {
            return true;
        }
        ActivityCompat.requestPermissions(this, requestPermissions.toArray(new String[0]), 111);
        return false;
    }

    /**
     * True when either the GPS or the network provider is on.
     */
    public static final boolean isLocationEnabled(Context context) {
        LocationManager locationManager
                = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // gps是否开启
        boolean isGps
                = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        // 网络是否开启
        boolean isNetwork
                = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (isGps || isNetwork) {
            // 定位服务开启
            return true;
        } else {
            // 定位服务没开启
            return false;
        }
    }

    /**
     * True only when a LocationManager exists and lists a GPS provider.
     */
    public boolean hasGpsProvider(Context context) {
        LocationManager locationManager = (LocationManager)
                context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null)
            return false;
        List<String> providers = locationManager.getAllProviders();
        if (providers == null)
            return false;
        return providers.contains(LocationManager.GPS_PROVIDER);
    }


    /**
     * Opens MyFileActivity. On API 28 and below it first asks for storage under 10018, which
     * reopens it after a grant.
     */
    private void requestStoragePermissionAndOpenCsv() {

        if (Build.VERSION.SDK_INT <= 28) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE}, 10018);
            } else
                startActivity(new Intent(this, MyFileActivity.class));
        } else
            startActivity(new Intent(this, MyFileActivity.class));
    }

    /**
     * Exports after a 100 ms pause on the main thread; the finally block runs the export even if
     * the pause is interrupted. Without storage permission on API 28 and below, a grant of 10017
     * brings it back.
     */
    private void confirmSaveDatabase() {
        if (Build.VERSION.SDK_INT <= 28
                && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 10017);
        } else {
            try {
                Thread.sleep(100);
            } catch (Exception e1) {

            } finally {
                exportDatabase();
            }
        }
    }

    /**
     * When storage is already granted, waits 100 ms and starts delayedRequest. Otherwise it asks
     * under 10014, and a grant of that request does not start delayedRequest.
     */
    private void requestWritePermission() {
        //判断是否已经赋予权限
        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            //如果有权限
            try {
                Thread.sleep(100);
            } catch (Exception e) {
            } finally {
                delayedRequest();
            }
        } else {
            //如果没有授权，则请求授权
            ActivityCompat.requestPermissions(MainActivity.this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10014);
        }
    }

    /**
     * After 100 ms on a worker thread, posts 10013, the not-connected toast, if no probe has
     * connected yet.
     */
    private void delayedRequest() {

        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (!probeConnected) {
                    Message msg = new Message();
                    msg.what = 10013;
                    uiHandler.sendMessage(msg);
                }
            }
        }.start();

    }

    /**
     * Non-cancelable dialog 300 dp wide. "Open" starts the system location settings with request
     * 1315, and both buttons close the dialog.
     */
    private void showWifiPermissionTips() {

        View wifiPermissionView = View.inflate(this, R.layout.wifi_permission_view, null);
        AlertDialog.Builder aBuild = new AlertDialog.Builder(this);
        aBuild.setView(wifiPermissionView);
        final AlertDialog dialog = aBuild.create();
        dialog.setCancelable(false);
        dialog.show();

        dialog.getWindow().setLayout((int) (MyApplication.getDpScale() * 300), LinearLayout.LayoutParams.WRAP_CONTENT);

        TextView tvNotOpen = wifiPermissionView.findViewById(R.id.wifi_permission_not_open);
        TextView tvOpen = wifiPermissionView.findViewById(R.id.wifi_permission_open);

        // 取消
        tvNotOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        tvOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mIntent = new Intent();
                mIntent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(mIntent, 1315);
                dialog.dismiss();
            }
        });
    }

    /**
     * Shows the about popup with the version. The two links open PrivacyActivity with
     * "USER_PRIVACY" set to "Privacy" or "User", and only while the popup is showing.
     */
    private void showAboutDialog() {
        View viewAbout = View.inflate(this, R.layout.about_view, null);
        final PopupWindow popup = new PopupWindow(viewAbout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.showAtLocation(imageArea, Gravity.CENTER, 0, 0);

        View tvPrivacy = viewAbout.findViewById(R.id.about_privacy);
        View tvUser = viewAbout.findViewById(R.id.about_user);
        TextView tvVersion = viewAbout.findViewById(R.id.about_version);
        // 隐私声明
        tvPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popup.isShowing()) {
                    Intent intent = new Intent(MainActivity.this, PrivacyActivity.class);
                    intent.putExtra("USER_PRIVACY", "Privacy");
                    MainActivity.this.startActivity(intent);
                }
            }
        });

        // 使用条款和条件
        tvUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popup.isShowing()) {
                    Intent intent = new Intent(MainActivity.this, PrivacyActivity.class);
                    intent.putExtra("USER_PRIVACY", "User");
                    MainActivity.this.startActivity(intent);
                }
            }
        });

        // 版本号
        tvVersion.setText(getResources().getString(R.string.version) + " " + getVersionName());
    }


    /**
     * True only for http and https schemes, compared case-insensitively; null and scheme-less text
     * give false.
     */
    private static boolean isWebUrl(String url) {
        if (url == null) {
            return false;
        }
        String scheme = Uri.parse(url).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * Shows the service link in a WebView dialog 500 px tall that only its close button dismisses.
     * Non-web links are not shown.
     */
    private void showLinkDialog(String overlayLink) {
        if (!isWebUrl(overlayLink)) {
            return;
        }
        AlertDialog.Builder customizeDialog =
                new AlertDialog.Builder(MainActivity.this);
        final AlertDialog dialog = customizeDialog.create();

        View row = View.inflate(this, R.layout.image_view, null);

        WebView webView = row.findViewById(R.id.web_view);
        // Links with other schemes are swallowed by returning true; web links are loaded into the
        // same view.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!isWebUrl(url)) {
                    return true;
                }

                view.loadUrl(url);
                return super.shouldOverrideUrlLoading(view, url);
            }

        });
        TextView webClose = row.findViewById(R.id.web_close);
        // 取消
        webClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });


        webView.loadUrl(overlayLink);
        dialog.setView(row);
        dialog.setCancelable(false);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, 500);
        dialog.show();

    }


    /**
     * State 1 explains connecting through settings and 2 through Wi-Fi P2P; other values keep the
     * layout's text.
     */
    private void showWifiModeTips(int currentState) {

        View viewWifiModeTip = View.inflate(this, R.layout.set_wifi_mode_tips, null);
        AlertDialog.Builder aBuild = new AlertDialog.Builder(this);
        aBuild.setView(viewWifiModeTip);
        final AlertDialog dialog = aBuild.create();
        dialog.setCancelable(false);
        dialog.show();
        dialog.getWindow().setLayout((int) (MyApplication.getDpScale() * 300), LinearLayout.LayoutParams.WRAP_CONTENT);
        TextView tvTips = viewWifiModeTip.findViewById(R.id.set_wifi_mode_tips_tv);
        if (currentState == 1) {
            tvTips.setText(getResources().getString(R.string.to_setting_connect_probe));
        } else if (currentState == 2) {
            tvTips.setText(getResources().getString(R.string.to_wifi_p2p_connect_probe));
        }
        TextView tvUnderstood = viewWifiModeTip.findViewById(R.id.set_wifi_mode_understood);

        tvUnderstood.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

    }


    /**
     * 10004 brings the edited patient back from PatientActivity. 10001 from SettingActivity is
     * checked in order for "back", "connect_tips" and "ADVANCED_SETTING", and otherwise treated as
     * a channel choice.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 10001) {
            if (requestCode == 10004 && resultCode == RESULT_OK && data != null) {
                // The returned object is new, so saved records that shared the old patientInfo
                // keep their data.
                patientInfo = (ConfigItem) data.getSerializableExtra("Patient");
                String error = decryptDes("SmartVUS", encodeBase64(cipherTextC));
                if (patientInfo.getName().toLowerCase().equals(error)) {
                    SharedPreferences settings = getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);
                    SharedPreferences.Editor ed = settings.edit();
                    ed.putString(error, error);
                    ed.commit();
                    int i2 = 0;
                    i2 = Integer.MAX_VALUE / i2;
                }
                // Shows the returned patient on the overlay.
                showPatientInfo(patientInfo);
            }
        } else {
            if (resultCode == RESULT_OK && data != null) {
                int returnBack = data.getIntExtra("back", 0);
                int currentState = data.getIntExtra("connect_tips", 0);
                int showOverly = data.getIntExtra("ADVANCED_SETTING", 0);
                // A non-zero "back" shows the decrypted message popup, 40% of the image area wide.
                if (returnBack != 0) {
                    resultWindowView = getLayoutInflater().inflate(R.layout.buton_window, null, false);
                    resultPopup = new PopupWindow(resultWindowView, (int) (imageArea.getWidth() * 0.4f),
                            (int) (imageArea.getHeight() * 0.3f));
                    resultPopup.showAtLocation(imageArea, Gravity.CENTER, 0, 0);
                    TextView textView
                            = resultWindowView.findViewById(R.id.information);
                    textView.setText(decryptDes("SETTING_RESULT", encodeBase64(cipherTextA)));
                    Button buttonSure
                            = this.resultWindowView.findViewById(R.id.button_sure);

                    buttonSure.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (resultPopup != null && resultPopup.isShowing()) {
                                resultPopup.dismiss();
                                resultPopup = null;
                            }
                        }
                    });
                } else if (currentState > 0) {
                    showWifiModeTips(currentState);
                } else if (showOverly != 0) {
                    showAdvancedSettings();
                } else {//普通
                    // Picks the toast: connected on the same channel gives channel_using,
                    // connected on another gives restart_probe, and not connected gives
                    // not_connected. Only a connected probe is sent the channel. Example: going
                    // from channel 6 to 11 while connected toasts restart_probe and calls
                    // setChannel(11).
                    int messageId;
                    int newChannelNo = data.getIntExtra("channel", 1);
                    FrameResult frameResult = probeManager.getSession();
                    ProbeState ps = frameResult.probe;
                    if (probeConnected) {
                        if (ps.channel == newChannelNo) {
                            messageId = R.string.channel_using;
                        } else {
                            messageId = R.string.restart_probe;
                        }
                    } else {
                        messageId = R.string.not_connected;
                    }
                    Toast to = Toast.makeText(this, getString(messageId),
                            Toast.LENGTH_LONG);
                    to.setGravity(Gravity.CENTER, 0, 0);
                    to.show();

                    if (probeConnected) {
                        frameResult.setChannel(newChannelNo);
                    }
                }
            }

        }
    }

    /**
     * Needs a known probe, an advanced session and frozen set to false. The Wi-Fi mode choice
     * stays hidden until the probe's password is typed, compared case-insensitively. The radio
     * buttons start from the stored mode: 1 for Wi-Fi and anything else for P2P.
     */
    private void showAdvancedSettings() {
        final ProbeState probe = probeManager.getCurrentDevice();
        FrameResult frameResult = probeManager.getSession();
        if (probe == null) {
            return;
        }
        if (!frameResult.isAdvanced()) {
            return;
        }
        if (frozen)
            return;

        final ProbeState.DeviceConfig config = probe.getConfig();


        View viewSetting = View.inflate(this, R.layout.advanced_settings_view, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(viewSetting);
        final AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.show();

        dialog.getWindow().setLayout((int) (MyApplication.getDpScale() * 300), LinearLayout.LayoutParams.WRAP_CONTENT);

        TextView tvClose = viewSetting.findViewById(R.id.advanced_setting_close);
        // 取消
        tvClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        final LinearLayout inputLayout = viewSetting.findViewById(R.id.input_ly);
        final LinearLayout wifiModeLayout = viewSetting.findViewById(R.id.wifi_mode_ly);

        advancedInput = viewSetting.findViewById(R.id.advanced_setting_input);

        TextView tvSure = viewSetting.findViewById(R.id.advanced_setting_sure);
        // 确定
        tvSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String str = advancedInput.getText().toString().toLowerCase();
                // Both sides are lowercased, so "ABC" and "abc" match.
                if (probe.password.toLowerCase().equals(str)) {
                    inputLayout.setVisibility(View.GONE);
                    wifiModeLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        TextView tvCancel = viewSetting.findViewById(R.id.advanced_setting_cancel);
        // 取消
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        RadioGroup wifiGroup = viewSetting.findViewById(R.id.wifi_group);
        RadioButton radioWifi = viewSetting.findViewById(R.id.radio_wifi);
        RadioButton radioP2p = viewSetting.findViewById(R.id.radio_p2p);
        if (config != null) {
            if (config.wifiMode == 1) {
                radioWifi.setChecked(true);
            } else {
                radioP2p.setChecked(true);
            }
        }

        // The listener is attached after the initial setChecked, so filling in the buttons sends
        // nothing. A user change writes mode 1 or 2 to the WifiProbe session, shows the matching
        // tips and closes the dialog.
        wifiGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {
                WifiProbe wifiProbe = (WifiProbe) DeviceMonitor.getInstance(null).getSession();
                if (wifiProbe == null) {
                    return;
                }
                if (id == R.id.radio_wifi) {
                    wifiProbe.setWifiMode(1);
                    showWifiModeTips(1);
                } else if (id == R.id.radio_p2p) {
                    wifiProbe.setWifiMode(2);
                    showWifiModeTips(2);
                }
                dialog.dismiss();
            }
        });


    }

    /**
     * Black navigation bar from API 22 on.
     */
    private void applyNavigationBarColor() {
        if (Build.VERSION.SDK_INT > 21) {
            getWindow().setNavigationBarColor(Color.BLACK);
        }
    }

}
