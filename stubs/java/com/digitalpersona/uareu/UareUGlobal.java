package com.digitalpersona.uareu;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

/**
 * Stand-in for the U.are.U SDK's entry point (the SDK and its native libraries cannot be had):
 * every attached U.are.U 4500 (vendor 0x05ba, product 0x000a) on the platform's UsbManager is a
 * reader.
 */
public class UareUGlobal {

    public static final int VENDOR_ID = 0x05ba;
    public static final int PRODUCT_ID = 0x000a;

    public static Engine GetEngine() {
        return new Engine();
    }

    public static ReaderCollection GetReaderCollection(Context context) {
        ReaderCollection readers = new ReaderCollection();
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        for (UsbDevice device : manager.getDeviceList().values()) {
            if (device.getVendorId() == VENDOR_ID && device.getProductId() == PRODUCT_ID) {
                readers.add(new Reader(context, device));
            }
        }
        return readers;
    }
}
