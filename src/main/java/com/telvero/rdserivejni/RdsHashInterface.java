/*
 * Declares the native entry points of four libraries loaded once when the class initializes, and
 * wraps several of them with logging and result mapping. The BT pair frames a request with a key
 * and parses a frame with a key. Both return bytes that byteArrayToHexString turns into readable
 * text.
 */
package com.telvero.rdserivejni;

import android.util.Log;

public class RdsHashInterface {

    public static final int RD_ENCODE = 1;

    //Static Libs
    static {
        System.loadLibrary("rdhash");
        System.loadLibrary("rdshash");
        System.loadLibrary("BTSecurity");
        System.loadLibrary("JPEG2000");
    }

    public native String DRTHashGen(byte[] buBase64String, int encodeMode);

    public native int DRTHashVerify(byte[] buBase64String, byte[] buBase64Hash, byte[] buBase64Salt, int decodeMode);

    public native byte[] ConvertToJPEG2000(byte[] buBase64String, int bufferlen, int width, int height);

    public native int NativeRdsHashSign(byte[] buBase64String, int encodeMode);

    public native String getEncSkeyData();

    public native String getEncHmacBuffer();

    //Framing the BT Request
    public native byte[] FrameBTRequest(byte[] bytes, byte[] bytes1);

    //Parsing the BT Response
    public native byte[] ParseBTResponse(byte[] bytes, byte[] bytes1);

    public final static String TAG = "RdsHashInterface";


    /**
     * Passes its arguments unchanged to the native converter and returns whatever that call
     * returns.
     */
    public byte[] CompressToJPEG2000(byte[] encodeBytes, int bufferLen, int width, int height) {
        Log.d(TAG, "Before statring  Rds_HashSign");
        byte[] hashData = ConvertToJPEG2000(encodeBytes, bufferLen, width, height);
        return hashData;
    }

    /**
     * Any non-zero native status collapses to -1, so callers see only 0 or -1. A null array throws
     * at the length log before the native call is reached.
     */
    public int Rds_HashSign(byte[] encodeBytes, int encodeType) {
        Log.d(TAG, "Rds_HashSign len : " + encodeBytes.length);
        Log.d(TAG, "Before statring  Rds_HashSign");
        if (NativeRdsHashSign(encodeBytes, encodeType) == 0) {
            Log.d(TAG, "Rds_HashSign Success...!\n");
            return 0;
        } else {
            Log.d(TAG, "Rds_HashSign Failed...!\n");
            return -1;
        }
    }

    public int generateDrtHash(byte[] encodeBytes) {
        int encodeType = RD_ENCODE;
        int ret = -1;
        String drtHashGen = DRTHashGen(encodeBytes, encodeType);
        Log.d(TAG, "Ret value of DRT hash gen : " + drtHashGen);
        return ret;
    }

    /**
     * Returns what the native verify reports, 1 when the hash matches; the result is also logged.
     */
    public int verifyDrtHash(byte[] encodeBytes, byte[] encodeBytes1, byte[] encodeBytes2) {
        int encodeType = RD_ENCODE;
        int drtHashVerify = DRTHashVerify(encodeBytes, encodeBytes1, encodeBytes2, encodeType);
        Log.d(TAG, "Ret value of DRT hash verify : " + drtHashVerify);
        return drtHashVerify;
    }
    /**
     * Writes every byte as a two-digit upper-case hex value followed by a space.
     *
     * @param input byte[]
     * @return String
     */
    public  String byteArrayToHexString(byte[] input) {

        StringBuffer hexString = new StringBuffer(input.length * 2);

        for (int i = 0; i < input.length; i++) {

            // Masking with 0xff maps a negative byte into 0 to 255, so byte -1 becomes 255 and
            // prints as FF, not as a sign-extended value. Byte 5 is below 0x10, gets a leading 0
            // and prints as 05.
            int intVal = input[i] & 0xff;

            if (intVal < 0x10)
                hexString.append("0");

            hexString.append(Integer.toHexString(intVal) + " ");
        }

        // Upper-casing happens once at the end, turning the lower-case letters from toHexString
        // into A to F. An empty array yields an empty string.
        return hexString.toString().toUpperCase();

    }

    public byte[] generateFrame_BT_Request(byte[] encodeBytes, byte[] encodeBytes1) {
        byte[] drtHashGen = FrameBTRequest(encodeBytes, encodeBytes1);
        // Concatenating a byte array logs its default object string, not its contents.
        Log.d(TAG, "generateFrame_BT_Request value of DRT hash gen : " + drtHashGen);
        return drtHashGen;
    }

    public byte[] generateParse_BT_Response(byte[] encodeBytes, byte[] encodeBytes1) {
        byte[] drtHashGen = ParseBTResponse(encodeBytes, encodeBytes1);
        Log.d(TAG, "generateParse_BT_Response value of DRT hash gen : " + drtHashGen);
        return drtHashGen;
    }

}
