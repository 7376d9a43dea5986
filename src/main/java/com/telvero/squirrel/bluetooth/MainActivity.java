/*
 * Android screen that drives one DeviceController from buttons and receives the controller's
 * callbacks by implementing HelperInterface. onCreate builds the controller, registers this
 * activity as its helper, looks up the views and attaches one click listener per button. The
 * listeners share the device field: serial and firmware reads return strings straight away, while
 * the capture, scan, print and exchange actions only issue commands. The callback methods report
 * what comes back, and errors, as short toasts.
 */
package com.telvero.squirrel.bluetooth;

import app.util.ByteUtils;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.device2.DeviceController;
import app.format.FormatPlaceholder;

import com.innovatrics.iengine.ansiiso.AnsiIso;
import com.telvero.common.fp.HelperInterface;
import com.telvero.squirrel.R;

public class MainActivity extends AppCompatActivity implements HelperInterface {

    /**
     * Created in onCreate before any listener is attached, so every click handler can use it
     * without a null check.
     */
    public DeviceController device;
    public Button serialNoButton;
    public Button captureButton;
    public TextView serialNoText;
    public Button batteryStatusButton;
    public Button firmwareVersionButton;
    public Button printButton;
    public FormatPlaceholder helper;
    public Button writeSnButton;

    /**
     * Bytes sent by the print button; it ends with six newline characters, which are sent as they
     * are, before the appended carriage return.
     */
    public String addressText =  "Example Company\n" +
            "1 Sample Street\n" +
            "Sample Town-000000\n" +
            "\n\n\n\n\n\n";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_squirrel);
        device = new DeviceController(this);
        // Registering the activity as helper makes the controller's results and errors arrive in
        // the HelperInterface methods below.
        device.helper = this;

        helper = new FormatPlaceholder();
        captureButton = (Button) findViewById(R.id.capture);
        serialNoButton = (Button) findViewById(R.id.serialno);
        serialNoText = (TextView) findViewById(R.id.txserialno);
        batteryStatusButton = (Button) findViewById(R.id.batterystatus);
        firmwareVersionButton = (Button) findViewById(R.id.firmwareversion);
        printButton = (Button) findViewById(R.id.print);
        writeSnButton = (Button) findViewById(R.id.writeSN);


        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes 60 * 1000 = 60000 before selecting capture mode 1; the other buttons that
                // call setState pass 2 * 1000 = 2000.
                device.setState(60 * 1000);
                device.setCaptureMode(1);
            }
        });

        serialNoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String sno = device.readDeviceInfo();
                // readDeviceInfo can return null; in that case no toast is shown and the serial
                // label keeps its previous text.
                if (sno != null) {
                    Toast.makeText(getApplicationContext(), sno, Toast.LENGTH_SHORT).show();
                    serialNoText.setText("Serial No: " + sno);
                }
            }
        });

        batteryStatusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This button starts a scan after setState(2000); no battery value is read or
                // shown in this handler.
                device.setState(2 * 1000);
                device.startScan();

            }
        });

        firmwareVersionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                device.setState(2 * 1000);
                String fw = device.readFirmwareVersion();

                // If readFirmwareVersion returns null, string concatenation shows the text "null"
                // in the toast.
                Toast.makeText(getApplicationContext(), "firmware version  :" + fw, Toast.LENGTH_SHORT).show();
            }
        });

        printButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Copy the text and terminate it with a carriage return
                byte[] data;
                // One extra slot is allocated for the terminator, so text that encodes to N bytes
                // in the platform default charset gives an array of N + 1 bytes.
                data = new byte[(addressText.getBytes()).length + 1];

                int cnt = 0;
                for (int cl = 0; cl < (addressText.getBytes()).length; cl++, cnt++) {
                    data[cnt] = addressText.getBytes()[cl];

                }
                // After the loop cnt equals N, the index of that extra last slot, so the carriage
                // return always lands at the end.
                data[cnt] = 0x0D;

                device.checkFirmwareAndSend(data);
            }
        });

        writeSnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnsiIso isoO = new AnsiIso();
                // The challenge bytes go through ByteUtils.reverse, and the same array is then
                // passed to exchangeData after setState(2000).
                byte[] bsmResponse = isoO.getChallenge();
                device.setState(2 * 1000);
                ByteUtils.reverse(bsmResponse);
                device.exchangeData(bsmResponse);
            }
        });

    }

    @Override
    public void handlerFunction(byte[] iso, int width, int height, boolean decode, byte[] rawbytes, int rawW, int rawH) {
        // Only the raw byte length is reported; the ISO data, the dimensions and the decode flag
        // are ignored.
        showToast("iso length  :" + rawbytes.length);
    }

    @Override
    public void onDeviceInfo(int totalStorage, int freeStorage) {
        // Only totalStorage is shown; freeStorage is not used.
        showToast("info :" + totalStorage);
    }

    @Override
    public void mcuResponse(final String msg) {
        showToast("MCU Response:" + msg);
    }

    @Override
    public void onError(String error, int type) {
        String errorStr = "Response:" + error + "error code:" + type;
        showToast(errorStr);
    }

    @Override
    public void onProgress(String status, int flag) {
        // The flag is ignored and the status text is shown on its own.
        Toast.makeText(getApplicationContext(), status, Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds the toast with the application context on whichever thread calls it, without posting
     * to the UI thread first.
     */
    public final void showToast(final String toast) {
        Toast.makeText(getApplicationContext(), toast, Toast.LENGTH_SHORT).show();
    }
}
