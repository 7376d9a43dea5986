/*
 * Serves external intents that ask for fingerprint device info, a fingerprint capture, or a
 * post-auth device command (print, battery status, firmware version), and returns each answer as
 * serialized XML extras through setResult. onCreate runs the device-model, manufacturer and
 * app-signature checks, then asks for permissions; once they are granted, runMainFlow dispatches
 * on the intent action. checkDeviceState picks the USB or Bluetooth path, initDevice builds a
 * BiometricHandler, and the device callbacks (onStatus, onResponse, onComplete, onError) and the
 * local "rd_service" broadcasts from RegistrationService all feed handleStatusCode, which either
 * moves capture on to the next finger or finishes the activity. State shared across these calls
 * lives in the public fields and in static DallaVanConfig and DallaVanHelper fields. The
 * "USING_ANOTHER_APP" preference works as a busy flag: runMainFlow sets it and the finish methods
 * and onDestroy clear it.
 */
package com.telvero.register.device.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.callbacks.StatusListener;
import app.keystore.KeyManager;
import app.biometric.auth.request.PidRequestBuilder;
import app.ui.DeviceResponse;
import app.ui.DialogHelper;
import app.ui.PermissionHelper;
import app.ui.PidOptionsValidator;
import app.ui.PostAuthParser;
import app.ui.PostAuthResponse;
import app.ui.PrefsStore;
import app.ui.RdResponse;
import app.ui.DallaVanConfig;
import app.ui.DallaVanHelper;
import app.ui.RdUtils;
import app.ui.SessionHolder;
import app.device.FingerprintDevice;
import app.util.ByteUtils;

import com.google.firebase.crash.FirebaseCrash;
import com.telvero.common.fp.BiometricDeviceHandler;
import com.telvero.datasec.SecHashInterface;
import com.telvero.register.device.model.DeviceInfo;
import com.telvero.register.device.model.PidData;
import com.telvero.register.device.model.Resp;
import com.telvero.register.device.sensor.BiometricHandler;
import com.telvero.register.device.service.DownloadService;
import com.telvero.register.device.service.RegistrationService;
import com.telvero.register.device.utilis.DevicePropertyFile;
import com.telvero.register.device.utilis.DownloadFile;
import com.telvero.registered.device.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.simpleframework.xml.core.Persister;

/**
 * The activity passes itself as the StatusListener to each BiometricHandler it creates, so device
 * results come back through onStatus, onResponse, onComplete and onError. The public fields hold
 * per-request state that these callbacks and the finish methods read and change. They are not
 * reset between requests, so their values last for the life of the instance.
 */
public class RDActivity
        extends Activity
        implements StatusListener
{

    /**
     * A static entry point used by anonymous dialog listeners, which receive the activity as an
     * argument. It goes straight to finishWithCode, so the same busy-flag clearing and result
     * building apply.
     */
    public static void finishActivityWithError(RDActivity activity, int errCode, boolean isManual)
    {
        activity.finishWithCode(errCode, isManual);
    }

    /**
     * Verifies the application signature by generating SHA1 hash.
     */
    public static int verifySignature(Context context, SecHashInterface decrypt)
    {
        // The result is 0 as soon as one signing certificate's SHA digest, Base64-encoded with
        // newlines removed, equals the string that decryptSignedHash returns for
        // DallaVanConfig.encryptedSignature. Any other outcome gives 1, including a thrown
        // exception. onCreate shows an exit dialog when the result is 1.
        PackageInfo info = null;
        String base64 = null;
        try {
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures)
            {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                // Base64.DEFAULT ends its output with a line break, and longer output is wrapped
                // into lines. Removing "\n" makes the digest comparable with a single-line
                // decrypted string.
                base64 = Base64.encodeToString(md.digest(), Base64.DEFAULT).replace("\n", "");
                // The expected hash is decrypted again on each pass of the loop and compared with
                // the digest of the current certificate. A match on any one certificate is enough
                // to return 0.
                String result = decrypt.decryptSignedHash(DallaVanConfig.encryptedSignature.getBytes(),1);//app signature
                if (result.equals(base64))
                {
                    return 0;
                }
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        catch (NoSuchAlgorithmException e2)
        {
            e2.printStackTrace();
        }
        catch (Exception e3)
        {
            e3.printStackTrace();
        }
        // This is reached when no certificate matched, or after any of the exceptions above was
        // printed. onCreate treats it as a signature failure.
        return 1;
    }

    /**
     * Only the presence and connected state of the active network are checked; whether a server
     * can actually be reached is not. The INFO and CAPTURE branches of runMainFlow finish with
     * code 116 when this returns false.
     */
    public final boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null) {
            // There are no active networks.
            return false;
        } else
          return ni.isConnected();
    }

    /**
     * Copied from pidOptionsValidator.fpType at the start of each startCapture call, then passed
     * to showPromptAndCapture along with the current finger name.
     */
    public int captureMode = 0;
    /**
     * Chooses the error format. While it is true, failures go back as PID_DATA through
     * finishWithPidError, and finishWithCode leaves out the DEVICE_INFO extra. It is set by the
     * capture paths and cleared by retryCapture, dispatchDeviceCommand and the last successful
     * sample.
     */
    public boolean captureInProgress = false;

    /**
     * Finger position names taken from pidOptionsValidator.listPosh. fingerIndex selects the one
     * currently being prompted.
     */
    public ArrayList<String> fingerNames;
    /**
     * The four maps that follow are keyed by fingerIndex and filled in handleStatusCode case 6:
     * raw sample, extra sample, quality byte and device result code. When the last finger is done
     * they are handed to PidRequestBuilder.
     */
    public HashMap<Integer, byte[]> fingerprintData;
    public HashMap<Integer, byte[]> fingerprintExtras;
    public HashMap<Integer, Integer> qualityScores;
    public HashMap<Integer, Integer> fingerCodes;

    /**
     * Moves up by one after each stored sample. Capture ends when it equals listPosh.size(): with
     * two positions, it goes 0 to 1 (capture again) and then 1 to 2 (build PID).
     */
    public int fingerIndex = 0;
    /**
     * True only for the POSTAUTH action. When status 12 arrives and no capture is running, it
     * sends control to dispatchDeviceCommand instead of finishWithDeviceInfo.
     */
    public boolean postAuthMode = false;

    /**
     * Counts poor-quality results (status 11) in a row for the current finger. A stored sample
     * resets it to 0, and the third poor result in a row ends the request with PID error 730.
     */
    public int failCount = 0;

    /**
     * Set by statusReceiver from each broadcast's "errorMessage" extra. It is shown as progress
     * text for code 108, as a toast for code 23, and in the dialog for code 34.
     */
    public String errorMessage;

    public int qualityValue = 0;
    /**
     * Result code from the most recent onResponse. Case 6 stores it in fingerCodes under the
     * current fingerIndex.
     */
    public int lastCaptureCode = 0;

    /**
     * Keeps registerStatusReceiver from registering the receiver twice. stopServices sets it back
     * to false after unregistering, so a later onResume can register again.
     */
    public boolean receiverRegistered = false;
    /**
     * Boxed value read from the "MyPrefs" preference "isfirstrun" (default true). runMainFlow
     * reads it again after a version reset forces first-run handling.
     */
    public Boolean firstRun;

    public RelativeLayout fpProgressImage;
    public String postAuthData;
    /**
     * Checksum read from the device property file. It is compared with the SHA-256 hex of the
     * decrypted keystore key, and a mismatch takes the "Keystore tampered" branch. It is set to ""
     * once that branch runs.
     */
    public String keystoreHash = "";
    /**
     * resultStatus and resultState are filled only in onError and become the description and
     * status fields of the post-auth response XML.
     */
    public String resultStatus = "";
    public String resultState = "";
    public RelativeLayout progressLayout;
    public RelativeLayout fpProgressLayout;
    public TextView progressText;
    public TextView fpProgressText;
    public TextView fpProgressLabel;

    public UsbManager usbManager;

    public BiometricHandler biometricHandler;

    public PostAuthParser postAuthValidator;

    public PidRequestBuilder captureSession;
    public PidOptionsValidator pidOptionsValidator;

    public Intent serviceIntent;

    /**
     * The incoming intent action, read once in onCreate. runMainFlow, onComplete and onError
     * branch on its exact string value.
     */
    public String action;
    /**
     * Only one of the two checksums is loaded per call to verifyChecksum, depending on the
     * environment, and verifyChecksum compares the certificate digests against both.
     */
    public String preProChecksum = "";
    public String proChecksum = "";
    public DevicePropertyFile devicePropertyFile;
    public String pidOptions;
    public String postAuthParam;

    public AlertDialog.Builder updateDialogBuilder;
    public AlertDialog.Builder failedDialogBuilder;
    public AlertDialog.Builder promptDialogBuilder;

    /**
     * Result of the last verifyChecksum call. startCapture finishes with code 240 instead of
     * prompting for a finger when it is false.
     */
    public boolean checksumValid = false;
    public Dialog currentDialog;
    /**
     * Set to "/p" or "/pp" together with certificatePath in verifyChecksum, according to the
     * environment.
     */
    public String urlSuffix = "";

    public PrefsStore preferences;

    public String certificatePath = "";
    /**
     * Static, so the key loaded by one instance stays visible to later instances of this activity
     * in the same process.
     */
    public static String decryptedKey = "";

    public String latestCertificate = "";

    /**
     * Holds the 0 or 1 from verifySignature. It is checked once, in onCreate.
     */
    public int signatureResult;

    /**
     * Returns true when the stored checksum for the current environment matches the SHA-256 of
     * either the environment's certificate file or the latest production certificate.
     * useLatestCertificate records which of the two matched. Any exception, such as an unreadable
     * file, logs the error and finishes with 999. The caller in runMainFlow therefore checks
     * isFinishing right after the call.
     */
    public final boolean verifyChecksum() {
        try {
            // For "P" the production checksum and certificate path are used, and for "PP" the
            // pre-production ones. For any other environment, certificatePath and both checksums
            // keep the values they already had.
            if (DallaVanConfig.environment.equals("P")) {
                proChecksum = devicePropertyFile.readProperty("uidaipro_checksum");
                urlSuffix = "/p";
                certificatePath = DallaVanHelper.getProdCertPath();
            } else if (DallaVanConfig.environment.equals("PP")) {
                preProChecksum = devicePropertyFile.readAltProperty("uidaiprepro_checksum");
                urlSuffix = "/pp";
                certificatePath = DallaVanHelper.getPreProdCertPath();
            }

            // Both certificates are hashed before any comparison, so a missing latest-production
            // file throws and ends in the 999 path even if the first certificate would have
            // matched.
            byte[] existingCertificate = RdUtils.readFileBytes(certificatePath);
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.reset();
            byte[] sha256digest = md.digest(existingCertificate);
            final String sha256hex1 = RdUtils.toHexString(sha256digest);

            latestCertificate = DallaVanConfig.latestProdCertPath;
            existingCertificate = RdUtils.readFileBytes(latestCertificate);
            md = MessageDigest.getInstance("SHA-256");
            md.reset();
            sha256digest = md.digest(existingCertificate);
            final String sha256hex2 = RdUtils.toHexString(sha256digest);

            // The current certificate is tried first, so when both files match,
            // useLatestCertificate stays false. Hex strings are compared without regard to case
            // because the stored checksum may use either case.
            if (sha256hex1.equalsIgnoreCase(proChecksum) || sha256hex1.equalsIgnoreCase(preProChecksum)) {
                DallaVanConfig.useLatestCertificate = false;
                DallaVanConfig.certificateInfo = "";
                DallaVanConfig.certificateStatus = "";
                return true;
            } else if (sha256hex2.equalsIgnoreCase(proChecksum) || sha256hex2.equalsIgnoreCase(preProChecksum)) {
                // Only the latest production certificate matched, so useLatestCertificate is set
                // and the certificate info and status strings are cleared.
                DallaVanConfig.useLatestCertificate = true;
                DallaVanConfig.certificateInfo = "";
                DallaVanConfig.certificateStatus = "";
                return true;
            } else {
                // A checksum that is missing or matches neither certificate fails the check.
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrash.log(Log.getStackTraceString(e));
            finishWithCode(999, false);
        }
        return false;
    }


    /**
     * Stops RegistrationService only if it is running, then always unregisters statusReceiver and
     * clears receiverRegistered. It is called from onStop (unless keepReceiverOnStop is set) and
     * from the finish paths that end a request.
     */
    public final void stopServices()
    {
        if (DallaVanHelper.isServiceRunning(this, "com.telvero.register.device.service.RegistrationService")) {
            stopService(new Intent(this, RegistrationService.class));
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
        receiverRegistered = false;
    }

    /**
     * Receives local broadcasts with the "rd_service" action. A missing "statusCode" extra reads
     * as 0, which matches no case in handleStatusCode and so reaches its default branch.
     */
    public BroadcastReceiver statusReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            int statusCode = intent.getIntExtra("statusCode", 0);
            errorMessage = intent.getStringExtra("errorMessage");
            // Code 108 only updates the progress text with the broadcast message and leaves the
            // activity running. Every other code goes to handleStatusCode with no sample data.
            if (statusCode == 108) {
                progressText.setText(errorMessage);
            } else handleStatusCode(statusCode, (byte[])null, (byte[])null);
        }
    };

    /**
     * Builds and initializes the device handler for the current static device class. A device
     * whose class code is FingerprintDevice.SQUIRREL and that has no stored Bluetooth MAC first
     * opens BTDiscoverActivity with request code 2. onActivityResult stores the chosen "mac" and
     * calls this method again.
     */
    public final void initDevice()
    {
        if (DallaVanHelper.deviceClass == FingerprintDevice.SQUIRREL.code && TextUtils.isEmpty(DallaVanConfig.bluetoothMac)) {
            startActivityForResult(new Intent(this, BTDiscoverActivity.class), 2);
            return;
        }
        // Each call builds a new BiometricHandler from the current static class, subclass and MAC,
        // replacing any earlier reference held in the field.
        biometricHandler = null;
        if (biometricHandler == null) {
            biometricHandler = new BiometricHandler(this, this, DallaVanHelper.deviceClass, DallaVanHelper.deviceSubClass, DallaVanConfig.bluetoothMac);
        }
        biometricHandler.setBiometricCallback(this);
        // Results of initialization come back through the StatusListener methods of this activity.
        // onComplete restarts RegistrationService, and its status broadcasts then continue the
        // flow in handleStatusCode.
        biometricHandler.deviceHandler.InitDevice();
    }

    /**
     * Shows a non-cancelable failure dialog. Retry calls startCapture again at the same
     * fingerIndex, so the finger that failed is prompted again. Cancel ends the request with
     * finishCode as a PID error. Cases 5 and 11 pass 730 and case 10 passes 700.
     */
    public final void showRetryDialog(String errorMessage, final int finishCode, String buttonLabel)
    {
        failedDialogBuilder = DallaVanHelper.buildAlertDialog(this, getString(R.string.failed), errorMessage, false);
        failedDialogBuilder.setPositiveButton(buttonLabel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dInterface, int id)
            {
                failedDialogBuilder = null;
                startCapture();
            }
        });
        failedDialogBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dInterface, int id)
            {
                failedDialogBuilder = null;
                finishWithPidError(finishCode);
            }
        });
        failedDialogBuilder.show();
    }

    @Override
    public void onResponse(byte[] fpData, byte[] fpExtra, int resultCode)
    {
        // The result code is saved before routing, because case 6 reads lastCaptureCode when it
        // stores the sample. Sending the sample through status 6 keeps all sample handling in
        // handleStatusCode.
        lastCaptureCode = resultCode;
        handleStatusCode(6, fpData, fpExtra);
    }

    @Override
    public void onComplete()
    {
        System.currentTimeMillis();
        // For POSTAUTH, RegistrationService is restarted with the attached serial number and
        // model. When no instance was running, the extra "operation_type" true is added as well.
        // Any status broadcast on "rd_service" then reaches handleStatusCode, where code 12 leads
        // to dispatchDeviceCommand because postAuthMode is true.
        if (action.equals("in.gov.uidai.dallavan.POSTAUTH"))
        {
            if (DallaVanHelper.isServiceRunning(this, "com.telvero.register.device.service.RegistrationService"))
            {
                // A running instance is stopped first and then started again with fresh extras
                // holding the serial and model of the device now attached.
                stopService(new Intent(this, RegistrationService.class));

                serviceIntent = new Intent(this, RegistrationService.class);
                serviceIntent.putExtra("serial_no", biometricHandler.getAttachedSerialNo());
                serviceIntent.putExtra("model", biometricHandler.getAttachedModel());
                startService(serviceIntent);
            }
            else
            {
                serviceIntent = new Intent(this, RegistrationService.class);
                serviceIntent.putExtra("serial_no", biometricHandler.getAttachedSerialNo());
                serviceIntent.putExtra("model", biometricHandler.getAttachedModel());
                serviceIntent.putExtra("operation_type", true);
                startService(serviceIntent);
            }
        }
        else
        {
            // DEVICEINFO actions skip registration entirely. The result carries only the attached
            // serial number under "Serial_no", and the device is released at once.
            if ((action.equals("in.gov.uidai.dallavan.fp.DEVICEINFO")) || (action.equals("in.gov.uidai.dallavan.iris.DEVICEINFO")))
            {
                Intent intent = new Intent();
                intent.putExtra("Serial_no", biometricHandler.getAttachedSerialNo());
                setResult(RESULT_OK, intent);
                stopServices();
                releaseResources();
                finish();
                return;
            }
            // For the INFO and CAPTURE actions the service is restarted the same way as for
            // POSTAUTH, but without "operation_type". Status 12 then resumes capture or returns
            // device info, depending on captureInProgress.
            if (DallaVanHelper.isServiceRunning(this, "com.telvero.register.device.service.RegistrationService"))
            {
                stopService(new Intent(this, RegistrationService.class));
                serviceIntent = new Intent(this, RegistrationService.class);
                serviceIntent.putExtra("serial_no", biometricHandler.getAttachedSerialNo());
                serviceIntent.putExtra("model", biometricHandler.getAttachedModel());
                startService(serviceIntent);
            }
            else
            {
                serviceIntent = new Intent(this, RegistrationService.class);
                serviceIntent.putExtra("serial_no", biometricHandler.getAttachedSerialNo());
                serviceIntent.putExtra("model", biometricHandler.getAttachedModel());
                startService(serviceIntent);
            }
        }
    }

    /**
     * Besides reporting errors, this callback delivers the outcome of the post-auth commands that
     * dispatchDeviceCommand sends. Each command flag is cleared before the reply is built, so a
     * later callback is not taken for the same command. If none of the printer, battery or
     * firmware flags is set, only the toast is shown and the progress view hidden, and the
     * activity stays open.
     */
    @Override
    public void onError(String message)
    {
        DallaVanHelper.showToast(getApplicationContext(), message);
        progressLayout.setVisibility(View.GONE);
        String errCode;
        if (DallaVanConfig.printerConnected)
        {
            DallaVanConfig.printerConnected = false;
            try
            {
                // For the printer command, message "0" means success. Any other message is read as
                // an integer error code: for "5", getErrorMessage(5) becomes the description, or
                // "FAILED" if that lookup is null or empty. A message that is not a number throws
                // NumberFormatException and ends in the 999 path.
                if (message.equalsIgnoreCase("0"))
                {
                    resultStatus = "SUCCESS";
                    resultState = "READY";
                }
                else
                {
                    errCode = DallaVanHelper.getErrorMessage(Integer.valueOf(message));
                    if ((errCode != null) && (!errCode.isEmpty())) {
                        resultStatus = errCode;
                    }else{
                        resultStatus = "FAILED";
                    }
                    resultState = "READY";
                }
                PostAuthResponse responseObject = new PostAuthResponse();
                DeviceResponse responseItem = new DeviceResponse();
                responseItem.errorCode = message;
                responseItem.description = resultStatus;
                responseItem.responseValue = "";
                RdResponse rdResponse = new RdResponse();
                // The rd part of the reply reports success either way; the printer's own code and
                // description go in the device part.
                rdResponse.errorCode = "0";
                rdResponse.description = "Success";
                rdResponse.status = resultState;
                responseObject.device = responseItem;
                responseObject.rd = rdResponse;
                Persister persister = new Persister();
                StringWriter writer = new StringWriter();
                persister.write(responseObject, writer);
                // Line breaks are removed from the printer reply XML. The battery and firmware
                // branches below send their XML as the serializer wrote it.
                postAuthData = writer.toString().replaceAll("\n|\r", "");
                Intent resultIntent = new Intent();
                resultIntent.putExtra("POST_AUTH_DATA", postAuthData);
                setResult(RESULT_OK, resultIntent);
                // The busy flag is cleared so the next request is not refused with 710 in
                // runMainFlow.
                preferences.editor.putBoolean("USING_ANOTHER_APP", false);
                preferences.editor.commit();
                finish();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                FirebaseCrash.log(Log.getStackTraceString(e));
                finishWithCode(999, false);
                return;
            }
        }
        else
        {
            Intent resultIntent;
            // For battery status, any non-empty message is taken as the value, sent back as
            // responseValue with status SUCCESS and READY. An empty message gives FAILED and
            // NOTReady. Either way, errorCode is "0".
            if (DallaVanConfig.batteryStatusRequested)
            {
                DallaVanConfig.batteryStatusRequested = false;
                try
                {
                    if (!message.isEmpty())
                    {
                        resultStatus = "SUCCESS";
                        resultState = "READY";
                    }
                    else
                    {
                        resultStatus = "FAILED";
                        resultState = "NOTReady";
                    }
                    PostAuthResponse postAuthObject = new PostAuthResponse();
                    DeviceResponse responseObject = new DeviceResponse();
                    responseObject.errorCode = "0";
                    responseObject.description = resultStatus;
                    responseObject.responseValue = message;
                    RdResponse rdResponse = new RdResponse();
                    rdResponse.errorCode = "0";
                    rdResponse.description="Success";
                    rdResponse.status = resultState;
                    postAuthObject.device = responseObject;
                    postAuthObject.rd = rdResponse;
                    Persister persister = new Persister();
                    StringWriter writer = new StringWriter();
                    persister.write(postAuthObject, writer);
                    postAuthData = writer.toString();
                    resultIntent = new Intent();
                    resultIntent.putExtra("POST_AUTH_DATA", postAuthData);
                    setResult(RESULT_OK, resultIntent);

                    releaseResources();
                    preferences.editor.putBoolean("USING_ANOTHER_APP", false);
                    preferences.editor.commit();
                    finish();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    FirebaseCrash.log(Log.getStackTraceString(e));
                    finishWithCode(999, false);
                }
            }else if (DallaVanConfig.firmwareVersionRequested)
            {
                DallaVanConfig.firmwareVersionRequested = false;
                try
                {
                    if (!message.isEmpty())
                    {
                        resultStatus = "SUCCESS";
                        resultState = "READY";
                    }
                    else
                    {
                        resultStatus = "FAILED";
                        resultState = "NOTReady";
                    }
                    PostAuthResponse postAuthObject = new PostAuthResponse();
                    DeviceResponse responseObject = new DeviceResponse();
                    responseObject.errorCode = "0";
                    responseObject.description = resultStatus;
                    responseObject.responseValue = message;
                    RdResponse rdResponse = new RdResponse();
                    rdResponse.errorCode = "0";
                    rdResponse.description = "Success";
                    rdResponse.status = resultState;
                    postAuthObject.device = responseObject;
                    postAuthObject.rd = rdResponse;
                    Persister persister = new Persister();
                    StringWriter writer = new StringWriter();
                    persister.write(postAuthObject, writer);
                    postAuthData = writer.toString();
                    resultIntent = new Intent();
                    resultIntent.putExtra("POST_AUTH_DATA", postAuthData);
                    setResult(RESULT_OK, resultIntent);

                    releaseResources();
                    preferences.editor.putBoolean("USING_ANOTHER_APP", false);
                    preferences.editor.commit();
                    finish();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    FirebaseCrash.log(Log.getStackTraceString(e));
                    finishWithCode(999, false);
                }
            }
        }
    }

    @Override
    public void onStatus(int code)
    {
        // Device status codes go to the same dispatcher as broadcast codes, so handleStatusCode is
        // the only place that maps a status to an outcome.
        handleStatusCode(code, (byte[])null, (byte[])null);
    }

    /**
     * Releases the handler if there is one, and clears deviceInitialized in every case, so the
     * next request initializes the device again. Setting the field to null lets startCapture and
     * retryCapture see that no connection exists.
     */
    public final void releaseResources()
    {
        if (biometricHandler != null)
        {
            biometricHandler.release();
            DallaVanConfig.deviceInitialized = false;
        }
        biometricHandler = null;
        DallaVanConfig.deviceInitialized = false;
        Runtime.getRuntime().gc();
        Runtime.getRuntime().freeMemory();
        System.gc();
    }

    /**
     * Copies the stream to the destination in 1 KiB chunks until read returns -1. Exceptions are
     * printed and not rethrown, so the caller cannot tell that a copy failed; a missing or partial
     * certificate shows up later as a verifyChecksum failure.
     */
    public final void copyStreamToFile(InputStream input, File destination)
    {
        try
        {
            OutputStream output = new FileOutputStream(destination);
            try
            {
                byte[] buffer = new byte[1024];
                int read;
                while ((read = input.read(buffer)) != -1)
                {
                    output.write(buffer, 0, read);
                }
                input.close();
                output.flush();
                output.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Prompts for the finger at fingerIndex. With deviceState 2 and a connected handler, capture
     * starts at once. Otherwise it goes in this order: multiple scanners finish with 720; a
     * running DownloadService finishes with PID error 1000; a connected handler captures, with an
     * optional 2000 ms delay; and with no connection, initDevice is called. Initialization then
     * leads to status 12, which calls this method again. The sample itself arrives later in
     * onResponse.
     */
    public final void startCapture()
    {
        System.currentTimeMillis();
        captureMode = pidOptionsValidator.fpType;
        captureInProgress = true;
        // checkDeviceState returns -2 after it has already finished the activity (several scanners
        // found), so nothing more may run here.
        int deviceState = checkDeviceState();
        if(deviceState == -2){ // already finished with an error
            return;
        }
        // A state of -1 (no device, or preferences unreadable), or deviceAvailable still false,
        // ends the request with 720.
        if ((DallaVanConfig.deviceAvailable) && (deviceState != -1))
        {
            if (deviceState == 2) {
                if ((biometricHandler != null) && (biometricHandler.isConnectionEstablished())) {
                    // The timeout comes from the validated PID options and must be set before
                    // showPromptAndCapture starts the capture.
                    biometricHandler.deviceHandler.setCaptureTimeout(pidOptionsValidator.timeout);
                    ByteUtils.loadResource(this, R.raw.beep2);
                    if (checksumValid) {
                        progressLayout.setVisibility(View.GONE);
                        fpProgressLayout.setVisibility(View.VISIBLE);
                        fpProgressLabel.setVisibility(View.VISIBLE);
                        fpProgressImage.setVisibility(View.VISIBLE);
                        // A finger name such as "LEFT_INDEX" produces the prompt "Put left index
                        // finger on sensor". Any name containing "UNKNOWN" gets the generic prompt
                        // instead.
                        biometricHandler.showPromptAndCapture((String)fingerNames.get(fingerIndex), captureMode);
                        if(((String)fingerNames.get(fingerIndex)).contains("UNKNOWN"))
                        {fpProgressText.setText("Put finger on sensor");}
                        else {fpProgressText.setText("Put " + ((String) fingerNames.get(fingerIndex)).replaceAll("_", " ").toLowerCase() + " finger on sensor");}
                        DallaVanHelper.readDebugFlag(this, "checksum verify success");
                    }
                    else
                    {
                        // A failed certificate checksum blocks capture and ends with code 240
                        // before any finger is prompted.
                        finishWithCode(240, false);
                        DallaVanHelper.readDebugFlag(this, "checksum verify failed");
                    }
                    return;
                }
            }
            // This point is reached for states 0 and 1, and for state 2 when the handler is
            // missing or not connected.
            if (DallaVanConfig.multipleScanners) {
                finishWithCode(720, false);
            } else if (DallaVanHelper.isServiceRunning(this, "com.telvero.register.device.service.DownloadService")) {
                DallaVanHelper.showToast(this, "S/W downloading " + DownloadFile.progress + " %");
                finishWithPidError(1000);
            } else {
                if ((biometricHandler != null) && (biometricHandler.isConnectionEstablished()))
                {
                    ByteUtils.loadResource(this, R.raw.beep2);
                    if (checksumValid) {
                        progressLayout.setVisibility(View.GONE);
                        fpProgressLayout.setVisibility(View.VISIBLE);
                        biometricHandler.deviceHandler.setCaptureTimeout(pidOptionsValidator.timeout);
                        fpProgressLabel.setVisibility(View.VISIBLE);
                        fpProgressImage.setVisibility(View.VISIBLE);

                        // With delayedCapture, the prompt and capture start 2000 ms later on the
                        // main thread. The runnable reads fingerIndex and fingerNames when it
                        // runs, not when it is posted. This branch does not set the on-screen
                        // finger text.
                        if (DallaVanConfig.delayedCapture) {

                            new Handler().postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    biometricHandler.deviceHandler.setCaptureTimeout(pidOptionsValidator.timeout);
                                    biometricHandler.showPromptAndCapture((String)fingerNames.get(fingerIndex), captureMode);
                                    DallaVanHelper.readDebugFlag(RDActivity.this, "checksum verify success");
                                }

                            }, 2000);
                        }
                        else {
                            biometricHandler.deviceHandler.setCaptureTimeout(pidOptionsValidator.timeout);
                            biometricHandler.showPromptAndCapture((String) fingerNames.get(fingerIndex), captureMode);
                            if(((String)fingerNames.get(fingerIndex)).contains("UNKNOWN"))
                            {fpProgressText.setText("Put finger on sensor");}
                            else {fpProgressText.setText("Put " + ((String) fingerNames.get(fingerIndex)).replaceAll("_", " ").toLowerCase() + " finger on sensor");}
                        }
                    }
                    else {
                        finishWithCode(240, false);
                    }
                } else {
                    // With no connection yet, the device is initialized. Capture resumes only when
                    // status 12 arrives with captureInProgress still true.
                    initDevice();
                }
            }
        } else {
            finishWithCode(720, false);
        }
    }

    /**
     * Used by the INFO actions. It clears captureInProgress so that any failure returns
     * device-info XML rather than PID_DATA. A running download ends with 1000. State 2 always
     * initializes the device. In other states, a connected handler returns device info at once;
     * otherwise initialization leads through RegistrationService and status 12 to
     * finishWithDeviceInfo.
     */
    public final void retryCapture()
    {
        captureInProgress = false;
        int deviceState = checkDeviceState();
        if(deviceState == -2){ // already finished with an error
            return;
        }
        if ((DallaVanConfig.deviceAvailable) && (deviceState != -1))
        {
            if (DallaVanHelper.isServiceRunning(this, "com.telvero.register.device.service.DownloadService")) {
                DallaVanHelper.showToast(this, "S/W downloading " + DownloadFile.progress + " %");
                finishWithCode(1000, false);
            } else if (deviceState == 2) {
                initDevice();
            } else {
                if ((biometricHandler != null) && (biometricHandler.isConnectionEstablished())) {
                    finishWithDeviceInfo();
                    return;
                }
                initDevice();
            }
        } else {
            finishWithCode(720, false);
        }
    }

    /**
     * Called for a capture request when the hashed key does not match the stored checksum and the
     * USB connection flag is set. The capture state is reset to the first finger, the property
     * file is deleted and the key cleared, and RegistrationService is started to register again.
     * Because captureInProgress is true, status 12 later resumes capture. With no matching USB
     * device, the request ends with 720.
     */
    public void handleTamperedKeystoreUsb(KeyManager gen)
    {
        DallaVanHelper.showToast(this, "Keystore tampered");
        keystoreHash = "";
        captureInProgress = true;
        fingerIndex = 0;
        failCount = 0;
        fingerNames = pidOptionsValidator.listPosh;
        if (DallaVanHelper.findMatchingUsbDevice((UsbManager)getSystemService(Context.USB_SERVICE), false))
        {
            DallaVanConfig.deviceAvailable = true;
            if (biometricHandler == null) {
                biometricHandler = new BiometricHandler(this, this, DallaVanHelper.deviceClass, DallaVanHelper.deviceSubClass, DallaVanConfig.bluetoothMac);
            }
            // The busy flag is cleared here because the request continues through the service and
            // the status callbacks instead of through a finish method.
            preferences = new PrefsStore(this);
            preferences.editor.putBoolean("USING_ANOTHER_APP", false);
            preferences.editor.commit();
            devicePropertyFile.deleteConfigFile();
            gen.clear();
            startService(new Intent(this, RegistrationService.class));
            return;
        }
        finishWithCode(720, false);
    }

    /**
     * The path for a mismatched key when the USB flag is off. It forces device class 5 and
     * subclass 2 without any USB lookup, then resets the key and property file and starts
     * RegistrationService just as the USB variant does.
     */
    public void resetTamperedKeystore(KeyManager gen) {
        DallaVanHelper.showToast(this, "Keystore tampered");
        DallaVanHelper.deviceClass = 5;
        DallaVanHelper.deviceSubClass = 2;
        keystoreHash = "";
        captureInProgress = true;
        fingerIndex = 0;
        failCount = 0;
        fingerNames = pidOptionsValidator.listPosh;
        if (biometricHandler == null) {
            biometricHandler = new BiometricHandler(this, this, DallaVanHelper.deviceClass, DallaVanHelper.deviceSubClass, DallaVanConfig.bluetoothMac);
        }
        preferences = new PrefsStore(this);
        preferences.editor.putBoolean("USING_ANOTHER_APP", false);
        preferences.editor.commit();
        devicePropertyFile.deleteConfigFile();
        gen.clear();
        startService(new Intent(this, RegistrationService.class));

    }

    /**
     * Runs the pending post-auth command when deviceState is 2 and the handler is connected.
     * Printer output is checked first, then battery status, then firmware version, and each reply
     * comes back through onError. If no command flag is set, it returns without acting. In any
     * other state it calls initDevice. Status 12 then calls this method again because postAuthMode
     * is true.
     */
    public final void dispatchDeviceCommand(){

        captureInProgress = false;
        int deviceState = checkDeviceState();
        if(deviceState == -2){ // already finished with an error
            return;
        }
        if ((DallaVanConfig.deviceAvailable) && (deviceState != -1))
        {
            if (DallaVanHelper.isServiceRunning(this, "com.telvero.register.device.service.DownloadService"))
            {
                DallaVanHelper.showToast(this, "S/W downloading " + DownloadFile.progress + " %");
                finishWithCode(1000, false);
            }
            else
            {
                if (deviceState == 2)
                {
                    if ((biometricHandler != null) && (biometricHandler.isConnectionEstablished()))
                    {
                        if (DallaVanConfig.printerConnected){
                            // print operation
                            BiometricDeviceHandler deviceHandler = biometricHandler.deviceHandler;
                            if (deviceHandler != null) {
                                deviceHandler.getPrint(DallaVanConfig.printerData);
                                return;
                            }
                            initDevice();
                            return;
                        }
                        if(DallaVanConfig.batteryStatusRequested){
                            BiometricDeviceHandler deviceHandler = biometricHandler.deviceHandler;
                            if (deviceHandler != null) {
                                deviceHandler.getBatteryStatus();
                                return;
                            }
                            initDevice();
                            return;
                        }
                        if(DallaVanConfig.firmwareVersionRequested){
                            BiometricDeviceHandler deviceHandler = biometricHandler.deviceHandler;
                            if (deviceHandler != null) {
                                deviceHandler.getFirmWareVersion();
                                return;
                            }
                            initDevice();
                        }

                        return;
                    }
                }
                initDevice();
            }
        }
        else
        {
            finishWithCode(720, false);
        }
    }


    /**
     * Request codes 0 and 1 come back from the app-settings screen opened by showPermissionDialog.
     * The receiver is registered again and permissions are checked again, and runMainFlow
     * continues only if they are granted. Code 2 comes from BTDiscoverActivity. Any exception
     * here, such as null data on a RESULT_OK result, ends with PID error 730.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            switch (requestCode) {
                case 1:
                case 0:
                    registerStatusReceiver();
                    if (DallaVanHelper.requestStoragePermission(RDActivity.this, false)) {
                        runMainFlow();
                    }
                    break;
                case 2:
                    if (resultCode == RESULT_OK) {
                        // The chosen MAC is stored in the static config before initDevice runs
                        // again, so the SQUIRREL check inside initDevice passes this time.
                        DallaVanConfig.bluetoothMac = data.getStringExtra("mac");
                        initDevice();
                    } else {
                        finishWithCode(720, false);
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            finishWithPidError(730);
        }
    }

    /**
     * Runs the checks before any request handling: device model and manufacturer, an optional
     * manufacturer restriction, and the app signature. It then reads the intent extras and
     * requests permissions. Each failing check either shows an exit dialog or finishes at once,
     * and returns before permissions are requested.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        this.setTitle("");
        setContentView(R.layout.activity_rd_service);
        firstRun = this.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).getBoolean("isfirstrun", true);

        progressLayout = (RelativeLayout)findViewById(R.id.progressLayout);
        fpProgressLayout = (RelativeLayout)findViewById(R.id.fp_progressLayout);
        fpProgressImage = (RelativeLayout)findViewById(R.id.fp_progressImageLay);
        progressText = (TextView)findViewById(R.id.progress_textView);
        fpProgressText = (TextView)findViewById(R.id.fp_progresstextView);
        fpProgressLabel = (TextView)findViewById(R.id.fp_progressLabel);

        SessionHolder.getInstance();
        preferences = new PrefsStore(this);
            // With deviceCheckEnabled, the phone passes only if model and manufacturer match the
            // configured values (ignoring case) and Build.PRODUCT equals defaultDeviceModel.
            // Otherwise a dialog appears whose Exit button finishes with 999.
            if (DallaVanConfig.deviceCheckEnabled) {
                String RdSerManufacturer = Build.MANUFACTURER;
                String RdSerModelno = Build.MODEL;
                String RdSerProduct = Build.PRODUCT;
                boolean securityIssueCheck = true;
                if (RdSerModelno.equalsIgnoreCase(DallaVanConfig.deviceModel) && RdSerManufacturer.equalsIgnoreCase(DallaVanConfig.deviceVendor)) {
                    if (RdSerProduct.equalsIgnoreCase(DallaVanConfig.defaultDeviceModel)) {
                        securityIssueCheck = true;
                    } else {
                        securityIssueCheck = false;
                    }
                } else {
                    securityIssueCheck = false;
                }
                if (!securityIssueCheck) {
                    Dialog signatureErrorDialog = DialogHelper.createDialog(RDActivity.this, "Device Error!", "Device is not compatible", "Exit", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finishActivityWithError(RDActivity.this, 999, false);
                        }
                    }, 1);
                    signatureErrorDialog.show();
                    return;
                }
            }

        try {
                preferences = new PrefsStore(this);
                usbManager = (UsbManager)RDActivity.this.getSystemService(Context.USB_SERVICE);
                registerStatusReceiver();
                // The action and the PID_OPTIONS and POST_AUTH extras are read only here.
                // runMainFlow relies on these fields.
                action = getIntent().getAction();
                pidOptions = getIntent().getStringExtra("PID_OPTIONS");
                postAuthParam = getIntent().getStringExtra("POST_AUTH");
                fingerprintData = new HashMap();
                fingerprintExtras = new HashMap();
                qualityScores = new HashMap();
                fingerCodes = new HashMap();
                fingerNames = new ArrayList();
                DallaVanHelper.prepareDirectories(true, this);
                devicePropertyFile = new DevicePropertyFile();

        // With visiontekOnly set, the request is refused with 999 unless at least one of
        // manufacturer, brand or model matches its configured string.
        if (DallaVanConfig.visiontekOnly && !android.os.Build.MANUFACTURER.equalsIgnoreCase("VISIONTEK") && !android.os.Build.BRAND.equalsIgnoreCase("VISIONTEK")
                && !android.os.Build.MODEL.equalsIgnoreCase("VA 21"))
        {
            DallaVanHelper.showToast(RDActivity.this, getString(R.string.q2pos_security_issue));
            finishWithCode(999, false);
            return;
        }


                // The device ID lists and the app config are loaded on demand and stay in static
                // fields, so later launches in the same process skip this work.
                if (DallaVanHelper.productIds.isEmpty()) {
                    DallaVanHelper.loadDeviceLists(RDActivity.this, false);
                }

                if (DallaVanHelper.isAppIdEmpty()) {
                    DallaVanHelper.initConfig(RDActivity.this);
                }

                Context mContext = RDActivity.this;
                signatureResult = verifySignature(mContext,new SecHashInterface());
                // On a signature mismatch the dialog's Exit button calls finish directly, so the
                // caller gets no result extras from this activity.
                if(signatureResult ==1){
                    Dialog signatureErrorDialog = DialogHelper.createDialog(RDActivity.this, "Signature Tampered!", "Signature verification failed", "Exit", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    }, 1);
                    signatureErrorDialog.show();
                    return;
                }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            FirebaseCrash.log(Log.getStackTraceString(e));
            finishWithCode(999, false);
            return;
        }

        // The fields are set again after the checks. registerStatusReceiver checks
        // receiverRegistered, so calling it again here does not register the receiver twice.
        preferences = new PrefsStore(this);
        usbManager = (UsbManager)RDActivity.this.getSystemService(Context.USB_SERVICE);
        registerStatusReceiver();
        fingerprintData = new HashMap();
        fingerprintExtras = new HashMap();
        qualityScores = new HashMap();
        fingerCodes = new HashMap();
        fingerNames = new ArrayList();
        try {
            // The manifest's requested permissions are stored where requestStoragePermission can
            // reach them. When it returns false, runMainFlow is reached later through
            // onRequestPermissionsResult or onActivityResult with request code 0 or 1.
            PermissionHelper.requestedPermissions = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            if (DallaVanHelper.requestStoragePermission(RDActivity.this, true)) {
                runMainFlow();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            FirebaseCrash.log(Log.getStackTraceString(e));
            finishWithPidError(999);
        }

}


    /**
     * When the stored USB connection flag is set, an established device connection is stopped and
     * the handler released. In every case the busy flag is cleared and the receiver unregistered,
     * so a request that ends by any route leaves the flag false.
     */
    @Override
    public void onDestroy()
    {
        try
        {
            DallaVanConfig.deviceConnStatus=preferences.prefs.getBoolean("DEVICE_CONN_STATUS_FLAG",false);
            if (DallaVanConfig.deviceConnStatus)
            {
                if (biometricHandler != null){
                    if ((biometricHandler.deviceHandler != null) &&
                            (biometricHandler.deviceHandler.isconnectionEstablishment())) {
                        biometricHandler.deviceHandler.onStop();
                        biometricHandler.deviceHandler = null;
                    }
                    biometricHandler.release();
                    DallaVanConfig.deviceInitialized = false;

                }
                biometricHandler = null;
            }
            preferences.editor.putBoolean("USING_ANOTHER_APP", false);
            preferences.editor.commit();
            // DownloadFile keeps a static reference to this activity while a download runs. It is
            // cleared here so that no destroyed activity stays reachable from it.
            DownloadFile.appContext = null;
            LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);

        }
        catch (Exception e) {
            // Even when cleanup throws, the busy flag is still cleared.
            e.printStackTrace();
            preferences.editor.putBoolean("USING_ANOTHER_APP", false);
            preferences.editor.commit();
        }

        super.onDestroy();
    }

    /**
     * The back button is ignored, so the caller receives a result only through one of the finish
     * methods or the signature dialog.
     */
    @Override
    public void onBackPressed()
    {
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1:
            // The same continuation as onActivityResult codes 0 and 1: the receiver is registered
            // again and runMainFlow starts only once requestStoragePermission reports that
            // permissions are granted.
            case 0: {
                registerStatusReceiver();
                if (DallaVanHelper.requestStoragePermission(RDActivity.this, false)) {
                    runMainFlow();
                }
            }
            break;
        }
    }

    @Override
    public void onResume() {
        BiometricHandler handler;

        handler = this.biometricHandler;

        // The static config can be empty after the process is recreated, so it is reloaded before
        // the activity becomes visible again. A failure finishes with 999.
        if (DallaVanHelper.isAppIdEmpty()) {
            try {
                DallaVanHelper.initConfig(RDActivity.this);
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrash.log(Log.getStackTraceString(e));
                finishWithCode(999, false);
            }
        }

        // Registers the receiver again, since onStop may have unregistered it while the activity
        // was in the background.
        registerStatusReceiver();
        super.onResume();
    }

    @Override
    public void onStop() {
        // With keepReceiverOnStop set, RegistrationService keeps running and broadcasts are still
        // received while the activity is stopped.
        if (DallaVanConfig.keepReceiverOnStop) {
            super.onStop();
        } else {
            stopServices();
            super.onStop();
        }
    }

    /**
     * Handles the current request after permissions are granted. It checks the system signature
     * and the busy flag, resets keys on a version change, installs certificates on first run,
     * blocks the request while an update is pending, and then dispatches on the intent action. Any
     * exception that escapes ends with 999.
     */
    public final void runMainFlow()
    {
        try
        {
            if (DallaVanConfig.systemSignatureCheck)
            {
                boolean sigValid = DallaVanHelper.verifySignature();
                if (!sigValid)
                {
                    DallaVanHelper.showToast(RDActivity.this, getString(R.string.q2pos_security_issue));
                    finishWithCode(1001, false);
                    return;
                }
            }
            // A true busy flag means another request is still active. The caller gets 710 in the
            // format for its action: post-auth XML for POSTAUTH, device-info XML otherwise.
            if (preferences.prefs.getBoolean("USING_ANOTHER_APP", false))
            {
                if (action.equals("in.gov.uidai.dallavan.POSTAUTH")) {
                    finishWithPostAuthError(710);
                } else {
                    finishWithCode(710, true);
                }
                return;
            }

            // A stored version other than 24 (including 0 on a fresh install) clears the keystore
            // key, deletes the property file and forces first-run handling; 24 is then stored. For
            // example, a stored 23 triggers the reset once, and the next launch reads 24 and skips
            // it.
            int storedVersion = preferences.prefs.getInt("last_version_code", 0);

            if ((storedVersion == 0) || (storedVersion != 24))
            {
                KeyManager gen = new KeyManager();
                gen.clear();
                devicePropertyFile.deleteConfigFile();
                getSharedPreferences("MyPrefs", MODE_PRIVATE).edit().putBoolean("isfirstrun", true).commit();

                firstRun = getSharedPreferences("MyPrefs", MODE_PRIVATE).getBoolean("isfirstrun", true);
                preferences.editor.putInt("last_version_code", 24);
                preferences.editor.commit();
            }
            // On the first run a new UUID is stored and the certificate assets are copied for the
            // configured environment: three files for P and PP, one file for S, written to the
            // production path. Because copy errors are swallowed, isfirstrun is set to false even
            // if a copy failed.
            if (firstRun)
            {
                preferences.editor.putString("UUID", UUID.randomUUID().toString());

                preferences.editor.commit();
                if ((DallaVanConfig.environment.equalsIgnoreCase("P")) || (DallaVanConfig.environment.equalsIgnoreCase("PP")))
                {
                    File prod = new File(DallaVanHelper.getProdCertPath());
                    File pre = new File(DallaVanConfig.preProdCertPath);
                    File last = new File(DallaVanConfig.latestProdCertPath);

                    copyStreamToFile(DallaVanHelper.openAsset(this, "uidai_auth_prod.cer"), prod);
                    copyStreamToFile(DallaVanHelper.openAsset(getApplicationContext(), "uidai_auth_preprod.cer"), pre);
                    copyStreamToFile(DallaVanHelper.openAsset(getApplicationContext(), "uidai_auth_latest_prod.cer"), last);

                }
                else if (DallaVanConfig.environment.equalsIgnoreCase("S"))
                {
                    File staging = new File(DallaVanHelper.getProdCertPath());
                    copyStreamToFile(DallaVanHelper.openAsset(this, "uidai_auth_stage.cer"), staging);
                }
                getSharedPreferences("MyPrefs", MODE_PRIVATE).edit().putBoolean("isfirstrun", false).commit();
            }

            // The busy flag is set for the whole request. The finish methods and onDestroy clear
            // it.
            preferences.editor.putBoolean("USING_ANOTHER_APP", true);
            preferences.editor.commit();

            // When the saved SOFTWARE_UPDATE value equals this build's rdVersion and the
            // downloaded APK is present, no request is served. A running download ends with 1000;
            // otherwise status 18 shows the install dialog.
            if (!TextUtils.isEmpty(preferences.prefs.getString("SOFTWARE_UPDATE", null)))
            {
                if ((DallaVanConfig.rdVersion.equals(preferences.prefs.getString("SOFTWARE_UPDATE", null))) &&
                        (new File(DallaVanHelper.buildApkPath()).exists())) {
                    if (DallaVanHelper.isServiceRunning(this, "com.telvero.register.device.service.DownloadService"))
                    {
                        DallaVanHelper.showToast(this, "S/W downloading " + DownloadFile.progress + " %");
                        finishWithCode(1000, false);
                    }
                    else
                    {
                        handleStatusCode(18, null, null);
                    }
                    return;
                }
            }
            // INFO actions need a network connection; without one they end with 116. An empty key
            // goes straight to retryCapture, whose initialization leads through registration. A
            // key whose SHA-256 hex matches the stored checksum also goes to retryCapture. A
            // mismatch takes the tampered-key path inline, and that path works only with a
            // matching USB device.
            if ((action.equals("in.gov.uidai.dallavan.fp.INFO")) || (action.equals("in.gov.uidai.dallavan.iris.INFO"))) {
                if (isNetworkConnected())
                {
                    KeyManager gen = new KeyManager();
                    postAuthMode = false;
                    try
                    {
                        decryptedKey = gen.loadKey(DallaVanConfig.keyAlias, false);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        FirebaseCrash.log(Log.getStackTraceString(e));
                        finishWithCode(999, false);
                        return;
                    }
                    if (TextUtils.isEmpty(decryptedKey))
                    {
                        retryCapture();
                        return;
                    }
                    keystoreHash = devicePropertyFile.getCheckSum();
                    String hash = RdUtils.sha256Hex(decryptedKey.getBytes());

                    if (hash.equalsIgnoreCase(keystoreHash)) {
                        retryCapture();
                    } else {
                        DallaVanHelper.showToast(this, "Keystore tampered");
                        keystoreHash = "";
                        if (DallaVanHelper.findMatchingUsbDevice((UsbManager) getSystemService(Context.USB_SERVICE), false)
                        ) {
                            DallaVanConfig.deviceAvailable = true;
                            if (biometricHandler == null) {
                                biometricHandler = new BiometricHandler(this, this, DallaVanHelper.deviceClass, DallaVanHelper.deviceSubClass, DallaVanConfig.bluetoothMac);
                            }
                            preferences = new PrefsStore(this);
                            preferences.editor.putBoolean("USING_ANOTHER_APP", false);
                            preferences.editor.commit();
                            devicePropertyFile.deleteConfigFile();
                            gen.clear();
                            startService(new Intent(this, RegistrationService.class));
                        } else {
                            finishWithCode(720, false);
                        }
                    }
                } else {

                    DallaVanHelper.showToast(getApplicationContext(), getApplicationContext().getString(R.string.internet_connection_failed));
                    DallaVanConfig.deviceStatusMessage = getString(R.string.internet_connection_failed);
                    finishWithCode(116, false);
                }
            } else if ((action.equals("in.gov.uidai.dallavan.fp.CAPTURE")) || (action.equals("in.gov.uidai.dallavan.iris.CAPTURE"))){
                // With delayedCapture, the finger progress view is shown before validation, so the
                // screen is not blank during the 2000 ms delay.
                if(DallaVanConfig.delayedCapture){
                   fpProgressLayout.setVisibility(View.VISIBLE);
                }
                if (isNetworkConnected()) {
                    captureInProgress = true;
                    postAuthMode = false;
                    if (pidOptionsValidator == null) {
                        pidOptionsValidator = new PidOptionsValidator();
                    }
                    if (TextUtils.isEmpty(pidOptions)) {
                        finishWithPidError(100);
                        return;
                    }
                    int resultCode = pidOptionsValidator.validatePidOptions(pidOptions);

                    // An environment given in the PID options replaces DallaVanConfig.environment
                    // before verifyChecksum runs, so the certificate and checksum used are those
                    // of the requested environment.
                    if (!TextUtils.isEmpty(pidOptionsValidator.env))
                        DallaVanConfig.environment = pidOptionsValidator.env;
                    DallaVanHelper.readDebugFlag(getApplicationContext(), "mPidOptsValidation.getEnv() " + pidOptionsValidator.env);

                    // A non-zero validation result is sent back unchanged as the PID error code.
                    if (resultCode != 0) {
                        finishWithPidError(resultCode);
                        return;
                    }
                    checksumValid = verifyChecksum();
                    if (isFinishing()) { // verifyChecksum failed fatally
                        return;
                    }
                        KeyManager gen = new KeyManager();
                        try {
                        decryptedKey = gen.loadKey(DallaVanConfig.keyAlias, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        FirebaseCrash.log(Log.getStackTraceString(e));
                        finishWithCode(999, false);
                        return;
                    }
                    // An empty key still starts capture from the first finger. With no connection,
                    // startCapture initializes the device, and the flow then reaches registration
                    // through onComplete.
                    if (TextUtils.isEmpty(decryptedKey)) {
                        fingerIndex = 0;
                        failCount = 0;
                        fingerNames = pidOptionsValidator.listPosh;
                        startCapture();
                        return;
                    }
                    keystoreHash = devicePropertyFile.getCheckSum();

                    String hash = RdUtils.sha256Hex(decryptedKey.getBytes());

                    if (hash.equalsIgnoreCase(keystoreHash)) {
                        fingerIndex = 0;
                        failCount = 0;
                        fingerNames = pidOptionsValidator.listPosh;
                        startCapture();
                    } else {
                        // Uses the deviceConnStatus value last loaded from preferences to choose
                        // between the USB and Bluetooth tampered-key paths.
                        if (DallaVanConfig.deviceConnStatus == true) {
                            handleTamperedKeystoreUsb(gen);
                        } else {
                            resetTamperedKeystore(gen);
                        }
                    }
                } else {
                    DallaVanHelper.showToast(getApplicationContext(), getApplicationContext().getString(R.string.internet_connection_failed));
                    DallaVanConfig.deviceStatusMessage = getString(R.string.internet_connection_failed);
                    finishWithCode(116, false);
                }
            } else if (action.equals("in.gov.uidai.dallavan.POSTAUTH")) {
                postAuthMode = true;
                if (postAuthValidator == null) {
                    postAuthValidator = new PostAuthParser();
                }
                // An empty POST_AUTH extra is answered in PID_DATA format with code 100, while
                // parse failures below use the post-auth format.
                if (TextUtils.isEmpty(postAuthParam)) {
                    finishWithPidError(100);
                    return;
                }
                int resultCode = postAuthValidator.parseAuthResponse(postAuthParam);
                if (resultCode != 0) {
                    finishWithPostAuthError(resultCode);
                } else {
                    dispatchDeviceCommand();
                }
            } else if ((action.equals("in.gov.uidai.dallavan.fp.DEVICEINFO")) || (action.equals("in.gov.uidai.dallavan.iris.DEVICEINFO")))
            {
                // With Bluetooth off or the USB flag set, checkDeviceState finds the device, and
                // -1 ends with 720. Otherwise the Bluetooth defaults are applied: class 5,
                // subclass 2, and the name and code stored under key 5. The busy flag is then
                // cleared, and onComplete returns the serial number.
                DallaVanConfig.deviceConnStatus = this.preferences.prefs.getBoolean("DEVICE_CONN_STATUS_FLAG",false);
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                DallaVanConfig.bluetoothEnabled = bluetoothAdapter.isEnabled();
                if ((!DallaVanConfig.bluetoothEnabled) || (DallaVanConfig.deviceConnStatus))
                {
                    int deviceState = checkDeviceState();
                    if (deviceState == -2) { // already finished with an error
                        return;
                    }
                    if (deviceState == -1) {
                        finishWithCode(720, false);
                        return;
                    }
                }
                else
                {
                    DallaVanConfig.deviceAvailable = true;
                    DallaVanConfig.deviceName = (String)DallaVanHelper.deviceNames.get(Integer.valueOf(5));
                    DallaVanConfig.deviceCode = (String)DallaVanHelper.deviceCodes.get(Integer.valueOf(5));
                    DallaVanHelper.deviceClass = 5;
                    DallaVanHelper.deviceSubClass = 2;
                }
                preferences = new PrefsStore(this);
                preferences.editor.putBoolean("USING_ANOTHER_APP", false);
                preferences.editor.commit();
                initDevice();
            }else {
                // Any action not handled above is answered with 405.
                finishWithCode(405, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrash.log(Log.getStackTraceString(e));
            finishWithCode(999, false);
        }
    }

    /**
     * Returns -2 if the activity was already finished because several scanners were found, and -1
     * if there is no device or the preferences cannot be read. It returns 0 when the USB device
     * matches the selected product and vendor IDs, 1 when a USB device is present but the product
     * ID is empty or different (deviceInitialized is cleared), and 2 for the Bluetooth defaults.
     * When Bluetooth is on and the USB flag is also set, the USB lookup wins.
     */
    public final int checkDeviceState()
    {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        DallaVanConfig.bluetoothEnabled = bluetoothAdapter.isEnabled();
        try
        {
            DallaVanConfig.deviceConnStatus=preferences.prefs.getBoolean("DEVICE_CONN_STATUS_FLAG",false);
        }
        catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        // Bluetooth off and the USB flag off means no way to reach a device, so the result is -1.
        if ((!DallaVanConfig.bluetoothEnabled) && (!DallaVanConfig.deviceConnStatus)) {
            DallaVanHelper.readDebugFlag(getApplicationContext(), "Device Not Connected");
            return -1;
        }
        if ((!DallaVanConfig.bluetoothEnabled) && (DallaVanConfig.deviceConnStatus))
        {
            if (DallaVanHelper.findMatchingUsbDevice(usbManager, true))
            {
                DallaVanConfig.deviceAvailable = true;
                if (DallaVanConfig.multipleScanners) {

                  DallaVanHelper.showToast(this, getString(R.string.toast_multi_scanner));
                  finishWithCode(720, false);
                  return -2;
              }
                // An empty product ID means no specific device has been selected yet, so the
                // result is 1 and the device must be initialized.
                if (TextUtils.isEmpty(DallaVanHelper.productId)) {
                    DallaVanConfig.deviceInitialized = false;
                    return 1;
                }
                if ((TextUtils.equals(DallaVanHelper.productId, DallaVanHelper.selectedProductId)) && (TextUtils.equals(DallaVanHelper.vendorId, DallaVanHelper.selectedVendorId))) {
                    return 0;
                }
                DallaVanConfig.deviceInitialized = false;
                return 1;
            }
            getApplicationContext();
            return -1;
        }
        // Bluetooth on with the USB flag off chooses class 5 and subclass 2 with no further check,
        // and the result is 2.
        if ((DallaVanConfig.bluetoothEnabled) && (!DallaVanConfig.deviceConnStatus))
        {
            DallaVanConfig.deviceAvailable = true;
            DallaVanConfig.deviceName=DallaVanHelper.deviceNames.get(Integer.valueOf(5));
            DallaVanConfig.deviceCode=DallaVanHelper.deviceCodes.get(Integer.valueOf(5));
            DallaVanHelper.deviceClass = 5;
            DallaVanHelper.deviceSubClass = 2;
            return 2;
        }
        if ((DallaVanConfig.bluetoothEnabled) && (DallaVanConfig.deviceConnStatus))
        {
            if (DallaVanHelper.findMatchingUsbDevice(usbManager, true))
            {
                DallaVanConfig.deviceAvailable = true;
                if (DallaVanConfig.multipleScanners) {
                    DallaVanHelper.showToast(this, getString(R.string.toast_multi_scanner));
                    finishWithCode(720, false);
                    return -2;
                }
                if (TextUtils.isEmpty(DallaVanHelper.productId)) {
                    DallaVanConfig.deviceInitialized = false;
                    return 1;
                }
                if ((TextUtils.equals(DallaVanHelper.productId, DallaVanHelper.selectedProductId)) && (TextUtils.equals(DallaVanHelper.vendorId, DallaVanHelper.selectedVendorId))) {
                    return 0;
                }
                DallaVanConfig.deviceInitialized = false;
                return 1;
            }
            getApplicationContext();

            return -1;
        }
        return -1;
    }

    /**
     * Maps each device or broadcast status to an outcome. Some codes finish the request with a
     * mapped code, some show a dialog, case 6 stores a sample, and case 12 continues after
     * registration. For codes -3 and -2, and for the button in case 34, the code itself is passed
     * on. Other codes are mapped: for example, 7 becomes 117, 24 becomes 111 and 31 becomes 119.
     * Unknown codes finish with 720 unless an update dialog is open.
     */
    public final void handleStatusCode(final int statusCode, byte[] fpData, byte[] fpExtra)
    {
        switch (statusCode)
        {
            case -3:
            case -2:
                // The same negative code goes back either as a PID error or as device-info XML,
                // depending on whether a capture was running.
                if (captureInProgress) {
                    finishWithPidError(statusCode);
                } else {
                    finishWithCode(statusCode, false);
                }
                break;
            case 1:
                finishWithCode(720, false);
                break;
            case 2:
                // Both permission dialogs open app settings. Code 3 also offers Exit, which
                // finishes with 999.
                showPermissionDialog("Permission Denied", "Permissions are required for carrying out secure transactions. Please enable them to proceed further.", false);
                break;
            case 3:
                showPermissionDialog("Permission Denied", "Permissions are required for carrying out secure transactions. Please enable them to proceed further.", true);
                break;
            case 4:
                DallaVanConfig.deviceStatusMessage = "Device blocked";
                DallaVanHelper.showToast(RDActivity.this, "Device blocked");
                finishWithCode(720, false);
                break;
            case 5:
                fpProgressLayout.setVisibility(View.GONE);
                showRetryDialog(getString(R.string.toast_capture_failed), 730, getString(R.string.retry));
                break;
            case 6:
                fpProgressLayout.setVisibility(View.GONE);
                // A response with neither sample is treated as a failed capture and ends with PID
                // error 999.
                if ((fpData == null) && (fpExtra == null))
                {
                    finishWithPidError(999);
                }
                else
                {
                    ByteUtils.loadResource(RDActivity.this, R.raw.beep1);
                    try
                    {
                        if (fpData != null)
                        {
                            // The byte at index 27 of the raw sample is stored as the quality
                            // value (sign-extended to int). A sample shorter than 28 bytes throws
                            // and ends with 999.
                            qualityValue = fpData[27];
                            qualityScores.put(fingerIndex, qualityValue);
                        }
                        else
                        {
                            qualityValue = 0;
                            qualityScores.put(fingerIndex, qualityValue);
                        }
                        fingerCodes.put(fingerIndex, lastCaptureCode);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        FirebaseCrash.log(Log.getStackTraceString(e));
                        finishWithCode(999, false);
                        return;
                    }
                    if (fpData != null) {
                        fingerprintData.put(fingerIndex, fpData);
                    }
                    if (fpExtra != null) {
                        fingerprintExtras.put(fingerIndex, fpExtra);
                    }
                    fingerIndex += 1;
                    failCount = 0;
                    // Once every requested position has a sample, the PID block is built. Until
                    // then, startCapture prompts for the finger at the new fingerIndex.
                    if (pidOptionsValidator.listPosh.size() == fingerIndex) {
                        try
                        {
                            captureInProgress = false;
                            KeyManager gen = new KeyManager();
                            String serialNo = biometricHandler.getAttachedSerialNo();
                            String devicePropertyFileValues[] = null;
                            if (devicePropertyFile != null) {
                                devicePropertyFileValues = devicePropertyFile.getSerialAndDeviceCode();
                            }
                            // The PID block needs a non-empty attached serial and at least two
                            // property values, because entry 1 becomes the uid. Otherwise the
                            // request ends with 999.
                            if ((TextUtils.isEmpty(serialNo)) || (devicePropertyFileValues == null) || (devicePropertyFileValues.length < 2))
                            {
                                finishWithCode(999, false);
                            }
                            else
                            {
                                String uniqueKey = gen.loadKey(DallaVanConfig.keyAlias, false);
                                captureSession = new PidRequestBuilder(this);
                                captureSession.keyAlias = DallaVanConfig.keyAlias;
                                captureSession.uid = devicePropertyFileValues[1];
                                captureSession.fmrSamples = fingerprintData;
                                captureSession.firSamples = fingerprintExtras;
                                captureSession.nmPoints = qualityScores;
                                captureSession.idNumber = serialNo;
                                captureSession.qScore = fingerCodes;
                                captureSession.params = pidOptionsValidator;
                                captureSession.deviceModel = uniqueKey;
                                captureSession.deviceSerial = DallaVanConfig.deviceCode;
                                boolean serverCertValid = false;
                                try {
                                    // The crypto helper must accept the environment named in the
                                    // PID options. A false result or an exception ends with 999
                                    // before any request XML is built.
                                    serverCertValid = captureSession.crypto.checkEnvironment(captureSession.params.pidOptions.getOpts().getEnv());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (!serverCertValid) {
                                    finishWithCode(999, false);
                                    return;
                                }

                                // buildRequest uses the maps collected over the capture. On
                                // success its requestXml is returned as PID_DATA.
                                boolean success = captureSession.buildRequest();
                                if (!success)
                                {
                                    finishWithCode(999, false);
                                }
                                else
                                {
                                    finishWithPidData(captureSession.requestXml);
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            FirebaseCrash.log(Log.getStackTraceString(e));
                            finishWithCode(999, false);
                        }
                    } else {
                        startCapture();
                    }
                }
                break;
            case 7:
                DallaVanConfig.deviceStatusMessage = "Could not connect to management server.(Internal server error)\nTry again";
                DallaVanHelper.showToast(RDActivity.this, "Could not connect to management server.(Internal server error)\nTry again");
                finishWithCode(117, false);
                break;
            case 8:
                finishWithCode(720, false);
                break;
            case 9:
                DallaVanConfig.deviceStatusMessage = getString(R.string.internet_connection_failed);
                DallaVanHelper.showToast(RDActivity.this, getString(R.string.internet_connection_failed));
                finishWithCode(116, false);
                break;
            case 10:
                fpProgressLayout.setVisibility(View.GONE);
                showRetryDialog(getString(R.string.toast_capture_timeout), 700, getString(R.string.retry));
                break;
            case 11:
                fpProgressLayout.setVisibility(View.GONE);
                // Only poor-quality results during a capture count. With failCount at 1 or 2 the
                // retry dialog appears, and at 3 the request ends with 730. When no capture is
                // running the code is ignored and the activity stays open.
                failCount += 1;
                if (captureInProgress) {
                    if (failCount != 3) {
                        showRetryDialog(getString(R.string.toast_poor_fp), 730, getString(R.string.ok));
                    } else {
                        finishWithPidError(730);
                    }
                }
                break;
            case 12:
                // Status 12 marks registration as done: the ready flag is stored and the service
                // stopped. The request then continues as a capture, a post-auth command or a
                // device-info reply.
                preferences.editor.putString("RD_STATUS_FLAG", "RD Service Ready");
                preferences.editor.commit();
                if (serviceIntent != null) {
                    stopService(serviceIntent);
                }
                if (captureInProgress) {
                    checksumValid = verifyChecksum(); // the checksums are stored once registered
                    startCapture();
                } else {
                    if (postAuthMode) {
                        dispatchDeviceCommand();
                    } else {
                        finishWithDeviceInfo();

                    }
                }
                break;
            case 13:
                DallaVanConfig.deviceStatusMessage = "Device is not registered with iDMS";
                DallaVanHelper.showToast(RDActivity.this, "Device is not registered with iDMS");
                finishWithCode(118, false);
                break;
            case 15:
                DallaVanConfig.deviceStatusMessage = "Key rotation failed";
                DallaVanHelper.showToast(RDActivity.this, "Key rotation failed");
                finishWithCode(15, false);
                break;
            case 16:
                DallaVanConfig.deviceStatusMessage = "UIDAI Certificate update failed";
                DallaVanHelper.showToast(RDActivity.this, "UIDAI Certificate update failed");
                finishWithCode(16, false);
                break;

            case 18:
                // The dialog has no negative button, so the only way out is to open the downloaded
                // APK in the package installer. The request then finishes with 720.
                updateDialogBuilder = DallaVanHelper.buildAlertDialog(this, "APP Downloaded", "Application latest APK available in download folder. Please install the latest RD service application to continue.", false);
                updateDialogBuilder.setPositiveButton(getString(R.string.open), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dInterface, int id)
                    {
                        updateDialogBuilder = null;
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.fromFile(new File(DallaVanHelper.buildApkPath())), "application/vnd.android.package-archive");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        finishWithCode(720, false);
                    }
                });
                updateDialogBuilder.setNegativeButton(null, null);
                updateDialogBuilder.show();
                break;
            case 19:
                DallaVanConfig.deviceStatusMessage = "Software update failed";
                DallaVanHelper.showToast(RDActivity.this, "Software update failed");
                finishWithCode(19, false);
                break;
            case 21:
                // The Download button starts DownloadService with the update path and the capture
                // flag. The download does not finish the activity. Exit returns -2 in the format
                // that matches captureInProgress.
                DialogInterface.OnClickListener downloadClickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        currentDialog.dismiss();
                        String downloadUrl = DallaVanConfig.updatePath;
                        DallaVanHelper.buildApkPath();
                        DownloadFile.appContext = RDActivity.this;
                        Intent intent = new Intent(RDActivity.this, DownloadService.class);
                        intent.putExtra("url", downloadUrl);
                        intent.putExtra("isCaptureAction", captureInProgress);
                        startService(intent);
                    }
                };
                DialogInterface.OnClickListener exitClickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        currentDialog.dismiss();
                        if (captureInProgress) {
                            finishWithPidError(-2);
                        } else {
                            finishWithCode(-2, false);
                        }
                    }
                };
                // currentDialog holds this dialog so that the listeners can dismiss it and the
                // default case can tell whether it is still showing.
                promptDialogBuilder = DallaVanHelper.buildAlertDialog(this, "Download", "Application download available.\nDo you want to download", false);
                promptDialogBuilder.setPositiveButton(getString(R.string.download), downloadClickListener);
                promptDialogBuilder.setNegativeButton(getString(R.string.exit), exitClickListener);
                promptDialogBuilder.setNeutralButton(null, null);
                currentDialog = promptDialogBuilder.create();
                currentDialog.show();
                break;
            case 22:
                if (captureInProgress) {
                    finishWithPidError(1000);
                } else {
                    finishWithCode(1000, false);
                }
                break;
            case 23:
                DallaVanHelper.showToast(RDActivity.this, errorMessage);
                finishWithCode(720, false);
                break;
            case 24:
                DallaVanHelper.showToast(RDActivity.this, getString(R.string.licence_failed));
                finishWithCode(111, false);
                break;
            case 26:
                DallaVanHelper.showToast(RDActivity.this, getString(R.string.bluetooth_not_paired));
                finishWithCode(112, false);
                break;
            case 27:
                DallaVanHelper.showToast(RDActivity.this, getString(R.string.bluetooth_connection_failed));
                finishWithCode(113, false);
                break;
            case 28:
                DallaVanHelper.showToast(RDActivity.this, getString(R.string.bluetooth_internal_error));
                finishWithCode(114, false);
                break;
            case 29:
                DallaVanHelper.showToast(RDActivity.this, getString(R.string.bluetooth_crc_error));
                finishWithCode(115, false);
                break;
            case 30:
                DallaVanHelper.showToast(RDActivity.this, getString(R.string.bluetooth_rd_not_ready_error));
                finishWithPostAuthError(720);
                break;
            case 31:
                DallaVanHelper.showToast(RDActivity.this, getString(R.string.bluetooth_read_time_out));
                finishWithCode(119, false);
                break;
            case 32:
                DallaVanHelper.showToast(RDActivity.this, getString(R.string.fake_finger));
                finishWithCode(32, false);
                break;
            case 33:
                DallaVanHelper.showToast(RDActivity.this, getString(R.string.power_on_error));
                finishWithCode(720, false);
                break;
            case 34:
                // Tapping Exit finishes with 34 in the current format. deviceStatusMessage is set
                // right after finishing starts.
                failedDialogBuilder = DallaVanHelper.buildAlertDialog(RDActivity.this, getString(R.string.dialog_title_failed), errorMessage, false);
                failedDialogBuilder.setPositiveButton(getString(R.string.exit), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dInterface, int id)
                    {
                        if (captureInProgress) {
                            finishWithPidError(statusCode);
                            DallaVanConfig.deviceStatusMessage = getString(R.string.internet_connection_failed);
                        } else {
                            finishWithCode(statusCode, false);
                            DallaVanConfig.deviceStatusMessage = getString(R.string.internet_connection_failed);
                        }
                    }
                });
                failedDialogBuilder.show();
                break;
            default:
                // keep the process alive while an update dialog is pending
                if (updateDialogBuilder == null && (currentDialog == null || !currentDialog.isShowing())) {
                    finishWithCode(720, false);
                } else {
                    releaseResources();
                }
                break;
        }
    }

    /**
     * Registers statusReceiver for "rd_service" local broadcasts only when it is not already
     * registered. A failure here finishes with 999.
     */
    public final void registerStatusReceiver()
    {
        try
        {
            if (!receiverRegistered)
            {
                LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver,new IntentFilter("rd_service"));
                receiverRegistered = true;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            FirebaseCrash.log(Log.getStackTraceString(e));
            finishWithCode(999, false);
        }
    }

    /**
     * Builds the device-info reply from property entry 1, the configured IDs and rdVersion, the
     * loaded key and the attached serial. It needs a handler, the property values and a non-null
     * key; otherwise it finishes with 999. DEVICE_INFO is single-line XML, and RD_SERVICE_INFO
     * reports "READY".
     */
    public final void finishWithDeviceInfo()
    {
        try
        {
            KeyManager gen = new KeyManager();
            String keystorekey = gen.loadKey(DallaVanConfig.keyAlias, false);

            String devicePropertyFileValues[] = null;
            if (devicePropertyFile != null) {
                devicePropertyFileValues = devicePropertyFile.getSerialAndDeviceCode();
            }
            if ((biometricHandler == null) || (devicePropertyFileValues == null)||(keystorekey==null)) {
                finishWithCode(999, false);
            } else {
                preferences.editor.putBoolean("USING_ANOTHER_APP", false);
                preferences.editor.commit();
                DeviceInfo deviceInfo = DallaVanHelper.buildDeviceInfo(devicePropertyFileValues[1], DallaVanConfig.dpId, keystorekey, DallaVanConfig.deviceCode, DallaVanConfig.modelId, DallaVanConfig.rdVersion, biometricHandler.getAttachedSerialNo());
                Persister persister = new Persister();
                StringWriter writer = new StringWriter();
                persister.write(deviceInfo, writer);
                String deviceMetaData = writer.toString().replaceAll("\n|\r", "");
                String extraData = DallaVanHelper.buildDallaVanInfoXml("READY");
                Intent resultIntent = new Intent();
                resultIntent.putExtra("RD_SERVICE_INFO", extraData);
                resultIntent.putExtra("DEVICE_INFO", deviceMetaData);
                setResult(RESULT_OK, resultIntent);
                releaseResources();
                finish();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            FirebaseCrash.log(Log.getStackTraceString(e));
            finishWithCode(999, false);
        }
    }

    /**
     * Sends failure, or a bare status, as RESULT_OK with RD_SERVICE_INFO carrying
     * getErrorMessage(errCode). The device-info XML with empty fields is added only when no
     * capture is running. isManual=true skips only the first write of the busy flag; the flag is
     * still cleared before finish. If building the result throws, services are stopped, the device
     * is released and the activity still finishes, keeping whatever result had been set before.
     */
    public final void finishWithCode(int errCode, boolean isManual)
    {
        try
        {
            if (!isManual)
            {
                preferences.editor.putBoolean("USING_ANOTHER_APP", false);
                preferences.editor.commit();
            }
            Intent resultIntent = new Intent();
            DeviceInfo de = DallaVanHelper.buildDeviceInfo("", "", "", "", "", "", "");
            Persister persister = new Persister();
            StringWriter writer = new StringWriter();
            persister.write(de, writer);
            String infoString = writer.toString().replaceAll("\n|\r", "");
            String extraString = DallaVanHelper.buildDallaVanInfoXml(DallaVanHelper.getErrorMessage(errCode));
            resultIntent.putExtra("RD_SERVICE_INFO", extraString);
            if (!captureInProgress) {
                resultIntent.putExtra("DEVICE_INFO", infoString);
            }
            setResult(RESULT_OK, resultIntent);
            stopServices();
            preferences.editor.putBoolean("USING_ANOTHER_APP", false);
            preferences.editor.commit();
            finish();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            stopServices();
            releaseResources();
            preferences.editor.putBoolean("USING_ANOTHER_APP", false);
            preferences.editor.commit();
            finish();
        }
    }

    /**
     * Returns the built PID XML under PID_DATA and releases the device. If that fails, a toast
     * shows the exception message and the activity still finishes.
     */
    public final void finishWithPidData(String pidData)
    {
        try
        {
            preferences.editor.putBoolean("USING_ANOTHER_APP", false);
            preferences.editor.commit();
            pidData.length();
            pidData.length();
            Intent intent = new Intent();
            intent.putExtra("PID_DATA", pidData);
            setResult(RESULT_OK, intent);
            releaseResources();
            finish();
        }
        catch (Exception e)
        {
            DallaVanHelper.showToast(getApplicationContext(), "Sending PID data in intent failed :" + e.getMessage());
            finish();
        }
    }

    /**
     * Wraps the code in a PidData Resp: for example, 730 becomes errCode "730" with errInfo from
     * getErrorMessage(730). It is sent as PID_DATA. Services are stopped and the device released.
     * Any failure falls back to finishWithCode(999).
     */
    public final void finishWithPidError(int errCode)
    {
        try
        {
            PidData pidData = new PidData();
            Resp resp = new Resp();
            resp.setErrCode(String.valueOf(errCode));
            resp.setErrInfo(DallaVanHelper.getErrorMessage(errCode));
            pidData.setResp(resp);
            Persister persister = new Persister();
            StringWriter writer = new StringWriter();
            persister.write(pidData, writer);
            String pidError = writer.toString();
            preferences.editor.putBoolean("USING_ANOTHER_APP", false);
            preferences.editor.commit();
            Intent intent = new Intent();
            intent.putExtra("PID_DATA", pidError);

            setResult(RESULT_OK, intent);
            stopServices();
            releaseResources();
            finish();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            finishWithCode(999, false);
        }
    }

    /**
     * The device part reports errorCode "0" and FAILED, while the rd part carries the actual code,
     * its message and NOTReady. The XML is sent under POST_AUTH_DATA.
     */
    public final void finishWithPostAuthError(int errCode)
    {
        try
        {
            PostAuthResponse postAuthResponse = new PostAuthResponse();
            DeviceResponse deviceResponse = new DeviceResponse();
            deviceResponse.errorCode = "0";
            deviceResponse.description = "FAILED";
            deviceResponse.responseValue = "";
            RdResponse rdResponse = new RdResponse();
            rdResponse.errorCode = String.valueOf(errCode);
            rdResponse.description = DallaVanHelper.getErrorMessage(errCode);
            rdResponse.status = "NOTReady";
            postAuthResponse.device = deviceResponse;
            postAuthResponse.rd = rdResponse;
            Persister persister = new Persister();
            StringWriter writer = new StringWriter();
            persister.write(postAuthResponse, writer);
            String pidError = writer.toString();
            Intent intent = new Intent();
            intent.putExtra("POST_AUTH_DATA", pidError);
            setResult(RESULT_OK, intent);
            stopServices();
            releaseResources();
            finish();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            finishWithCode(999, false);
        }
    }

    /**
     * The OK button opens this app's details screen with request code 0, so onActivityResult
     * checks permissions again on return. Below API 23 the intent also gets the new-task and
     * exclude-from-recents flags. With showCancel, an Exit button finishes with 999; otherwise the
     * dialog has no negative button.
     */
    public final void showPermissionDialog(String title, String message, boolean showCancel)
    {
        promptDialogBuilder = DallaVanHelper.buildAlertDialog(this, title, message, false);
        promptDialogBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dInterface, int id)
            {
                if (Build.VERSION.SDK_INT < 23)
                {
                    startActivityForResult(new Intent().setAction("android.settings.APPLICATION_DETAILS_SETTINGS").addCategory("android.intent.category.DEFAULT").setData(Uri.parse("package:" + getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS), 0);

                }
                else
                {
                    Intent settingsIntent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                    settingsIntent.setData(Uri.fromParts("package", getPackageName(), null));
                    startActivityForResult(settingsIntent, 0);
                }
            }
        });
        if (showCancel) {
            promptDialogBuilder.setNegativeButton(getString(R.string.exit), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dInterface, int id)
                {
                    finishActivityWithError(RDActivity.this, 999, false);
                }
            });
        } else {
            promptDialogBuilder.setNegativeButton(null, null);
        }
        promptDialogBuilder.show();
    }

}
