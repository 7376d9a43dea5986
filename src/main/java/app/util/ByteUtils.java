package app.util;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * Byte helpers of the capture drivers and the Bluetooth terminal, and the beep before a capture.
 */
public class ByteUtils {

    /**
     * Four bytes, big-endian; e.g. 0x01020304 gives {1, 2, 3, 4}.
     */
    public static byte[] intToBytes(int value) {
        // The >>> shifts plus the byte cast keep 8 bits each, most significant byte first.
        return new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }

    /**
     * Two upper-case digits per byte, each byte followed by a space; e.g. {0x0A, 0xFF} gives "0A FF ".
     */
    public static String bytesToHex(byte[] bytes) {
        // Three characters per byte: two digits and a space.
        StringBuilder hex = new StringBuilder(bytes.length * 3);
        for (byte b : bytes) {
            // & 0xff maps a negative byte to 0–255, so -1 prints "FF" and not "FFFFFFFF".
            hex.append(String.format("%02X ", b & 0xff));
        }
        return hex.toString();
    }

    /**
     * Expects unbroken hex, so the spaced bytesToHex output is not accepted. An odd trailing digit
     * is dropped, e.g. "ABC" gives {0xAB}. A non-hex pair throws NumberFormatException.
     */
    public static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * Plays the raw sound resource once.
     */
    public static void loadResource(Context context, int resourceId) {
        MediaPlayer player = MediaPlayer.create(context, resourceId);
        if (player != null) {
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // The player is released when playback ends. If create returns null, nothing
                    // plays.
                    mp.release();
                }
            });
            player.start();
        }
    }

    /**
     * Reverses the array in place.
     */
    public static void reverse(byte[] bytes) {
        // Empty and one-byte arrays are left unchanged; the middle byte of an odd-length array
        // stays put.
        for (int i = 0, j = bytes.length - 1; i < j; i++, j--) {
            byte b = bytes[i];
            bytes[i] = bytes[j];
            bytes[j] = b;
        }
    }
}
