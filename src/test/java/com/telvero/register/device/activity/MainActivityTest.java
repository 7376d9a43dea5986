package com.telvero.register.device.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.TextView;
import app.keystore.KeyManager;
import app.ui.DallaVanConfig;
import app.ui.RdUtils;
import com.telvero.host.HostDevices;
import com.telvero.register.device.utilis.DevicePropertyFile;
import com.telvero.registered.device.R;
import com.telvero.server.RdManagementServer;
import java.io.File;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    final Application app = RuntimeEnvironment.getApplication();
    RdManagementServer server;
    MainActivity console;

    @Before
    public void setUp() throws Exception {
        HostDevices.boot();
        // A reader with product 1204/4101 and serial MFS2002 is plugged in. Started services are
        // cleared so only those started by clicks are seen.
        server = HostDevices.startServer(app);
        HostDevices.plugInUsbReader(app, 1204, 4101, "MFS2002");
        shadowOf(app).clearStartedServices();
        console = Robolectric.setupActivity(MainActivity.class);
    }

    @After
    public void tearDown() {
        // Stopped after every test so the next setUp can start a new server.
        server.stop();
    }

    /**
     * Each click idles the main looper so its posted work runs before the asserts.
     */
    void click(int id) {
        console.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void deviceInfoButtonShowsTheRegisteredDevice() throws Exception {
        click(R.id.button4);
        // The result comes back through deliverResult, not through the click itself.
        HostDevices.deliverResult(app, console);
        assertEquals("Device Info", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(message, message.contains("Rds ID = " + DallaVanConfig.deviceCode) && message.contains("MI = " + DallaVanConfig.modelId));
    }

    @Test
    public void captureButtonShowsThePidData() throws Exception {
        click(R.id.button5);
        HostDevices.deliverResult(app, console);
        String shown = ((TextView) console.findViewById(R.id.textView)).getText().toString();
        assertTrue(shown, shown.startsWith("<PidData>") && shown.contains("errCode=\"0\""));
    }

    @Test
    public void keyButtonsDeleteTheKeyAndRotationRegistersAgain() throws Exception {
        click(R.id.button4);
        HostDevices.deliverResult(app, console);
        String checksum = new DevicePropertyFile().getCheckSum();

        // Deleting the key leaves loadKey returning "".
        click(R.id.button2);
        assertEquals("", new KeyManager().loadKey(DallaVanConfig.keyAlias, false));

        click(R.id.key_rotation);
        HostDevices.deliverResult(app, console);
        String rotated = new DevicePropertyFile().getCheckSum();
        // Rotation creates a new key. The stored checksum is the SHA-256 hex of the loaded key
        // string, so it differs from the earlier one.
        assertNotEquals(checksum, rotated);
        assertEquals(RdUtils.sha256Hex(new KeyManager().loadKey(DallaVanConfig.keyAlias, false).getBytes()), rotated);

        click(R.id.button0);
        // This button removes the device info file.
        assertFalse(new File(DallaVanConfig.deviceInfoPath).exists());
    }

    @Test
    public void registerButtonRegistersTheAttachedReader() throws Exception {
        click(R.id.button6);
        HostDevices.runStartedServices(app);
        // Registration finishes asynchronously, so the loop polls for the production certificate
        // for up to 3000 × 10 ms, about 30 seconds.
        for (int i = 0; i < 3000 && !new File(DallaVanConfig.prodCertPath).exists(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(server.isRegistered("MFS2002"));
        // The first entry of the property file is the reader's serial.
        assertEquals("MFS2002", new DevicePropertyFile().getSerialAndDeviceCode()[0]);
    }

    @Test
    public void togglesFlipTheirFlag() {
        // Each click flips the key rotation flag. The isUsed button sets its flag to true.
        click(R.id.button1);
        assertEquals("Key Rotation : true", ShadowToast.getTextOfLatestToast());
        click(R.id.button1);
        assertEquals("Key Rotation : false", ShadowToast.getTextOfLatestToast());
        click(R.id.button3);
        assertEquals("isUsed : true", ShadowToast.getTextOfLatestToast());
    }
}
