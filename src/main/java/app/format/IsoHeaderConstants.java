package app.format;

/**
 * Format header constants used by this app, and the last errors of the Squirrel link and of
 * the command that ran on it.
 */
public class IsoHeaderConstants {
    /**
     * The ASCII bytes are spelled out in the trailing comment. Each array is a fixed-length header
     * field, so a change in any length shifts every field after it.
     */
    public static final byte[] formatVersion = {0x30, 0x31, 0x30, 0x00}; // "010\0"
    public static final byte[] reservedA = {0, 0};
    public static final byte[] captureDeviceId = {0, 0};
    public static int linkErrorCode = 118;
    public static int errorCode = 102;
    public static String terminalMac = "";
    /**
     * These four bytes open the record. The trailing zero belongs to the field and is not a string
     * terminator added by Java.
     */
    public static final byte[] magic = {0x46, 0x49, 0x52, 0x00}; // "FIR\0"
    public static String errorMessage = "";
    public static String linkErrorMessage = "";
    public static final byte[] terminator = {0};
    public static final byte[] imageHeight = {0x01, 0x68};
    public static final byte[] captureFlags = {0x10, 0x06};
    public static int imageCount = 3;
    public static final byte[] imageWidth = {0x01, 0x00};
    public static final byte[] imageAcquisitionLevel = {0x01, 0x1E};
    public static final byte[] resolution = {0x01, (byte)0xF4};
    public static final byte[] reservedC = {0, 0};
}
