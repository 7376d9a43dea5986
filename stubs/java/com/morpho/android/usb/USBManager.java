package com.morpho.android.usb;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import standin.SimulatedFinger;

/**
 * Stand-in for the MorphoSmart SDK's USB helper (the SDK cannot be had): it finds the simulated
 * MSO reader (vendor 0x079b, product 0x0047) on the platform's UsbManager and asks for its
 * permission.
 */
public class USBManager {

    public static final int VENDOR_ID = 0x079b;
    public static final int PRODUCT_ID = 0x0047;

    private static final USBManager instance = new USBManager();
    Context context;

    public static USBManager getInstance() {
        return instance;
    }

    public void initialize(Context context, String permissionAction) {
        this.context = context;
        UsbDevice device = SimulatedFinger.findReader(context, VENDOR_ID, PRODUCT_ID);
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (device != null && !manager.hasPermission(device)) {
            manager.requestPermission(device, PendingIntent.getBroadcast(context, 0, new Intent(permissionAction), PendingIntent.FLAG_IMMUTABLE));
        }
    }

    public boolean isDevicesHasPermission() {
        UsbDevice device = reader();
        return device != null && ((UsbManager) context.getSystemService(Context.USB_SERVICE)).hasPermission(device);
    }

    UsbDevice reader() {
        return context == null ? null : SimulatedFinger.findReader(context, VENDOR_ID, PRODUCT_ID);
    }

    /**
     * The attached reader with permission, or null.
     */
    public static UsbDevice permittedReader() {
        return instance.isDevicesHasPermission() ? instance.reader() : null;
    }
}
