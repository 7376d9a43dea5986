package com.telvero.register.device.service;

import static com.telvero.register.device.sensor.BiometricHandlerTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import app.keystore.KeyManager;
import app.ui.DallaVanConfig;
import app.ui.DallaVanHelper;
import app.ui.RdUtils;
import com.telvero.host.HostDevices;
import com.telvero.register.device.broadcast.UsbReceiver;
import com.telvero.server.RdManagementServer;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each test starts unregistered: a fresh server, one attached reader, an empty keystore and no
 * device info or certificates.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationServiceTest {

    final Application app = RuntimeEnvironment.getApplication();
    final List<Integer> statuses = new ArrayList<>();
    final List<String> messages = new ArrayList<>();
    RdManagementServer server;

    @Before
    public void setUp() throws Exception {
        HostDevices.boot();
        server = HostDevices.startServer(app);
        HostDevices.attachUsbReader(app, 1204, 4101, "MFS1001");
        // Fails here if the attached reader is not recognised, before any registration runs.
        assertTrue(DallaVanHelper.findMatchingUsbDevice((android.hardware.usb.UsbManager) app.getSystemService(Context.USB_SERVICE), false));
        new KeyManager().clear();
        DallaVanHelper.deletePath(DallaVanConfig.deviceInfoPath);
        DallaVanHelper.deletePath(DallaVanConfig.prodCertPath);
        DallaVanHelper.deletePath(DallaVanConfig.preProdCertPath);
        // Records every status and message the service broadcasts on "rd_service". A missing
        // status is recorded as 0.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getIntExtra("statusCode", 0));
                messages.add(intent.getStringExtra("errorMessage"));
            }
        }, new IntentFilter("rd_service"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    RegistrationService runService() throws Exception {
        statuses.clear();
        messages.clear();
        // Waits until one of the statuses that end a run is broadcast.
        RegistrationService service = Robolectric.buildService(RegistrationService.class, new Intent(app, RegistrationService.class)).create().startCommand(0, 1).get();
        waitFor(() -> statuses.contains(12) || statuses.contains(13) || statuses.contains(9) || statuses.contains(23) || statuses.contains(16) || statuses.contains(34));
        return service;
    }

    static Properties load(String path) throws Exception {
        Properties properties = new Properties();
        FileInputStream in = new FileInputStream(path);
        properties.load(in);
        in.close();
        return properties;
    }

    @Test
    public void newDeviceRegistersRotatesItsKeyFetchesCertificatesAndIsReady() throws Exception {
        runService();
        assertEquals(Integer.valueOf(12), statuses.get(statuses.size() - 1));
        // A new device must rotate its key during its first run.
        assertTrue(messages.contains("Key Rotation"));
        assertTrue(server.isRegistered("MFS1001"));

        Properties deviceInfo = load(DallaVanConfig.deviceInfoPath);
        assertEquals("MFS1001", deviceInfo.getProperty("serial_no"));
        String storedKey = new KeyManager().loadKey(DallaVanConfig.keyAlias, false);
        // The stored checksum is the SHA-256 hex of the stored key, and each certificate checksum
        // is that of its file.
        assertEquals(RdUtils.sha256Hex(storedKey.getBytes()), deviceInfo.getProperty("check_sum"));
        assertEquals(RdUtils.sha256Hex(RdUtils.readFileBytes(DallaVanConfig.prodCertPath)),
                load(DallaVanConfig.uidaiInfoPath).getProperty("uidaipro_checksum"));
        assertEquals(RdUtils.sha256Hex(RdUtils.readFileBytes(DallaVanConfig.preProdCertPath)),
                load(DallaVanConfig.uidaiPreProdInfoPath).getProperty("uidaiprepro_checksum"));

        runService();
        assertEquals(Integer.valueOf(12), statuses.get(statuses.size() - 1));
        // A second run on a registered device must reach 12 without registering again.
        assertFalse(messages.contains("Registering"));
    }

    @Test
    public void refusedRegistrationGives13WithTheServerText() throws Exception {
        server.blockedSerials.add("MFS1001");
        runService();
        assertEquals(Integer.valueOf(13), statuses.get(statuses.size() - 1));
        assertEquals("Device MFS1001 is blocked", messages.get(messages.size() - 1));
    }

    @Test
    public void tamperedReplyHashGives23() throws Exception {
        // The server alters its replies, so the reply hash check must fail with 23.
        server.tamperReplies = true;
        runService();
        assertEquals(Integer.valueOf(23), statuses.get(statuses.size() - 1));
    }

    @Test
    public void noNetworkGives9() throws Exception {
        // No active network must end the run with 9.
        org.robolectric.Shadows.shadowOf((android.net.ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        runService();
        assertEquals(Integer.valueOf(9), statuses.get(statuses.size() - 1));
    }

    @Test
    public void attachedReaderStartsTheServiceAndDetachStopsIt() throws Exception {
        // Grants every permission the app requests, so the attach path is not stopped by a
        // permission check.
        org.robolectric.Shadows.shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions);
        UsbReceiver receiver = new UsbReceiver();
        receiver.onReceive(app, new Intent(android.hardware.usb.UsbManager.ACTION_USB_DEVICE_ATTACHED));
        Intent started = org.robolectric.Shadows.shadowOf(app).getNextStartedService();
        assertEquals(RegistrationService.class.getName(), started.getComponent().getClassName());
        assertTrue(new app.ui.PrefsStore(app).prefs.getBoolean("DEVICE_CONN_STATUS_FLAG", false));

        receiver.onReceive(app, new Intent(android.hardware.usb.UsbManager.ACTION_USB_DEVICE_DETACHED));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        // After detach, -1 is broadcast on the main looper, so the looper is idled before
        // checking.
        assertEquals(Integer.valueOf(-1), statuses.get(statuses.size() - 1));
        assertFalse(new app.ui.PrefsStore(app).prefs.getBoolean("DEVICE_CONN_STATUS_FLAG", true));
    }

    @Test
    public void playIntegrityModeStopsRegistrationWithoutThePlayStore() throws Exception {
        // Under Robolectric there is no Play Store, so this mode must stop the service with 34
        // before it registers.
        DallaVanConfig.playIntegrityMode = 1;
        RegistrationService service = runService();
        assertEquals(Integer.valueOf(34), statuses.get(statuses.size() - 1));
        assertTrue(messages.get(messages.size() - 1), messages.get(messages.size() - 1).endsWith("PLAY_STORE_NOT_FOUND"));
        assertTrue(org.robolectric.Shadows.shadowOf(service).isStoppedBySelf());
        assertFalse(server.isRegistered("MFS1001"));
    }
}
