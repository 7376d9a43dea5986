package app.biometric.auth.request;

import android.content.Context;
import android.text.TextUtils;

import app.ui.DallaVanConfig;
import app.ui.DallaVanHelper;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;

/**
 * The PID block's crypto: the UIDAI certificate of the environment (its public key encrypts the
 * session key, its expiry date is the certificate id) and the device key that signs each
 * biometric record.
 */
public class CryptoHelper {

    public Context context;
    public PublicKey publicKey;
    public X509Certificate certificate;

    public CryptoHelper(Context context) {
        this.context = context;
    }

    /**
     * Null when the digest cannot be made, so callers must check the result before using it.
     */
    public byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Loads the UIDAI certificate of the environment (P, PP or S; empty means the configured
     * one). False when it cannot be read.
     */
    public boolean checkEnvironment(String env) {
        if (TextUtils.isEmpty(env)) {
            env = DallaVanConfig.environment;
        }
        // Anything other than PP (P, S or an unknown value) takes the production path, which
        // itself depends on useLatestCertificate.
        String path = "PP".equalsIgnoreCase(env) ? DallaVanHelper.getPreProdCertPath() : DallaVanHelper.getProdCertPath();
        try {
            InputStream in = new FileInputStream(path);
            try {
                // certificate and publicKey change only when parsing succeeds; after a failure the
                // previously loaded pair stays in place.
                certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
            } finally {
                in.close();
            }
            publicKey = certificate.getPublicKey();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The certificate id (ci): the expiry date of the loaded certificate, yyyyMMdd.
     */
    public String getCertificateId() {
        // Needs a successful checkEnvironment first, otherwise certificate is null and this
        // throws. The date is formatted in the default time zone, so an expiry near midnight UTC
        // can land on a neighbouring day.
        return new SimpleDateFormat("yyyyMMdd").format(certificate.getNotAfter());
    }

    /**
     * SHA256withRSA with the device key stored under the alias; null when it cannot sign.
     */
    public byte[] sign(byte[] data, String keyAlias) {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The AndroidKeyStore is opened with load(null); it takes no stream or password.
            keyStore.load(null);
            Signature signature = Signature.getInstance("SHA256withRSA");
            // An alias without a key gives a null key; the exception that follows is caught and
            // null is returned.
            signature.initSign((PrivateKey) keyStore.getKey(keyAlias, null));
            signature.update(data);
            return signature.sign();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
