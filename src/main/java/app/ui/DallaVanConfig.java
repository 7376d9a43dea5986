/*
 * Holds process-wide mutable state as public static fields, with no instances, so any class in the
 * app reads and writes the same values directly. PostAuthParser stores decoded printer data and
 * request flags here. The file paths near the end are built once, when the class is first loaded,
 * from the external storage root. Because nothing here synchronizes, callers rely on their own
 * ordering when several components touch the same field.
 */
package app.ui;

import android.os.Environment;

public class DallaVanConfig {

    public static String stringA;
    public static String stringB;
    public static String stringC;
    public static String stringD;
    public static String stringE;
    /**
     * Starts true, unlike the other status flags, which default to false.
     */
    public static boolean initialized = true;
    public static boolean flagB;
    public static String stringS;
    public static String stringT;
    public static String stringU;
    public static String stringV;
    public static String stringW;
    public static String stringX;
    public static String stringY;
    public static String stringZ;
    public static boolean flagC = true;
    public static boolean flagD = false;
    public static boolean flagE = false;

    public static boolean flagF = false;
    public static int intF0 = 0;
    public static boolean flagG = false;
    public static String stringM;
    /**
     * Set to true by PostAuthParser when the first custom option names PRINTER. Nothing in this
     * class resets it.
     */
    public static boolean printerConnected = false;
    /**
     * Set by PostAuthParser only when an MCU request asks for GET_BATTERYSTATUS.
     */
    public static boolean batteryStatusRequested = false;
    /**
     * Set by PostAuthParser only when an MCU request asks for GET_FIRMWAREVERSION.
     */
    public static boolean firmwareVersionRequested = false;
    public static boolean flagM = false;
    public static boolean flagN = false;
    public static boolean flagO = false;
    public static boolean flagP = false;
    public static boolean flagQ0 = false;
    public static boolean flagR0 = false;
    public static String stringV2;
    public static String stringW2;
    public static String stringX2;
    public static String stringY2;
    public static String stringZ2;
    public static boolean flagS0 = false;
    public static boolean flagT0 = false;
    public static String stringE0;
    public static String stringJ0;
    public static String stringP;
    public static String stringB0;
    public static String stringA0;
    public static String stringD0 = "";
    public static String stringG0 = "";
    public static String stringH0 = "";
    public static String stringI0 = "";
    public static String stringFieldF = "";
    public static String stringFieldG = "";

    public static boolean flagK0 = false;
    public static boolean flagL0 = false;
    public static boolean flagM0 = false;
    public static String printerMode = "P";
    public static String defaultDeviceModel = "A910";
    /**
     * Starts equal to defaultDeviceModel. Unlike that field, it is the one meant to change at run
     * time.
     */
    public static String deviceModel = "A910";
    public static String deviceVendor = "PAX";
    public static String deviceStatusMessage = "Device Not Connected";
    /**
     * Raw bytes that PostAuthParser Base64-decodes from the second custom option of a PRINTER
     * request. It stays null until such a request arrives.
     */
    public static byte[] printerData;
    /**
     * Set true by PostAuthParser for any request whose first option value is MCU.
     */
    public static boolean mcuConnected;
    /**
     * Holds a timestamp in milliseconds.
     */
    public static long lastTimestampMs;

    /**
     * Loaded by DallaVanHelper.initConfig from Application.properties, one key per field name.
     */
    public static String baseUrl;
    public static String registerPath;
    public static String rotationPath;
    public static String certVerifyPath;
    public static String certUpdatePath;
    public static String certDetailsPath;
    public static String softwareUpdatePath;
    public static String pinStr;
    public static String rdId;
    public static String rdVersion;
    public static String dpId;
    public static String modelId;
    public static String clientId;
    public static String clientVersion;
    public static String deviceMake;
    public static String hostType;
    public static String environment;
    public static String captureQuality;
    public static String encryptedSignature;
    public static int playIntegrityMode;
    public static boolean deviceCheckEnabled;
    public static boolean visiontekOnly;
    public static boolean systemSignatureCheck;
    public static boolean keepReceiverOnStop;
    public static boolean delayedCapture;
    public static boolean debugEnabled;
    public static boolean debugLog;
    public static boolean logEnabled;
    public static boolean logStartup;
    public static boolean logPermissions;
    public static boolean logDeviceLists;

    /**
     * Run-time state shared by the activities, the service and the receiver.
     */
    public static String keyAlias;
    public static String serialNumber;
    public static String deviceCode;
    public static String deviceName;
    public static String bluetoothMac;
    public static String certChecksum;
    public static String certPath;
    public static String certificateInfo;
    public static String certificateStatus;
    public static String updatePath;
    public static String updateChecksum;
    public static String updateFileChecksum;
    public static int registrationMode;
    public static boolean multipleScanners;
    public static boolean bluetoothEnabled;
    public static boolean deviceConnStatus;
    public static boolean deviceAvailable;
    public static boolean deviceAttached;
    public static boolean deviceDetected;
    public static boolean deviceInitialized;
    public static boolean deviceOpened;
    public static boolean deviceRegistered;
    public static boolean registered;
    public static boolean useLatestCertificate;
    public static boolean keyRotation;
    public static boolean isUsed;

    /**
     * Resolved during static initialization, so every path derived below reflects the storage root
     * at the moment the class first loads.
     */
    public static final String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath();

    /**
     * Root folder for the service's certificates and property files.
     */
    public static final String serviceDir = storagePath + "/RD_Service";
    public static final String downloadDir = storagePath + "/Download";

    /**
     * This and the other non-final paths below can be reassigned at run time. The final ones keep
     * the values computed at class load.
     */
    public static String prodCertPath = serviceDir + "/uidai_prod_certificate.cer";

    public static String preProdCertPath = serviceDir + "/uidai_pre_prod_certificate.cer";
    public static String latestProdCertPath = serviceDir + "/uidai_latest_prod_certificate.cer";
    /**
     * A bare file name rather than a full path, so callers must join it to a directory such as
     * downloadDir themselves.
     */
    public static String apkFileName = "dallavan.apk";
    public static String deviceInfoPath = serviceDir + "/device_info.properties";
    public static String uidaiInfoPath = serviceDir + "/uidai_info.properties";
    public static String uidaiPreProdInfoPath = serviceDir + "/uidai_preprod_info.properties";

    /**
     * Properties file named in the loaded-config comment above. Its location is fixed under
     * serviceDir.
     */
    public static final String appPropertiesPath = serviceDir + "/Application.properties";

    /**
     * These four constants are all null.
     */
    public static final String nullValue = null;
    public static final String nullString = null;
    public static final String nullString2 = null;
    public static final String nullString3 = null;

}
