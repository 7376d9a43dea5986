/*
 * Loads a native library and passes a token through its decode call, then hands the native output
 * and the token, read as a platform-charset string, to AesCipher.decrypt.
 */
package com.telvero.datasec;

import app.crypto.AesCipher;

public class SecHashInterface
{
    static {
        System.loadLibrary("hash");
    }

    public native byte[] NativeHashSign(byte[] data, int mode);

    public native byte[] NativeHashSignDec(byte[] data, int mode);

    public SecHashInterface() {
        System.loadLibrary("hash");
    }

    public String decryptSignedHash (byte[] byteToken, int mode) {
        String secureInputToken = null;
        try {
            String skeyString;
            byte[] skeyData = this.NativeHashSignDec(byteToken, mode);
            if (skeyData != null) {
                skeyString = new String(byteToken);
                secureInputToken = AesCipher.decrypt(skeyData, skeyString, null);
                return secureInputToken;
            }
        }
        catch (final Exception e) {
            e.printStackTrace();
        }
        // Null comes back when the native decode yields null or when any step throws.
        return secureInputToken;
    }
}
