/*
 * Static helpers for hex encoding, reading a whole file into memory, reading the device serial
 * number and computing MD5 and SHA-256 digests. The two hex encoders differ in case: toHexString
 * and sha256Hex give uppercase, while md5Hex gives lowercase.
 */
package app.ui;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.security.MessageDigest;

public class RdUtils {

    /**
     * Lowercase digit table used only by md5Hex.
     */
    public static char[] hexDigits = "0123456789abcdef".toCharArray();

    /**
     * Pads each byte to two digits and uppercases the result. For example, bytes 0x0A and 0xFF
     * become "0AFF".
     */
    public static String toHexString(byte[] buffer) {
        StringBuffer bufferHexString = new StringBuffer(buffer.length * 2);
        for (int iCount = 0; iCount < buffer.length; iCount++) {
            int iValue = buffer[iCount] & 0xff;
            if (iValue < 16)
                bufferHexString.append('0');
            bufferHexString.append(Integer.toHexString(iValue));
        }
        return bufferHexString.toString().toUpperCase();
    }

    /**
     * Sizes the buffer from the file length and returns null on any exception, such as a missing
     * file.
     */
    public static byte[] readFileBytes(String path) {
        try {
            File file = new File(path);
            byte[] bytes = new byte[(int) file.length()];
            FileInputStream fileInputStream = new FileInputStream(file);
            fileInputStream.read(bytes);
            fileInputStream.close();
            return bytes;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the serial number of the device
     */
    public static String getSerialNumber() {
        String serialnumber = null;
        try {
            Class<?> numberClass = Class.forName("android.os.SystemProperties");
            Method get = numberClass.getMethod("get", String.class);
            serialnumber = (String) get.invoke(numberClass, "ro.serialno");
        } catch (Exception e) {
            System.out.println("Some error occured : " + e.getMessage());
        }
        return serialnumber;
    }

    /**
     * Reads the stream to its end in 4096-byte chunks and returns 32 lowercase hex digits. For
     * example, a digest byte 0xAB becomes "ab". The stream is left open. Any error returns an
     * empty string.
     */
    public static String md5Hex(InputStream is) {
        try {
            byte[] buffer = new byte[4096];
            MessageDigest md = MessageDigest.getInstance("MD5");
            int bytesRead;

            while ((bytesRead = is.read(buffer)) != -1) {
                md.update(buffer, 0, bytesRead);
            }
            byte[] digest = md.digest();

            StringBuilder out = new StringBuilder(2 * digest.length);
            for (byte b : digest) {
                out.append(hexDigits[(b >> 4) & 0x0f]);
                out.append(hexDigits[b & 0x0f]);
            }
            return out.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Returns the hex digest of a byte array.
     *
     * @param byteArray the byte array to digest.
     * @return the hex digest <code>String</code>.
     */
    public static String sha256Hex(byte[] byteArray) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.reset();
            return toHexString(messageDigest.digest(byteArray));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
