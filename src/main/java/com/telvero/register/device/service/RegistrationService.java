/*
 * Runs as an Android started service that registers a biometric device with a server and keeps its
 * signing key and certificates current. The serial number comes from the start intent or from the
 * attached sensor, and startRegistrationFlow then chooses full registration, re-registration, key
 * rotation or a certificate check from the stored device-info file, the saved "reg_time" expiry
 * and the Android keystore alias. Every server call goes through a fresh RequestLauncher with the
 * same natively signed JSON payload, and a set of boolean flags records which call is outstanding
 * so that onResult hands the reply to the matching handler. Each handler follows the server's
 * nextAction and chains the next request, download or key rotation, reporting progress through
 * DallaVanHelper status codes and stopping the service at final outcomes. An optional Play
 * Integrity check, guarded by a timeout, can gate registration.
 */
package com.telvero.register.device.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.integrity.IntegrityManager;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.IntegrityTokenRequest;
import com.google.android.play.core.integrity.IntegrityTokenResponse;
import app.integrity.PlayIntegrityChecker;
import app.callbacks.StatusListener;
import app.ui.DallaVanHelper;
import app.ui.DallaVanConfig;
import app.ui.SessionHolder;
import app.ui.PrefsStore;
import app.ui.RdUtils;
import app.keystore.KeyManager;
import app.biometric.auth.request.CryptoHelper;
import app.security.HashGenerator;
import app.service.ConnectionTimeoutTask;
import app.integrity.TokenSuccessCallback;
import app.integrity.TokenFailureCallback;
import net.rentarex.ResultListener;
import net.rentarex.RequestLauncher;

import com.google.firebase.crash.FirebaseCrash;
import com.google.gson.Gson;
import com.telvero.rdserivejni.RdsHashInterface;
import com.telvero.register.device.model.Device;
import com.telvero.register.device.model.Request;
import com.telvero.register.device.model.Response;
import com.telvero.register.device.sensor.BiometricHandler;
import com.telvero.register.device.utilis.DevicePropertyFile;
import com.telvero.register.device.utilis.DownloadFile;
import com.telvero.registered.device.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Properties;
import java.util.UUID;

import org.json.JSONObject;

/**
 * The overridden callbacks and the two Play Integrity result methods are where outside components
 * hand control back, and each one starts the next step of the flow. All steps share the public
 * fields below, so the order in which they run decides what each handler sees.
 */
public class RegistrationService extends Service implements StatusListener, ResultListener, DownloadFile.DownloadCallback, KeyManager.KeyManagerListener, PlayIntegrityChecker.RegistrationCallback {

    /**
     * Created only when the start intent carries no serial. It is released and set to null once
     * the serial is known, on any onStatus call, and in onDestroy.
     */
    public BiometricHandler biometricHandler;
    /**
     * certAlias is deviceModel + "_" + serialNo and names the key in AndroidKeyStore.
     * pendingTarget is the file the next certificate download is written to. keyHash is the
     * SHA-256 hex of the server's SPKey text.
     */
    public String serialNo, nextAction, pendingTarget, keyHash, hostId, stateTag, certAlias;
    /**
     * Both are set only by startPlayIntegrity. The integrity callbacks remove the pending runnable
     * so the timeout does not fire after a result has arrived.
     */
    public Handler handler;
    public Runnable timeoutRunnable;
    /**
     * Created in startRegistrationFlow. Every handler that writes "reg_time",
     * "play_integrity_time" or the ready flag relies on that method having run first.
     */
    public PrefsStore preferenceStore;
    // Flags telling which server request the next response belongs to
    public boolean registering = false;
    public boolean fetchingDetails = false;
    public boolean verifyingCert = false;
    public boolean updatingSoftware = false;
    public boolean fetchingCert = false;
    /**
     * startRegistrationFlow sets both of these when registration is redone. proceedToNext then
     * fetches the production certificate details first, and handleCertDetailsResponse clears
     * keyRotationPending and then reRegistering, one reply at a time.
     */
    public boolean keyRotationPending = false;
    public boolean reRegistering = false;
    /**
     * Read from the "operation_type" extra. When it is true, any path that would register or
     * rotate a key sends status 30 instead of contacting the server.
     */
    public boolean operationType;
    /**
     * Selects which checksum file saveChecksum writes. When true it writes uidaiInfoPath with key
     * "uidaipro_checksum"; when false it writes uidaiPreProdInfoPath with "uidaiprepro_checksum".
     */
    public boolean skipRegistered = false;
    /**
     * Starts true, so both integrity result methods return at once. Only startPlayIntegrity sets
     * it to false, which lets a result be acted on.
     */
    public boolean active = true;

    /**
     * Replaced for every request. onDestroy cancels the task of whichever launcher was created
     * last.
     */
    public RequestLauncher serverRequest;
    public DevicePropertyFile propertyFile;
    public KeyManager keyManager;
    public HashGenerator hashSigner;

    @Override
    public void onResponse(byte[] data, byte[] extraData, int code) {
    }

    @Override
    public void onError(String message) {
    }

    /**
     * 17 leads to a certificate verify request. 16, 18 and 19 are passed on unchanged as status
     * codes, and any other value is ignored.
     */
    @Override
    public void onDownloadResult(int status) {
        if (status == 16 || status == 19) {
            DallaVanHelper.sendStatusCode(status, this);
        } else if (status == 17) {
            fetchCertificate(true);
        } else if (status == 18) {
            DallaVanHelper.sendStatusCode(status, this);
        }
    }

    /**
     * The flag chooses both the endpoint and the reply handler. With true, it posts to
     * certVerifyPath with every routing flag false, so onResult falls through to
     * handleDefaultResponse. With false, it posts to certUpdatePath with verifyingCert set, so the
     * reply goes to handleVerifyResponse.
     */
    public final void fetchCertificate(boolean flag) {
        // Failing handlers store the server's description here. Clearing it first keeps a
        // description from an earlier reply out of this request's status.
        SessionHolder.getInstance().sessionData = "";
        DallaVanHelper.sendStatusWithError(108, "Verifying Certificate", this);
        try {
            // onResult tests the flags in a fixed order, starting with registering. Any flag left
            // true from an earlier request would send this reply to the wrong handler, so all of
            // them are reset.
            fetchingCert = false;
            updatingSoftware = false;
            fetchingDetails = false;
            registering = false;
            // buildRequestJson returns null when native signing fails or when any step throws.
            // Every caller maps that to status 20 and sends nothing.
            String payload = buildRequestJson(null);
            if (TextUtils.isEmpty(payload)) {
                DallaVanHelper.sendStatusCode(20, this);
                return;
            }
            serverRequest = new RequestLauncher(this);
            // The timeouts are 20 s to connect and 60 s to read, the same for every request in
            // this class.
            serverRequest.connectTimeout = 20000;
            serverRequest.showProgress = false;
            serverRequest.readTimeout = 60000;
            if (flag) {
                verifyingCert = false;
                // Every request that carries a JSON payload passes mode 1. fetchCertificateDetails
                // sends no payload and passes 2.
                serverRequest.startRequest(payload, DallaVanConfig.baseUrl + DallaVanConfig.certVerifyPath, 1);
            } else {
                verifyingCert = true;
                serverRequest.startRequest(payload, DallaVanConfig.baseUrl + DallaVanConfig.certUpdatePath, 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrash.log(Log.getStackTraceString(e));
            DallaVanHelper.sendStatusCode(16, this);
        }
    }

    /**
     * altPath is "/p" or "/pp", as chosen by proceedToNext. Setting only fetchingCert sends the
     * reply to handleCertDetailsResponse.
     */
    public final void fetchCertificateDetails(String altPath) {
        SessionHolder.getInstance().sessionData = "";
        DallaVanHelper.sendStatusWithError(108, "Fetching Certificate Details", this);
        try {
            updatingSoftware = false;
            verifyingCert = false;
            fetchingDetails = false;
            registering = false;
            fetchingCert = true;
            serverRequest = new RequestLauncher(this);
            serverRequest.connectTimeout = 20000;
            serverRequest.readTimeout = 60000;
            serverRequest.showProgress = false;
            serverRequest.startRequest(null, DallaVanConfig.baseUrl + DallaVanConfig.certDetailsPath + altPath, 2);
        } catch (Exception e) {
            e.printStackTrace();
            DallaVanHelper.sendStatusCode(16, this);
        }
    }

    /**
     * A failure is classified by exact substrings of the launcher's message. Only the no-internet
     * case also stops the service; the other failures send status 23 or 7 and leave it running. A
     * failed registration also clears DallaVanConfig.registered.
     */
    @Override
    public void onResult(boolean success, String response) {
        if (!success) {
            if (registering) {
                DallaVanConfig.registered = false;
            }
            if (response.contains("Internet connection was not found.Please check your internet connectivity and try again")) {
                DallaVanHelper.sendStatusWithError(9, getString(R.string.internet_connection_failed), this);
                stopSelf();
            } else if (response.contains("Oops....Server response message integrity check failed. Please try agian later.")) {
                DallaVanHelper.sendStatusWithError(23, "Oops....Server response message integrity check failed. Please try agian later.", this);
            } else {
                DallaVanHelper.sendStatusCode(7, this);
            }
            return;
        }
        try {
            // A reply that does not parse as JSON reaches the catch below. It is only printed, and
            // no status is sent.
            JSONObject jsonObject = new JSONObject(response);
            if (registering) {
                handleRegistrationResponse(jsonObject);
            } else if (fetchingDetails) {
                handleRotationResponse(jsonObject);
            } else if (updatingSoftware) {
                handleSoftwareUpdateResponse(jsonObject);
            } else if (verifyingCert) {
                handleVerifyResponse(jsonObject);
            } else if (fetchingCert) {
                handleCertDetailsResponse(jsonObject);
            } else {
                handleDefaultResponse(jsonObject);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The code is not inspected. Any status from this listener releases the sensor and ends the
     * service.
     */
    @Override
    public void onStatus(int code) {
        if (biometricHandler != null) {
            biometricHandler.release();
            biometricHandler = null;
        }
        stopSelf();
    }

    /**
     * Setting updatingSoftware routes the reply to handleSoftwareUpdateResponse.
     */
    public final void updateSoftware() {
        SessionHolder.getInstance().sessionData = "";
        DallaVanHelper.sendStatusWithError(108, "Software Updating", this);
        try {
            fetchingCert = false;
            verifyingCert = false;
            fetchingDetails = false;
            registering = false;
            updatingSoftware = true;
            String payload = buildRequestJson(null);
            if (TextUtils.isEmpty(payload)) {
                DallaVanHelper.sendStatusCode(20, this);
                return;
            }
            serverRequest = new RequestLauncher(this);
            serverRequest.connectTimeout = 20000;
            serverRequest.showProgress = false;
            serverRequest.readTimeout = 60000;
            serverRequest.startRequest(payload, DallaVanConfig.baseUrl + DallaVanConfig.softwareUpdatePath, 1);
        } catch (Exception e) {
            e.printStackTrace();
            DallaVanHelper.sendStatusCode(16, this);
        }
    }

    /**
     * Runs after the sensor has been initialised from onStartCommand. The attached serial is
     * copied into both serialNo and DallaVanConfig.serialNumber before the flow starts. If the
     * handler was already released, nothing happens.
     */
    @Override
    public void onComplete() {
        try {
            if (biometricHandler != null) {
                DallaVanConfig.serialNumber = serialNo = biometricHandler.getAttachedSerialNo();
                startRegistrationFlow();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void startRegistrationFlow() {
        // Once the serial is known the sensor handle is no longer needed. Releasing it here also
        // covers the path where the serial came from the intent.
        if (biometricHandler != null) {
            biometricHandler.release();
            biometricHandler = null;
        }
        preferenceStore = new PrefsStore(this);
        // This must be read before any branch below deletes the config file, because it compares
        // the stored serial with the current one.
        boolean storedSerial = isSerialStored();
        // For example, model "M1" and serial "123" give the alias "M1_123", which is used for
        // every keystore lookup and removal.
        certAlias = DallaVanConfig.keyAlias = DallaVanConfig.deviceModel + "_" + serialNo;
        try {
            // hostId comes from one of three sources: the RdUtils serial for one specific model,
            // the IMEI helper on API 28 and lower, or the stored "UUID" preference on newer
            // releases. The preference value is null if it was never saved. If a call throws,
            // hostId keeps its previous value.
            if (DallaVanConfig.deviceModel.equalsIgnoreCase("IMS.PAX.A400.A")) {
                hostId = RdUtils.getSerialNumber();
            } else {
                if (Build.VERSION.SDK_INT <= 28) {
                    hostId = DallaVanHelper.getImei2(this);
                } else {
                    hostId = preferenceStore.prefs.getString("UUID", null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        DallaVanConfig.rdVersion = DallaVanHelper.getAppVersionName(this);
        try {
            // If a software update to the running version is already recorded and its APK file
            // exists, the service tears itself down by calling onDestroy directly and does not
            // register.
            if (!TextUtils.isEmpty(preferenceStore.prefs.getString("SOFTWARE_UPDATE", null)) &&
                    DallaVanConfig.rdVersion.equals(preferenceStore.prefs.getString("SOFTWARE_UPDATE", null))) {
                File apkFile = new File(DallaVanHelper.buildApkPath());
                if (apkFile.exists()) {
                    onDestroy();
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (serialNo != null) {
            // "reg_time" holds the expiry that handleRegistrationResponse saves. A value of 0
            // means no registration has been recorded.
            long timestamp = preferenceStore.prefs == null ? 0L :
                    preferenceStore.prefs.getLong("reg_time", 0L);
            // This is a full reset: the stored serial is missing or different, or no registration
            // time exists. The config file and keys are cleared and both re-run flags are set, so
            // that after registration the production and then pre-production certificates are
            // checked again.
            if (!storedSerial || timestamp == 0L) {
                propertyFile.deleteConfigFile();
                keyManager.clear();
                reRegistering = true;
                keyRotationPending = true;
                preferenceStore.editor.putBoolean("INIT", false);
                preferenceStore.editor.commit();
                if (operationType) {
                    DallaVanHelper.sendStatusCode(30, this);
                } else {
                    long steadyTime = preferenceStore.prefs == null ? 0L :
                            preferenceStore.prefs.getLong("play_integrity_time", 0L);
                    // The integrity check runs only when playIntegrityMode is 1 and either no pass
                    // has been stored or its stored time has passed. A pass saved by
                    // handleIntegrityResult lets later runs register directly until that time is
                    // reached.
                    if (DallaVanConfig.playIntegrityMode == 1 && (steadyTime == 0L || System.currentTimeMillis() > steadyTime)) {
                        startPlayIntegrity();
                    } else {
                        registerDevice();
                    }
                }
            } else if (System.currentTimeMillis() > timestamp) {
                reRegistering = true;
                keyRotationPending = true;
                if (operationType) {
                    DallaVanHelper.sendStatusCode(30, this);
                } else {
                    long steadyTime = preferenceStore.prefs == null ? 0L :
                            preferenceStore.prefs.getLong("play_integrity_time", 0L);
                    if (DallaVanConfig.playIntegrityMode == 1 && (steadyTime == 0L || System.currentTimeMillis() > steadyTime)) {
                        startPlayIntegrity();
                    } else {
                        registerDevice();
                    }
                }
            } else {
                // The registration is still current. The flow continues without the server only if
                // the alias exists in AndroidKeyStore and KeyManager accepts the key; otherwise
                // the config file is deleted and a new key is rotated in.
                boolean regStatus = false;
                KeyManager keyMgr = keyManager;
                String alias = certAlias;
                try {
                    // The loaded store is kept on keyManager.keyStore, the same field that
                    // handleRotationResponse later writes the certificate entry through.
                    keyMgr.keyStore = KeyStore.getInstance("AndroidKeyStore");
                    keyMgr.keyStore.load(null);
                    regStatus = keyMgr.keyStore.containsAlias(alias);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (regStatus && keyManager.isKeyValid(certAlias)) {
                    proceedToNext();
                } else {
                    propertyFile.deleteConfigFile();
                    if (operationType) {
                        DallaVanHelper.sendStatusCode(30, this);
                    } else {
                        rotateKey();
                    }
                }
            }
        } else {
            // A null serial, whether from the intent or the sensor, ends the flow here with status
            // 8.
            DallaVanHelper.sendStatusCode(8, this);
        }
    }

    /**
     * Unlike the other request builders, this one has no catch, so an exception from the launcher
     * reaches the caller. The reply goes to handleRegistrationResponse.
     */
    public final void registerDevice() {
        SessionHolder.getInstance().sessionData = "";
        DallaVanHelper.sendStatusWithError(108, "Registering", this);
        registering = true;
        fetchingCert = false;
        verifyingCert = false;
        updatingSoftware = false;
        fetchingDetails = false;
        String payload = buildRequestJson(null);
        if (TextUtils.isEmpty(payload)) {
            DallaVanHelper.sendStatusCode(20, this);
            return;
        }
        serverRequest = new RequestLauncher(this);
        serverRequest.connectTimeout = 20000;
        serverRequest.showProgress = false;
        serverRequest.readTimeout = 60000;
        serverRequest.startRequest(payload, DallaVanConfig.baseUrl + DallaVanConfig.registerPath, 1);
    }

    public final void rotateKey() {
        SessionHolder.getInstance().sessionData = "";
        DallaVanHelper.sendStatusWithError(108, "Key Rotation", this);
        try {
            // Any old key under the alias is removed before the rotation task starts. A failure in
            // either step reports status 15.
            keyManager.removeKey(certAlias);
            keyManager.new RotateKeyTask(certAlias).execute();
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrash.log(Log.getStackTraceString(e));
            DallaVanHelper.sendStatusCode(15, this);
        }
    }

    public final void onUpdateStatus(String path) {
        // The checksum file written depends on skipRegistered, so callers set that flag first.
        // The certificate is then downloaded to pendingTarget, and onDownloadResult verifies it.
        saveChecksum(DallaVanConfig.certChecksum);
        new DownloadFile(this, this, pendingTarget, path, 0).execute();
    }

    /**
     * The new device key is sent to the rotation path; the reply goes to handleRotationResponse,
     * which stores the server-signed certificate with it.
     */
    @Override
    public void onKeyGenerated(String publicKey) {
        // An empty key reports status 15 before any flag changes.
        if (TextUtils.isEmpty(publicKey)) {
            DallaVanHelper.sendStatusCode(15, this);
            return;
        }
        registering = false;
        fetchingCert = false;
        verifyingCert = false;
        updatingSoftware = false;
        // fetchingDetails routes the rotation reply to handleRotationResponse.
        fetchingDetails = true;
        // The public key becomes the request's pKey. The device fields and signature are built the
        // same way as for every other request.
        String payload = buildRequestJson(publicKey);
        if (TextUtils.isEmpty(payload)) {
            DallaVanHelper.sendStatusCode(20, this);
            return;
        }
        serverRequest = new RequestLauncher(this);
        serverRequest.connectTimeout = 20000;
        serverRequest.showProgress = false;
        serverRequest.readTimeout = 60000;
        serverRequest.startRequest(payload, DallaVanConfig.baseUrl + DallaVanConfig.rotationPath, 1);
    }

    /**
     * There are three outcomes. The production certificate is fetched ("/p") when it is missing or
     * a rotation is pending. The service reports ready (status 12) when the pre-production
     * certificate exists and no re-registration is pending. Otherwise the pre-production
     * certificate is fetched ("/pp"). After a full reset, for example, the first call takes "/p",
     * and once both flags are cleared a later call reports ready.
     */
    public final void proceedToNext() {
        File prod = new File(DallaVanHelper.getProdCertPath());
        File pre = new File(DallaVanConfig.preProdCertPath);
        if (!prod.exists() || keyRotationPending) {
            pendingTarget = DallaVanConfig.prodCertPath;
            skipRegistered = true;
            fetchCertificateDetails("/p");
        } else if (pre.exists() && !reRegistering) {
            DallaVanHelper.sendStatusCode(12, this);
            // The "RD_STATUS_FLAG" preference records the ready state before the service stops.
            preferenceStore.editor.putString("RD_STATUS_FLAG", "RD Service Ready");
            preferenceStore.editor.commit();
            stopSelf();
        } else {
            skipRegistered = false;
            pendingTarget = DallaVanConfig.preProdCertPath;
            fetchCertificateDetails("/pp");
        }
    }

    /**
     * When CryptoHelper's check passes for the given type and its stored certificate id equals the
     * server's ci, only the checksum is saved and the download is skipped. A mismatch, an empty id
     * or any exception falls through to a download of path.
     */
    public final void checkStoredKey(String certData, String type, String path) {
        try {
            CryptoHelper helper = new CryptoHelper(this);
            if (helper.checkEnvironment(type)) {
                String storedKey = helper.getCertificateId();
                if (!TextUtils.isEmpty(storedKey) && storedKey.equals(certData)) {
                    saveChecksum(DallaVanConfig.certChecksum);
                    proceedToNext();
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        onUpdateStatus(path);
    }

    public final void handleCertDetailsResponse(JSONObject jsonObject) {
        try {
            Response response = new Gson().fromJson(jsonObject.toString(), Response.class);
            // On success the checksum and path are stored in DallaVanConfig before branching, so
            // that a download started from here can be checked against them.
            if (response.getRespStatus().equalsIgnoreCase("Y")) {
                if (response.getNextAction() != null) {
                    nextAction = response.getNextAction()[0];
                    String certContent = response.getPath();
                    DallaVanConfig.certChecksum = response.getChkSum();
                    DallaVanConfig.certPath = response.getPath();
                    if (TextUtils.isEmpty(certContent)) {
                        DallaVanHelper.sendStatusCode(16, this);
                    } else if (TextUtils.isEmpty(nextAction)) {
                        DallaVanHelper.sendStatusCode(16, this);
                    } else if (nextAction.equals("SOFTWARE_UPDATE")) {
                        updateSoftware();
                    } else if (nextAction.equals("UPDATE_STATUS")) {
                        onUpdateStatus(certContent);
                    } else if (nextAction.equals("KEY_ROTATION")) {
                        rotateKey();
                    } else if (nextAction.equals("NO_ACTION_NECESSARY")) {
                        // After a full reset the first reply compares the production certificate
                        // ("P") and clears keyRotationPending. The next reply compares the
                        // pre-production one ("PP") and clears reRegistering. In normal runs the
                        // certificate is downloaded.
                        if (keyRotationPending) {
                            keyRotationPending = false;
                            checkStoredKey(response.getCi(), "P", certContent);
                        } else if (reRegistering) {
                            reRegistering = false;
                            checkStoredKey(response.getCi(), "PP", certContent);
                        } else {
                            onUpdateStatus(certContent);
                        }
                    }
                }
            } else {
                if (!TextUtils.isEmpty(response.getRespDesc())) {
                    SessionHolder.getInstance().sessionData = response.getRespDesc();
                }
                DallaVanHelper.sendStatusCode(16, this);
            }
        } catch (Exception e) {
            try {
                keyManager.removeKey(certAlias);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            FirebaseCrash.log(Log.getStackTraceString(e));
            DallaVanHelper.sendStatusCode(16, this);
            e.printStackTrace();
        }
    }

    public final void handleRotationResponse(JSONObject jsonObject) {
        try {
            Response response = new Gson().fromJson(jsonObject.toString(), Response.class);
            if (response.getRespStatus().equalsIgnoreCase("Y")) {
                // A missing SPKey is reported as status 15 before nextAction is read.
                if (response.getSPKey() != null) {
                    if (response.getNextAction() != null) {
                        nextAction = response.getNextAction()[0];
                        if (TextUtils.isEmpty(nextAction)) {
                            DallaVanHelper.sendStatusCode(13, this);
                        } else if (nextAction.equalsIgnoreCase("UIDAI_CERT_UPDATE")) {
                            fetchCertificate(false);
                        } else if (nextAction.equals("SOFTWARE_UPDATE")) {
                            updateSoftware();
                        } else {
                            // Attach the server-signed certificate to the device key
                            KeyManager keyMgr = keyManager;
                            String alias = certAlias;
                            String spKey = response.getSPKey();
                            // SPKey is Base64 text without line wraps, holding a DER X.509
                            // certificate. A malformed value throws and reaches the catch, which
                            // removes the key.
                            byte[] certBytes = Base64.decode(spKey, Base64.NO_WRAP);
                            X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                                    .generateCertificate(new ByteArrayInputStream(certBytes));
                            // The entry pairs the rotation's private key with the server
                            // certificate under certAlias. AndroidKeyStore takes no password, so
                            // null is passed.
                            keyMgr.keyStore.setKeyEntry(alias, keyMgr.privateKey, null, new Certificate[]{certificate});
                            // The hash is taken over the bytes of the Base64 text, not the decoded
                            // certificate. The result is saved as check_sum.
                            keyHash = RdUtils.sha256Hex(response.getSPKey().getBytes());
                            boolean success = saveDeviceProperties(serialNo, response.getDevice().getDc(), DallaVanConfig.dpId, keyHash);
                            if (success) {
                                DallaVanHelper.showToast(this, "Key Rotation Success");
                                proceedToNext();
                            } else {
                                DallaVanHelper.sendStatusCode(13, this);
                            }
                        }
                    }
                } else {
                    DallaVanHelper.sendStatusCode(15, this);
                }
            } else {
                if (!TextUtils.isEmpty(response.getRespDesc())) {
                    SessionHolder.getInstance().sessionData = response.getRespDesc();
                }
                DallaVanHelper.sendStatusCode(15, this);
            }
        } catch (Exception e) {
            try {
                keyManager.removeKey(certAlias);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            DallaVanHelper.sendStatusCode(15, this);
            e.printStackTrace();
        }
    }

    public final void handleRegistrationResponse(JSONObject jsonObject) {
        try {
            Response response = new Gson().fromJson(jsonObject.toString(), Response.class);
            if (response.getRespStatus().equalsIgnoreCase("Y")) {
                // The expiry is stored before nextAction is read, so startRegistrationFlow treats
                // the device as registered until that time even if a later step fails.
                long regTime = DallaVanHelper.getExpiryMillis();
                preferenceStore.editor.putLong("reg_time", regTime);
                preferenceStore.editor.commit();
                if (response.getNextAction() != null) {
                    nextAction = response.getNextAction()[0];
                    if (!TextUtils.isEmpty(nextAction) && nextAction.equals("UIDAI_CERT_UPDATE")) {
                        fetchCertificate(false);
                    } else if (!TextUtils.isEmpty(nextAction) && nextAction.equals("KEY_ROTATION")) {
                        rotateKey();
                    } else if (!TextUtils.isEmpty(nextAction) && nextAction.equals("SOFTWARE_UPDATE")) {
                        updateSoftware();
                    } else if (!TextUtils.isEmpty(nextAction) && nextAction.equals("NO_ACTION_NECESSARY")) {
                        // Even when the server needs nothing, a key that KeyManager rejects leads
                        // to a fresh config and a key rotation before the flow continues.
                        if (!keyManager.isKeyValid(certAlias)) {
                            propertyFile.deleteConfigFile();
                            rotateKey();
                        } else {
                            proceedToNext();
                        }
                    } else {
                        DallaVanHelper.sendStatusCode(13, this);
                    }
                }
            } else {
                if (!TextUtils.isEmpty(response.getRespDesc())) {
                    SessionHolder.getInstance().sessionData = response.getRespDesc();
                }
                DallaVanHelper.sendStatusCode(13, this);
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrash.log(Log.getStackTraceString(e));
            DallaVanHelper.sendStatusCode(13, this);
        }
    }

    public final void handleSoftwareUpdateResponse(JSONObject jsonObject) {
        try {
            Response response = new Gson().fromJson(jsonObject.toString(), Response.class);
            if (response.getRespStatus().equalsIgnoreCase("Y")) {
                if (response.getNextAction() != null) {
                    nextAction = response.getNextAction()[0];
                    // The path and both checksum fields are stored in DallaVanConfig for use
                    // elsewhere. An empty path reports status 19; a path reports 21 and stops the
                    // service.
                    DallaVanConfig.updatePath = response.getPath();
                    DallaVanConfig.updateChecksum = response.getChecksum();
                    DallaVanConfig.updateFileChecksum = response.getChkSum();
                    if (TextUtils.isEmpty(DallaVanConfig.updatePath)) {
                        DallaVanHelper.sendStatusCode(19, this);
                    } else if (!TextUtils.isEmpty(DallaVanConfig.updatePath)) {
                        DallaVanHelper.sendStatusCode(21, this);
                        stopSelf();
                    } else {
                        DallaVanHelper.sendStatusCode(19, this);
                        stopSelf();
                    }
                }
            } else {
                if (!TextUtils.isEmpty(response.getRespDesc())) {
                    SessionHolder.getInstance().sessionData = response.getRespDesc();
                }
                DallaVanHelper.sendStatusCode(19, this);
            }
        } catch (Exception e) {
            try {
                keyManager.removeKey(certAlias);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            FirebaseCrash.log(Log.getStackTraceString(e));
            DallaVanHelper.sendStatusCode(19, this);
            e.printStackTrace();
        }
    }

    /**
     * Reached only through fetchCertificate(false). skipRegistered is set to true so that any
     * checksum saved from here goes to the production file.
     */
    public final void handleVerifyResponse(JSONObject jsonObject) {
        try {
            Response response = new Gson().fromJson(jsonObject.toString(), Response.class);
            if (response.getRespStatus().equalsIgnoreCase("Y")) {
                if (response.getNextAction() != null) {
                    nextAction = response.getNextAction()[0];
                    String certContent = response.getPath();
                    DallaVanConfig.certChecksum = response.getChkSum();
                    DallaVanConfig.certPath = response.getPath();
                    skipRegistered = true;
                    if (TextUtils.isEmpty(certContent)) {
                        DallaVanHelper.sendStatusCode(16, this);
                    } else if (TextUtils.isEmpty(nextAction)) {
                        DallaVanHelper.sendStatusCode(16, this);
                    } else if (nextAction.equals("SOFTWARE_UPDATE")) {
                        updateSoftware();
                    } else if (nextAction.equals("UPDATE_STATUS")) {
                        // The download goes to the production path. A download result of 17 then
                        // calls fetchCertificate(true), whose reply is handled by
                        // handleDefaultResponse.
                        pendingTarget = DallaVanConfig.prodCertPath;
                        onUpdateStatus(certContent);
                    } else if (nextAction.equals("KEY_ROTATION")) {
                        rotateKey();
                    } else if (nextAction.equals("NO_ACTION_NECESSARY")) {
                        proceedToNext();
                    }
                }
            } else {
                if (!TextUtils.isEmpty(response.getRespDesc())) {
                    SessionHolder.getInstance().sessionData = response.getRespDesc();
                }
                DallaVanHelper.sendStatusCode(16, this);
            }
        } catch (Exception e) {
            try {
                keyManager.removeKey(certAlias);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            e.printStackTrace();
            FirebaseCrash.log(Log.getStackTraceString(e));
            DallaVanHelper.sendStatusCode(16, this);
        }
    }

    /**
     * Used when no routing flag is set, which happens after fetchCertificate(true). An
     * UPDATE_STATUS action downloads to the production path, and skipRegistered keeps whatever
     * value the earlier steps left.
     */
    public final void handleDefaultResponse(JSONObject jsonObject) {
        try {
            Response response = new Gson().fromJson(jsonObject.toString(), Response.class);
            if (response.getRespStatus().equalsIgnoreCase("Y")) {
                if (response.getNextAction() != null) {
                    nextAction = response.getNextAction()[0];
                    String certContent = response.getPath();
                    if (!TextUtils.isEmpty(nextAction) && nextAction.equals("UPDATE_STATUS")) {
                        if (TextUtils.isEmpty(certContent)) {
                            DallaVanHelper.sendStatusCode(16, this);
                        } else {
                            pendingTarget = DallaVanHelper.getProdCertPath();
                            onUpdateStatus(certContent);
                        }
                    } else if (nextAction.equals("SOFTWARE_UPDATE")) {
                        updateSoftware();
                    } else if (!TextUtils.isEmpty(nextAction) && nextAction.equals("KEY_ROTATION")) {
                        rotateKey();
                    } else if (!TextUtils.isEmpty(nextAction) && nextAction.equals("NO_ACTION_NECESSARY")) {
                        proceedToNext();
                    }
                }
            } else {
                if (!TextUtils.isEmpty(response.getRespDesc())) {
                    SessionHolder.getInstance().sessionData = response.getRespDesc();
                }
                DallaVanHelper.sendStatusCode(16, this);
            }
        } catch (Exception e) {
            try {
                keyManager.removeKey(certAlias);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            FirebaseCrash.log(Log.getStackTraceString(e));
            DallaVanHelper.sendStatusCode(16, this);
            e.printStackTrace();
        }
    }

    /**
     * Returns null when native signing fails or any step throws; every caller treats null or empty
     * as status 20. encodedCert becomes pKey: the new public key at key rotation, otherwise null.
     */
    public final String buildRequestJson(String encodedCert) {
        try {
            String timestamp = DallaVanHelper.getCurrentTimestamp();
            // Signs serial and timestamp joined by "@". For serial "S1" the input is "S1@"
            // followed by the timestamp. The same timestamp is sent as ts so the server can
            // rebuild the input.
            String hmacInput = serialNo + "@" + timestamp;
            boolean signed = false;
            if (hmacInput != null) {
                try {
                    // A new native signer is created for every payload. sKey and hmac are read
                    // back from that same instance below, so they belong to this signature.
                    hashSigner.hashInterface = new RdsHashInterface();
                    // The native call returns 0 on success. Any other result, or an exception,
                    // leaves signed false, and the method then returns null.
                    if (hashSigner.hashInterface.Rds_HashSign(hmacInput.getBytes(), 1) == 0) {
                        signed = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrash.log(Log.getStackTraceString(e));
                }
            }

            if (!signed) {
                return null;
            }

            Request request = new Request();

            Device device = new Device();
            device.setSlNo(serialNo);
            device.setRdVer(DallaVanConfig.rdVersion);
            device.setRdId(DallaVanConfig.rdId);
            device.setClId(DallaVanConfig.clientId);
            device.setClVer(DallaVanConfig.clientVersion);
            device.setMake(DallaVanConfig.deviceMake);
            device.setHostType(DallaVanConfig.hostType);
            device.setHostId(hostId);
            device.setModel(DallaVanConfig.deviceModel);
            device.setDpId(DallaVanConfig.dpId);

            // Gson leaves out null fields by default, so pKey appears only in the key rotation
            // request.
            request.setpKey(encodedCert);
            request.setDevice(device);
            request.setTs(timestamp);
            RdsHashInterface hashInterface = hashSigner.hashInterface;
            request.setsKey(hashInterface == null ? null : hashInterface.getEncSkeyData());
            hashInterface = hashSigner.hashInterface;
            request.setHmac(hashInterface == null ? null : hashInterface.getEncHmacBuffer());

            Gson gson = new Gson();
            String jsonRequest = gson.toJson(request);

            return jsonRequest;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Releases the sensor and cancels any request still running, interrupting it if needed.
     * startRegistrationFlow also calls this directly to end the service.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (biometricHandler != null) {
            biometricHandler.release();
            biometricHandler = null;
        }
        if (serverRequest != null && serverRequest.task != null) {
            serverRequest.task.cancel(true);
        }
        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The helpers are created once per service instance and reused across start commands.
        // serialNo is reset on every start.
        if (propertyFile == null) {
            propertyFile = new DevicePropertyFile();
        }
        if (keyManager == null) {
            keyManager = new KeyManager(this);
        }
        if (hashSigner == null) {
            hashSigner = new HashGenerator();
        }
        serialNo = null;
        try {
            serialNo = intent.getStringExtra("serial_no");
            operationType = intent.getBooleanExtra("operation_type", false);
            // With no serial extra, the sensor is initialised and registration waits for the
            // onComplete callback instead of starting here.
            if (TextUtils.isEmpty(serialNo)) {
                if (biometricHandler == null) {
                    biometricHandler = new BiometricHandler(this, this, DallaVanHelper.deviceClass, DallaVanHelper.deviceSubClass, "");
                }
                biometricHandler.setBiometricCallback(this);
                biometricHandler.deviceHandler.InitDevice();
            } else {
                startRegistrationFlow();
            }
        } catch (Exception e) {
            e.printStackTrace();
            stopSelf();
        }
        // START_STICKY lets the system restart the service with a null intent. getStringExtra then
        // throws, and the catch above stops the service.
        return START_STICKY;
    }

    /**
     * An empty device code reports status 15 and returns false. Otherwise the method writes
     * serial_no, device_code and check_sum to deviceInfoPath, deleting the old file first when its
     * serial matches. It returns true only when the store completes, because a return inside
     * finally after a failed close replaces the try block's true with false.
     */
    public final boolean saveDeviceProperties(String serialNo, String deviceCode, String dpId, String keyHash) {
        OutputStream output = null;

        if (TextUtils.isEmpty(deviceCode)) {
            DallaVanHelper.sendStatusCode(15, this);
            return false;
        }

        // serial_no, device_code, dp_id, check_sum
        final String[] nodes = {serialNo, deviceCode, dpId, keyHash};

        if (isSerialStored()) {
            Properties properties = new Properties();

            try {
                DallaVanHelper.deleteFile(new File(DallaVanConfig.deviceInfoPath));
                output = new FileOutputStream(DallaVanConfig.deviceInfoPath);

                properties.setProperty("serial_no", nodes[0]);
                properties.setProperty("device_code", nodes[1]);
                properties.setProperty("check_sum", nodes[3]);

                properties.store(output, null);
                return true;

            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrash.log(Log.getStackTraceString(e));

            } finally {
                try {
                    if (output != null) {
                        output.close();
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                    FirebaseCrash.log(Log.getStackTraceString(e2));
                    return false;
                }
            }
            return false;

        } else {
            Properties properties = new Properties();

            try {
                output = new FileOutputStream(DallaVanConfig.deviceInfoPath);

                properties.setProperty("serial_no", nodes[0]);
                properties.setProperty("device_code", nodes[1]);
                properties.setProperty("check_sum", nodes[3]);

                properties.store(output, null);
                return true;

            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrash.log(Log.getStackTraceString(e));

            } finally {
                try {
                    if (output != null) {
                        output.close();
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                    FirebaseCrash.log(Log.getStackTraceString(e2));
                    return false;
                }
            }
            return false;
        }
    }

    /**
     * Both branches write a one-entry properties file and return true after the store. A failed
     * close replaces that result with false through the return in finally.
     */
    public final boolean saveChecksum(String chksum) {
        if (!skipRegistered) {
            OutputStream out = null;
            Properties sObj = new Properties();
            try {
                out = new FileOutputStream(DallaVanConfig.uidaiPreProdInfoPath);
                sObj.setProperty("uidaiprepro_checksum", chksum);
                sObj.store(out, null);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrash.log(Log.getStackTraceString(e));
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                    FirebaseCrash.log(Log.getStackTraceString(e2));
                    return false;
                }
            }
            return false;
        } else {
            OutputStream output = null;
            Properties properties = new Properties();
            try {
                output = new FileOutputStream(DallaVanConfig.uidaiInfoPath);
                properties.setProperty("uidaipro_checksum", chksum);
                properties.store(output, null);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrash.log(Log.getStackTraceString(e));
            } finally {
                try {
                    if (output != null) {
                        output.close();
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                    FirebaseCrash.log(Log.getStackTraceString(e2));
                    return false;
                }
            }
            return false;
        }
    }

    /**
     * Returns true only when deviceInfoPath exists and its serial_no equals the current serialNo.
     * A null serialNo, an empty stored value, or any read error gives false.
     */
    public final boolean isSerialStored() {
        String serial_no = this.serialNo;
        InputStream is = null;

        Properties properties = new Properties();
        boolean status = false;

        try {
            File file = new File(DallaVanConfig.deviceInfoPath);
            if (file.exists()) {
                is = new FileInputStream(DallaVanConfig.deviceInfoPath);
                properties.load(is);

                if (!TextUtils.isEmpty(properties.getProperty("serial_no"))) {
                    status = properties.getProperty("serial_no").equals(serial_no);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) is.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return status;
    }

    public final void startPlayIntegrity() {
        // The handler must be created on a thread with a Looper; the 100000 ms delay gives the
        // check 100 s before ConnectionTimeoutTask runs.
        handler = new Handler();
        timeoutRunnable = new ConnectionTimeoutTask(this);
        // Clearing active before the request lets the result methods act on its outcome.
        active = false;
        handler.postDelayed(timeoutRunnable, 100000L);
        PlayIntegrityChecker checker = new PlayIntegrityChecker(getApplicationContext(), this);
        // The nonce is stored statically so the checker can compare it with the token's nonce.
        PlayIntegrityChecker.nonce = UUID.randomUUID().toString();

        // Request a Play Integrity token and route the outcome to the checker's callbacks
        IntegrityManager integrityManager = IntegrityManagerFactory.create(checker.context);
        Long cloudProjectNumber = 575365995017L;
        Task<IntegrityTokenResponse> tokenTask = integrityManager.requestIntegrityToken(IntegrityTokenRequest.builder()
                .setNonce(PlayIntegrityChecker.nonce)
                .setCloudProjectNumber(cloudProjectNumber)
                .build());
        tokenTask.addOnSuccessListener(new TokenSuccessCallback(checker));
        tokenTask.addOnFailureListener(new TokenFailureCallback(checker));
    }

    /**
     * Stops the timeout, prefixes a message chosen by the code, and reports status 34. The error
     * text is appended directly, so code 35 with message "x" gives "Play Integrity : Nonce
     * Mismatch.x".
     */
    public void playIntegrityFailed(int errorCode, String errorMessage) {
        // early exit
        if (active) return;

        if (handler != null && timeoutRunnable != null) {
            handler.removeCallbacks(timeoutRunnable);
        }

        StringBuilder failReason = new StringBuilder();

        switch (errorCode) {
            case 999:
                failReason.append("Play Integrity request failed this could be a network issue.");
                break;

            case 34:
                failReason.append("Play Integrity : Response Empty or Integrity Failed.");
                break;

            case 35:
                failReason.append("Play Integrity : Nonce Mismatch.");
                break;

            default:
                failReason.append("Play Integrity request failed. Something went wrong.");
                break;
        }

        DallaVanHelper.sendStatusWithError(34, failReason.toString() + errorMessage, this);
        stopSelf();
    }

    /**
     * Only when both checks pass is the expiry saved as "play_integrity_time" and registration
     * started. For example, basic true and device false report "Device Integrity validation
     * failed" with status 34 and stop the service.
     */
    public void handleIntegrityResult(boolean basicIntegrity, boolean deviceIntegrity) {
        // early exit
        if (active) return;

        if (handler != null && timeoutRunnable != null) {
            handler.removeCallbacks(timeoutRunnable);
        }
        String message;

        if (basicIntegrity && deviceIntegrity) {
            long millis = DallaVanHelper.getExpiryMillis();
            preferenceStore.editor.putLong("play_integrity_time", millis);
            preferenceStore.editor.commit();
            registerDevice();
        } else {
            if (!basicIntegrity && !deviceIntegrity) {
                message = "Play Integrity request failed. Basic integrity and Device Integrity validation failed.";
            } else if ((!basicIntegrity && deviceIntegrity) || (basicIntegrity && !deviceIntegrity)) {
                message = "Play Integrity request failed. Device Integrity validation failed.";
            } else {
                message = "Play Integrity request failed. CTS Profile & basic integrity test failed.";
            }
            DallaVanHelper.sendStatusWithError(34, message, this);
            stopSelf();
        }
    }

    /**
     * The service works only when started; returning null means no client can bind to it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
