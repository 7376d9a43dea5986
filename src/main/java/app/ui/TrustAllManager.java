/*
 * Implements X509TrustManager by handing every client and server check to the platform's default
 * X509 trust manager. That manager is found once at construction from a TrustManagerFactory
 * initialized with the default trust store. If none is found, the reference stays null. Then every
 * check throws CertificateException and getAcceptedIssuers returns an empty array, so no chain is
 * accepted.
 */
package app.ui;

import com.telvero.register.device.utilis.DownloadFile;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class TrustAllManager implements X509TrustManager{

    // Platform trust manager that performs the actual certificate validation
    private final X509TrustManager platformTrustManager;

    /**
     * The DownloadFile argument is not used; only the platform trust manager lookup runs.
     */
    public TrustAllManager(DownloadFile downloadFile) {
        platformTrustManager = findPlatformTrustManager();
    }

    /**
     * Takes the first X509TrustManager the default factory offers. Passing a null KeyStore makes
     * the factory use the system's default trust store. It returns null when the factory fails or
     * offers no X509TrustManager.
     */
    private static X509TrustManager findPlatformTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (platformTrustManager == null) {
            throw new CertificateException("No platform trust manager available");
        }
        platformTrustManager.checkClientTrusted(chain, authType);
    }

    /**
     * An untrusted or malformed server chain makes the platform manager throw
     * CertificateException, which propagates to the caller.
     */
    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (platformTrustManager == null) {
            throw new CertificateException("No platform trust manager available");
        }
        platformTrustManager.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        if (platformTrustManager == null) {
            return new X509Certificate[0];
        }
        return platformTrustManager.getAcceptedIssuers();
    }
}
