/*
 * Test screen for a fingerprint reader service. Its buttons start RDActivity with INFO or CAPTURE
 * actions through startActivityForResult, and onActivityResult handles the replies. Request code 1
 * is device info, which is parsed from XML with Simple XML's Persister and shown in an alert;
 * request code 2 writes the returned PID_DATA into statusText. Other buttons flip static flags on
 * DallaVanConfig, clear stored keys through KeyManager, start RegistrationService, or sign a
 * timestamp with cryptoHelper and check it against a keystore certificate. onCreate must run
 * before onResume, because the listeners attached in onResume go on buttons that onCreate looks
 * up.
 */
package com.telvero.register.device.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import app.callbacks.StatusListener;
import app.ui.PrefsStore;
import app.ui.DallaVanConfig;
import app.ui.DallaVanHelper;
import app.crypto.AesCipher;
import app.biometric.auth.request.CryptoHelper;
import app.keystore.KeyManager;

import com.telvero.datasec.SecHashInterface;
import com.telvero.register.device.model.DeviceInfo;
import com.telvero.register.device.service.RegistrationService;
import com.telvero.register.device.utilis.DevicePropertyFile;
import com.telvero.registered.device.R;

import java.security.KeyStore;
import java.security.Signature;

import org.simpleframework.xml.core.Persister;

public class MainActivity extends AppCompatActivity implements StatusListener {

    /**
     * Shows the PID_DATA returned by a capture. onCreate clears it to null.
     */
    public TextView statusText;

    public PrefsStore prefsHelper;

    /**
     * Title and body of the device-info alert, both filled in onActivityResult for request code 1.
     */
    public String dialogTitle;
    public String infoMessage;

    /**
     * Raw DEVICE_INFO text from the last INFO result. It is reset to empty before each read.
     */
    public String deviceInfo;
    /**
     * Set to null before each rebuild, so if building the alert throws, no earlier dialog stays
     * referenced here.
     */
    public Dialog dialog;
    public AlertDialog.Builder dialogBuilder;

    /**
     * The StatusListener callbacks (status, complete, error, response) are all empty, so nothing
     * reported through them reaches this screen.
     */
    @Override
    public void onStatus(int code) {
    }

    @Override
    public void onComplete() {
    }

    @Override
    public void onError(String error) {
    }

    @Override
    public void onResponse(byte[] data, byte[] data1, int what) {
    }

    /*Builds the PidOptions XML passed with a fingerprint capture request.*/
    public static String buildPidOptions(MainActivity activity) {
        // Asks for one fingerprint (fCount=1), no iris or face, PID version 2.0 and a 15000 ms
        // timeout. The env value comes from DallaVanConfig.environment at the time of the call.
        // The activity argument is never read.
        StringBuilder pidOptions = new StringBuilder();

        pidOptions.append(String.format("<PidOptions ver=\"1.0\">" +
                "<Opts fCount=\"1\" fType=\"1\" iCount=\"0\" iType=\"0\" pCount=\"0\" pType=\"0\" pidVer=\"2.0\" format=\"0\" env=\""
                + DallaVanConfig.environment
                + "\" timeout=\"15000\" otp=\"\" wadh=\"\" posh  =\"UNKNOWN\" /><Demo></Demo></PidOptions>", new Object[0]));
        return pidOptions.toString();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Code 1 comes from infoButton and code 2 from captureButton. Code 3, sent by
        // keyRotationButton, matches neither branch, so its result is ignored.
        if (requestCode == 1) {
            // A result other than RESULT_OK is dropped without any message.
            if (resultCode == RESULT_OK) {
                deviceInfo = "";
                // RD_SERVICE_INFO is only searched for the substring status="READY" below; it is
                // never parsed.
                String rdServiceInfo = data.getStringExtra("RD_SERVICE_INFO");
                // A null or empty DEVICE_INFO returns without any message.
                deviceInfo = data.getStringExtra("DEVICE_INFO");

                if (TextUtils.isEmpty(deviceInfo)) {
                    return;
                }
                // An RD status other than READY is shown as a toast and DEVICE_INFO is not parsed.
                if (rdServiceInfo == null || !rdServiceInfo.contains("status=\"READY\"")) {
                    Toast.makeText(MainActivity.this, "Error : " + rdServiceInfo, Toast.LENGTH_SHORT).show();
                    return;
                }

                Persister persister = new Persister();
                try {
                    // Passing false makes the read non-strict, so XML elements or attributes with
                    // no matching DeviceInfo field are skipped instead of causing an exception.
                    DeviceInfo deviceInfoType = persister.read(DeviceInfo.class, deviceInfo, false);

                    dialogTitle = "Device Info";
                    // Example: rdsId R1 and rdsVer 1.0 give the lines "Rds ID = R1" and "Rds Ver =
                    // 1.0", followed by MI and DC, each line ending in a newline.
                    infoMessage = "Rds ID = " + deviceInfoType.getRdsId() + "\n" + "Rds Ver = " + deviceInfoType.getRdsVer() + "\n"
                            + "MI = " + deviceInfoType.getMi() + "\n" + "DC = " + deviceInfoType.getDc() + "\n";
                    DialogInterface.OnClickListener positiveClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Close only dismisses the alert.
                            dialog.cancel();
                        }
                    };
                    DialogInterface.OnClickListener negativeClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Exit ends the whole process with status 1, not just this activity.
                            System.exit(1);
                        }
                    };
                    DialogInterface.OnClickListener neutralClickListener = null;
                    dialog = null;
                    dialogBuilder = DallaVanHelper.buildAlertDialog(MainActivity.this, dialogTitle, infoMessage, false);
                    dialogBuilder.setPositiveButton(MainActivity.this.getString(R.string.close), positiveClickListener);
                    dialogBuilder.setNegativeButton(MainActivity.this.getString(R.string.exit), negativeClickListener);
                    // With a null label and listener, the neutral button is not shown.
                    dialogBuilder.setNeutralButton(null, neutralClickListener);
                    dialog = dialogBuilder.create();
                    dialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                // A missing PID_DATA extra sets null text, which leaves the view empty.
                String paidDta = data.getStringExtra("PID_DATA");
                statusText.setText(paidDta);
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the findViewById calls below, or every lookup returns null.
        setContentView(R.layout.activity_main);

        DallaVanHelper.prepareDirectories(true, this);

        statusText = (TextView) findViewById(R.id.textView);
        statusText.setText(null);

        SecHashInterface secHashInterface = new SecHashInterface();
        secHashInterface.decryptSignedHash("Q3HJWEsweZ3OWRGkAbkLQudV3YsHN8MCC4dCa9CBXb4=".getBytes(), 1);

        String URL = "http://203.0.113.10:8080/iDMS/";

        try {
            // When the result is null, the encryption step is skipped. Exceptions from either call
            // are only printed.
            byte[] signedUrl = secHashInterface.NativeHashSign(URL.getBytes(), 1);

            if (signedUrl != null) {
                // new String(URL.getBytes()) goes through the platform charset and gives back the
                // same ASCII text as URL.
                AesCipher.encrypt(signedUrl, new String(URL.getBytes()), null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Each id must exist in activity_main. A missing one leaves its field null, and onResume
        // then throws NullPointerException when it attaches that button's listener.
        this.sdkInitButton = (Button) findViewById(R.id.button0);
        this.rotateToggleButton = (Button) findViewById(R.id.button1);

        this.deleteKeyButton = (Button) findViewById(R.id.button2);
        this.usedToggleButton = (Button) findViewById(R.id.button3);
        this.infoButton = (Button) findViewById(R.id.button4);
        this.captureButton = (Button) findViewById(R.id.button5);
        // verifyButton is bound to R.id.capture_button, while captureButton uses button5.
        this.verifyButton = (Button) findViewById(R.id.capture_button);

        this.registerButton = (Button) findViewById(R.id.button6);
        this.keyRotationButton = (Button) findViewById(R.id.key_rotation);

        // onResume reads prefsHelper.prefs, so the store has to be created here first.
        this.prefsHelper = new PrefsStore(this);

        DallaVanHelper.showToast(this, "RD Ver : " + DallaVanConfig.rdVersion);
        DallaVanHelper.showToast(this, "Model ID : " + DallaVanConfig.modelId);

    }

    /**
     * Created again in each onResume and used by the verify button to sign with keyAlias.
     */
    public CryptoHelper cryptoHelper;
    public Button rotateToggleButton, deleteKeyButton, usedToggleButton, infoButton;
    public Button captureButton, verifyButton, registerButton, sdkInitButton;
    public Button keyRotationButton;

    @Override
    public void onResume() {
        super.onResume();

        this.cryptoHelper = new CryptoHelper(this);
        try {
            // Reads SOFTWARE_UPDATE, which RDApplication sets to an empty string after a crash.
            // Any exception is only printed.
            this.prefsHelper.prefs.getString("SOFTWARE_UPDATE", null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Listeners are attached again on every resume. Each setOnClickListener replaces the
        // earlier listener, so a click fires one handler only.
        sdkInitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Removes whatever is stored at DallaVanConfig.deviceInfoPath.
                DallaVanHelper.deletePath(DallaVanConfig.deviceInfoPath);
            }
        });

        deleteKeyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    KeyManager keyManager = new KeyManager();
                    // Unlike the key-rotation button, a failure here is caught and printed.
                    keyManager.clear();

                    DallaVanHelper.readDebugFlag(MainActivity.this, "Key deleted");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        rotateToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips a static flag shared across the process and shows the new value.
                DallaVanConfig.keyRotation = !DallaVanConfig.keyRotation;
                Toast.makeText(MainActivity.this, "Key Rotation : " + DallaVanConfig.keyRotation, Toast.LENGTH_SHORT).show();
            }
        });


        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent1 = new Intent(MainActivity.this, RDActivity.class);
                intent1.setAction("in.gov.uidai.dallavan.fp.INFO");
                startActivityForResult(intent1, 1);
            }
        });

        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent1 = new Intent(MainActivity.this, RDActivity.class);
                intent1.setAction("in.gov.uidai.dallavan.fp.CAPTURE");
                // The options are built at click time, so they pick up the current environment
                // value.
                intent1.putExtra("PID_OPTIONS", buildPidOptions(MainActivity.this));
                startActivityForResult(intent1, 2);
            }
        });

        keyRotationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Keys are cleared before the INFO activity starts. An exception here is not
                // caught and reaches the process-wide handler in RDApplication.
                KeyManager keyManager = new KeyManager();
                keyManager.clear();

                Intent intent1 = new Intent(MainActivity.this, RDActivity.class);
                intent1.setAction("in.gov.uidai.dallavan.fp.INFO");
                startActivityForResult(intent1, 3);
            }
        });

        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The payload is the current time in milliseconds as decimal text, so each click
                // signs different data.
                String silentData = String.valueOf(System.currentTimeMillis());
                try {
                    byte[] signedData = cryptoHelper.sign(silentData.getBytes(), keyAlias);
                    int keyVer = signedData.length;

                    // Verification looks up keyAlias plus "1", which is "key1" + "1" = "key11", an
                    // alias different from the one used for signing. The check runs only when that
                    // alias holds a private-key entry.
                    String verifyAlias = keyAlias + "1";
                    byte[] plainData = silentData.getBytes();

                    // check the signature against the certificate stored under the derived alias
                    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                    // load(null) must be called before any entry can be read from AndroidKeyStore.
                    keyStore.load(null);
                    KeyStore.Entry entry = keyStore.getEntry(verifyAlias, null);
                    if (entry instanceof KeyStore.PrivateKeyEntry) {
                        // The certificate must carry an RSA key; any other key type makes
                        // initVerify throw, and the catch only prints it.
                        Signature signature = Signature.getInstance("SHA256withRSA");
                        signature.initVerify(((KeyStore.PrivateKeyEntry) entry).getCertificate());
                        signature.update(plainData);
                        signature.verify(signedData);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        usedToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    // Same toggle pattern as the key-rotation button, applied to isUsed.
                    DallaVanConfig.isUsed = !DallaVanConfig.isUsed;
                    Toast.makeText(MainActivity.this, "isUsed : " + DallaVanConfig.isUsed, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before startService so the mode is already 1 when the service starts.
                DallaVanConfig.registrationMode = 1;

                // Without a serial the service reads it from the attached reader.
                Intent intent = new Intent(MainActivity.this, RegistrationService.class);
                startService(intent);

            }
        });

    }

    /**
     * Read on each verify click, so a change takes effect on the next click.
     */
    public String keyAlias = "key1";

}
