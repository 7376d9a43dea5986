package com.digitalpersona.uareu;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;


import java.util.Arrays;

import standin.SimulatedFinger;

/**
 * Stand-in for the U.are.U SDK's reader (the SDK and its native libraries cannot be had): a
 * simulated U.are.U 4500, open while the platform lists it with permission. A capture makes a 357 x 392
 * grey finger image at 500 dpi.
 */
public class Reader {

    public static final int WIDTH = 357;
    public static final int HEIGHT = 392;

    public enum Priority { EXCLUSIVE }

    public enum ImageProcessing { IMG_PROC_DEFAULT }

    public enum ParamId { PARMID_PTAPI_GET_GUID }

    public enum CaptureQuality { GOOD, FAKE_FINGER }

    public static class Capabilities {
        public int[] resolutions = {500};
    }

    public static class Version {
        public String firmware = "1.0";
    }

    public static class Id {
        public int vendor_id;
        public int product_id;
    }

    public static class Description {
        public String name;
        public Version version = new Version();
        public Id id = new Id();
    }

    public static class CaptureResult {
        public CaptureQuality quality;
        public Fid image;
    }

    final Context context;
    final UsbDevice device;
    boolean open;

    Reader(Context context, UsbDevice device) {
        this.context = context;
        this.device = device;
    }

    public void Open(Priority priority) throws UareUException {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (!manager.getDeviceList().containsValue(device) || !manager.hasPermission(device)) {
            throw new UareUException("reader not available");
        }
        open = true;
    }

    public void Close() throws UareUException {
        open = false;
    }

    public Capabilities GetCapabilities() throws UareUException {
        checkOpen();
        return new Capabilities();
    }

    public Description GetDescription() {
        Description description = new Description();
        description.name = device.getDeviceName();
        description.id.vendor_id = device.getVendorId();
        description.id.product_id = device.getProductId();
        return description;
    }

    /**
     * The reader's 16-byte GUID, made from its USB serial number.
     */
    public byte[] GetParameter(ParamId id) throws UareUException {
        checkOpen();
        return Arrays.copyOf(String.valueOf(device.getSerialNumber()).getBytes(), 16);
    }

    /**
     * The arguments are ignored and a good capture comes back at once, unlike the SDK, which waits
     * up to the timeout for a finger.
     */
    public CaptureResult Capture(Fid.Format format, ImageProcessing processing, int resolution, int timeout) throws UareUException {
        checkOpen();
        CaptureResult result = new CaptureResult();
        SimulatedFinger finger = new SimulatedFinger(WIDTH, HEIGHT);
        result.quality = CaptureQuality.GOOD;
        result.image = new Fid(finger.image, WIDTH, HEIGHT);
        return result;
    }

    /**
     * A simulated capture returns at once, so there is none running to cancel.
     */
    public void CancelCapture() {
    }

    private void checkOpen() throws UareUException {
        if (!open) {
            throw new UareUException("reader not open");
        }
    }
}
