package com.telvero.shadows;

import com.telvero.datasec.SecHashInterface;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native library hash behind SecHashInterface (a Robolectric shadow of its
 * native methods): both calls hand out the stand-in library's own AES key, with which AesCipher
 * encrypts and decrypts the app's tokens.
 */
@Implements(SecHashInterface.class)
public class ShadowSecHashInterface {

    public static final byte[] LIBRARY_KEY = libraryKey();

    private static byte[] libraryKey() {
        try {
            return Arrays.copyOf(MessageDigest.getInstance("SHA-256")
                    .digest("stand-in hash library".getBytes(StandardCharsets.UTF_8)), 16);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected byte[] NativeHashSign(byte[] data, int mode) {
        return LIBRARY_KEY.clone();
    }

    @Implementation
    protected byte[] NativeHashSignDec(byte[] data, int mode) {
        return LIBRARY_KEY.clone();
    }
}
