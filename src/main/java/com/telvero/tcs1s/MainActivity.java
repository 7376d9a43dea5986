/*
 * Android screen in which three buttons drive one FingerprintCapture: init connects the device,
 * capture starts capture mode 1 and serial reads the device serial. The activity is the capture's
 * callback. Every message, whether from a button or a callback, is wrapped in a ToastRunnable and
 * posted with runOnUiThread, so the toast is shown on the UI thread whatever thread reports it.
 */
package com.telvero.tcs1s;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import app.capture2.FingerprintCapture;

import com.telvero.common.fp.HelperInterface;

public class MainActivity extends AppCompatActivity implements HelperInterface {

    public Button captureButton;
    public Button serialNoButton;

    public Button initButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tcs1s);
        initButton = (Button) findViewById(R.id.init);
        captureButton = (Button) findViewById(R.id.capture);
        serialNoButton = (Button) findViewById(R.id.serialno);

        // Declared final so the anonymous listeners can capture it; the callback is assigned
        // before any button can be clicked.
        final FingerprintCapture capture = new FingerprintCapture(this);
        capture.callback = this;

        initButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (capture != null)
                    capture.connectDevice();
            }
        });


        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               if(capture != null)
                capture.startCapture(1);
            }
        });

        serialNoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(capture != null) {
                    String serial = capture.getDeviceSerial();
                    // The serial is shown through the same UI-thread posting that showToast uses.
                    showOnUiThread(MainActivity.this, serial);
                }
            }
        });

    }

    @Override
    public void handlerFunction(byte[] iso, int width, int height, boolean decode, byte[] rawbytes, int rawW, int rawH) {
        // Reports only the raw byte count; the ISO bytes and dimensions are not used.
        showToast("Raw bytes length:" + rawbytes.length);
    }

    @Override
    public void onDeviceInfo(int totalStorage, int freeStorage) {

    }

    @Override
    public void mcuResponse(String msg) {

    }

    /**
     * Static form of showToast for callers that hold only an activity reference; it posts a
     * ToastRunnable to that activity's UI thread.
     */
    public static void showOnUiThread(final MainActivity activity, final String message) {
        activity.runOnUiThread(new ToastRunnable(activity, message));
    }

    @Override
    public void onError(String error, int type) {
        showToast("Error:" + error);
    }

    @Override
    public void onProgress(String status, int flag) {
        showToast("onProgress:" + status);
    }

    public final void showToast(final String toast) {
        runOnUiThread(new ToastRunnable(this, toast));
    }
}
