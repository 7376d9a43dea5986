/*
 * Test screen for the native calls in RdsHashInterface, which it creates once in onCreate and
 * shares with both button handlers. Start-up signs a fixed string, shows the status in a toast,
 * then runs the hash generate and verify calls. One button reads raw bytes from external storage,
 * compresses them to JPEG 2000 and writes the result back. The other frames two text requests and
 * parses each frame straight back with the same key, printing hex and text.
 */
package com.telvero.rdserivejni;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class MainActivity extends Activity {

    public Button btDohash, btGetData;
    public String logTag = MainActivity.class.getSimpleName();
    public TextView tvInfo;

    public static byte[] readRawBytes() {
        // The array is sized from the file length before reading. A missing file has length 0, so
        // the result is an empty array. On open or read errors the still zero-filled array is
        // returned.
        File file = new File("/sdcard/EMVReports/jdoe.txt");
        byte[] bytes = new byte[(int) file.length()];

        BufferedInputStream bis;
        try {
            bis = new BufferedInputStream(new FileInputStream(file));
            bis.read(bytes, 0, bytes.length);
            bis.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bytes;
    }

    public RdsHashInterface mHashInterface;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rds_jni);

        mHashInterface = new RdsHashInterface();
        String buildString = "Jai Ganesha";
        // Rds_HashSign maps the native status to 0 on success and -1 otherwise, so the toast shows
        // one of those two values.
        int signResult = mHashInterface.Rds_HashSign(buildString.getBytes(), RdsHashInterface.RD_ENCODE);

        Toast.makeText(this, "Rds_HashSign :" + signResult, Toast.LENGTH_LONG).show();

        // generateDrtHash always returns -1 and verifyDrtHash returns the native verify result;
        // ret is not read further.
        int ret = mHashInterface.generateDrtHash(logTag.getBytes());
        ret = mHashInterface.verifyDrtHash(logTag.getBytes(), logTag.getBytes(), logTag.getBytes());

        btDohash = (Button) findViewById(R.id.btDohash);
        btGetData = (Button) findViewById(R.id.btGetData);
        tvInfo = (TextView) findViewById(R.id.info);
        btDohash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tvInfo.setText("");

                byte[] buffer = readRawBytes();

                // 81648 is 324 times 252, so the buffer length equals the width times the height
                // passed with it.
                byte[] jpeg2000Buffer = mHashInterface.CompressToJPEG2000(buffer, 81648, 324, 252);

                MainActivity.this.writeToFile(jpeg2000Buffer);
            }
        });
        btGetData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tvInfo.append("\nReq : sampleActivity");
                // Framing and parsing use the same key bytes, and the parse step receives the very
                // frame just built. The printed lines therefore show whether the round trip
                // restores the request text.
                byte[] frameBuffer = mHashInterface.generateFrame_BT_Request("sampleActivity".getBytes(), "001122334455".getBytes());
                tvInfo.append("\nEnc req : " + mHashInterface.byteArrayToHexString(frameBuffer));

                byte[] responseBuffer = mHashInterface.generateParse_BT_Response(frameBuffer, "001122334455".getBytes());
                tvInfo.append("\nnDec res : " + mHashInterface.byteArrayToHexString(responseBuffer));
                tvInfo.append("\nDec Data : " + new String(responseBuffer));

                tvInfo.append("\nReq : F/W version : v1.0.0");
                byte[] frameBuffer1 = mHashInterface.generateFrame_BT_Request("F/W version : v1.0.0".getBytes(), "001122334455".getBytes());
                tvInfo.append("\nEnc req : " + mHashInterface.byteArrayToHexString(frameBuffer1));
                byte[] responseBuffer1 = mHashInterface.generateParse_BT_Response(frameBuffer1, "001122334455".getBytes());
                tvInfo.append("\nnDec res : " + mHashInterface.byteArrayToHexString(responseBuffer1));
                tvInfo.append("\nDec Data : " + new String(responseBuffer1));
            }
        });
    }

    public void writeToFile(byte[] bytes) {
        try {
            // The name is fixed, so each press overwrites the previous output. The stream closes
            // in finally even when write throws, and a null array from compression makes write
            // throw, which the outer catch prints.
            File file1 = new File(Environment.getExternalStorageDirectory(), "imageDataa.jpg");
            if (!file1.exists()) {
                file1.createNewFile();
            }
            FileOutputStream fos = new FileOutputStream(file1);
            try {
                fos.write(bytes);
            } finally {
                fos.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
