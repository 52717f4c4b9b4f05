/*
 * A lazily made singleton wraps the system UsbManager. The first getInstance call must pass a
 * context; later calls may pass null and get the kept instance, or null if none was ever made.
 * getAttachedDevice walks the manager's device list and wraps the first match with its device
 * name.
 */
package app.core;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

/**
 * Finds the USB probe (vendor 0x04B4) among the devices attached to the phone.
 */
public class UsbMonitor {
    public static class UsbAttachInfo {
        public String id;
        public UsbDevice device;
    }

    private static UsbMonitor instance;
    private final UsbManager manager;

    private UsbMonitor(Context context) {
        // getSystemService can give null here, which is why getAttachedDevice checks manager
        // first.
        manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    public static synchronized UsbMonitor getInstance(Context context) {
        if (instance == null && context != null) {
            // Only the application context is kept, so the static instance does not hold on to a
            // shorter-lived context.
            instance = new UsbMonitor(context.getApplicationContext());
        }
        return instance;
    }

    /** The attached probe, keyed by its device name, or null. */
    public UsbAttachInfo getAttachedDevice() {
        if (manager == null) {
            return null;
        }
        // The device list is a map keyed by device name with no set order, so if several matching
        // devices are attached, which one comes back is not fixed.
        for (UsbDevice device : manager.getDeviceList().values()) {
            if (device.getVendorId() == 0x04B4) {
                UsbAttachInfo info = new UsbAttachInfo();
                info.id = device.getDeviceName();
                info.device = device;
                return info;
            }
        }
        return null;
    }
}
