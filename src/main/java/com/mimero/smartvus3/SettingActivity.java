/*
 * Settings screen that reads the current session and device from DeviceMonitor and builds a
 * channel wheel, a pseudo-color toggle, a motor switch and offset controls, then reports choices
 * back through setResult. Tapping the select view returns the wheel's channel under "channel". The
 * advanced view and a hidden tap sequence return "ADVANCED_SETTING" or "back" instead. The
 * pseudo-color level lives in ProbeRenderer, and the static listener is told of each change. The
 * offset is kept in MainActivity.loinOffset and saved under "LOIN_START".
 */
package com.mimero.smartvus3;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import app.core.DeviceMonitor;
import app.core.FrameResult;
import app.core.Preferences;
import app.core.ProbeRenderer;
import app.core.ProbeState;
import app.core.RawFrameProbe;
import app.core.WifiProbe;

import com.mimero.smartvus.cn.R;

import java.util.ArrayList;
import java.util.Date;

public class SettingActivity extends Activity implements View.OnClickListener {

    public interface PseudoListener {
        void onPseudoChanged();
    }

    /**
     * Static, so one listener is shared by every instance and outlives the activity;
     * setPseudoListener replaces any earlier one, and null means nobody is notified.
     */
    private static PseudoListener pseudoListener;
    private TextView closeView;
    private TextView selectView;
    private LoopView wheelView;
    private Switch motorSwitch;

    private LinearLayout motorLayout;

    private ArrayList<String> channelList;

    private Switch pseudoSwitch;
    private Button pseudoButton;
    /**
     * Level that turning the switch on applies; it is reset to 1 whenever pseudo-color is off, so
     * re-enabling never starts at 0.
     */
    private int pseudoIndex = 1;
    private boolean pseudoEnabled = false;

    /**
     * Starts as the incoming channel number, then becomes the wheel index in wifi mode 2 or the
     * 1-based list position in 5G mode.
     */
    private int channel;
    private boolean is5G;

    /**
     * Returned as the "channel" result: the channel the wheel opened on, unless the wheel reports
     * a selection.
     */
    private int selectedChannel = 1;
    /**
     * Counts set-label taps that each arrive within 300 ms of the previous one; a slower tap
     * resets it.
     */
    private int setLabelCount = 0;
    private Date setLabelDate;
    private Date wifiChannelDate;
    /**
     * Set once six quick set-label taps are counted, and stays true until the activity is
     * destroyed.
     */
    private boolean showTag = false;
    private TextView offsetTV;

    private int wifiChannelCount = 0;

    /**
     * Maps the letter after "CHANNEL " to a channel number: B gives 13, C gives 1, D gives 6, and
     * anything else, including A, gives 40.
     */
    private int fromChannel(String cf) {
        if (cf.equals("B")) return 13;
        if (cf.equals("C")) return 1;
        if (cf.equals("D")) return 6;
        return 40;
    }

    /**
     * Inverse of fromChannel as a wheel index: 13, 1 and 6 give 1 to 3, and any other number, e.g.
     * 40, gives 0, the "CHANNEL A" row.
     */
    private int channelIndex(int ch) {
        if (ch == 13) return 1;
        if (ch == 1) return 2;
        if (ch == 6) return 3;
        return 0;
    }

    /**
     * Level 0 and any value outside 1 to 7 give the gray name, which is what the button shows
     * while pseudo-color is off.
     */
    private String getPseudoName(int idx) {
        switch (idx) {
            case 1:
                return getResources().getString(R.string.pseudo_red);
            case 2:
                return getResources().getString(R.string.pseudo_green);
            case 3:
                return getResources().getString(R.string.pseudo_blue);
            case 4:
                return getResources().getString(R.string.pseudo_yellow);
            case 5:
                return getResources().getString(R.string.pseudo_purple);
            case 6:
                return getResources().getString(R.string.pseudo_rainbow);
            case 7:
                return getResources().getString(R.string.pseudo_metal);
            default:
                return getResources().getString(R.string.pseudo_gray);
        }
    }

    public static void setPseudoListener(PseudoListener listener) {
        pseudoListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        initViews();
    }

    /**
     * Needs DeviceMonitor to already hold a session and a current device, since neither is checked
     * for null before use.
     */
    void initViews() {
        FrameResult p = DeviceMonitor.getInstance(null).getSession();
        ProbeState deviceData = DeviceMonitor.getInstance(null).getCurrentDevice();
        ProbeState.DeviceConfig deviceSetup = deviceData.getConfig();

        closeView = findViewById(R.id.setting_close);
        closeView.setOnClickListener(this);
        selectView = findViewById(R.id.setting_select);
        selectView.setOnClickListener(this);
        wheelView = findViewById(R.id.setting_wheelview);
        findViewById(R.id.setting_set_label).setOnClickListener(this);
        findViewById(R.id.setting_wifi_channel).setOnClickListener(this);
        TextView advancedView = findViewById(R.id.setting_advanced);
        advancedView.setOnClickListener(this);

        // The advanced view shows only for advanced sessions whose device name doesn't start with
        // "SV-1E ".
        if (p.isAdvanced()) {
            if (deviceData.name.startsWith("SV-1E ")) {
                advancedView.setVisibility(View.GONE);
            } else {
                advancedView.setVisibility(View.VISIBLE);
            }
        } else {
            advancedView.setVisibility(View.GONE);
        }

        pseudoButton = findViewById(R.id.btn_pseudo);
        pseudoButton.setOnClickListener(this);

        pseudoSwitch = findViewById(R.id.switch_pseudo);
        // Attached before the setChecked calls below, so restoring a checked state (a real change
        // from unchecked) runs this listener and notifies pseudoListener.
        pseudoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                pseudoEnabled = isChecked;
                if (pseudoEnabled) {
                    pseudoButton.setAlpha(1.0f);
                    pseudoButton.setEnabled(true);
                    ProbeRenderer.setLevel(pseudoIndex);
                    pseudoButton.setText(getPseudoName(pseudoIndex));
                    if (pseudoListener != null) pseudoListener.onPseudoChanged();
                } else {
                    pseudoButton.setAlpha(0.5f);
                    pseudoButton.setEnabled(false);
                    ProbeRenderer.setLevel(0);
                    pseudoButton.setText(getPseudoName(0));
                    if (pseudoListener != null) pseudoListener.onPseudoChanged();
                    // Reset after the gray label is set, so the next switch-on starts at level 1.
                    pseudoIndex = 1;
                }
            }
        });

        // getPseudo keeps the real level for the label below, even when pseudoIndex is forced to
        // 1.
        int getPseudo = ProbeRenderer.getLevel();
        pseudoIndex = getPseudo;
        if (pseudoIndex > 0) {
            pseudoButton.setAlpha(1.0f);
            pseudoButton.setEnabled(true);
            pseudoSwitch.setChecked(true);
        } else {
            pseudoButton.setAlpha(0.5f);
            pseudoButton.setEnabled(false);
            pseudoSwitch.setChecked(false);
            pseudoIndex = 1;
        }

        String pa = getPseudoName(getPseudo);
        pseudoButton.setText(pa);

        // Caller supplies "channel" (default 1) and "is5g" (default false).
        channel = getIntent().getIntExtra("channel", 1);
        selectedChannel = channel;
        is5G = getIntent().getBooleanExtra("is5g", false);

        channelList = new ArrayList<String>();

        // Wifi mode 2 offers four lettered channels. E.g. incoming channel 6 maps to index 3,
        // "CHANNEL D"; picking "CHANNEL B" sets selectedChannel to 13.
        if (p.isAdvanced() && deviceSetup != null && deviceSetup.wifiMode == 2) {
            channelList.add("CHANNEL A");
            channelList.add("CHANNEL B");
            channelList.add("CHANNEL C");
            channelList.add("CHANNEL D");

            wheelView.setListener(new ItemSelectListener() {
                @Override
                public void onItemSelected(int item) {
                    String currentText = channelList.get(item);
                    String channelStr = currentText.substring(currentText.indexOf("CHANNEL ") + "CHANNEL ".length());

                    selectedChannel = fromChannel(channelStr);
                }
            });
            // channel is overwritten with the 0-based index, which both setChannelSelection and
            // setInitPosition then receive.
            channel = channelIndex(channel);
            wheelView.setItems(channelList);
            wheelView.setTextSize(18);
            wheelView.disableLoop();
            wheelView.setChannelSelection(false, channel);
            wheelView.setInitPosition(channel);
        } else {
            // The list order is: 36 only for advanced sessions, then the 5G channels when is5G,
            // then 2.4G 1 to 13. E.g. a plain 2.4G session with channel 6 has 13 rows, position 6,
            // start row 5.
            if (p.isAdvanced()) {
                channelList.add("5G CHANNEL 36");
            }

            if (is5G) {
                channelList.add("5G CHANNEL 40");
                channelList.add("5G CHANNEL 44");
                channelList.add("5G CHANNEL 48");

                channelList.add("5G CHANNEL 149");
                channelList.add("5G CHANNEL 153");
                channelList.add("5G CHANNEL 157");
                channelList.add("5G CHANNEL 161");
                channelList.add("5G CHANNEL 165");
            }
            for (int i = 1; i <= 13; i++)
                channelList.add("2.4G CHANNEL " + i);
            // The incoming channel number's 1-based list position is found by matching its " n"
            // suffix. For example, an extended probe with channel 149 matches index 4, giving 5.
            // With no match, the position is the raw number. Only in 5G mode does channel become
            // that position (setChannelSelection takes a position there and a number otherwise).
            int position = channel;
            for (int i = 0; i < channelList.size(); i++) {
                String cs = channelList.get(i);
                if (cs.endsWith(" " + channel)) {
                    position = i + 1;
                    break;
                }
            }
            if (is5G) {
                channel = position;
            }

            wheelView.setListener(new ItemSelectListener() {
                @Override
                public void onItemSelected(int item) {
                    String currentText = channelList.get(item);
                    String channelStr = currentText.substring(currentText.indexOf("CHANNEL ") + "CHANNEL ".length());
                    // Parses the number after "CHANNEL ", e.g. "5G CHANNEL 149" gives 149.
                    selectedChannel = Integer.parseInt(channelStr);
                }
            });
            wheelView.setItems(channelList);
            wheelView.setTextSize(18);
            wheelView.disableLoop();
            wheelView.setChannelSelection(is5G, channel);
            // position is 1-based here, unlike the mode 2 branch.
            wheelView.setInitPosition(position - 1);
        }

        // Motor Settings
        motorLayout = findViewById(R.id.motorle_ly);
        motorSwitch = findViewById(R.id.motor_switch);
                
        // These models must supply a WifiProbe, or the cast below throws ClassCastException.
        // The stored preference, which defaults to true, is pushed to the probe each time the
        // screen opens.
        if (deviceData.name.startsWith("SV-2 ")
        		|| deviceData.name.startsWith("SV-3 ")
        		|| deviceData.name.startsWith("HD-2 ")
        		) {
            motorLayout.setVisibility(LinearLayout.VISIBLE);
            boolean enabled = AppPrefs.getPrefs(this).getBoolean("enableMotorLE", true);
            ((WifiProbe) p).setMotorEnabled(enabled);
            motorSwitch.setChecked(enabled);
        } else {
            motorLayout.setVisibility(LinearLayout.GONE);
        }
        // Attached after the initial setChecked, so restoring the saved state neither writes the
        // preference nor calls the probe again.
        motorSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The session is fetched again at toggle time; advanced sessions are cast to
				// WifiProbe, others to RawFrameProbe, and the choice is saved synchronously with
				// commit.
				FrameResult p = DeviceMonitor.getInstance(null).getSession();
				if (p.isAdvanced()) {
					((WifiProbe)p).setMotorEnabled(isChecked);
				} else {
					((RawFrameProbe)DeviceMonitor.getInstance(null).getSession()).setMotorEnabled(isChecked);
				}
	            SharedPreferences prefs = AppPrefs.getPrefs(SettingActivity.this);
	            SharedPreferences.Editor editor = prefs.edit();
	            editor.putBoolean("enableMotorLE", isChecked);
	            editor.commit();
			}
		});

        
        offsetTV = findViewById(R.id.bais_label);
        offsetTV.setText(MainActivity.loinOffset + "mm");
        // The offset row shows only for probe codes 12 and 14, but its buttons are wired either
        // way.
        if(MainActivity.probeCode(deviceData.name) == 14 || MainActivity.probeCode(deviceData.name) == 12) {
            findViewById(R.id.bais_ly).setVisibility(View.VISIBLE);
        }
        else
            findViewById(R.id.bais_ly).setVisibility(View.GONE);
        ImageButton add_but = findViewById(R.id.bais_add);
        add_but.setOnClickListener(this);
        ImageButton subtract_but = findViewById(R.id.bais_lessen);
        subtract_but.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.setting_close:
                finish();
                break;
            case R.id.setting_select:
                // The launching intent is sent back as the result, so its own extras return
                // alongside the new key.
                Intent mIntent = getIntent();
                Bundle mBundle = new Bundle();
                mBundle.putInt("channel", selectedChannel);
                mIntent.putExtras(mBundle);
                setResult(RESULT_OK, mIntent);
                finish();
                break;
            case R.id.setting_set_label:
                // six quick taps here arm the hidden wifi-channel tap sequence
                if (setLabelDate == null) {
                    setLabelDate = new Date();
                    setLabelCount++;
                } else {
                    Date now = new Date();
                    long diff = now.getTime() - setLabelDate.getTime();
                    // A tap 300 ms or more after the last clears both the date and the count, so
                    // that tap isn't counted and the next one starts again at 1.
                    if (diff < 300) {
                        setLabelDate = now;
                        setLabelCount++;
                    } else {
                        setLabelDate = null;
                        setLabelCount = 0;
                    }
                }
                // showTag arms on exactly the sixth quick tap; further quick taps raise the count
                // past 6 but leave showTag set.
                if (setLabelCount == 6) {
                    showTag = true;
                }
                break;
            case R.id.setting_wifi_channel:
                if (wifiChannelDate == null) {
                    wifiChannelDate = new Date();
                    wifiChannelCount++;
                } else {
                    Date now = new Date();
                    long diff = now.getTime() - wifiChannelDate.getTime();
                    if (diff < 300) {
                        wifiChannelDate = now;
                        wifiChannelCount++;
                    } else {
                        wifiChannelDate = null;
                        wifiChannelCount = 0;
                    }
                }
                // Needs exactly six quick wifi-channel taps after showTag is set; six taps before
                // arming push the count past 6, so a reset by a slow tap is needed first.
                if (wifiChannelCount == 6 && showTag) {
                    Intent intent = getIntent();
                    Bundle bundle = new Bundle();
                    bundle.putInt("back", 6);
                    intent.putExtras(bundle);
                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;
            case R.id.setting_advanced:
                Intent pIntent = getIntent();
                Bundle pBundle = new Bundle();
                pBundle.putInt("ADVANCED_SETTING", 1);
                pIntent.putExtras(pBundle);
                setResult(RESULT_OK, pIntent);
                finish();
                break;
            case R.id.btn_pseudo:
                // Cycles 0 to 7 and wraps, e.g. 7 gives 0, the gray name. pseudoIndex and the
                // switch are not touched here.
                int next = (ProbeRenderer.getLevel() + 1) % 8;
                ProbeRenderer.setLevel(next);
                pseudoButton.setText(getPseudoName(next));
                if (pseudoListener != null) pseudoListener.onPseudoChanged();
                break;

            case R.id.bais_add:
                // Steps of 0.5 mm, clamped to 0 to 10 and saved at once; e.g. 9.5 plus two taps
                // gives 10.
                MainActivity.loinOffset = MainActivity.loinOffset + 0.5f;
                if(MainActivity.loinOffset > 10)
                    MainActivity.loinOffset = 10f;
                Preferences.getInstance(null).putFloat("LOIN_START",MainActivity.loinOffset);
                offsetTV.setText(MainActivity.loinOffset + "mm");
                break;
            case R.id.bais_lessen:
                MainActivity.loinOffset = MainActivity.loinOffset - 0.5f;
                if(MainActivity.loinOffset < 0)
                    MainActivity.loinOffset = 0f;
                Preferences.getInstance(null).putFloat("LOIN_START",MainActivity.loinOffset);
                offsetTV.setText(MainActivity.loinOffset + "mm");
                break;
        }
    }
}
