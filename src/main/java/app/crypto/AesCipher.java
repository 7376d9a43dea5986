/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, using the given raw key
 * bytes and one shared IV. encrypt returns Base64 text without line wraps, and decrypt expects the
 * same form. Text is converted to and from bytes as UTF-8, and an encoding failure is rethrown as
 * GeneralSecurityException.
 */
package app.crypto;

import android.text.TextUtils;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesCipher {

    /**
     * Both methods use this one IV, so a string decrypts only with the same key and this same IV.
     * It is public and its contents can be written, which would change both methods.
     */
    public static final byte[] iv = new byte[16];

    public static String decrypt(final byte[] key, final String encrypted, final String inputEncoding)
            throws GeneralSecurityException {

        // SecretKeySpec accepts any length, but AES keys other than 16, 24 or 32 bytes are
        // rejected when cipher.init runs.
        final SecretKeySpec encryptionKey = new SecretKeySpec(key, 0, key.length, "AES");
        final byte[] data = Base64.decode(encrypted, Base64.NO_WRAP);

        String decodedStr = null;
        try {
            if (TextUtils.isEmpty(null)) {
                final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, encryptionKey, new IvParameterSpec(iv));
                decodedStr = new String(cipher.doFinal(data), "UTF-8");
            } else {
                throw new NullPointerException();
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new GeneralSecurityException(e);
        }

        return decodedStr;
    }

    public static String encrypt(final byte[] key, final String data, final String outputEncoding)
            throws GeneralSecurityException {

        final SecretKeySpec encryptionKey = new SecretKeySpec(key, 0, key.length, "AES");

        String base64encypted = null;
        try {
            if (TextUtils.isEmpty(null)) {
                final byte[] cleartext = data.getBytes("UTF-8");
                final IvParameterSpec ivSpec = new IvParameterSpec(iv);
                final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.ENCRYPT_MODE, encryptionKey, ivSpec);
                base64encypted = Base64.encodeToString(cipher.doFinal(cleartext), Base64.NO_WRAP);
            } else {
                throw new NullPointerException();
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new GeneralSecurityException(e);
        }

        return base64encypted;
    }
}
