package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.support.v4.content.LocalBroadcastManager;
import app.device.FingerprintDevice;
import com.telvero.host.HostDevices;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DallaVanHelperTest {

    final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void statusReachesTheReceiverWithCodeAndSessionText() {
        final List<Intent> received = new ArrayList<>();
        // Delivery through the local broadcast manager is asynchronous, so the main looper is
        // idled before the intents are counted.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("rd_service"));
        // sendStatusCode takes its message from the session data. sendStatusWithError uses the
        // text it is given.
        SessionHolder.getInstance().sessionData = "Device not registered";
        DallaVanHelper.sendStatusCode(13, app);
        DallaVanHelper.sendStatusWithError(108, "Registering", app);
        ShadowLooper.idleMainLooper();
        assertEquals(2, received.size());
        // The default 0 makes a missing statusCode extra fail the check.
        assertEquals(13, received.get(0).getIntExtra("statusCode", 0));
        assertEquals("Device not registered", received.get(0).getStringExtra("errorMessage"));
        assertEquals("Registering", received.get(1).getStringExtra("errorMessage"));
    }

    @Test
    public void configComesFromTheFileOrElseTheAsset() throws Exception {
        // With no properties file, values come from the bundled asset, for example a
        // captureQuality of 40 and a non-empty app id.
        new File(DallaVanConfig.appPropertiesPath).delete();
        DallaVanHelper.initConfig(app);
        assertEquals("40", DallaVanConfig.captureQuality);
        assertFalse(DallaVanHelper.isAppIdEmpty());

        new File(DallaVanConfig.serviceDir).mkdirs();
        FileWriter writer = new FileWriter(DallaVanConfig.appPropertiesPath);
        // File values override the asset: playIntegrityMode is read as an int and debugLog as a
        // boolean.
        writer.write("baseUrl=http://127.0.0.1:9/\nplayIntegrityMode=1\ndebugLog=true\n");
        writer.close();
        DallaVanHelper.initConfig(app);
        assertEquals("http://127.0.0.1:9/", DallaVanConfig.baseUrl);
        assertEquals(1, DallaVanConfig.playIntegrityMode);
        assertTrue(DallaVanConfig.debugLog);
        // Deleted so later tests see the asset values again.
        new File(DallaVanConfig.appPropertiesPath).delete();
    }

    @Test
    public void supportedUsbReadersAreFoundAndCounted() {
        UsbManager usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        // With no reader attached, nothing matches.
        assertFalse(DallaVanHelper.findMatchingUsbDevice(usbManager, false));

        // The unsupported reader is skipped. 1204/4101 are decimal, and the product id is kept as
        // the decimal string "4101".
        HostDevices.attachUsbReader(app, 0x1234, 0x0001, "other");
        HostDevices.attachUsbReader(app, 1204, 4101, "M1");
        assertTrue(DallaVanHelper.findMatchingUsbDevice(usbManager, false));
        assertEquals(FingerprintDevice.MANTRA_MFS.code, DallaVanHelper.deviceClass);
        assertEquals(1, DallaVanHelper.deviceSubClass);
        assertEquals("4101", DallaVanHelper.selectedProductId);
        assertFalse(DallaVanConfig.multipleScanners);

        // A second supported reader, scanned with the flag true, sets multipleScanners.
        HostDevices.attachUsbReader(app, 0x05ba, 0x000a, "D1");
        assertTrue(DallaVanHelper.findMatchingUsbDevice(usbManager, true));
        assertTrue(DallaVanConfig.multipleScanners);
    }
}
