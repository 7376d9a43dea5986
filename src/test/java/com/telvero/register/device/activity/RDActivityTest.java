package com.telvero.register.device.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import app.bluetooth.BluetoothConnection;
import app.keystore.KeyManager;
import app.ui.DallaVanConfig;
import app.ui.DallaVanHelper;
import app.ui.RdUtils;
import com.telvero.host.HostDevices;
import com.telvero.host.SquirrelTerminal;
import com.telvero.register.device.broadcast.UsbReceiver;
import app.biometric.auth.request.PidRequestBuilderTest;
import com.telvero.register.device.model.DeviceInfo;
import com.telvero.register.device.model.Pid;
import com.telvero.register.device.model.PidData;
import in.gov.uidai.authserver.protobuf.Auth;
import com.telvero.server.RdManagementServer;
import java.io.File;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.simpleframework.xml.core.Persister;

/**
 * Each test starts from a booted host with a management server running, an empty keystore and one
 * USB reader attached, so the first call in a test always has to register.
 */
@RunWith(RobolectricTestRunner.class)
public class RDActivityTest {

    final Application app = RuntimeEnvironment.getApplication();
    RdManagementServer server;

    @Before
    public void setUp() throws Exception {
        HostDevices.boot();
        server = HostDevices.startServer(app);
        // Clearing the keys forces INFO to register the reader again rather than reuse a key left
        // by an earlier test.
        new KeyManager().clear();
        HostDevices.plugInUsbReader(app, 1204, 4101, "MFS1001");
        // Drops the services recorded as started so far, so later checks and runStartedServices
        // see only what the test itself causes.
        shadowOf(app).clearStartedServices();
    }

    @After
    public void tearDown() {
        // The server is started again in every setUp, so each one has to be stopped here.
        server.stop();
    }

    /**
     * Starts RDActivity as a calling app would and runs it, with the services it starts, until it
     * finishes; returns its result.
     */
    public static Intent call(Application app, Intent intent) throws Exception {
        // Gives the activity and its services up to 60000 ms to finish.
        RDActivity activity = HostDevices.runToFinish(app, RDActivity.class, intent, 60000);
        assertTrue("RDActivity did not finish", activity.isFinishing());
        // Errors come back in the result extras, so even failing calls must end with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    @Test
    public void infoRegistersTheReaderAndReturnsReadyWithTheDeviceInfo() throws Exception {
        Intent result = call(app, new Intent("in.gov.uidai.dallavan.fp.INFO"));
        // The full info text is the assertion message, so a failure shows the status it got
        // instead.
        assertTrue(result.getStringExtra("RD_SERVICE_INFO"), result.getStringExtra("RD_SERVICE_INFO").contains("status=\"READY\""));
        DeviceInfo info = new Persister().read(DeviceInfo.class, result.getStringExtra("DEVICE_INFO"));
        assertEquals(DallaVanConfig.dpId, info.getDpId());
        assertEquals(DallaVanConfig.rdVersion, info.getRdsVer());
        assertEquals("MFS1001", info.getAdditional_Info().getParam().value);
        // The MC sent in DEVICE_INFO must be the key stored by this registration.
        assertEquals(new KeyManager().loadKey(DallaVanConfig.keyAlias, false), info.getMc());
    }

    @Test
    public void infoWithOnlyTheUareUReaderReturnsReadyWithItsSerial() throws Exception {
        UsbManager usb = (UsbManager) app.getSystemService(android.content.Context.USB_SERVICE);
        // Removes the reader plugged in by setUp, the only device in the list, and then tells
        // UsbReceiver it is gone.
        shadowOf(usb).removeUsbDevice(usb.getDeviceList().values().iterator().next());
        new UsbReceiver().onReceive(app, new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        HostDevices.plugInUsbReader(app, 0x05ba, 0x000a, "DP7");
        // Lets the services started for the new reader run before INFO is called.
        HostDevices.runStartedServices(app);

        Intent result = call(app, new Intent("in.gov.uidai.dallavan.fp.INFO"));
        assertTrue(result.getStringExtra("RD_SERVICE_INFO"), result.getStringExtra("RD_SERVICE_INFO").contains("status=\"READY\""));
        DeviceInfo info = new Persister().read(DeviceInfo.class, result.getStringExtra("DEVICE_INFO"));
        // The serial must be taken from the reader itself, not from the "DP7" it was plugged in
        // with.
        assertEquals("44503700000000000000000000000000", info.getAdditional_Info().getParam().value);
    }

    /**
     * Only fCount, fType and format vary. The PID format and bio types asserted below follow from
     * these three.
     */
    static String pidOptions(int fCount, int fType, int format) {
        return "<PidOptions ver=\"1.0\"><Opts fCount=\"" + fCount + "\" fType=\"" + fType + "\" iCount=\"0\" iType=\"0\" pCount=\"0\" pType=\"0\""
                + " format=\"" + format + "\" pidVer=\"2.0\" timeout=\"10000\" posh=\"UNKNOWN\" env=\"PP\"/></PidOptions>";
    }

    static PidData capture(Application app, String options) throws Exception {
        Intent result = call(app, new Intent("in.gov.uidai.dallavan.fp.CAPTURE").putExtra("PID_OPTIONS", options));
        return new Persister().read(PidData.class, result.getStringExtra("PID_DATA"));
    }

    @Test
    public void captureReturnsTheEncryptedPidBlockForOneAndTwoFingers() throws Exception {
        PidData one = capture(app, pidOptions(1, 0, 0));
        assertEquals("0", one.getResp().getErrCode());
        // With format 0 the opened block is XML, holding one FMR bio for one finger.
        Pid pid = new Persister().read(Pid.class, new String(PidRequestBuilderTest.openPidBlock(one), "UTF-8"));
        assertEquals(1, pid.getBios().getBio().size());
        assertEquals("FMR", pid.getBios().getBio().get(0).getType());

        PidData two = capture(app, pidOptions(2, 2, 1));
        assertEquals("P", two.getData().type);
        // With format 1 the block is protobuf, data type "P". With fType 2, two fingers give four
        // bios.
        Auth.Pid proto = Auth.Pid.parseFrom(PidRequestBuilderTest.openPidBlock(two));
        assertEquals(4, proto.getBios().getBioCount());
        assertEquals("MFS1001", two.getDeviceInfo().getAdditional_Info().getParam().value);
    }

    @Test
    public void badPidOptionsGiveTheirErrorInPidData() throws Exception {
        // A finger count of 0 must come back as errCode 100 inside PID_DATA, not as a failed call.
        PidData pidData = capture(app, pidOptions(0, 0, 0));
        assertEquals("100", pidData.getResp().getErrCode());
    }

    @Test
    public void secondCallerWhileOneRunsGets710() throws Exception {
        // This activity is set up but never finished, so it keeps the device while the second
        // caller runs.
        Robolectric.buildActivity(RDActivity.class, new Intent("in.gov.uidai.dallavan.fp.INFO")).setup();
        Intent result = call(app, new Intent("in.gov.uidai.dallavan.fp.INFO"));
        assertTrue(result.getStringExtra("RD_SERVICE_INFO").contains("Device is being used by another application"));
    }

    @Test
    public void tamperedKeystoreRegistersAgain() throws Exception {
        call(app, new Intent("in.gov.uidai.dallavan.fp.INFO"));
        KeyManager keys = new KeyManager();
        // Any certificate other than the stored one will do. The stage certificate from the assets
        // is just one at hand.
        java.security.cert.Certificate other = java.security.cert.CertificateFactory.getInstance("X.509")
                .generateCertificate(app.getAssets().open("uidai_auth_stage.cer"));
        // Keeps the stored key but swaps its certificate chain, so the stored entry no longer
        // matches what registration wrote.
        keys.keyStore.setKeyEntry(DallaVanConfig.keyAlias, keys.keyStore.getKey(DallaVanConfig.keyAlias, null), null,
                new java.security.cert.Certificate[]{other});
        Intent result = call(app, new Intent("in.gov.uidai.dallavan.fp.INFO"));
        assertTrue(result.getStringExtra("RD_SERVICE_INFO").contains("status=\"READY\""));
        // After registering again, the checksum file must hold the SHA-256 hex of the newly stored
        // key.
        assertEquals(RdUtils.sha256Hex(new KeyManager().loadKey(DallaVanConfig.keyAlias, false).getBytes()),
                new com.telvero.register.device.utilis.DevicePropertyFile().getCheckSum());
    }

    @Test
    public void deniedPermissionShowsItsDialogAndOtherSignatureIsTampered() throws Exception {
        shadowOf(app).denyPermissions(android.Manifest.permission.READ_PHONE_STATE);
        RDActivity activity = Robolectric.buildActivity(RDActivity.class, new Intent("in.gov.uidai.dallavan.fp.INFO")).setup().get();
        // -1 is PackageManager.PERMISSION_DENIED for the one permission asked.
        activity.onRequestPermissionsResult(0, new String[]{android.Manifest.permission.READ_PHONE_STATE}, new int[]{-1});
        ShadowLooper.idleMainLooper();
        assertEquals("Permission Denied", shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // Three arbitrary bytes as the app's only signature, so the signature check at the next
        // start must fail.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new android.content.pm.Signature[]{new android.content.pm.Signature(new byte[]{1, 2, 3})};
        Robolectric.buildActivity(RDActivity.class, new Intent("in.gov.uidai.dallavan.fp.INFO")).setup();
        assertEquals("Signature Tampered!", shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    /**
     * The receipt and the MCU commands are given as the "target" and "command" params of CustOpts.
     */
    static String postAuth(String target, String value) {
        return "<PostAuth txn=\"1\"><CustOpts><Param name=\"target\" value=\"" + target + "\"/>"
                + "<Param name=\"command\" value=\"" + value + "\"/></CustOpts></PostAuth>";
    }

    @Test
    public void postAuthPrintsAndReadsBatteryAndFirmwareOnTheSquirrelTerminal() throws Exception {
        // Detaching USB leaves the bonded terminal as the only reader.
        new UsbReceiver().onReceive(app, new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        // Clears any shared connection and stored MAC from earlier tests, so INFO must find and
        // register the bonded terminal.
        BluetoothConnection.sharedState = null;
        DallaVanConfig.bluetoothMac = null;
        SquirrelTerminal terminal = SquirrelTerminal.bond("00:0A:3A:2F:60:7E", "SQ77");
        assertTrue(call(app, new Intent("in.gov.uidai.dallavan.fp.INFO")).getStringExtra("RD_SERVICE_INFO").contains("READY"));
        assertTrue(server.isRegistered("SQ77"));

        Intent printResult = call(app, new Intent("in.gov.uidai.dallavan.POSTAUTH")
                .putExtra("POST_AUTH", postAuth("PRINTER", "UmVjZWlwdA==")));
        String printed = printResult.getStringExtra("POST_AUTH_DATA");
        assertTrue(printed, printed.contains("SUCCESS"));
        // The terminal must have printed exactly the text the command value carries.
        assertEquals("Receipt", new String(terminal.printed));

        String battery = call(app, new Intent("in.gov.uidai.dallavan.POSTAUTH")
                .putExtra("POST_AUTH", postAuth("MCU", "GET_BATTERYSTATUS"))).getStringExtra("POST_AUTH_DATA");
        // (?s) lets .* span line breaks. The reply must hold a quoted level from 90 to 99 as well
        // as SUCCESS.
        assertTrue(battery, battery.matches("(?s).*\"9[0-9]\".*") && battery.contains("SUCCESS"));

        String firmware = call(app, new Intent("in.gov.uidai.dallavan.POSTAUTH")
                .putExtra("POST_AUTH", postAuth("MCU", "GET_FIRMWAREVERSION"))).getStringExtra("POST_AUTH_DATA");
        assertTrue(firmware, firmware.contains(SquirrelTerminal.FIRMWARE));
    }

    @Test
    public void cancelledBluetoothPickerAnswersAsWithoutAReader() throws Exception {
        new UsbReceiver().onReceive(app, new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        DallaVanConfig.bluetoothMac = null;
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        RDActivity activity = Robolectric.buildActivity(RDActivity.class, new Intent("in.gov.uidai.dallavan.fp.INFO")).setup().get();
        // Waits up to 3000 rounds of about 5 ms for the activity to open the Bluetooth picker,
        // running services meanwhile.
        for (int i = 0; i < 3000 && shadowOf(activity).peekNextStartedActivityForResult() == null; i++) {
            ShadowLooper.idleMainLooper();
            HostDevices.runStartedServices(app);
            Thread.sleep(5);
        }
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        BTDiscoverActivity discover = Robolectric.buildActivity(BTDiscoverActivity.class, picker).setup().get();
        discover.findViewById(com.telvero.registered.device.R.id.cancel).performClick();
        // Hands the picker's cancel result back to the waiting activity as Android would.
        shadowOf(activity).receiveResult(picker, shadowOf(discover).getResultCode(), shadowOf(discover).getResultIntent());

        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(activity).getResultIntent().getStringExtra("RD_SERVICE_INFO").contains("Device not ready"));
    }

    @Test
    public void deviceInfoGivesTheReaderSerialOrAResultWithoutOne() throws Exception {
        assertEquals("MFS1001", call(app, new Intent("in.gov.uidai.dallavan.fp.DEVICEINFO")).getStringExtra("Serial_no"));

        // The only reader is removed without a detach broadcast, so DEVICEINFO itself must notice
        // that none is attached.
        shadowOf((UsbManager) app.getSystemService(android.content.Context.USB_SERVICE)).removeUsbDevice(
                ((UsbManager) app.getSystemService(android.content.Context.USB_SERVICE)).getDeviceList().values().iterator().next());
        Intent result = call(app, new Intent("in.gov.uidai.dallavan.fp.DEVICEINFO"));
        assertTrue(result.getStringExtra("RD_SERVICE_INFO").contains("Device not ready"));
    }

    /**
     * Runs the call (INFO by default) while the server offers an update; at the Download dialog
     * the user acts, then, unless that closed it, presses Download and, at the install prompt,
     * Open. Returns the finished activity.
     */
    RDActivity runUpdate(File apk, Runnable atDownloadDialog, boolean runInBackground) throws Exception {
        return runUpdate(new Intent("in.gov.uidai.dallavan.fp.INFO"), apk, atDownloadDialog, runInBackground);
    }

    /**
     * Up to 6000 rounds of about 5 ms. Each round answers the dialog that is showing and runs any
     * started services.
     */
    RDActivity runUpdate(Intent call, File apk, Runnable atDownloadDialog, boolean runInBackground) throws Exception {
        server.offerUpdate("9.9.9", apk);
        RDActivity activity = Robolectric.buildActivity(RDActivity.class, call).setup().get();
        for (int i = 0; i < 6000 && !activity.isFinishing(); i++) {
            ShadowLooper.idleMainLooper();
            android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing() && "Download".equals(String.valueOf(shadowOf(dialog).getTitle()))) {
                // The hook may close the dialog, for example with Exit. Download is then pressed
                // only if it is still open.
                atDownloadDialog.run();
                if (dialog.isShowing()) {
                    dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
                }
                ShadowLooper.idleMainLooper();
                HostDevices.runStartedServices(app);
                if (runInBackground) {
                    // Runs the download in the background by pressing the positive button of each
                    // progress dialog shown.
                    for (android.app.Dialog shown : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
                        if (shown instanceof android.app.ProgressDialog) {
                            ((android.app.ProgressDialog) shown).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
                        }
                    }
                }
            } else if (dialog != null && dialog.isShowing() && "APP Downloaded".equals(String.valueOf(shadowOf(dialog).getTitle()))) {
                // "APP Downloaded" is the install prompt; its positive button is Open.
                dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            }
            HostDevices.runStartedServices(app);
            Thread.sleep(5);
        }
        assertTrue("RDActivity did not finish", activity.isFinishing());
        return activity;
    }

    /**
     * Writes a 300000-byte file filled with one seed byte, so files with different seeds have
     * different contents.
     */
    static File apk(byte seed) throws Exception {
        File apk = File.createTempFile("update", ".apk");
        byte[] content = new byte[300000];
        java.util.Arrays.fill(content, seed);
        java.nio.file.Files.write(apk.toPath(), content);
        return apk;
    }

    @Test
    public void softwareUpdateDownloadsChecksItAndOffersTheInstall() throws Exception {
        File apk = apk((byte) 7);
        RDActivity activity = runUpdate(apk, () -> { }, false);
        // Open must start an intent with the APK MIME type, and the saved file must match the
        // offered one byte for byte.
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(java.util.Arrays.equals(java.nio.file.Files.readAllBytes(apk.toPath()),
                RdUtils.readFileBytes(DallaVanHelper.buildApkPath())));
    }

    @Test
    public void corruptedOrUnreachableUpdateFails() throws Exception {
        final File apk = apk((byte) 1);
        // Overwrites the offered file with three bytes after the offer and before Download is
        // pressed. The result must report corruption.
        RDActivity corrupted = runUpdate(apk, () -> {
            try {
                java.nio.file.Files.write(apk.toPath(), new byte[]{1, 2, 3});
            } catch (java.io.IOException e) {
                throw new RuntimeException(e);
            }
        }, false);
        assertTrue(shadowOf(corrupted).getResultIntent().getStringExtra("RD_SERVICE_INFO").contains("Downloaded file is corrupted"));

        // Points the download at port 1 on loopback just before Download is pressed, so the fetch
        // must fail.
        RDActivity unreachable = runUpdate(apk((byte) 2), () -> DallaVanConfig.updatePath = "http://127.0.0.1:1/none.apk", false);
        assertTrue(shadowOf(unreachable).getResultIntent().getStringExtra("RD_SERVICE_INFO").contains("Download failed"));
    }

    @Test
    public void updatePromptDuringCaptureAnswersWithPidData() throws Exception {
        Intent capture = new Intent("in.gov.uidai.dallavan.fp.CAPTURE").putExtra("PID_OPTIONS", pidOptions(1, 0, 0));
        // Pressing the negative button on the Download dialog must answer the capture with errCode
        // -2.
        RDActivity exited = runUpdate(capture, apk((byte) 4), () -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
                .getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick(), false);
        assertEquals("-2", new Persister().read(PidData.class, shadowOf(exited).getResultIntent().getStringExtra("PID_DATA")).getResp().getErrCode());
        RDActivity inBackground = runUpdate(capture, apk((byte) 5), () -> { }, true);
        // Running the update in the background during a capture must answer with errCode 1000.
        assertEquals("1000", new Persister().read(PidData.class, shadowOf(inBackground).getResultIntent().getStringExtra("PID_DATA")).getResp().getErrCode());
    }

    @Test
    public void captureWithoutTheStoredCertificateChecksumIsRefused() throws Exception {
        call(app, new Intent("in.gov.uidai.dallavan.fp.INFO"));
        // Truncates the stored pre-production info file after registration, so the checksum kept
        // for the certificate is gone.
        new java.io.FileOutputStream(DallaVanConfig.uidaiPreProdInfoPath).close();
        Intent result = call(app, new Intent("in.gov.uidai.dallavan.fp.CAPTURE").putExtra("PID_OPTIONS", pidOptions(1, 0, 0)));
        assertTrue(result.getStringExtra("RD_SERVICE_INFO"), result.getStringExtra("RD_SERVICE_INFO").contains("Certificate checksum mismatch"));
    }

    @Test
    public void runInBackgroundShowsTheDownloadNotification() throws Exception {
        RDActivity activity = runUpdate(apk((byte) 3), () -> { }, true);
        assertTrue(shadowOf(activity).getResultIntent().getStringExtra("RD_SERVICE_INFO").contains("Software update in progress"));
        android.app.NotificationManager notifications = (android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // Exactly one notification must be posted for the background download.
        assertEquals(1, shadowOf(notifications).size());
    }
}
