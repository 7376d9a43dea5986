/*
 * Each command code picks one BtFrameSender call in doInBackground. Codes 100, 200, 300, 800 and
 * 1000 send a fixed terminal command with sendCommand, 500 and 700 send one with this.data, and
 * 900 streams this.data through sendPayload. When the link is not connected, the run only calls
 * connect and returns null, so onPostExecute reports through the helper's onError whatever the
 * static error fields already hold. Non-null results go to target.onResponse, with a message
 * chosen by the capturing flag or by the command code.
 */
package app.device2;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.nio.ByteBuffer;

import app.bluetooth.BluetoothConnection;
import app.bluetooth.TerminalProtocol;
import app.format.IsoHeaderConstants;

/**
 * Runs one device command off the UI thread and hands the result to the target, which must be a
 * DeviceController because onPostExecute casts it. Failures are not returned; they are left in
 * IsoHeaderConstants.errorMessage and errorCode for onPostExecute to report.
 */
public class CaptureTask extends AsyncTask<Void, String, byte[]> {

    /**
     * This is the dispatch code read by both doInBackground and onPostExecute. A value outside the
     * switch leaves the reply null.
     */
    public int command;
    public ProgressDialog progressDialog;
    public CaptureTarget target;
    /**
     * Set in doInBackground for 500, 700, 800 and 900 just before sending. onPostExecute then
     * reports any non-null result as "Success" and clears the flag.
     */
    public boolean capturing = false;
    public BtFrameSender sender;
    /**
     * The payload sent by commands 500, 700 and 900; the other commands send no data.
     */
    public byte[] data;
    /**
     * Checked for null and for connection state before every send. The same object is the link
     * used inside sender.
     */
    public BluetoothConnection bluetooth;

    /**
     * The sender is created here from the given protocol and connection, so sends and the
     * connection checks in doInBackground use the same BluetoothConnection.
     */
    public CaptureTask(ProgressDialog progressdialog, BluetoothConnection bluetoothinterface, TerminalProtocol PCTerminalCommand, CaptureTarget capturecallback, int i, byte[] data) {
        this.sender = new BtFrameSender(PCTerminalCommand, bluetoothinterface);
        this.bluetooth = bluetoothinterface;
        this.progressDialog = progressdialog;
        this.target = capturecallback;
        this.command = i;
        this.data = data;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Every command case follows one pattern. A null connection sets code 109, and an unconnected
     * one is only asked to connect, so the method returns null without sending. Any exception,
     * including one thrown by connect, sets code 133. Only a connected link sends, and the method
     * returns the reply, or null from a failed send.
     */
    @Override
    public byte[] doInBackground(Void... avoid) {
        byte[] reply = null;
        switch (this.command) {
            case 100:
                try {
                    if (this.bluetooth != null) {
                        if (this.bluetooth.isConnected()) {
                            // Sends command byte 4 with reply id 2 and no payload. The other
                            // sendCommand cases differ only in these bytes: 200 uses 7 and 3, 300
                            // uses 2 and 4, 800 uses 9 and 7, and 1000 uses -3 and 9.
                            reply = this.sender.sendCommand((byte) 4, null, (byte) 2);
                            break;
                        } else {
                            // Nothing is sent in this run, and reply stays null.
                            this.bluetooth.connect();
                            break;
                        }
                    }
                    // Reached only when bluetooth is null, because both inner branches break.
                    IsoHeaderConstants.errorMessage = "BluetoothInterface is null";
                    IsoHeaderConstants.errorCode = 109;
                    break;
                } catch (Exception e) {
                    IsoHeaderConstants.errorMessage = "Exception occured in capture :" + e;
                    IsoHeaderConstants.errorCode = 133;
                    break;
                }
            case 200:
                try {
                    if (this.bluetooth != null) {
                        if (this.bluetooth.isConnected()) {
                            reply = this.sender.sendCommand((byte) 7, null, (byte) 3);
                            break;
                        } else {
                            this.bluetooth.connect();
                            break;
                        }
                    }
                    IsoHeaderConstants.errorMessage = "BluetoothInterface is null";
                    IsoHeaderConstants.errorCode = 109;
                    break;
                } catch (Exception e2) {
                    IsoHeaderConstants.errorMessage = "Exception occured in capture :" + e2;
                    IsoHeaderConstants.errorCode = 133;
                    break;
                }
            case 300:
                try {
                    if (this.bluetooth != null) {
                        if (this.bluetooth.isConnected()) {
                            reply = this.sender.sendCommand((byte) 2, null, (byte) 4);
                            break;
                        } else {
                            this.bluetooth.connect();
                            break;
                        }
                    }
                    IsoHeaderConstants.errorMessage = "BluetoothInterface is null";
                    IsoHeaderConstants.errorCode = 109;
                    break;
                } catch (Exception e22) {
                    IsoHeaderConstants.errorMessage = "Exception occured in capture :" + e22;
                    IsoHeaderConstants.errorCode = 133;
                    break;
                }
            // Command 400 sends nothing and returns null, so onPostExecute reports it through
            // onError.
            case 400:
                break;
            case 500:
                try {
                    if (this.bluetooth != null) {
                        if (this.bluetooth.isConnected()) {
                            // capturing is set before the send, so if sendCommand returns null the
                            // flag stays true. onPostExecute then takes its null branch, which
                            // does not clear the flag.
                            this.capturing = true;
                            reply = this.sender.sendCommand((byte) 3, this.data, (byte) 5);
                            break;
                        } else {
                            this.bluetooth.connect();
                            break;
                        }
                    }
                    IsoHeaderConstants.errorMessage = "BluetoothInterface is null";
                    IsoHeaderConstants.errorCode = 109;
                    break;
                } catch (Exception e222) {
                    IsoHeaderConstants.errorMessage = "Exception occured in capture :" + e222;
                    IsoHeaderConstants.errorCode = 133;
                    break;
                }

            case 700:
                try {
                    if (this.bluetooth != null) {
                        if (this.bluetooth.isConnected()) {
                            this.capturing = true;
                            reply = this.sender.sendCommand((byte) 8, this.data, (byte) 6);
                            break;
                        } else {
                            this.bluetooth.connect();
                            break;
                        }
                    }
                    IsoHeaderConstants.errorMessage = "BluetoothInterface is null";
                    IsoHeaderConstants.errorCode = 109;
                    break;
                } catch (Exception e2222) {
                    IsoHeaderConstants.errorMessage = "Exception occured in capture :" + e2222;
                    IsoHeaderConstants.errorCode = 133;
                    break;
                }

            case 800:
                try {
                    if (this.bluetooth != null) {
                        if (this.bluetooth.isConnected()) {
                            this.capturing = true;
                            reply = this.sender.sendCommand((byte) 9, null, (byte) 7);
                            break;
                        } else {
                            this.bluetooth.connect();
                            break;
                        }
                    }
                    IsoHeaderConstants.errorMessage = "BluetoothInterface is null";
                    IsoHeaderConstants.errorCode = 109;
                    break;
                } catch (Exception e22222) {
                    IsoHeaderConstants.errorMessage = "Exception occured in capture :" + e22222;
                    IsoHeaderConstants.errorCode = 133;
                    break;
                }
            case 900:
                byte[] binaryData = this.data;
                try {
                    if (this.bluetooth != null) {
                        if (this.bluetooth.isConnected()) {
                            this.capturing = true;
                            // sendPayload sends this.data in 1024-byte blocks with its own status
                            // checks and resends. Its result is the reply to the last block.
                            reply = this.sender.sendPayload(binaryData);
                            break;
                        } else {
                            this.bluetooth.connect();
                            break;
                        }
                    }
                    IsoHeaderConstants.errorMessage = "BluetoothInterface is null";
                    IsoHeaderConstants.errorCode = 109;
                    break;
                } catch (Exception e222222) {
                    IsoHeaderConstants.errorMessage = "Exception occured in capture :" + e222222;
                    IsoHeaderConstants.errorCode = 133;
                    break;
                }
            case 1000:
                try {
                    if (this.bluetooth != null) {
                        if (this.bluetooth.isConnected()) {
                            // (byte) -3 is the byte 0xFD.
                            reply = this.sender.sendCommand((byte) -3, null, (byte) 9);
                            break;
                        } else {
                            this.bluetooth.connect();
                            break;
                        }
                    }
                    IsoHeaderConstants.errorMessage = "BluetoothInterface is null";
                    IsoHeaderConstants.errorCode = 109;
                    break;
                } catch (Exception e2222222) {
                    IsoHeaderConstants.errorMessage = "Exception occured in capture :" + e2222222;
                    IsoHeaderConstants.errorCode = 133;
                    break;
                }
        }
        return reply;
    }

    /**
     * Runs after doInBackground. The dialog is dismissed first, so it closes on success and on
     * failure alike. Any exception in this method goes to onError with code 133.
     */
    @Override
    public void onPostExecute(byte[] receivedData) {
        super.onPostExecute(receivedData);
        try {
            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
            // A null reply means failure. The message and code come from the static fields set by
            // BtFrameSender or doInBackground, or are left over from earlier if neither set them.
            if (receivedData == null) {
                ((DeviceController) this.target).helper.onError(IsoHeaderConstants.errorMessage, IsoHeaderConstants.errorCode);
            } else if (this.capturing) {
                // Results of every command that set capturing get the plain "Success" message.
                this.capturing = false;
                this.target.onResponse("Success", receivedData, this.command);
            } else {
                switch (this.command) {
                    case 7:
                        this.target.onResponse("Capture Success", receivedData, this.command);
                        break;
                    case 100:
                        // A reply longer than four bytes counts as capture data. A reply of four
                        // bytes is read as a status whose int becomes the error code, so {0,0,0,5}
                        // reports "Capture TimeOut" with code 5. A shorter reply makes getInt
                        // throw, and the catch reports code 133.
                        if (receivedData.length > 4) {
                            this.target.onResponse("Capture Success", receivedData, this.command);
                            break;
                        } else {
                            ((DeviceController) this.target).helper.onError("Capture TimeOut", ByteBuffer.wrap(receivedData).getInt());
                            break;
                        }
                    case 200:
                        this.target.onResponse("Capture Success", receivedData, this.command);
                        break;
                    case 300:
                        this.target.onResponse("Capture Success", receivedData, this.command);
                        break;
                    case 400:
                    case 700:
                        this.target.onResponse("Capture Success", receivedData, this.command);
                        break;
                    case 900:
                        this.target.onResponse("Software Updated Successfully", receivedData, this.command);
                        break;
                    case 1000:
                        this.target.onResponse("Initiate Firmware Success", receivedData, this.command);
                        break;
                }
            }
        } catch (Exception e) {
            ((DeviceController) this.target).helper.onError("Exception occured in capture :" + e, 133);
        }
    }
}
