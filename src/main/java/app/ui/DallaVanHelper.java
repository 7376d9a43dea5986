package app.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import app.device.FingerprintDevice;
import app.security.RootDetector;
import com.telvero.register.device.model.Additional_Info;
import com.telvero.register.device.model.DallaVan;
import com.telvero.register.device.model.DeviceInfo;
import com.telvero.register.device.model.Interface;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.simpleframework.xml.core.Persister;

/**
 * Process-wide helpers shared by the activities, the services and the USB receiver: the status
 * broadcast, the configuration, the supported readers and the RD info documents.
 */
public class DallaVanHelper {

    /**
     * The reader in use: its FingerprintDevice code and its interface (1 USB, 2 Bluetooth).
     */
    public static int deviceClass;
    /**
     * Set to 1 for every USB match in findMatchingUsbDevice.
     */
    public static int deviceSubClass;

    public static String productId;
    public static String vendorId;
    /**
     * Updated only when findMatchingUsbDevice runs without verifyOnly, so these keep the earlier
     * choice while vendorId and productId follow the latest scan.
     */
    public static String selectedProductId;
    public static String selectedVendorId;

    /**
     * Supported USB readers; entries at one index form a vendor/product pair.
     */
    public static List<String> productIds = new ArrayList<>();
    /**
     * Must stay the same length as productIds and deviceTypes; addUsbDevice appends to all three
     * together.
     */
    public static List<String> vendorIds = new ArrayList<>();
    public static List<Integer> deviceTypes = new ArrayList<>();
    /**
     * Keyed by FingerprintDevice code. These maps are not cleared on reload; put overwrites the
     * earlier value.
     */
    public static Map<Integer, String> deviceNames = new HashMap<>();
    public static Map<Integer, String> deviceCodes = new HashMap<>();

    /**
     * Registration and integrity results stay valid for one day.
     */
    public static final long EXPIRY_MILLIS = 24L * 60 * 60 * 1000;

    public static void sendStatusCode(int code, Context context) {
        // The session's sessionData is sent as the errorMessage extra.
        sendStatusWithError(code, SessionHolder.getInstance().sessionData, context);
    }

    public static void sendStatusWithError(int code, String message, Context context) {
        // A local broadcast, so only receivers in this process registered for "rd_service" get it.
        Intent intent = new Intent("rd_service");
        intent.putExtra("statusCode", code);
        intent.putExtra("errorMessage", message);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void showToast(final Context context, final String message) {
        // Posted to the main looper so this can be called from any thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void readDebugFlag(Context context, String message) {
        // Logs under the DallaVan tag only when DallaVanConfig.debugLog is true.
        if (DallaVanConfig.debugLog) {
            Log.d("DallaVan", message);
        }
    }

    public static boolean isServiceRunning(Context context, String className) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Compares fully qualified class names.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (className.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network counts as not connected.
        return info != null && info.isConnected();
    }

    public static AlertDialog.Builder buildAlertDialog(Context context, String title, String message, boolean cancelable) {
        return new AlertDialog.Builder(context).setTitle(title).setMessage(message).setCancelable(cancelable);
    }

    /**
     * True when the config has not been loaded yet.
     */
    public static boolean isAppIdEmpty() {
        // rdId is set by initConfig, so it stays empty until the config loads, or when the file
        // has no rdId key.
        return TextUtils.isEmpty(DallaVanConfig.rdId);
    }

    /**
     * Loads Application.properties from the service folder, or the shipped asset when that file is
     * absent; each key sets the DallaVanConfig field of the same name.
     */
    public static void initConfig(Context context) throws IOException, IllegalAccessException {
        Properties properties = new Properties();
        File file = new File(DallaVanConfig.appPropertiesPath);
        // A file on disk takes precedence over the asset. The asset is looked up by the file's
        // bare name.
        InputStream in = file.exists() ? new FileInputStream(file) : openAsset(context, file.getName());
        try {
            properties.load(in);
        } finally {
            in.close();
        }
        // Unknown keys are skipped; a key must match a public field name exactly.
        for (String name : properties.stringPropertyNames()) {
            Field field;
            try {
                field = DallaVanConfig.class.getField(name);
            } catch (NoSuchFieldException e) {
                continue;
            }
            // Final fields are skipped, because setting them reflectively would throw.
            if (Modifier.isFinal(field.getModifiers())) continue;
            String value = properties.getProperty(name).trim();
            // Only int and boolean are converted; any other field must accept a String. A
            // non-numeric value for an int field throws and stops the load, but keys applied
            // before it stay set. Boolean.parseBoolean gives false for anything but "true" in any
            // case.
            if (field.getType() == int.class) field.setInt(null, Integer.parseInt(value));
            else if (field.getType() == boolean.class) field.setBoolean(null, Boolean.parseBoolean(value));
            else field.set(null, value);
        }
    }

    public static InputStream openAsset(Context context, String name) throws IOException {
        return context.getAssets().open(name);
    }

    public static void prepareDirectories(boolean create, Context context) {
        if (create) {
            // Both folders are made only when create is true; mkdirs does nothing for a folder
            // that already exists.
            new File(DallaVanConfig.serviceDir).mkdirs();
            new File(DallaVanConfig.downloadDir).mkdirs();
        }
    }

    public static void deleteFile(File file) {
        if (file.exists()) {
            file.delete();
        }
    }

    public static void deletePath(String path) {
        deleteFile(new File(path));
    }

    public static String buildApkPath() {
        // e.g. downloadDir "/x/dl" and apkFileName "a.apk" give "/x/dl/a.apk".
        return DallaVanConfig.downloadDir + "/" + DallaVanConfig.apkFileName;
    }

    public static String getProdCertPath() {
        // useLatestCertificate picks between two production certificate files; pre-production has
        // just one.
        return DallaVanConfig.useLatestCertificate ? DallaVanConfig.latestProdCertPath : DallaVanConfig.prodCertPath;
    }

    public static String getPreProdCertPath() {
        return DallaVanConfig.preProdCertPath;
    }

    /**
     * Fills the supported reader lists, and logs them when asked; Bluetooth (Squirrel) has a
     * name and code but no USB ids.
     */
    public static void loadDeviceLists(Context context, boolean log) {
        // The lists are cleared before refilling so a reload never duplicates pairs.
        productIds.clear();
        vendorIds.clear();
        deviceTypes.clear();
        // One row per vendor/product pair; a reader type may appear under several pairs.
        addUsbDevice(FingerprintDevice.MANTRA_MFS, 1204, 4101);
        addUsbDevice(FingerprintDevice.MANTRA_MFS, 11279, 4101);
        addUsbDevice(FingerprintDevice.MANTRA_MFS, 1204, 34323);
        addUsbDevice(FingerprintDevice.MANTRA_MFS, 11279, 34323);
        // Ids are stored as decimal strings, so a hex id such as 0x0047 is kept as "71".
        addUsbDevice(FingerprintDevice.MORPHO_DEVICE, 0x079b, 0x0047);
        addUsbDevice(FingerprintDevice.DIGITAL_PERSONA_PTAPI, 0x05ba, 0x000a);
        deviceNames.put(FingerprintDevice.MANTRA_MFS.code, "MFS100");
        deviceNames.put(FingerprintDevice.MORPHO_DEVICE.code, "MSO1300E");
        deviceNames.put(FingerprintDevice.DIGITAL_PERSONA_PTAPI.code, "U.are.U 4500");
        // With no USB pair, Squirrel is never found by findMatchingUsbDevice.
        deviceNames.put(FingerprintDevice.SQUIRREL.code, "SQRL");
        deviceCodes.put(FingerprintDevice.MANTRA_MFS.code, "TELVERO.MFS");
        deviceCodes.put(FingerprintDevice.MORPHO_DEVICE.code, "TELVERO.MSO");
        deviceCodes.put(FingerprintDevice.DIGITAL_PERSONA_PTAPI.code, "TELVERO.UAREU");
        deviceCodes.put(FingerprintDevice.SQUIRREL.code, "TELVERO.SQRL");
        if (log) {
            Log.d("DallaVan", "readers " + vendorIds + " " + productIds + " " + deviceNames);
        }
    }

    private static void addUsbDevice(FingerprintDevice device, int vendor, int product) {
        // Decimal strings, to compare against String.valueOf of the attached device's ids.
        vendorIds.add(String.valueOf(vendor));
        productIds.add(String.valueOf(product));
        deviceTypes.add(device.code);
    }

    /**
     * Looks for a supported reader among the attached USB devices and makes it the current one.
     * With verifyOnly the previous selection is kept, so that callers can tell a new reader from
     * the one already selected.
     */
    public static boolean findMatchingUsbDevice(UsbManager usbManager, boolean verifyOnly) {
        if (productIds.isEmpty()) {
            // loadDeviceLists never reads its context, so null works here.
            loadDeviceLists(null, false);
        }
        int found = 0;
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            // The break counts each attached device only once, even if it matches several rows.
            for (int i = 0; i < productIds.size(); i++) {
                if (vendorIds.get(i).equals(String.valueOf(device.getVendorId()))
                        && productIds.get(i).equals(String.valueOf(device.getProductId()))) {
                    // Only the first matching device becomes current; which one is first depends
                    // on the device list's iteration order.
                    if (found == 0) {
                        vendorId = vendorIds.get(i);
                        productId = productIds.get(i);
                        deviceClass = deviceTypes.get(i);
                        deviceSubClass = 1;
                        DallaVanConfig.deviceCode = deviceCodes.get(deviceClass);
                        DallaVanConfig.deviceName = deviceNames.get(deviceClass);
                    }
                    found++;
                    break;
                }
            }
        }
        // Set on every call, including verifyOnly calls and calls that find nothing.
        DallaVanConfig.multipleScanners = found > 1;
        // vendorId, productId and deviceClass above change even with verifyOnly; only the selected
        // ids are held back.
        if (found > 0 && !verifyOnly) {
            selectedVendorId = vendorId;
            selectedProductId = productId;
        }
        return found > 0;
    }

    /**
     * Returns true when every permission the package requests is granted; otherwise asks for
     * them the first time, and after a refusal reports status 2 (ask again) or 3 (refused for
     * good).
     */
    public static boolean requestStoragePermission(Activity activity, boolean firstCall) {
        List<String> missing = new ArrayList<>();
        // requestedPermissions must be filled before this runs; a null array throws here.
        for (String permission : PermissionHelper.requestedPermissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        if (firstCall) {
            // Request code 0; the answer arrives in the activity's onRequestPermissionsResult.
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), 0);
            return false;
        }
        boolean askAgain = false;
        for (String permission : missing) {
            // Status 2 when any missing permission still allows a rationale, otherwise 3.
            askAgain |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
        }
        sendStatusCode(askAgain ? 2 : 3, activity);
        return false;
    }

    /**
     * The system build must carry release keys.
     */
    public static boolean verifySignature() {
        return !new RootDetector().isRooted();
    }

    /**
     * The second slot's IMEI; needs READ_PHONE_STATE.
     */
    @SuppressWarnings({"deprecation", "MissingPermission"})
    public static String getImei2(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Index 1 is the second slot. getImei exists only from API 26; older builds use
        // getDeviceId.
        return Build.VERSION.SDK_INT >= 26 ? manager.getImei(1) : manager.getDeviceId(1);
    }

    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Null when the package cannot be found.
            return null;
        }
    }

    public static String getCurrentTimestamp() {
        // Local time in the default zone, with no offset or milliseconds.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
    }

    public static long getExpiryMillis() {
        // An absolute time in epoch milliseconds, one day after now.
        return System.currentTimeMillis() + EXPIRY_MILLIS;
    }

    /**
     * Every null argument becomes "", so each field gets a value.
     */
    public static DeviceInfo buildDeviceInfo(String dc, String dpId, String mc, String rdsId, String mi, String rdsVer, String serialNo) {
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.setDc(emptyIfNull(dc));
        deviceInfo.setDpId(emptyIfNull(dpId));
        deviceInfo.setMc(emptyIfNull(mc));
        deviceInfo.setRdsId(emptyIfNull(rdsId));
        deviceInfo.setMi(emptyIfNull(mi));
        deviceInfo.setRdsVer(emptyIfNull(rdsVer));
        // The serial number travels as one Param named srno inside Additional_Info.
        Param serial = new Param();
        serial.name = "srno";
        serial.value = emptyIfNull(serialNo);
        Additional_Info additionalInfo = new Additional_Info();
        additionalInfo.setParam(serial);
        deviceInfo.setAdditional_Info(additionalInfo);
        return deviceInfo;
    }

    private static String emptyIfNull(String value) {
        return value == null ? "" : value;
    }

    /**
     * The RD_SERVICE_INFO document: the service status and the interfaces it serves.
     */
    public static String buildDallaVanInfoXml(String status) throws Exception {
        DallaVan info = new DallaVan();
        info.setStatus(status);
        info.setInfo("Telvero RD Service");
        List<Interface> interfaces = new ArrayList<>();
        interfaces.add(buildInterface("CAPTURE", "in.gov.uidai.dallavan.fp.CAPTURE"));
        interfaces.add(buildInterface("DEVICEINFO", "in.gov.uidai.dallavan.fp.DEVICEINFO"));
        info.setInterface(interfaces);
        StringWriter writer = new StringWriter();
        new Persister().write(info, writer);
        // Line breaks are removed but indentation stays, e.g. "<A>\n   <B/>\n</A>" becomes "<A>
        // <B/></A>".
        return writer.toString().replaceAll("\n|\r", "");
    }

    private static Interface buildInterface(String id, String path) {
        Interface item = new Interface();
        item.id = id;
        item.path = path;
        return item;
    }

    /**
     * An unknown code gives "" rather than null.
     */
    public static String getErrorMessage(int code) {
        switch (code) {
            case -3: return "Downloaded file is corrupted";
            case -2: return "Download failed";
            case 15: return "Certificate verification failed";
            case 16: return "Device registration failed";
            case 19: return "Software update failed";
            case 32: return "Play Integrity check failed";
            case 34: return "Play Integrity check timed out";
            case 100: return "Invalid PidOptions input";
            case 101: return "Invalid PostAuth input";
            case 110: return "Invalid fType";
            case 111: return "Licence check failed";
            case 112: return "Bluetooth device is not paired";
            case 113: return "Bluetooth connection failed";
            case 114: return "Bluetooth internal error";
            case 115: return "Bluetooth data CRC error";
            case 116: return "Internet connection failed";
            case 117: return "Management server error";
            case 118: return "Device is not registered";
            case 119: return "Bluetooth read timed out";
            case 120: return "Invalid finger count";
            case 150: return "Invalid PID version";
            case 160: return "Invalid timeout value";
            case 170: return "Invalid finger position";
            case 190: return "Invalid PID format";
            case 240: return "Certificate checksum mismatch";
            case 405: return "Unsupported action";
            case 700: return "Capture timed out";
            case 710: return "Device is being used by another application";
            case 720: return "Device not ready";
            case 730: return "Capture failed";
            case 760: return "Iris capture is not supported";
            case 999: return "Internal error";
            case 1000: return "Software update in progress";
            case 1001: return "Device signature verification failed";
            default: return "";
        }
    }
}
