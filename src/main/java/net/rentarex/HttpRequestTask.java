/*
 * Runs one HTTP POST or GET off the UI thread and hands the outcome to the launcher's listener.
 * doInBackground checks connectivity, then openConnection builds and connects the request. For
 * HTTPS, openConnection lets the handshake through, then validates the server chain against a CA
 * certificate loaded from the app's assets and requires a chain key's SHA-256 pin to equal
 * DallaVanConfig.pinStr. A POST body is hashed into requestHash and sent in the RD_DRT header, and
 * the response's RD_DRT header is checked by verifyResponse. Results sit in public fields that
 * onPostExecute reads through launcher.task.
 */
package net.rentarex;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.net.http.X509TrustManagerExtensions;
import android.os.AsyncTask;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.google.firebase.crash.FirebaseCrash;
import com.telvero.rdserivejni.RdsHashInterface;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import app.security.HashGenerator;
import app.ui.DallaVanConfig;
import app.ui.DallaVanHelper;

public class HttpRequestTask extends AsyncTask<Void, String, Boolean> {

    /**
     * Last HTTP status read; it stays 0 until a response arrives, and setErrorMessage turns it
     * into text.
     */
    public int responseCode = 0;
    public String responseBody;
    /**
     * Any other value makes doInBackground skip the request and report failure with an empty
     * errorMessage.
     */
    public int requestType = 0; // 1 = post, 2= get
    public String url = "";
    public String requestBody = "";
    public String errorMessage = "";
    public RequestLauncher launcher = null;
    public Context context;
    public boolean showProgress = false;
    public ProgressDialog progressDialog;
    public HttpURLConnection connection = null;
    /**
     * Both timeouts are in milliseconds and are copied from RequestLauncher; 0 means
     * HttpURLConnection waits without limit.
     */
    public int connectTimeout;
    public int readTimeout;
    /**
     * Set from the POST body before openConnection, sent as the RD_DRT header, and reused by
     * verifyResponse when checking the response.
     */
    public String requestHash;
    /**
     * Produces requestHash and holds the native hash interface that verifyResponse creates on
     * first use.
     */
    public HashGenerator hashVerifier;

    public HttpRequestTask(Context context, RequestLauncher launcher) {

        this.context = context;
        this.launcher = launcher;
        this.hashVerifier = new HashGenerator();
    }

    @Override
    public void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
    }


    @Override
    public void onPreExecute() {
        super.onPreExecute();
        if (showProgress) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(Html.fromHtml("<big>Processing Request...</big>"));
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);

            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }
    }

    /**
     * Must run before connect(), because the method, I/O flags, timeouts and headers cannot change
     * once the connection is open. GET only reads; any other method also enables output so a body
     * can be written.
     */
    public final void configureConnection(String requestMethod) throws ProtocolException {
        connection.setRequestMethod(requestMethod);
        if (requestMethod.equals("GET")) {
            connection.setDoInput(true);
        } else {
            connection.setDoInput(true);
            connection.setDoOutput(true);
        }

        // The header is added only when a hash exists, which doInBackground provides for POST.
        if (!TextUtils.isEmpty(requestHash))
            connection.setRequestProperty("RD_DRT", requestHash);

        connection.setReadTimeout(readTimeout);
        connection.setConnectTimeout(connectTimeout);

        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Content-Type", "application/json");
    }

    /**
     * Connects to url with the given method; for HTTPS it returns normally only when the pin check
     * succeeds and throws otherwise, with connection already set so disconnect can close it.
     */
    public final void openConnection(String method) throws Exception {

        URL url_obj = new URL(url);
        // openConnection only builds the object; no network traffic happens until connect().
        connection = (HttpURLConnection) url_obj.openConnection();

        if (connection instanceof HttpsURLConnection) {
            connection = (HttpsURLConnection) url_obj.openConnection();

            configureConnection(method);
            // Looks up the platform default verifier on each verify call rather than once at
            // setup.
            HostnameVerifier defaultHostVerifier = new HostnameVerifier() {
                public boolean verify(String hostname, SSLSession session) {
                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                }
            };

            // Check the host name with the platform's default verifier
            ((HttpsURLConnection) connection).setHostnameVerifier(defaultHostVerifier);

            // The handshake accepts any chain; the chain is checked against the bundled CA after connecting
            TrustManager[] trustAllCerts = {new AcceptAllTrustManager(this)};

            // A fresh TLS context with no key managers, so no client certificate is offered; its
            // socket factory applies only to this connection.
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustAllCerts, new java.security.SecureRandom());
            ((HttpsURLConnection) connection).setSSLSocketFactory(sc.getSocketFactory());

            // The handshake completes here, so every check below throws before any body is written
            // or response read.
            connection.connect();

            // Load the CA from the bundled asset
            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            Certificate ca;
            AssetManager assetManager = context.getAssets();
            // The CA certificate is read from the app assets on every HTTPS request.
            InputStream caInput = assetManager.open("COMODORSA.crt");

            try {
                caInput = new BufferedInputStream(caInput);
                ca = cf.generateCertificate(caInput);
            } catch (Exception e) {
                // Any parse failure becomes a plain Exception without a message, which
                // doInBackground maps to its generic connectivity text.
                throw new Exception();
            } finally {
                // Closing the buffered wrapper also closes the asset stream it wraps.
                caInput.close();
            }

            // Create a KeyStore containing our trusted CAs
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // Loading with null creates an empty key store, so the bundled CA becomes its only
            // trust anchor.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            // Create a TrustManager that trusts the CAs in our KeyStore
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);

            // Get hold of its X509 trust manager
            X509TrustManager x509Tm = null;
            // Takes the first X509TrustManager the factory returns.
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    x509Tm = (X509TrustManager) tm;
                    break;
                }
            }

            // The extensions API returns the validated chain from the server certificate up to the
            // trust anchor, which is what the pin loop walks.
            X509TrustManagerExtensions x509TrustManagerExtensions = new X509TrustManagerExtensions(x509Tm);
            // A single accepted pin: the Base64 of the SHA-256 of a certificate's encoded public
            // key.
            Set<String> pins = Collections.singleton(DallaVanConfig.pinStr);

            // Validate the server chain against the bundled CA, then look for the pinned public key
            try {
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                HttpsURLConnection conn = (HttpsURLConnection) connection;
                Certificate[] chain = conn.getServerCertificates();
                // getServerCertificates returns Certificate[]; copyOf retypes it for
                // checkServerTrusted and throws ArrayStoreException if an entry is not X.509.
                X509Certificate[] serverCerts = Arrays.copyOf(chain, chain.length, X509Certificate[].class);
                String hostname = conn.getURL().getHost();
                final List<X509Certificate> trustedChain;
                try {
                    // Throws when the chain does not validate against the bundled CA; the
                    // CertificateException is rewrapped as SSLException.
                    trustedChain = x509TrustManagerExtensions.checkServerTrusted(
                            serverCerts, "RSA", hostname);
                } catch (CertificateException e) {
                    throw new SSLException(e);
                }
                String pinnedCertDetails = "";

                // One matching certificate anywhere in the validated chain is enough to accept the
                // connection.
                for (X509Certificate cert : trustedChain) {

                    byte[] publicKey = cert.getPublicKey().getEncoded();
                    md.update(publicKey, 0, publicKey.length);
                    // digest() also resets md, so each certificate's hash starts clean. A 32-byte
                    // digest becomes a 44-character Base64 string with no line breaks, and pinStr
                    // must equal it exactly, without the "sha256/" prefix.
                    String pin = Base64.encodeToString(md.digest(), Base64.NO_WRAP);
                    pinnedCertDetails += "    sha256/" + pin + " : " + cert.getSubjectDN().toString() + "\nExpiry : " + cert.getNotAfter().toString() + "\nCert Type : " + cert.getType() + "\nCert Hash Code : " + cert.hashCode() + "\nCert Public Key Algorithm : " + cert.getPublicKey().getAlgorithm() + "\nCert Public Key Format : " + cert.getPublicKey().getFormat();
                    if (pins.contains(pin)) {
                        // On a pin match the method returns with the connection open for the
                        // caller to write and read.
                        return;
                    }
                }
            } catch (NoSuchAlgorithmException e) {
                throw new SSLException(e);
            }

            // Reached when no certificate in the validated chain matches the pin.
            throw new SSLPeerUnverifiedException("Certificate pinning failure\n"
                    + "  Peer certificate chain:\n");
        } else {
            // Plain HTTP skips all certificate checks and just configures and connects.
            configureConnection(method);
            connection.connect();
        }
    }

    /**
     * Accepts a null connection and logs instead of throwing, since it runs in finally blocks
     * where an exception would replace the result.
     */
    public final void disconnect() {
        try {
            if (connection != null)
                connection.disconnect();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Maps responseCode to user-facing text; for example, 403 is not listed and yields "Unknown
     * error, Error code : 403".
     */
    public final void setErrorMessage() {
        switch (responseCode) {
            case 400:
                errorMessage = "Technical issue.\nServer could not understand the request";
                break;
            case 401:
                errorMessage = "Technical issue.\nAuthentication Failed";
                break;
            case 404:
                errorMessage = "Server can not find requested service";
                break;
            case 500:
                errorMessage = "Could not to connect server.(Internal server error)\nTry again";
                break;
            case 503:
                errorMessage = "Service unavailable";
                break;
            default:
                errorMessage = "Unknown error, Error code : " + responseCode;
                break;
        }
    }

    @Override
    public Boolean doInBackground(Void... params) {

        boolean isSuccess = false;
        errorMessage = "";
        responseBody = "";

        // Fails without touching the network; onPostExecute then shows this message.
        if (!DallaVanHelper.isNetworkConnected(context)) {
            errorMessage = "Internet connection was not found.Please check your internet connectivity and try again";
            return Boolean.FALSE;
        }

        if (requestType == 1) {


            try {

                // The hash must exist before openConnection, because configureConnection writes it
                // into the RD_DRT header and headers are fixed once connected.
                requestHash = hashVerifier.hash(requestBody);
                openConnection("POST");


                if (requestBody != null) {
                    onProgressUpdate("Sending Request to Server...");
                    OutputStream os = new BufferedOutputStream(connection.getOutputStream());
                    // getBytes() uses the platform default charset, which is UTF-8 on Android.
                    os.write(requestBody.getBytes());
                    os.flush();
                    os.close();
                }

                // getResponseCode sends the request if it has not been sent yet and blocks for the
                // status line.
                responseCode = connection.getResponseCode();


                if (responseCode == HttpsURLConnection.HTTP_OK) {
                    onProgressUpdate("Reading Response From Server...");
                    BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuffer sb = new StringBuffer();
                    String line = "";
                    // readLine drops line breaks, so a multi-line body is joined into one line
                    // before the hash check.
                    while ((line = in.readLine()) != null) {
                        sb.append(line);
                    }
                    // If the server omits RD_DRT this is null, and verifyResponse then returns
                    // false.
                    line = connection.getHeaderField("RD_DRT");
                    String result = sb.toString();
                    responseBody = result;
                    in.close();

                    // Even an HTTP 200 counts as failure unless the response hash verifies.
                    isSuccess = verifyResponse(line, responseBody);
                } else {
                    isSuccess = false;
                    setErrorMessage();
                }
            } catch (Exception ex) {
                isSuccess = false;
                ex.printStackTrace();
                // Timeouts and refused connections get a specific message; all other errors,
                // including certificate and pin failures, get the generic one.
                if (ex instanceof SocketTimeoutException || ex instanceof ConnectException) {
                    errorMessage = "Server Connection Timeout.Could not able to connect server";
                } else {
                    errorMessage = "Server Connection Time Out (OR)\nCheck your Internet Connectivity.";
                }

            } finally
            {
                // Runs after both success and failure, so the connection is released either way.
                disconnect();
            }
        }else if (requestType == 2) {
            // GET has no body and no response hash check, so a 200 status alone means success.
            try {
                openConnection("GET");
                responseCode = connection.getResponseCode();
                if (responseCode == HttpsURLConnection.HTTP_OK) {
                    onProgressUpdate("Reading Response From Server...");
                    BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuffer sb = new StringBuffer();
                    String line = "";
                    while ((line = in.readLine()) != null) {
                        sb.append(line);
                    }
                    String result = sb.toString();
                    responseBody = result;
                    in.close();
                    isSuccess = true;
                } else {
                    setErrorMessage();
                    isSuccess = false;
                }
            } catch (Exception ex) {
                isSuccess = false;
                ex.printStackTrace();

                if (ex instanceof SocketTimeoutException || ex instanceof ConnectException) {
                    errorMessage = "Server Connection Timeout.Could not able to connect server";
                } else {
                    errorMessage = "Server Connection Time Out (OR)\nCheck your Internet Connectivity.";
                }
            } finally
            {
                disconnect();
            }
        }

        return Boolean.valueOf(isSuccess);
    }

    /**
     * Asks the native interface to check the server's hash against requestHash and the response
     * text; only a return of 1 counts as valid. Any exception, such as a null header, leaves iret
     * at -1 and yields false.
     */
    public final boolean verifyResponse(final String drtHashFromServer, final String responseString) {
        int iret = -1;

        try {
            if (hashVerifier.hashInterface == null) {
                // Created on first use and then kept on hashVerifier for later calls.
                hashVerifier.hashInterface = new RdsHashInterface();
            }
            iret = hashVerifier.hashInterface.DRTHashVerify(drtHashFromServer.getBytes(), requestHash.getBytes(), responseString.getBytes(), 1);
        } catch (Exception e1) {
            e1.printStackTrace();
            FirebaseCrash.log(Log.getStackTraceString(e1));
        }
        // errorMessage is set even on success; onPostExecute shows it only when the result is
        // false.
        errorMessage = "Oops....Server response message integrity check failed. Please try agian later.";
        boolean isIntegrityValid = false;
        if (iret == 1) {
            isIntegrityValid = true;
        }

        return isIntegrityValid;

    }

    @Override
    public void onPostExecute(Boolean result) {
        if (showProgress) {
            if (progressDialog != null) {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
            }
        }
        // Results are read through launcher.task, which is this task unless the launcher has
        // started another request since.
        ResultListener l = launcher.listener;

        if (result) {
            // Success passes the response body and failure passes errorMessage, both in the same
            // string argument.
            l.onResult(true, launcher.task.responseBody);
        } else {
            l.onResult(false, launcher.task.errorMessage);
        }
        super.onPostExecute(result);
    }

}
