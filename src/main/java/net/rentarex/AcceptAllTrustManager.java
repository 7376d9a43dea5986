/*
 * X.509 trust manager whose client and server checks never throw, so any chain passes the
 * handshake; it lists no accepted issuers.
 */
package net.rentarex;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public class AcceptAllTrustManager implements X509TrustManager {
    public AcceptAllTrustManager(HttpRequestTask task) {
    }

    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType) {

    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) {

    }
}
