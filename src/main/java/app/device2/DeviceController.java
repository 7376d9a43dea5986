/*
 * Drives a Bluetooth fingerprint device. Commands go out in one of two ways: synchronously through
 * commandSender, or asynchronously through runTask, which hands a command code and payload to a
 * CaptureTask with this object as its target. Replies come back in onResponse. Depending on the
 * reply, it starts a firmware transfer, turns a large image buffer into quality, template and
 * optionally compressed image data, or reports a short reply as text. handleCapture then packs the
 * capture result according to captureMode and passes it to helper. Each device call first checks
 * bluetoothLink; when the link is not connected, it calls reconnect and gives up instead of
 * retrying.
 */
package app.device2;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.innovatrics.iengine.ansiiso.AnsiIso;
import com.telvero.common.fp.HelperInterface;
import com.telvero.rdserivejni.RdsHashInterface;

import app.bluetooth.BluetoothConnection;
import app.bluetooth.TerminalProtocol;
import app.format.IsoHeaderConstants;
import app.image.RawImage;
import app.util.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class DeviceController implements CaptureTarget {
    /**
     * Selects the capture output. 0 passes the raw image with the ISO template. 1 sends only a
     * compressed image wrapped in a record header. Any other value sends both the wrapped
     * compressed image and the template.
     */
    public int captureMode = 0;
    /**
     * Copied into transport.portIndex by setState. The constructor hands its value at that moment
     * (0) to BluetoothConnection, and later changes do not reach that copy because an int is
     * passed by value.
     */
    public int connectionState;
    /**
     * Filled by readDeviceInfo with the decoded reply. firmwareVersion is filled by
     * readFirmwareVersion and stays empty until then, which makes checkFirmwareAndSend report
     * unsupported firmware.
     */
    public String firmwareInfo = "";
    public String firmwareVersion = "";
    /**
     * File whose whole content is sent with code 900 once the device accepts a code 1000 reply;
     * when null, null data is sent instead.
     */
    public String firmwarePath = "";
    public BluetoothConnection bluetoothLink;
    public Context context;
    public ProgressDialog progressDialog;
    public TerminalProtocol transport;
    public RdsHashInterface rdsHash;
    /**
     * Not assigned by the constructor, so it must be set before any call that can report progress,
     * errors or responses.
     */
    public HelperInterface helper;
    public BtFrameSender commandSender;

    /**
     * Order matters: transport wraps bluetoothLink, and commandSender needs both, so the link is
     * created first.
     */
    public DeviceController(Context context) {
        this.context=context;
        this.bluetoothLink = new BluetoothConnection( this.connectionState,this);
        this.transport=new TerminalProtocol(this.bluetoothLink);

        this.rdsHash=new RdsHashInterface();
        commandSender=new BtFrameSender(this.transport,bluetoothLink);
        progressDialog=new ProgressDialog(context);
    }

    /**
     * Stores the mode before starting the code 100 task, so the capture reply handled later in
     * onResponse is packed with this mode. When not connected, only a reconnect is started and no
     * task runs.
     */
    public void setCaptureMode(int CaptureMode) {
        this.captureMode = CaptureMode;
        if (this.bluetoothLink.isConnected()) {
            runTask(this.bluetoothLink, this.transport, 100, null);
            return;
        }
        reconnect();
    }

    @Override
    public void onResponse(String s, byte[] buf, int response) {
        // Code 1000 is checked first. A first reply byte of 0 goes ahead with the firmware file;
        // anything else is read as the text of an error code.
        if (response == 1000) {
            if (buf[0] == 0) {
                try {
                    byte[] fctBuf = null;
                    if (this.firmwarePath != null) {
                        // Reads the whole file into memory in 4096-byte chunks until read returns
                        // -1.
                        File fct = new File(this.firmwarePath);
                        InputStream cats = new FileInputStream(fct);
                        ByteArrayOutputStream cis = new ByteArrayOutputStream();
                        byte[] kis = new byte[4096];
                        while (true) {
                            int ch = cats.read(kis);
                            if (ch == -1) {
                                break;
                            }
                            cis.write(kis, 0, ch);
                        }
                        cis.flush();
                        cats.close();
                        fctBuf = cis.toByteArray();
                    }
                    // Without a connection the file is read but not sent; reconnect is started and
                    // the transfer is dropped.
                    if (this.bluetoothLink != null) {
                        if (this.bluetoothLink.isConnected()) {
                            runTask(this.bluetoothLink, this.transport, 900, fctBuf);
                            return;
                        }
                        reconnect();
                        return;
                    }
                    this.helper.onError("Bluetooth interface is null", 139);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }
            try {
                // The reply is decoded as UTF-8 digits. Only UnsupportedEncodingException is
                // caught, so non-numeric text throws NumberFormatException to the caller.
                this.helper.onError("Initiate firmware failed", Integer.parseInt(new String(buf, "UTF-8")));
                return;
            } catch (UnsupportedEncodingException e2) {
                e2.printStackTrace();
                return;
            }
        }
        // Any reply longer than 24 bytes, whatever its code, is treated as an image, so a code 900
        // reply of that size also takes this path rather than the update message below.
        if (buf.length > 24) {
            try {
                AnsiIso ansiIso = new AnsiIso();
                // The library's challenge goes to the device through exchangeData (command 8), and
                // the device's answer is fed to InitWithChallenge before any image call. A null
                // answer stops the capture with code 144.
                byte[] xchallenge = exchangeData(ansiIso.getChallenge());
                if (xchallenge == null) {
                    this.helper.onError("Ansi challenge is null ", 144);
                    return;
                }
                ansiIso.InitWithChallenge(xchallenge, xchallenge.length);
                // The buffer is read as rows of 256 bytes; for example, 92160 bytes give 256 by
                // 360. Integer division drops any partial last row.
                RawImage rawImage = new RawImage(256, buf.length / 256, buf);
                int quality = ansiIso.getImageQuality(rawImage);
                byte[] rawBmp = ansiIso.isoCreateTemplate(rawImage);
                int length = rawBmp.length;
                // All three branches pass 360 and 256 as imageWidth and resolution whatever the
                // buffer size, and pass 0 as NFIQ.
                if (this.captureMode == 1) {
                    // Mode 1 passes no image and puts the JPEG 2000 data in the template slot;
                    // handleCapture wraps that slot in a header.
                    handleCapture(null, 360, 256, true, this.rdsHash.CompressToJPEG2000(buf, buf.length, 360, 256), quality, 0);
                    return;
                } else if (this.captureMode == 0) {
                    handleCapture(buf, 360, 256, true, rawBmp, quality, 0);
                    return;
                } else {
                    handleCapture(this.rdsHash.CompressToJPEG2000(buf, buf.length, 360, 256), 360, 256, true, rawBmp, quality, 0);
                    return;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                ex.getMessage();
                ex.getMessage();
                // Any exception, including a failed compression or template build, is reported
                // with code 133 instead of being thrown.
                this.helper.onError("Exception occured in capture :" + ex, 133);
                return;
            }
        } else if (response == 900) {
            this.helper.mcuResponse("Software Updated Successfully");
        } else {
            // Short replies that are neither code 1000 nor a code 900 reply of 24 bytes or fewer
            // go to reportResponse.
            byte[] pk = buf;
            reportResponse(pk);
        }
    }

    /**
     * Packs a capture for helper.handlerFunction according to captureMode; a null template ends
     * with error 138 and nothing is delivered. Mode 0 forwards its arguments unchanged, mode 1
     * wraps template, and other modes wrap imageWsq, which must then be non-null.
     */
    public final void handleCapture(byte[] imageWsq, int imageWidth, int resolution, boolean FingerType, byte[] template, int Quality, int NFIQ) {
        if (template != null) {
            // Reads template[35], so a template shorter than 36 bytes throws here before any
            // mode is handled.
            this.helper.onProgress("iso data present :" + template.length + " quality :" + Quality + " NFIQ :" + NFIQ + "iso bytes 35 field:" + template[35], 0);
            int mode = this.captureMode;
            if (mode != 0) {
                if (mode != 1) {
                    // Wrap the compressed image in an ISO record header
                    byte[] iso = new byte[(imageWsq.length + 46)];
                    int count = 0;
                    int i = 0;
                    while (i < IsoHeaderConstants.magic.length) {
                        iso[count] = IsoHeaderConstants.magic[i];
                        i++;
                        count++;
                    }
                    int i2 = 0;
                    while (i2 < IsoHeaderConstants.formatVersion.length) {
                        iso[count] = IsoHeaderConstants.formatVersion[i2];
                        i2++;
                        count++;
                    }
                    int i3 = 0;
                    while (i3 < IsoHeaderConstants.reservedA.length) {
                        iso[count] = IsoHeaderConstants.reservedA[i3];
                        i3++;
                        count++;
                    }
                    // Total record length, payload plus 46, in the byte form produced by
                    // ByteUtils.intToBytes.
                    for (byte b : ByteUtils.intToBytes(imageWsq.length + 46)) {
                        iso[count] = b;
                        count++;
                    }
                    int i4 = 0;
                    while (i4 < IsoHeaderConstants.captureDeviceId.length) {
                        iso[count] = IsoHeaderConstants.captureDeviceId[i4];
                        i4++;
                        count++;
                    }
                    int i5 = 0;
                    while (i5 < IsoHeaderConstants.imageAcquisitionLevel.length) {
                        iso[count] = IsoHeaderConstants.imageAcquisitionLevel[i5];
                        i5++;
                        count++;
                    }
                    iso[count] = 1;
                    int count2 = count + 1;
                    iso[count2] = 1;
                    int count3 = count2 + 1;
                    int i6 = 0;
                    // The resolution is copied four times in a row (scan and image, horizontal and
                    // vertical). Each copy adds resolution.length bytes to the offset, so changing
                    // that array shifts every later field.
                    while (i6 < IsoHeaderConstants.resolution.length) {
                        iso[count3] = IsoHeaderConstants.resolution[i6];
                        i6++;
                        count3++;
                    }
                    int i7 = 0;
                    while (i7 < IsoHeaderConstants.resolution.length) {
                        iso[count3] = IsoHeaderConstants.resolution[i7];
                        i7++;
                        count3++;
                    }
                    int i8 = 0;
                    while (i8 < IsoHeaderConstants.resolution.length) {
                        iso[count3] = IsoHeaderConstants.resolution[i8];
                        i8++;
                        count3++;
                    }
                    int i9 = 0;
                    while (i9 < IsoHeaderConstants.resolution.length) {
                        iso[count3] = IsoHeaderConstants.resolution[i9];
                        i9++;
                        count3++;
                    }
                    iso[count3] = 8;
                    int count4 = count3 + 1;
                    iso[count4] = 4;
                    int count5 = count4 + 1;
                    int i10 = 0;
                    while (i10 < IsoHeaderConstants.reservedC.length) {
                        iso[count5] = IsoHeaderConstants.reservedC[i10];
                        i10++;
                        count5++;
                    }
                    // A second length, payload plus 14, follows reservedC; its byte width also
                    // comes from intToBytes.
                    for (byte b2 : ByteUtils.intToBytes(imageWsq.length + 14)) {
                        iso[count5] = b2;
                        count5++;
                    }
                    iso[count5] = 0;
                    int count6 = count5 + 1;
                    iso[count6] = 1;
                    int count7 = count6 + 1;
                    iso[count7] = 1;
                    int count8 = count7 + 1;
                    iso[count8] = 75;
                    int count9 = count8 + 1;
                    iso[count9] = 0;
                    count9++;
                    int i11 = 0;
                    while (i11 < IsoHeaderConstants.imageWidth.length) {
                        iso[count9] = IsoHeaderConstants.imageWidth[i11];
                        i11++;
                        count9++;
                    }
                    int i12 = 0;
                    while (i12 < IsoHeaderConstants.imageHeight.length) {
                        iso[count9] = IsoHeaderConstants.imageHeight[i12];
                        i12++;
                        count9++;
                    }
                    // The payload starts one byte after count9, so the zero written at count9 is
                    // the last header byte.
                    int count10 = count9 + 1;
                    iso[count9] = 0;
                    int length = imageWsq.length;
                    int i13 = 0;
                    int j = i13;
                    // i13 and j always hold the same value, so this copies imageWsq in order from
                    // index 0.
                    while (i13 < length) {
                        iso[count10] = imageWsq[j];
                        count10++;
                        i13++;
                        j++;
                    }
                    this.helper.onProgress("Capture success", 2201);
                    // Here the wrapped record replaces imageWsq, and template is passed unchanged.
                    this.helper.handlerFunction(iso, imageWidth, resolution, FingerType, template, Quality, NFIQ);
                    return;
                }
                // Wrap the compressed image passed as template in an ISO record header
                byte[] iso2 = new byte[(template.length + 46)];
                int count11 = 0;
                int i14 = 0;
                while (i14 < IsoHeaderConstants.magic.length) {
                    iso2[count11] = IsoHeaderConstants.magic[i14];
                    i14++;
                    count11++;
                }
                int i15 = 0;
                while (i15 < IsoHeaderConstants.formatVersion.length) {
                    iso2[count11] = IsoHeaderConstants.formatVersion[i15];
                    i15++;
                    count11++;
                }
                int i16 = 0;
                while (i16 < IsoHeaderConstants.reservedA.length) {
                    iso2[count11] = IsoHeaderConstants.reservedA[i16];
                    i16++;
                    count11++;
                }
                for (byte b3 : ByteUtils.intToBytes(template.length + 46)) {
                    iso2[count11] = b3;
                    count11++;
                }
                int i17 = 0;
                while (i17 < IsoHeaderConstants.captureDeviceId.length) {
                    iso2[count11] = IsoHeaderConstants.captureDeviceId[i17];
                    i17++;
                    count11++;
                }
                int i18 = 0;
                while (i18 < IsoHeaderConstants.imageAcquisitionLevel.length) {
                    iso2[count11] = IsoHeaderConstants.imageAcquisitionLevel[i18];
                    i18++;
                    count11++;
                }
                iso2[count11] = 1;
                int count12 = count11 + 1;
                iso2[count12] = 1;
                int count13 = count12 + 1;
                int i19 = 0;
                while (i19 < IsoHeaderConstants.resolution.length) {
                    iso2[count13] = IsoHeaderConstants.resolution[i19];
                    i19++;
                    count13++;
                }
                int i20 = 0;
                while (i20 < IsoHeaderConstants.resolution.length) {
                    iso2[count13] = IsoHeaderConstants.resolution[i20];
                    i20++;
                    count13++;
                }
                int i21 = 0;
                while (i21 < IsoHeaderConstants.resolution.length) {
                    iso2[count13] = IsoHeaderConstants.resolution[i21];
                    i21++;
                    count13++;
                }
                int i22 = 0;
                while (i22 < IsoHeaderConstants.resolution.length) {
                    iso2[count13] = IsoHeaderConstants.resolution[i22];
                    i22++;
                    count13++;
                }
                iso2[count13] = 8;
                int count14 = count13 + 1;
                iso2[count14] = 4;
                int count15 = count14 + 1;
                int i23 = 0;
                while (i23 < IsoHeaderConstants.reservedC.length) {
                    iso2[count15] = IsoHeaderConstants.reservedC[i23];
                    i23++;
                    count15++;
                }
                for (byte b4 : ByteUtils.intToBytes(template.length + 14)) {
                    iso2[count15] = b4;
                    count15++;
                }
                iso2[count15] = 0;
                int count16 = count15 + 1;
                iso2[count16] = 1;
                int count17 = count16 + 1;
                iso2[count17] = 1;
                int count18 = count17 + 1;
                iso2[count18] = 75;
                int count19 = count18 + 1;
                iso2[count19] = 0;
                count19++;
                int i24 = 0;
                while (i24 < IsoHeaderConstants.imageWidth.length) {
                    iso2[count19] = IsoHeaderConstants.imageWidth[i24];
                    i24++;
                    count19++;
                }
                int i25 = 0;
                while (i25 < IsoHeaderConstants.imageHeight.length) {
                    iso2[count19] = IsoHeaderConstants.imageHeight[i25];
                    i25++;
                    count19++;
                }
                int count20 = count19 + 1;
                iso2[count19] = 0;
                int length2 = template.length;
                int i26 = 0;
                int j2 = i26;
                while (i26 < length2) {
                    iso2[count20] = template[j2];
                    count20++;
                    i26++;
                    j2++;
                }
                this.helper.onProgress("Capture success", 2201);
                // imageWsq is passed as given (null when called from onResponse), and the wrapped
                // record replaces the template.
                this.helper.handlerFunction(imageWsq, imageWidth, resolution, FingerType, iso2, Quality, NFIQ);
                return;
            }
            // Mode 0 forwards both buffers without a header.
            this.helper.onProgress("Capture success", 2201);
            this.helper.handlerFunction(imageWsq, imageWidth, resolution, FingerType, template, Quality, NFIQ);
            return;
        }
        this.helper.onError("Iso Buffer is null", 138);
    }

    /**
     * Starts the code 200 task when connected; any reply is handled later, not returned here.
     */
    public void startScan() {
        if (this.bluetoothLink == null) {
            this.helper.onError("Bluetooth interface is null", 139);
        } else if (this.bluetoothLink.isConnected()) {
            runTask(this.bluetoothLink, this.transport, 200, null);
        } else {
            reconnect();
        }
    }

    /**
     * Sends playdate as command 8 and waits for the reply synchronously. Returns null after
     * reporting 139 on a null link or a null reply. It also returns null, with no error, when it
     * has only started a reconnect, so callers must check for null.
     */
    public byte[] exchangeData(byte[] playdate) {
        if (this.bluetoothLink == null) {
            this.helper.onError("Bluetooth interface is null", 139);
        } else if (this.bluetoothLink.isConnected()) {
            byte[] ret = this.commandSender.sendCommand((byte) 8, playdate, (byte) 6);
            if (ret != null) {
                return ret;
            }
            this.helper.onError("Bluetooth interface is null", 139);
        } else {
            reconnect();
        }
        return null;
    }

    public String readFirmwareVersion() {
        if (this.bluetoothLink == null) {
            this.helper.onError("Bluetooth interface is null", 139);
        } else if (this.bluetoothLink.isConnected()) {
            // The reply is turned into a hex string and back to bytes, then decoded with the
            // platform default charset. The result is kept in firmwareVersion for
            // checkFirmwareAndSend and readDeviceInfo.
            byte[] version = this.commandSender.sendCommand((byte) 2, null, (byte) 4);
            if (version != null) {
                this.firmwareVersion = new String(ByteUtils.hexToBytes(ByteUtils.bytesToHex(version).replace(" ", "")));
                return this.firmwareVersion;
            }
            this.helper.onError("Bluetooth interface is null", 139);
        } else {
            reconnect();
        }
        return null;
    }

    /**
     * Runs three device steps in order: command 17, then the data with tag 18, then captureFlags
     * with tag 17. Only a first reply byte of 0 lets the next step run, and the final step must
     * answer 1. Each failure reports the error code parsed from that step's reply, or the code the
     * sender left when there is no reply. Always returns null.
     */
    public byte[] switchToPrinterMode(byte[] data) {
        if (this.bluetoothLink == null) {
            this.helper.onError("Bluetooth interface is null", 139);
        } else if (this.bluetoothLink.isConnected()) {
            byte[] reply = this.commandSender.sendCommand((byte) 17, null, (byte) 16);
            if (reply == null || reply[0] != 0) {
                reportPrinterModeFailure(reply);
            } else if ((reply = this.commandSender.sendWithAck(data, (byte) 18)) == null || reply[0] != 0) {
                reportPrinterModeFailure(reply);
            } else if ((reply = this.commandSender.sendWithAck(IsoHeaderConstants.captureFlags, (byte) 17)) != null && reply[0] == 1) {
                // On success, the constant terminator goes through reportResponse, so helper
                // receives it as an MCU response.
                reportResponse(IsoHeaderConstants.terminator);
            } else {
                reportPrinterModeFailure(reply);
            }
        } else {
            reconnect();
        }
        return null;
    }

    /**
     * Reports a failed printer-mode step with the error code parsed from its reply, or the code the
     * sender left when there is no reply.
     */
    public final void reportPrinterModeFailure(byte[] reply) {
        try {
            // A null reply means no answer arrived, so IsoHeaderConstants.errorCode is used.
            // Otherwise the reply text must be decimal digits, or parseInt throws, which is not
            // caught here.
            this.helper.onError("Switch to printer mode failed", reply == null ? IsoHeaderConstants.errorCode : Integer.parseInt(new String(reply, "UTF-8")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the code 500 task with fwData. checkFirmwareAndSend uses this for versions at or
     * below its thresholds.
     */
    public void uploadData(byte[] fwData) {
        if (this.bluetoothLink == null) {
            this.helper.onError("Bluetooth interface is null", 139);
        } else if (this.bluetoothLink.isConnected()) {
            runTask(this.bluetoothLink, this.transport, 500, fwData);
        } else {
            reconnect();
        }
    }

    /**
     * Depends on firmwareVersion set by an earlier readFirmwareVersion; with the default empty
     * string it reports 146. Strings containing FW_VER are tested before V2, so a string with both
     * takes the first branch.
     */
    public void checkFirmwareAndSend(byte[] buffer) {
        if (this.firmwareVersion.contains("FW_VER")) {
            int v = this.firmwareVersion.length();
            // Drops the first 7 characters and all dots, then compares the rest as an integer. For
            // a version such as FW_VER 1.8.0 this gives 180, above 172, so printer mode is used;
            // FW_VER 1.7.2 gives 172 and uploads instead. Any other leftover character makes
            // parseInt throw.
            if (Integer.parseInt(this.firmwareVersion.substring(7, v).replace(".", "")) > 172) {
                switchToPrinterMode(buffer);
            } else {
                uploadData(buffer);
            }
        } else if (this.firmwareVersion.contains("V2")) {
            int v2 = this.firmwareVersion.length();
            // Same rule with 3 characters dropped: V2_4.0.2 gives 402, above 401, so printer mode
            // is used.
            if (Integer.parseInt(this.firmwareVersion.substring(3, v2).replace(".", "")) > 401) {
                switchToPrinterMode(buffer);
            } else {
                uploadData(buffer);
            }
        } else {
            this.helper.onError("UnSupported Firmware", 146);
        }
    }

    public String readDeviceInfo() {
        if (this.bluetoothLink == null) {
            this.helper.onError("Bluetooth interface is null", 139);
        } else if (this.bluetoothLink.isConnected()) {
            // Needs a reply longer than 4 bytes; a shorter or null reply is reported as 139.
            byte[] data = this.commandSender.sendCommand((byte) 3, null, (byte) 1);
            if (data == null) {
                this.helper.onError("Bluetooth interface is null", 139);
            } else if (data.length > 4) {
                // readFirmwareVersion keeps the version it reads in firmwareVersion.
                if (readFirmwareVersion() != null && !this.firmwareVersion.isEmpty()) {
                    // The reply is decoded the same way as the version, and the second |-separated
                    // field is returned: A|B|C yields B. A reply with no | makes dummy[1] throw.
                    // When the version read fails, null is returned with no error beyond what
                    // readFirmwareVersion reported.
                    byte[] deviceInfoBytes = ByteUtils.hexToBytes(ByteUtils.bytesToHex(data).replace(" ", ""));
                    this.firmwareInfo = new String(deviceInfoBytes);
                    String[] dummy = this.firmwareInfo.split("\\|");
                    String firmWare = dummy[1];
                    return firmWare;
                }
            } else {
                this.helper.onError("Bluetooth interface is null", 139);
            }
        } else {
            reconnect();
        }
        return null;
    }

    /**
     * Starts a connection when the adapter is on; otherwise it disconnects and reports 112.
     * Callers return right after this, so the request that led here is not repeated once
     * connected.
     */
    public void reconnect() {
        if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            this.bluetoothLink.connect();
            return;
        }
        this.bluetoothLink.disconnect();
        this.helper.onError("bluetooth disabled", 112);
    }

    /**
     * Each call builds a new CaptureTask that shares progressDialog, passes this object as the
     * target, and runs with no arguments.
     */
    public final void runTask(final BluetoothConnection btLink, final TerminalProtocol terminal, final int commandCode, final byte[] data) {
        new CaptureTask(progressDialog, btLink, terminal, this, commandCode, data).execute(new Void[0]);
    }

    /**
     * Replies under 5 bytes are read as one hexadecimal number and reported in decimal; hex text
     * 0102 gives 258. Longer replies are reported as text decoded with the platform default
     * charset.
     */
    public final void reportResponse(byte[] buf) {
        if (buf.length < 5) {
            this.helper.mcuResponse(String.valueOf(Integer.parseInt(ByteUtils.bytesToHex(buf).replace(" ", ""), 16)));
            return;
        }
        this.helper.mcuResponse(new String(ByteUtils.hexToBytes(ByteUtils.bytesToHex(buf).replace(" ", ""))));
    }

    /**
     * The long is narrowed to int for both connectionState and transport.portIndex; values outside
     * int range wrap.
     */
    public void setState(long state) {
        this.connectionState = (int) state;
        this.transport.portIndex = (int) state;
    }
}
