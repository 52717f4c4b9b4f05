/*
 * Works out which probe model is attached and broadcasts each change to registered Android
 * Handlers. A background scan thread polls once a second. It maps an attached USB device's vendor
 * and product ids to a model. With no USB device, it maps a name key to a model by prefix; the key
 * comes from UDP beacons on port 52012, or failing that from the Wi-Fi SSID. updateDevice swaps
 * the current device, restarts its session and sends message 8001, while the UDP listener thread
 * writes the key, password and config that the scan thread and updateDevice read. getInstance must
 * be called first with an Activity, because initialize casts the context and sets up registrars,
 * preferences, the crash handler and two reporting threads.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.renderscript.RenderScript;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import app.support.network.NetworkSignal;

/**
 * Monitors connected devices (USB and Wi-Fi) and dispatches notifications.
 */
public class DeviceMonitor {

    /**
     * Used for Wi-Fi and signal lookups; the scan thread's currentKey returns an empty key while
     * this is null.
     */
    protected Context context;
    /**
     * Non-null only while detection is enabled; setDetectionEnabled creates it and clears it.
     */
    private DeviceScanThread scanThread = null;
    /**
     * Replaced only by updateDevice, and sent as the obj of messages 8001 and 8002.
     */
    protected ProbeState currentDevice = null;
    /**
     * Built by parsePacket from a cmd-0 beacon, applied to the next device that updateDevice
     * starts, and reset to null when the device is dropped.
     */
    protected ProbeState.DeviceConfig deviceConfig = null;
    /**
     * Created from currentDevice in updateDevice; while it reports isActive, a null detection
     * result does not remove the device.
     */
    protected FrameResult session = null;
    /**
     * Every broadcast is copied to each entry; add, remove and dispatch all lock this monitor, so
     * the list is not changed mid-loop.
     */
    protected ArrayList<Handler> handlers;
    /**
     * Name key from the latest beacon. The UDP thread resets it to empty after more than 3 seconds
     * without packets, and while it is non-empty it wins over the SSID.
     */
    public String key = "";
    /**
     * Reset together with key when beacons stop for more than 3 seconds.
     */
    private String sessionId;
    /**
     * Whitelist checked by both factory methods; while it is null, neither creates any model.
     */
    protected String[] supportedModels = null;
    /**
     * Names compared against device.name in filterExcluded; null turns the filter off.
     */
    protected String[] excludedModels = null;
    /**
     * Set once a USB attachment has been handled, so that the scan thread runs exactly one removal
     * pass after the USB device is gone.
     */
    private boolean usbPresent = false;
    /** The probe's password as its beacon gives it; the new model takes it. */
    private String password = "";

    /**
     * Created once by getInstance, under the class lock.
     */
    private static DeviceMonitor instance = null;

    /**
     * Only stores the context and an empty handler list; the static initialize, run by
     * getInstance, does the app-wide setup.
     */
    protected DeviceMonitor(Context ctx) {
        context = ctx;
        handlers = new ArrayList<>();
    }

    /**
     * Decodes one beacon datagram. It needs at least 8 bytes and the 4-byte header; byte 7 selects
     * the command, and field offsets count from a 6-byte prefix. For cmd 0 the fields are 16 bytes
     * at 16, 32 and 48 and 32 bytes at 64, so 96 bytes are required. Frames that are short or have
     * a wrong header are ignored without touching state.
     */
    private void parsePacket(byte[] packet) {
        if (packet == null || packet.length < 8) {
            return;
        }
        if (packet[0]==0x55 && packet[1]==(byte)0xAA && packet[2]==(byte)0xFF && packet[3]==0) {
            // Masking makes the byte unsigned, so 0x80 compares as 128 and not as -128.
            int cmd = packet[7] & 0xFF;
            if (cmd == 0) {
                // 6 + 58 + 32 = 96 bytes covers the last field, the 32-byte key at bytes 64..95.
                if (packet.length < 6 + 58 + 32) {
                    return;
                }
                byte dest = packet[6 + 2];
                // Masked to 0..255 before it is stored as the config's sourceId.
                int src = packet[6 + 5] & 0xFF;
                byte roomCount = packet[6 + 5 + 1];

                // Each field is fixed-width and zero-padded; bytesToString drops the zeros, so
                // "ABC" followed by 13 zero bytes gives "ABC".
                byte[] buffer = new byte[16];
                System.arraycopy(packet, 6 + 10, buffer, 0, buffer.length);
                String ssid = bytesToString(buffer);

                buffer = new byte[16];
                System.arraycopy(packet, 6 + 26, buffer, 0, buffer.length);
                // Kept in the field until updateDevice copies it onto the next device it starts.
                password = bytesToString(buffer);

                buffer = new byte[16];
                System.arraycopy(packet, 6 + 42, buffer, 0, buffer.length);
                String server = bytesToString(buffer);

                buffer = new byte[32];
                System.arraycopy(packet, 6 + 58, buffer, 0, buffer.length);
                // The scan thread reads this through getKey; a new value triggers a
                // createDeviceFromName attempt on its next poll.
                key = bytesToString(buffer);

                // Each cmd-0 packet replaces the previous config; only sourceId is filled here.
                deviceConfig = new ProbeState.DeviceConfig();
                deviceConfig.sourceId = src;
            }
            else if (cmd == 0x80) {
                // 6 + 26 + 24 = 56 bytes covers the 24-byte key at bytes 32..55.
                if (packet.length < 6 + 26 + 24) {
                    return;
                }
                byte[] buffer = new byte[16];
                System.arraycopy(packet, 6 + 10, buffer, 0, buffer.length);
                String ssid = bytesToString(buffer);

                buffer = new byte[24];
                System.arraycopy(packet, 6 + 26, buffer, 0, buffer.length);
                // cmd 0x80 updates only the key, leaving password and deviceConfig as they were.
                key = bytesToString(buffer);
            }
        }
    }

    /**
     * Retrieve singleton instance.
     *
     * @param context context used for initialization
     * @return the shared monitor instance
     */
    public static synchronized DeviceMonitor getInstance(Context context) {
        // Only the first call with a non-null context creates and initializes the instance; later
        // contexts are ignored, and a null context before creation returns null. initialize runs
        // while the class lock is held.
        if (instance == null && context != null) {
            instance = new DeviceMonitor(context);
            initialize(context);
        }
        return instance;
    }

    /**
     * Each handler gets its own Message from obtainMessage, because one Message cannot sit in two
     * queues. Only what, obj and arg1 are copied.
     */
    private synchronized void dispatchMessage(Message message) {
        for (int i = 0; i < handlers.size(); i++) {
            Handler h = handlers.get(i);
            Message m = h.obtainMessage();
            m.what = message.what;
            m.obj = message.obj;
            m.arg1 = message.arg1;
            h.sendMessage(m);
        }
    }

    /**
     * Order matters: the RenderScript callbacks are registered first, then ActivityGuard casts the
     * context, which throws ClassCastException for a non-Activity context. DeviceInfo is set up
     * before createDeviceForIds reads it.
     */
    protected static void initialize(Context context) {
        final RenderScript script = RenderScript.create(context);
        ScriptRegistrar.register(script,new RegistrarCallback(script));
        ScriptCallbacks.register(script,new DefaultScriptCallback(script));
        final AdjustCallback adjustCallback=new AdjustCallback(script);
        ScriptHolder.getInstance().register(script,adjustCallback);

        ActivityGuard.attach((Activity)context, true);
        Preferences.init(context);
        DeviceInfo.init(context);
        // UsbMonitor and StateManager receive the context here; later calls in this class pass
        // null.
        UsbMonitor.getInstance(context);

        // May lock the activity before the crash handler and the reporting threads exist.
        checkExpiryDate(context);

        StateManager.getInstance(context);
        // From here on, an uncaught exception on any thread without its own handler goes to
        // CrashHandler.
        Thread.setDefaultUncaughtExceptionHandler(CrashHandler.getInstance(context));

        // Each starts a one-shot thread that waits 1 second and then posts pending data.
        scheduleStateCheck();
        scheduleCrashStateCheck();
    }

    /**
     * Null leaves the previous list in place; the array is stored by reference, so the caller's
     * later edits are seen.
     */
    public void setSupportedModels(String[] models) {
        if (models != null) {
            supportedModels = models;
        }
    }


    /**
     * Maps USB ids to a model named model plus suffix. The suffix is the serial without its first
     * 3 chars, so serial "ABC12345" gives "UL-1C 12345"; a serial of 3 chars or fewer keeps the
     * default suffix. The ids (0, 0) match nothing and return null, which the scan thread uses to
     * drop a USB device. Unlike createDeviceFromName, the result is not passed through
     * filterExcluded.
     */
    protected ProbeState createDeviceForIds(int vendorId, int productId) {
        ProbeState ret = null;

        if (supportedModels == null)
            return ret;

        String version = DeviceInfo.getVersion();
        String serial = DeviceInfo.getSerial();
        String suffix = "GVBGCA001";

        // The length check keeps substring(3) from returning an empty suffix.
        if (!serial.isEmpty() && serial.length() > 3) {
            suffix = serial.substring(3);
        }

        // Supported names are tried in list order, and the first one whose ids match is returned.
        for (int i = 0; i < supportedModels.length; i++) {
            if (supportedModels[i].equals("UL-1C")) {
                if (vendorId == 0x04B4 && productId == 0xBC01) {
                    ret = new DeviceUL1CLabeled("UL-1C " + suffix);
                    return ret;
                }
            } else if (supportedModels[i].equals("US-1C")) {
                if (vendorId == 0x04B4 && productId == 0xBC0C) {
                    ret = new DeviceUS1CLabeled("US-1C " + suffix);
                    return ret;
                }
            } else if (supportedModels[i].equals("UX-1C")) {
                if (vendorId == 0x04B4 && productId == 0xBC1C) {
                    ret = new DeviceUX1CLabeled("UX-1C " + suffix);
                    return ret;
                }

            } else if (supportedModels[i].equals("UW-1C")) {
                if (vendorId == 0x04B4 && productId == 0xBC08) {
                    ret = new DeviceUW1C("UW-1C " + suffix);
                    return ret;
                }
            } else if (vendorId == 0x04B4 && productId == 0xBCFF) {
                if (!version.isEmpty()) {
                    if (supportedModels[i].equals("UL-3C") && version.startsWith("UL-3C")) {
                        ret = new DeviceUL3CLabeled(version + " " + suffix);
                        return ret;
                    } else if (supportedModels[i].equals("US-3C") && version.startsWith("US-3C")) {
                        ret = new DeviceUS3CLabeled(version + " " + suffix);
                        return ret;
                    } else if (supportedModels[i].equals("US-2C") && version.startsWith("US-2C")) {
                        ret = new DeviceUS2CLabeled(version + " " + suffix);
                        return ret;
                    } else if (supportedModels[i].equals("UX-8C") && version.startsWith("UX-8C")) {
                        ret = new DeviceUX8CLabeled(version + " " + suffix);
                        return ret;
                    } else if (supportedModels[i].equals("US-2T") && version.startsWith("US-2T")) {
                        ret = new DeviceUS2TLabeled(version + " " + suffix);
                        return ret;
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Enable or disable background detection of connected devices.
     */
    public void setDetectionEnabled(boolean enable) {
        // Calling this twice with the same value has no extra effect. Disabling stops the UDP
        // listener at once, while the scan thread ends after its current 1-second sleep.
        if (enable) {
            if (scanThread == null) {
                scanThread = new DeviceScanThread();
                scanThread.start();
            }
        } else {
            if (scanThread != null) {
                scanThread.shutdown();
                scanThread = null;
            }
        }
    }

    /**
     * Register a handler to receive monitor events.
     *
     * @param handler event handler
     */
    public synchronized void addHandler(Handler handler) {
        // Null and an already registered handler (compared by identity) are ignored, so each
        // handler gets each broadcast once.
        if (handler == null) return;

        for (int i = 0; i < handlers.size(); i++) {
            if (handlers.get(i) == handler)
                return;
        }

        handlers.add(handler);
    }

    /**
     * Unregister a previously added handler.
     *
     * @param handler handler to remove
     */
    public synchronized void removeHandler(Handler handler) {
        // Removes the first match by identity; an unknown handler leaves the list unchanged.
        if (handler == null) return;

        for (int i = 0; i < handlers.size(); i++) {
             if (handlers.get(i) == handler) {
                 handlers.remove(i);
                 return;
            }
         }
    }

    /** Session of the current device, if any. */
    public FrameResult getSession() {
        return session;
    }

    /** Currently selected device model. */
    public ProbeState getCurrentDevice() {
        return currentDevice;
    }

    public int getNetworkSignal() {
        return NetworkSignal.getLevel(context);
    }

    /**
     * Broadcast a device status change to registered handlers.
     */
    public synchronized void notifyStatus(boolean available) {
        // arg1 stays at the Message default of 0 when unavailable; obj is the device current at
        // the time of the call.
        Message msg = new Message();
        if (available)
            msg.arg1 = 1;
        // Handlers tell broadcasts apart by what: 8001 device change, 8002 status, 8003 toggle,
        // 8004 level, 8006 event, 8007 code, 8008 text.
        msg.what = 8002;
        msg.obj = currentDevice;
        dispatchMessage(msg);
    }

    /**
     * Broadcast a device event to registered handlers.
     */
    public void notifyDataReceived(DeviceEvent event) {
        Message msg = new Message();
        msg.what = 8006;
        msg.obj = event;
        dispatchMessage(msg);
    }

    /**
     * Broadcast a boolean state change to registered handlers.
     */
    public void notifyToggle(boolean enabled) {
        Message msg = new Message();
        msg.what = 8003;
        msg.arg1=0;
        if (enabled) {
            msg.arg1 = 1;
        }
        dispatchMessage(msg);
    }

    /**
     * Broadcast a level value to registered handlers.
     */
    public void notifyLevel(int level) {
        Message msg = new Message();
        msg.what = 8004;
        msg.arg1 = level;
        dispatchMessage(msg);
    }

    /**
     * Broadcast a text message to registered handlers.
     */
    public void notifyMessage(String text) {
        Message msg = new Message();
        msg.what = 8008;
        msg.obj = text;
        dispatchMessage(msg);
    }

    /**
     * Broadcast a code value to registered handlers.
     */
    public void notifyCode(int code) {
        Message msg = new Message();
        msg.what = 8007;
        msg.arg1 = code;
        dispatchMessage(msg);
    }

    /**
     * A non-null device always replaces the current one, even the same model, and restarts the
     * session. A null device does nothing when there is no device, and it is refused while the
     * session is active. Otherwise it clears both the device and the config. The return value
     * tells the scan thread whether to record its lastKey.
     */
    protected boolean updateDevice(ProbeState device) {
        boolean changed = false;
        if (device != null) {
            currentDevice = device;
            changed = true;
        } else {
            if (currentDevice == null) {
                changed = false;
            } else {
                // Refusing here returns false, so the scan thread keeps its old lastKey and
                // retries on the next poll.
                if (session != null && session.isActive()) {
                    changed = false;
                } else {
                    currentDevice = null;
                    changed = true;
                    deviceConfig = null;
                }
            }
        }
        if (changed) {
            if (session != null) {
                // The old session is stopped before the new one is created, so two sessions never
                // run together.
                session.stop();
            }
            if (currentDevice != null) {
                session = currentDevice.createSession();
                // The back-reference is set before start() so the session has it when it starts;
                // config and password follow after start, and config may be null when no cmd-0
                // beacon has arrived.
                session.monitor = this;
                session.start();
                currentDevice.applyConfig(deviceConfig);
                currentDevice.password = password;
            } else {
                session = null;
            }
        }
        if (changed) {
            // Sent after the session swap; obj is the new device, or null on removal.
            Message msg = new Message();
            msg.what = 8001;
            msg.obj = currentDevice;
            dispatchMessage(msg);
        }

        return changed;
    }

    /**
     * Keys look like "MODEL rest". The trailing space in each prefix keeps "SS-1" from matching
     * "SS-1S 42". With the list ["SS-1", "SS-1S"] and key "SS-1S 42", the SS-1 entry fails its
     * prefix and the SS-1S entry yields DeviceSS1S. A key that matches nothing, such as a plain
     * SSID, returns null.
     */
    protected ProbeState createDeviceFromName(String key) {
        ProbeState m = null;

        if (supportedModels == null)
            return m;

        for (int i = 0; i < supportedModels.length; i++) {
            if (supportedModels[i].equals("SV-1") && key.startsWith("SV-1 ")) {
                m = new DeviceSV1(key);
            } else if (supportedModels[i].equals("SV-1S") && key.startsWith("SV-1S ")) {
                m = new DeviceSV1S(key);
            } else if (supportedModels[i].equals("SV-1A") && key.startsWith("SV-1A ")) {
                m = new DeviceSV1A(key);
            } else if (supportedModels[i].equals("SV-1SA") && key.startsWith("SV-1SA ")) {
                m = new DeviceSV1SA(key);
            } else if (supportedModels[i].equals("SV-2") && key.startsWith("SV-2 ")) {
                m = new DeviceSV2(key);
            } else if (supportedModels[i].equals("HD-1A") && key.startsWith("HD-1A ")) {
                m = new DeviceHD1A(key);
            } else if (supportedModels[i].equals("SS-1") && key.startsWith("SS-1 ")) {
                m = new DeviceSS1(key);
            } else if (supportedModels[i].equals("SS-2") && key.startsWith("SS-2 ")) {
                m = new DeviceSS2(key);
            } else if (supportedModels[i].equals("SS-1A") && key.startsWith("SS-1A ")) {
                m = new DeviceSS1A(key);
            } else if (supportedModels[i].equals("SS-1S") && key.startsWith("SS-1S ")) {
                m = new DeviceSS1S(key);
            } else if (supportedModels[i].equals("SS-2S") && key.startsWith("SS-2S ")) {
                m = new DeviceSS2S(key);
            } else if (supportedModels[i].equals("SS-3S") && key.startsWith("SS-3S ")) {
                m = new DeviceSS3S(key);
            } else if (supportedModels[i].equals("SL-1") && key.startsWith("SL-1 ")) {
                m = new DeviceSL1(key);
            } else if (supportedModels[i].equals("SL-2") && key.startsWith("SL-2 ")) {
                m = new DeviceSL2(key);
            } else if (supportedModels[i].equals("SL-3") && key.startsWith("SL-3 ")) {
                m = new DeviceSL3(key);
            } else if (supportedModels[i].equals("SL-1S") && key.startsWith("SL-1S ")) {
                m = new DeviceSL1S(key);
            } else if (supportedModels[i].equals("SL-2S") && key.startsWith("SL-2S ")) {
                m = new DeviceSL2S(key);
            } else if (supportedModels[i].equals("SL-3S") && key.startsWith("SL-3S ")) {
                m = new DeviceSL3S(key);
            } else if (supportedModels[i].equals("SL-2C") && key.startsWith("SL-2C ")) {
                m = new DeviceSL2C(key);
            } else if (supportedModels[i].equals("SS-3C") && key.startsWith("SS-3C ")) {
                m = new DeviceSS3C(key);
            } else if (supportedModels[i].equals("SL-3V") && key.startsWith("SL-3V ")) {
                m = new DeviceSL3V(key);
            } else if (supportedModels[i].equals("SC-1S") && key.startsWith("SC-1S ")) {
                m = new DeviceSC1S(key);
            } else if (supportedModels[i].equals("SC-2S") && key.startsWith("SC-2S ")) {
                m = new DeviceSC2S(key);
            } else if (supportedModels[i].equals("SF-1") && key.startsWith("SF-1 ")) {
                m = new DeviceSF1(key);
            } else if (supportedModels[i].equals("SF-1A") && key.startsWith("SF-1A ")) {
                m = new DeviceSF1A(key);
            } else if (supportedModels[i].equals("SF-1B") && key.startsWith("SF-1B ")) {
                m = new DeviceSF1B(key);
            } else if (supportedModels[i].equals("SU-1") && key.startsWith("SU-1 ")) {
                m = new DeviceSU1(key);
            } else if (supportedModels[i].equals("SU-2") && key.startsWith("SU-2 ")) {
                m = new DeviceSU2(key);
            } else if (supportedModels[i].equals("SX-1") && key.startsWith("SX-1 ")) {
                m = new DeviceSX1(key);
            } else if (supportedModels[i].equals("SL-2T") && key.startsWith("SL-2T ")) {
                m = new DeviceSL2T(key);
            } else if (supportedModels[i].equals("SL-3T") && key.startsWith("SL-3T ")) {
                m = new DeviceSL3T(key);
            } else if (supportedModels[i].equals("KL-1") && key.startsWith("KL-1 ")) {
                m = new DeviceKL1(key);
            } else if (supportedModels[i].equals("KL-2") && key.startsWith("KL-2 ")) {
                m = new DeviceKL2(key);
            } else if (supportedModels[i].equals("KC-1") && key.startsWith("KC-1 ")) {
                m = new DeviceKC1(key);
            } else if (supportedModels[i].equals("SS-3T") && key.startsWith("SS-3T ")) {
                m = new DeviceSS3T(key);
            } else if (supportedModels[i].equals("SL-2H") && key.startsWith("SL-2H ")) {
                m = new DeviceSL2H(key);
            } else if (supportedModels[i].equals("SL-5C") && key.startsWith("SL-5C ")) {
                m = new DeviceSL5C(key);
            } else if (supportedModels[i].equals("SX-1C") && key.startsWith("SX-1C ")) {
                m = new DeviceSX1C(key);
            } else if (supportedModels[i].equals("SS-5C") && key.startsWith("SS-5C ")) {
                m = new DeviceSS5C(key);
            } else if (supportedModels[i].equals("SS-5H") && key.startsWith("SS-5H ")) {
                m = new DeviceSS5H(key);
            } else if (supportedModels[i].equals("KL-3C") && key.startsWith("KL-3C ")) {
                m = new DeviceKL3C(key);
            } else if (supportedModels[i].equals("KL-4C") && key.startsWith("KL-4C ")) {
                m = new DeviceKL4C(key);
            } else if (supportedModels[i].equals("KC-3C") && key.startsWith("KC-3C ")) {
                m = new DeviceKC3C(key);
            } else if (supportedModels[i].equals("KC-1C") && key.startsWith("KC-1C ")) {
                m = new DeviceKC1C(key);
            } else if (supportedModels[i].equals("KC-2C") && key.startsWith("KC-2C ")) {
                m = new DeviceKC2C(key);
            } else if (supportedModels[i].equals("SL-3C") && key.startsWith("SL-3C ")) {
                m = new DeviceSL3C(key);
            } else if (supportedModels[i].equals("SS-3H") && key.startsWith("SS-3H ")) {
                m = new DeviceSS3H(key);
            } else if (supportedModels[i].equals("SX-2C") && key.startsWith("SX-2C ")) {
                m = new DeviceSX2C(key);
            } else if (supportedModels[i].equals("SX-3C") && key.startsWith("SX-3C ")) {
                m = new DeviceSX3C(key);
            } else if (supportedModels[i].equals("SX-4C") && key.startsWith("SX-4C ")) {
                m = new DeviceSX4C(key);
            } else if (supportedModels[i].equals("SX-5C") && key.startsWith("SX-5C ")) {
                m = new DeviceSX5C(key);
            } else if (supportedModels[i].equals("SX-1T") && key.startsWith("SX-1T ")) {
                m = new DeviceSX1T(key);
            } else if (supportedModels[i].equals("SC-2C") && key.startsWith("SC-2C ")) {
                m = new DeviceSC2C(key);
            } else if (supportedModels[i].equals("SS-3HS") && key.startsWith("SS-3HS ")) {
                m = new DeviceSS3HS(key);
            } else if (supportedModels[i].equals("KC-3CS") && key.startsWith("KC-3CS")) {
                m = new DeviceKC3CS(key);
            } else if (supportedModels[i].equals("SX-1CS") && key.startsWith("SX-1CS ")) {
                m = new DeviceSX1CS(key);
            } else if (supportedModels[i].equals("SX-2CS") && key.startsWith("SX-2CS ")) {
                m = new DeviceSX2CS(key);
            } else if (supportedModels[i].equals("SX-1CT") && key.startsWith("SX-1CT ")) {
                m = new DeviceSX1CT(key);
            } else if (supportedModels[i].equals("KW-1C") && key.startsWith("KW-1C ")) {
                m = new DeviceKW1C(key);
            } else if (supportedModels[i].equals("PA-1C") && key.startsWith("PA-1C ")) {
                m = new DevicePA1C(key);
            } else if (supportedModels[i].equals("SA-1C") && key.startsWith("SA-1C ")) {
                m = new DeviceSA1C(key);
            } else if (supportedModels[i].equals("SW-1C") && key.startsWith("SW-1C ")) {
                m = new DeviceSW1C(key);
            } else if (supportedModels[i].equals("SX-8CT") && key.startsWith("SX-8CT ")) {
                m = new DeviceSX8CT(key);
            } else if (supportedModels[i].equals("SL-5V") && key.startsWith("SL-5V ")) {
                m = new DeviceSL5V(key);
            } else if (supportedModels[i].equals("DM-1L") && key.startsWith("DM-1L ")) {
                m = new DeviceSL5V(key);
            } else if (supportedModels[i].equals("KX-1C") && key.startsWith("KX-1C ")) {
                m = new DeviceKX1C(key);
            } else if (supportedModels[i].equals("KX-1CT") && key.startsWith("KX-1CT ")) {
                m = new DeviceKX1CT(key);
            }else if (supportedModels[i].equals("US-1C") && key.startsWith("US-1C ")) {
                m = new DeviceUS1C(key);
            } else if (supportedModels[i].equals("UL-1C") && key.startsWith("UL-1C ")) {
                m = new DeviceUL1C(key);
            }else if (supportedModels[i].equals("UX-1C") && key.startsWith("UX-1C ")) {
                m = new DeviceUX1C(key);
            } else if (supportedModels[i].equals("SS-3SA") && key.startsWith("SS-3SA ")) {
                m = new DeviceSS3SA(key);
            } else if (supportedModels[i].equals("SR-1C") && key.startsWith("SR-1C ")) {
                m = new DeviceSR1C(key);
            } else if (supportedModels[i].equals("SX-4CS") && key.startsWith("SX-4CS ")) {
                m = new DeviceSX4CS(key);
            } else if (supportedModels[i].equals("SX-2CT") && key.startsWith("SX-2CT ")) {
                m = new DeviceSX2CT(key);
            } else if (supportedModels[i].equals("SS-1B") && key.startsWith("SS-1B ")) {
                m = new DeviceSS1B(key);
            } else if (supportedModels[i].equals("SX-7C") && key.startsWith("SX-7C ")) {
                m = new DeviceSX7C(key);
            } else if (supportedModels[i].equals("SX-7L") && key.startsWith("SX-7L ")) {
                m = new DeviceSX7L(key);
            } else if (supportedModels[i].equals("UL-3C") && key.startsWith("UL-3C ")) {
                m = new DeviceUL3C(key);
            } else if (supportedModels[i].equals("US-3C") && key.startsWith("US-3C ")) {
                m = new DeviceUS3C(key);
            } else if (supportedModels[i].equals("US-2C") && key.startsWith("US-2C ")) {
                m = new DeviceUS2C(key);
            }else if (supportedModels[i].equals("SS-5HS") && key.startsWith("SS-5HS ")) {
                m = new DeviceSS5HS(key);
            }else if (supportedModels[i].equals("SL-5H") && key.startsWith("SL-5H ")) {
                m = new DeviceSL5H(key);
            }else if (supportedModels[i].equals("UX-2C") && key.startsWith("UX-2C ")) {
                m = new DeviceUX2C(key);
            }else if (supportedModels[i].equals("SS-3SA") && key.startsWith("SS-3SA ")) {
                m = new DeviceSS3SA(key);
            }else if (supportedModels[i].equals("SX-5H") && key.startsWith("SX-5H ")) {
                m = new DeviceSX5H(key);
            } else if (supportedModels[i].equals("UX-8C") && key.startsWith("UX-8C ")) {
                m = new DeviceUX8C(key);
            } else if (supportedModels[i].equals("US-2T") && key.startsWith("US-2T ")) {
                m = new DeviceUS2T(key);
            } else if (supportedModels[i].equals("EQ-1") && key.startsWith("EQ-1 ")) {
                m = new DeviceEQ1(key);
            } else if (supportedModels[i].equals("SU-3") && key.startsWith("SU-3 ")) {
                m = new DeviceSU3(key);
            } else if (supportedModels[i].equals("SV-3") && key.startsWith("SV-3 ")) {
                m = new DeviceSV3(key);
            } else if (supportedModels[i].equals("HD-2") && key.startsWith("HD-2 ")) {
                m = new DeviceHD2(key);
            } else if (supportedModels[i].equals("SV-1E") && key.startsWith("SV-1E ")) {
                m = new DeviceSV1E(key);
            } else if (supportedModels[i].equals("SU-3A") && key.startsWith("SU-3A ")) {
                m = new DeviceSU3A(key);
            } else if (supportedModels[i].equals("SF-2") && key.startsWith("SF-2 ")) {
                m = new DeviceSF2(key);
            } else if (supportedModels[i].equals("EQ-2") && key.startsWith("EQ-2 ")) {
                m = new DeviceEQ2(key);
            } else if (supportedModels[i].equals("EQ-3") && key.startsWith("EQ-3 ")) {
                m = new DeviceEQ3(key);
            } else if (supportedModels[i].equals("SS-1SA") && key.startsWith("SS-1SA ")) {
                m = new DeviceSS1SA(key);
            } else if (supportedModels[i].equals("EX-1C") && key.startsWith("EX-1C ")) {
                m = new DeviceEX1C(key);
            } else if (supportedModels[i].equals("AS200") && key.startsWith("AS200 ")) {
                m = new DeviceAS200(key);
            } else if (supportedModels[i].equals("EX-32") && key.startsWith("EX-32 ")) {
                m = new DeviceEX32(key);
            } else if (supportedModels[i].equals("MT-50") && key.startsWith("MT-50 ")) {
                m = new DeviceMT50(key);
            } else if (supportedModels[i].equals("AS600") && key.startsWith("AS600 ")) {
                m = new DeviceAS600(key);
            }
            // the first matching model wins
            if (m != null) {
                break;
            }
        }
        // A model on the exclusion list becomes null, just as if nothing had matched.
        return filterExcluded(m);
    }

    private ProbeState filterExcluded(ProbeState device) {
        if (excludedModels == null) return device;
        if (device == null) return device;
        for (int i = 0; i < excludedModels.length; i++) {
            // Concatenating with "" makes a null name compare as "null" instead of throwing.
            if (excludedModels[i].equals("" + device.name)) {
                return null;
            }
        }
        return device;
    }

    /**
     * Thread that polls for USB/Wi-Fi devices and updates state.
     */
    private class DeviceScanThread extends Thread {
        /**
         * volatile, so shutdown called from another thread is seen by the poll loop.
         */
        private volatile boolean running = true;
        private UdpListenerThread udpListener = null;
        /**
         * Identity of the last applied detection: a USB attach id, a beacon key or an SSID. It is
         * empty after USB removal and advances only when updateDevice reports a change.
         */
        private String lastKey = "";

        private String getWifiSsid() {
            WifiManager w = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            String ssid = w.getConnectionInfo().getSSID();
            // Android wraps known SSIDs in double quotes; stripping them turns "\"Lab\"" into Lab.
            ssid = ssid.replace("\"", "");
            return ssid;
        }

        public void shutdown() {
            running = false;
            if (udpListener != null) {
                udpListener.shutdown();
                udpListener = null;
            }
        }

        /**
         * A beacon key wins; otherwise the SSID is used, so a network named "SL-2 7" can itself
         * select a model.
         */
        public String currentKey() {
            String ret = "";
            if (context == null) {
                return ret;
            }

            String node = getKey();
            if (!node.isEmpty()) {
                return node;
            }

            ret = getWifiSsid();
            return ret;
        }

        @Override
        public void run() {
            if (udpListener == null) {
                udpListener = new UdpListenerThread();
                udpListener.start();
            }

            while (running) {
                try {
                    // Poll interval of 1 second; an interruption is only logged, and only running
                    // ends the loop.
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                UsbMonitor.UsbAttachInfo info = UsbMonitor.getInstance(null).getAttachedDevice();

                // USB has priority: while a device is attached, continue skips the beacon and SSID
                // path. A new attach id is looked up once, and lastKey only moves on when
                // updateDevice accepts the result.
                if (info != null) {
                    if (!lastKey.equals(info.id)) {
                        UsbDevice u = info.device;
                        ProbeState m = createDeviceForIds(u.getVendorId(), u.getProductId());
                        if (updateDevice(m)) {
                            lastKey = info.id;
                        }
                        usbPresent=true;
                    }
                    continue;
                }

                // On the first poll after the USB device is gone, (0, 0) yields null and drops the
                // device unless a session is active. lastKey is reset so that the key below is
                // looked at again at once.
                if (usbPresent){
                    ProbeState m = createDeviceForIds(0, 0);
                    if (updateDevice(m)) {
                        lastKey = "";
                    }
                    usbPresent=false;
                }

                String key = currentKey();
                // An unchanged key keeps the current device without building a new one.
                if (!lastKey.equals(key)) {
                    ProbeState m = createDeviceFromName(key);
                    if (updateDevice(m)) {
                        lastKey = key;
                    }
                }
            }
        }
    }

    private String getKey() {
        return key;
    }

    /**
     * Listens with a 500 ms timeout, so the loop checks stopped and the silence timer at least
     * twice a second.
     */
    private class UdpListenerThread extends Thread {
        private DatagramSocket ds;
        /**
         * Starts at creation, so the first 3 seconds of silence do not clear the key.
         */
        private Date lastPacketTime = new Date();
        volatile boolean stopped = false;

        /**
         * Closing the socket makes a blocked receive throw at once; the catch turns that into a
         * failed read.
         */
        public void shutdown() {
            stopped = true;
            if (ds != null) {
                ds.close();
                ds = null;
            }
        }

        @Override
        public void run() {
            super.run();

            while (true) {
                // Any leftover socket is closed, with a 100 ms pause, before the port is bound
                // again.
                if (ds != null) {
                    ds.close();
                    ds = null;
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                try {
                    ds = new DatagramSocket(52012);
                    ds.setSoTimeout(500);
                } catch (SocketException e) {
                    e.printStackTrace();
                }

                while (!stopped) {
                    // A fresh 1024-byte buffer is used per datagram; longer datagrams are cut to
                    // the buffer length.
                    byte[] buffer = new byte[1024];
                    DatagramPacket dp = new DatagramPacket(buffer, buffer.length);
                    boolean ok = false;
                    try {
                        // The local copy keeps a concurrent shutdown that sets ds to null from
                        // breaking the call between the check and receive.
                        DatagramSocket socket = ds;
                        if (socket != null) {
                            socket.receive(dp);
                            ok = true;
                        }
                    } catch (IOException e) {
                    }
                    if (ok) {
                        // Trimmed to the received length so parsePacket's length checks see the
                        // real size; any packet, even one parsePacket ignores, resets the silence
                        // timer.
                        byte[] data = Arrays.copyOf(buffer, dp.getLength());
                        parsePacket(data);
                        lastPacketTime = new Date();
                    } else {
                        // Example: with the last packet at t=0, timeouts come about every 0.5
                        // seconds, and the first pass past 3 seconds clears key and sessionId. The
                        // scan thread then falls back to the SSID.
                        if (System.currentTimeMillis() - lastPacketTime.getTime() > 3000) {
                            key = "";
                            sessionId = "";
                        }
                    }
                }

                break;
            }
        }
    }

    /**
     * Drops zero bytes anywhere, not only at the end, so 0x41 0x00 0x42 gives "AB". Each byte is
     * sign-extended to a char, so bytes at or above 0x80 become chars U+FF80..U+FFFF.
     */
    private String bytesToString(byte[] data) {
        final StringBuilder out = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            if (data[i] != 0) {
                out.append((char) data[i]);
            }
        }
        return out.toString();
    }

    /**
     * Posts the crash report to the address held in a RemoteConfig entry. The report is cleared
     * only when the response JSON has a state above 0, and a bad response keeps it for a later
     * run.
     */
    private static void scheduleCrashStateCheck() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();
                try { Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                String token = RemoteConfig.getInstance().getString(5169);
                String data = CrashHandler.getInstance(null).buildReport();

                if (!TextUtils.isEmpty(data)) {
                    data = HttpUtil.postRequest(token, data);
                    try {
                        JSONObject obj = new JSONObject(data);
                        int state = obj.getInt("state");
                        if (state > 0) {
                            CrashHandler.getInstance(null).clear();
                        }
                    } catch (JSONException e) {

                    }
                }
            }
        };
        thread.start();
    }

    /**
     * Same flow as the crash check, for the data kept by StateManager.
     */
    private static void scheduleStateCheck() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();
                try { Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                String token = RemoteConfig.getInstance().getString(5168);
                String data = StateManager.getInstance(null).getStoredData();

                if (!TextUtils.isEmpty(data)) {
                    data = HttpUtil.postRequest(token, data);
                    try {
                        JSONObject obj = new JSONObject(data);
                        int state = obj.getInt("state");
                        if (state > 0) {
                            StateManager.getInstance(null).clearStoredData();
                        }
                    } catch (JSONException e) {

                    }
                }
            }
        };
        thread.start();
    }

    /**
     * The date pattern and the date both come from RemoteConfig. A parsed time earlier than now
     * locks the activity; for example d=1000 ms and now=2000 ms gives -1000, which locks. Equal
     * times do not lock, and a parse error is only logged.
     */
    private static void checkExpiryDate(Context ctx) {
        String p = RemoteConfig.getInstance().getString(5155);
        SimpleDateFormat df = new SimpleDateFormat(p);
        String date = RemoteConfig.getInstance().getString(5156);
        try {
            Date d = df.parse(date);
            Date now = new Date();
            if (d.getTime() - now.getTime() < 0) {
                ExpiryGuard.lock((Activity) ctx, true);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }
}
