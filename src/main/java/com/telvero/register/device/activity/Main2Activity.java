/*
 * Screen whose button sets up a fingerprint device and whose status callbacks show toasts. The
 * first tap loads configuration if the app id is empty and builds a BiometricHandler with this
 * activity as context and listener. Later taps reuse that handler, registering the callback and
 * calling InitDevice again. Callback results pass through runOnUiThread, so the callbacks can be
 * invoked from any thread.
 */
package com.telvero.register.device.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import app.callbacks.StatusListener;
import app.device.FingerprintDevice;
import app.ui.DallaVanHelper;

import com.telvero.register.device.sensor.BiometricHandler;
import com.telvero.registered.device.R;

public class Main2Activity extends AppCompatActivity implements StatusListener{

    public Button actionButton;
    public BiometricHandler biometricHandler;


    /**
     * Static nested, so it reaches the activity only through the explicit field. It shows the
     * toast on the UI thread, where runOnUiThread posts it.
     */
    private static class MessageRunnable implements Runnable{
        private final Main2Activity activity;
        private String text;

        public MessageRunnable(Main2Activity main2Activity, String text) {
            this.activity = main2Activity;
            this.text = text;
        }

        public void run() {


            Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
        }

    }


    public static void initBiometricDevice(Main2Activity activity) {

        try {
            if (DallaVanHelper.isAppIdEmpty()) {
                DallaVanHelper.initConfig(activity);
            }
            if (activity.biometricHandler == null) {
                activity.biometricHandler = new BiometricHandler(activity, activity, FingerprintDevice.DIGITAL_PERSONA_PTAPI.code, 1, "");
            }
            activity.biometricHandler.setBiometricCallback(activity);
            activity.biometricHandler.deviceHandler.InitDevice();

        }catch (Exception e){
            // Any failure during setup, including in device init, is printed and the screen stays
            // as it was.
            e.printStackTrace();

        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);

        actionButton = (Button)findViewById(R.id.button4);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initBiometricDevice(Main2Activity.this);
            }
        });
    }

    /**
     * Shows the message on the UI thread.
     * @param message text to show
     */
    public final void showMessage(String message){

        runOnUiThread(new MessageRunnable(this,message));
    }



    @Override
    public void onResponse(byte[] iso, byte[] image, int errorCode){

        // An error response may carry no ISO data, which shows as 0 bytes.
        showMessage("isobytes : "+(iso != null ? iso.length : 0));

    }

    @Override
    public void onComplete() {

        // Posts the same toast runnable directly, as showMessage does.
        runOnUiThread(new MessageRunnable(this, "Connected : "));
    }

    @Override
    public void onStatus(int errorCode){

        // Shows the error code as the raw number received.
        showMessage("errorCode : "+errorCode);
    }

    @Override
    public void onError(String Message){
    }
}
