package app.core;

import android.content.Context;
import android.hardware.usb.UsbDevice;

/**
 * The attached USB probe's version text (its product string, which starts with the model) and
 * serial number; empty when there is none.
 */
public class DeviceInfo {
    private static Context context;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    private static UsbDevice device() {
        UsbMonitor monitor = UsbMonitor.getInstance(context);
        UsbMonitor.UsbAttachInfo info = monitor != null ? monitor.getAttachedDevice() : null;
        return info != null ? info.device : null;
    }

    public static String getVersion() {
        UsbDevice d = device();
        String v = d != null ? d.getProductName() : null;
        return v != null ? v : "";
    }

    public static String getSerial() {
        UsbDevice d = device();
        String s = null;
        try {
            s = d != null ? d.getSerialNumber() : null;
        } catch (SecurityException e) {
            // no permission for this device yet
        }
        return s != null ? s : "";
    }
}
