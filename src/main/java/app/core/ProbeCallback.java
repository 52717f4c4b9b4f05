package app.core;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Receives DeviceMonitor's messages on the main thread and turns them into calls: 8001 probe
 * changed, 8002 connected or lost, 8003 freeze changed, 8006 frame, 8008 text from the probe.
 */
public class ProbeCallback extends Handler {
    public ProbeCallback() {
        super(Looper.getMainLooper());
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 8001: onProbeChanged((ProbeState) msg.obj); break;
            case 8002: onProbeConnected(msg.arg1 == 1); break;
            case 8003: onFreezeChanged(msg.arg1 == 1); break;
            case 8006: onRecordReceived((DeviceEvent) msg.obj); break;
            case 8008: onMessage((String) msg.obj); break;
        }
    }

    public void onProbeChanged(ProbeState probe) {
    }

    public void onProbeConnected(boolean success) {
    }

    public void onFreezeChanged(boolean freeze) {
    }

    public void onRecordReceived(DeviceEvent record) {
    }

    public void onMessage(String text) {
    }
}
