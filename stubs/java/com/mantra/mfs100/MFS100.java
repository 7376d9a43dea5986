package com.mantra.mfs100;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.Looper;

import standin.SimulatedFinger;

/**
 * Stand-in for the Mantra MFS100 SDK (the vendor jar and its native library cannot be had): a
 * simulated reader that is present while the platform's UsbManager lists a Mantra device
 * (vendor 1204 or 11279, product 4101, or 34323 before its firmware is loaded). A capture makes a
 * 316 x 354 (width x height) grey finger image and the template, quality and NFIQ computed from it.
 */
public class MFS100 {

    public static final int WIDTH = 316;
    public static final int HEIGHT = 354;
    public static final int ERROR_NO_DEVICE = -1307;
    public static final int ERROR_NOT_INITIALIZED = -1312;

    final MFS100Event event;
    Context context;
    UsbDevice device;
    boolean initialized;

    public MFS100(MFS100Event event) {
        this.event = event;
    }

    private UsbDevice findDevice() {
        UsbDevice found = SimulatedFinger.findReader(context, 1204, 4101, 34323);
        return found != null ? found : SimulatedFinger.findReader(context, 11279, 4101, 34323);
    }

    /**
     * Starts watching the USB bus; an attached reader is reported to the event handler.
     */
    public void SetApplicationContext(Context context) {
        this.context = context;
        final UsbDevice found = findDevice();
        if (found != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    event.OnDeviceAttached(found.getVendorId(), found.getProductId(), true);
                }
            });
        }
    }

    public int Init() {
        device = context == null ? null : findDevice();
        if (device == null || device.getProductId() != 4101) {
            return ERROR_NO_DEVICE;
        }
        initialized = true;
        return 0;
    }

    /**
     * The bootloader reader takes its firmware; it comes back as the runtime product.
     */
    public int LoadFirmware() {
        return findDevice() == null ? ERROR_NO_DEVICE : 0;
    }

    public int UnInit() {
        initialized = false;
        return 0;
    }

    public void Dispose() {
        device = null;
    }

    public String GetErrorMsg(int code) {
        switch (code) {
            case ERROR_NO_DEVICE: return "No Device Connected";
            case ERROR_NOT_INITIALIZED: return "Device Not Initialized";
            default: return "Unknown error " + code;
        }
    }

    /**
     * The timeout is ignored and a finger is made at once, unlike the SDK, which waits up to the
     * timeout for one.
     */
    public int AutoCapture(FingerData data, int timeout, boolean detectFinger) {
        if (!initialized) {
            return ERROR_NOT_INITIALIZED;
        }
        if (findDevice() == null) {
            return ERROR_NO_DEVICE;
        }
        SimulatedFinger finger = new SimulatedFinger(WIDTH, HEIGHT);
        data.rawData = finger.image;
        data.fingerImage = finger.image;
        data.quality = finger.quality();
        data.nfiq = finger.nfiq();
        data.isoTemplate = finger.isoTemplate();
        return 0;
    }

    public DeviceInfo GetDeviceInfo() {
        return new DeviceInfo(device == null ? null : device.getSerialNumber());
    }
}
