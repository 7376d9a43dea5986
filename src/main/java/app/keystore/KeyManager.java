package app.keystore;

import android.content.Context;
import android.os.AsyncTask;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;

/**
 * The device key in the AndroidKeyStore: one RSA key pair per alias ("model_serial"), whose
 * certificate the RD management server signs at key rotation.
 */
public class KeyManager {

    /**
     * Told when a RotateKeyTask has made the new key pair: the Base64 public key, or null when
     * the key could not be made.
     */
    public interface KeyManagerListener {
        void onKeyGenerated(String publicKey);
    }

    public KeyStore keyStore;
    public PrivateKey privateKey;
    public KeyManagerListener listener;

    /**
     * If the keystore cannot be opened, keyStore stays null and later calls fail. Most of them
     * catch that, but removeKey passes it to its caller.
     */
    public KeyManager() {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The context becomes the listener only when it implements KeyManagerListener; otherwise key
     * results are dropped.
     */
    public KeyManager(Context context) {
        this();
        if (context instanceof KeyManagerListener) {
            listener = (KeyManagerListener) context;
        }
    }

    /**
     * Deletes every key of the app.
     */
    public void clear() {
        try {
            // Collections.list copies the aliases first, so deleting entries does not disturb the
            // enumeration.
            for (String alias : Collections.list(keyStore.aliases())) {
                keyStore.deleteEntry(alias);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike clear, a failure here reaches the caller.
     */
    public void removeKey(String alias) throws Exception {
        keyStore.deleteEntry(alias);
    }

    /**
     * True when the alias holds a key whose certificate is in its validity period.
     */
    public boolean isKeyValid(String alias) {
        try {
            Certificate certificate = keyStore.getCertificate(alias);
            // A key entry whose certificate is missing or not X.509 counts as invalid.
            if (!keyStore.isKeyEntry(alias) || !(certificate instanceof X509Certificate)) {
                return false;
            }
            ((X509Certificate) certificate).checkValidity();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The certificate stored under the alias as Base64 text (wrapped at 76 columns when asked),
     * or "" when there is none.
     */
    public String loadKey(String alias, boolean wrapped) {
        try {
            Certificate certificate = keyStore.getCertificate(alias);
            if (certificate == null) {
                return "";
            }
            return Base64.encodeToString(certificate.getEncoded(), wrapped ? Base64.DEFAULT : Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Makes a new RSA key pair under the alias, keeps its private key in privateKey and hands
     * the public key to the listener.
     */
    public class RotateKeyTask extends AsyncTask<Void, Void, String> {

        public final String alias;

        public RotateKeyTask(String alias) {
            this.alias = alias;
        }

        @Override
        public String doInBackground(Void... params) {
            try {
                // The pair is created inside the AndroidKeyStore under alias, so the private key
                // material stays there and privateKey is only a handle for signing.
                KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
                // Only SHA-256 digests with PKCS#1 padding are allowed, which matches the
                // SHA256withRSA used by CryptoHelper.sign.
                generator.initialize(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                        .setKeySize(2048)
                        .setDigests(KeyProperties.DIGEST_SHA256)
                        .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                        .build());
                KeyPair keyPair = generator.generateKeyPair();
                privateKey = keyPair.getPrivate();
                // The public key in its X.509 encoding, as Base64 on a single line.
                return Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.NO_WRAP);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        public void onPostExecute(String publicKey) {
            // Runs on the main thread. Without a listener the result is lost, and a null publicKey
            // means generation failed.
            if (listener != null) {
                listener.onKeyGenerated(publicKey);
            }
        }
    }
}
