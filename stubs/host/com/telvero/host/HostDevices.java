package com.telvero.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import app.ui.DallaVanConfig;
import app.ui.DallaVanHelper;
import com.telvero.register.device.broadcast.UsbReceiver;
import com.telvero.server.RdManagementServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.concurrent.Executor;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The host's part of a run under Robolectric: it plugs the stand-in readers into the platform,
 * as a device owner would.
 */
public class HostDevices {

    /**
     * Readies the platform for the app: the stand-in AndroidKeyStore, and background tasks run
     * at once on the calling thread, so that a run is repeatable.
     */
    public static void boot() {
        StandInKeyStore.install();
        // Unlike Android, where AsyncTask work runs on a background thread, here it runs on the
        // caller's thread before execute returns.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
    }

    /**
     * Writes the app's Application.properties: the shipped asset with baseUrl pointed at the
     * given server.
     */
    public static void writeConfig(Context context, String baseUrl) throws Exception {
        Properties properties = new Properties();
        InputStream asset = context.getAssets().open("Application.properties");
        properties.load(asset);
        asset.close();
        properties.setProperty("baseUrl", baseUrl);
        new File(DallaVanConfig.serviceDir).mkdirs();
        OutputStream out = new FileOutputStream(DallaVanConfig.appPropertiesPath);
        properties.store(out, "written by the host for the stand-in server");
        out.close();
        DallaVanHelper.initConfig(context);
    }

    /**
     * Lists a USB device with the given ids on Robolectric's UsbManager, permission granted.
     */
    public static UsbDevice attachUsbReader(Context context, int vendorId, int productId, final String serial) {
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/" + serial, vendorId, productId,
                0, 0, 0, "Stand-in", "Fingerprint reader", "1.0", new UsbConfiguration[0], serial,
                false, false, false, false, false).build(new IUsbSerialReader.Default() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        return device;
    }

    /**
     * Installs the project's placeholder signing certificate as the package's signature, as the
     * package installer would for the signed APK.
     */
    public static void installSignature(Context context) throws Exception {
        byte[] certificate = Files.readAllBytes(Paths.get("stubs/host/placeholder_signing.cer"));
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
                new Signature[]{new Signature(certificate)};
    }

    /**
     * Grants every permission the package requests, as the user would.
     */
    public static void grantPermissions(Application app) throws Exception {
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
    }

    /**
     * Runs the services the app has started since the last call, as the system would.
     */
    public static void runStartedServices(Application app) throws Exception {
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            Class<? extends Service> service = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // The system passes a new startId for each start request. Here every service gets
            // flags 0 and startId 1, and is never destroyed.
            Robolectric.buildService(service, intent).create().startCommand(0, 1);
        }
    }

    /**
     * Runs an activity of the app as the system and its user would: the services it starts run,
     * and when it asks for a Bluetooth device the user picks the bonded one. Returns the activity
     * once it has finished, or after the given milliseconds.
     */
    public static <T extends Activity> T runToFinish(Application app, Class<T> type, Intent intent, long millis) throws Exception {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent.setClass(app, type)).setup();
        T activity = controller.get();
        for (long end = System.currentTimeMillis() + millis; !activity.isFinishing() && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            runStartedServices(app);
            ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
            if (picker != null) {
                // Where a user could pick any bonded device, this always takes the first. It
                // throws NoSuchElementException when none is bonded.
                String mac = BluetoothAdapter.getDefaultAdapter().getBondedDevices().iterator().next().getAddress();
                shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("mac", mac));
            }
            Thread.sleep(5);
        }
        if (activity.isFinishing()) {
            controller.pause().stop().destroy();
        }
        return activity;
    }

    /**
     * Runs the activity the caller started for a result and hands the result back to the caller.
     */
    public static Activity deliverResult(Application app, Activity caller) throws Exception {
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        Activity callee = runToFinish(app, Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class), started.intent, 60000);
        shadowOf(caller).receiveResult(started.intent, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
        ShadowLooper.idleMainLooper();
        return callee;
    }

    /**
     * Starts the stand-in RD management server and readies the app for it: the config pointing
     * at it, the placeholder signature and the granted permissions.
     */
    public static RdManagementServer startServer(Application app) throws Exception {
        RdManagementServer server = new RdManagementServer(Integer.getInteger("port", 0), new File("src/main/assets"));
        writeConfig(app, server.baseUrl());
        installSignature(app);
        grantPermissions(app);
        return server;
    }

    /**
     * Plugs a stand-in reader in: lists it on the UsbManager and hands the attach broadcast to
     * the app's USB receiver, as the system does.
     */
    public static void plugInUsbReader(Application app, int vendorId, int productId, String serial) {
        attachUsbReader(app, vendorId, productId, serial);
        // The system's attach broadcast carries the device in UsbManager.EXTRA_DEVICE, but this
        // intent carries no extras.
        new UsbReceiver().onReceive(app, new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
    }
}
