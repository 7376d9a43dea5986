/*
 * Handles USB attach and detach broadcasts for a fingerprint reader. On attach, it loads device
 * lists and config when they are empty and looks for a matching device. When one matches, it sets
 * static flags in DallaVanConfig, and only if every permission requested in the manifest is
 * granted, it stores the connection state in preferences and starts RegistrationService. On
 * detach, it stops the service, clears the id lists, resets the device flags, sends status code -1
 * and stores the disconnected state. The requested-permission list is a static cache shared across
 * broadcasts.
 */
package com.telvero.register.device.broadcast;


import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.hardware.usb.UsbManager;

import app.ui.DallaVanHelper;
import app.ui.DallaVanConfig;
import app.ui.PrefsStore;
import app.ui.PermissionHelper;

import com.telvero.register.device.service.RegistrationService;

public class UsbReceiver extends BroadcastReceiver {
    public UsbManager usbManager;
    public PermissionHelper usbHelper;

    public PrefsStore prefs;

    @Override
    public void onReceive(Context context, Intent intent) {


        DallaVanHelper.prepareDirectories(true, context);

        // "usb" is the value of Context.USB_SERVICE.
        this.usbManager = (UsbManager) context.getSystemService("usb");
        try {
            if (this.usbHelper == null) {
                this.usbHelper = new PermissionHelper();
            }
            // The permission list is filled once per process from the manifest. Later broadcasts
            // reuse it.
            if (PermissionHelper.requestedPermissions == null) {
                PermissionHelper.requestedPermissions = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Intent service;
        // Actions other than attach and detach match no case, so only the setup above runs.
        switch (intent.getAction()) {
            case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                // The id lists are cleared on detach, so the next attach loads them again.
                if (DallaVanHelper.productIds.isEmpty()) {
                    DallaVanHelper.loadDeviceLists(context, false);
                }
                if (DallaVanHelper.isAppIdEmpty()) {
                    try {
                        DallaVanHelper.initConfig(context);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }


                // connected FingerPrint device
                DallaVanConfig.deviceStatusMessage = "Device Connected";

                if (DallaVanHelper.findMatchingUsbDevice(this.usbManager, false)) {
                    DallaVanConfig.deviceAttached = true;
                    DallaVanConfig.deviceDetected = true;

                    // Any permission that is not granted returns from onReceive and skips the
                    // preference writes and the service start. deviceAttached and deviceDetected
                    // stay true in that case.
                    for (String order : PermissionHelper.requestedPermissions) {

                        boolean rslt = false;
                        // 0 is PackageManager.PERMISSION_GRANTED.
                        if (ContextCompat.checkSelfPermission(context, order) == 0) { // required permission is granted
                            rslt = true;
                            continue;
                        }

                        if (!rslt) {
                            return;
                        }
                    }

                    prefs = new PrefsStore(context);
                    prefs.editor.putBoolean("USING_ANOTHER_APP", false);
                    // Each put is committed on its own, so every value is written synchronously
                    // before the next one.
                    prefs.editor.commit();

                    prefs.editor.putBoolean("DEVICE_CONN_STATUS_FLAG", true);
                    prefs.editor.commit();

                    prefs.editor.putString("RD_STATUS_FLAG", "Device Connected");
                    prefs.editor.commit();

                    service = new Intent(context, RegistrationService.class);
                    // Runs only after all three values are stored.
                    context.startService(service);
                }

                break;
            case UsbManager.ACTION_USB_DEVICE_DETACHED:
                // The check compares class names, so the string must match RegistrationService's
                // full class name.
                if (DallaVanHelper.isServiceRunning(context, "com.telvero.register.device.service.RegistrationService"))
                    context.stopService(new Intent(context, RegistrationService.class));

                DallaVanHelper.productIds.clear();
                DallaVanHelper.vendorIds.clear();

                // disconnected
                DallaVanConfig.deviceInitialized = false;
                DallaVanConfig.deviceOpened = false;
                DallaVanConfig.deviceRegistered = false;
                DallaVanConfig.deviceAttached = false;
                DallaVanConfig.deviceDetected = false;



                DallaVanHelper.sendStatusCode(-1, context);
                DallaVanConfig.deviceStatusMessage = "Device Not Connected";

                // As on attach, each value is committed separately, before any later read of these
                // keys.
                prefs = new PrefsStore(context);
                prefs.editor.putBoolean("USING_ANOTHER_APP", false);
                prefs.editor.commit();

                prefs.editor.putBoolean("DEVICE_CONN_STATUS_FLAG", false);
                prefs.editor.commit();

                prefs.editor.putString("RD_STATUS_FLAG", "Device Disconnected");
                prefs.editor.commit();
        }
    }
}
