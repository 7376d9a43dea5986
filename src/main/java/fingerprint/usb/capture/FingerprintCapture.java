/*
 * Drives a USB fingerprint sensor through the Morpho SDK: it obtains USB permission, opens the
 * first enumerated device, runs a capture on a background task and hands the result to a
 * HelperInterface listener, optionally wrapped in a finger image record header. The constructor
 * registers mUsbReceiver, whose permission grant calls connectDevice, which in turn calls
 * openDevice; a CaptureTask then fills templateData, template and jpegData according to
 * captureMode and, in onPostExecute, passes them to deliverTemplate. State is shared through
 * public fields, and the MorphoDevice is static, so every instance of this class uses, and can
 * close, the same device. Progress and errors reach the listener as a message plus a numeric code,
 * and the SDK's placement prompts arrive through update.
 */
package fingerprint.usb.capture;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;

import fingerprint.usb.support.CaptureTimer;
import fingerprint.iso.headers.IsoHeaderConstants;
import app.util.ByteUtils;

import com.telvero.common.fp.HelperInterface;
import com.telvero.rdserivejni.RdsHashInterface;
import com.morpho.android.usb.USBManager;
import com.morpho.morphosmart.sdk.CallbackMessage;
import com.morpho.morphosmart.sdk.Coder;
import com.morpho.morphosmart.sdk.CompressionAlgorithm;
import com.morpho.morphosmart.sdk.EnrollmentType;
import com.morpho.morphosmart.sdk.LatentDetection;
import com.morpho.morphosmart.sdk.MorphoDevice;
import com.morpho.morphosmart.sdk.MorphoImage;
import com.morpho.morphosmart.sdk.Template;
import com.morpho.morphosmart.sdk.TemplateFVPType;
import com.morpho.morphosmart.sdk.TemplateList;
import com.morpho.morphosmart.sdk.TemplateType;

import java.util.Observable;
import java.util.Observer;

@SuppressLint("NewApi")
public class FingerprintCapture implements Observer {
    /**
     * Kept so connectDevice can re-run USB manager initialisation; the constructor registers the
     * permission receiver on it.
     */
    public Context context = null;
    /**
     * Receives every outcome but is never assigned in this class, so it must be set before a
     * permission broadcast or capture result arrives.
     */
    public HelperInterface listener;
    public String deviceName = null;
    /**
     * Passed to initUsbDevicesNameEnum; connectDevice rejects a negative value, and openDevice
     * opens a device only when it is above zero.
     */
    public Integer deviceCount;
    /**
     * When true, onPostExecute treats even a successful capture as a failure; onPostExecute resets
     * it to false on its failure paths.
     */
    public boolean timedOut = false;
    /**
     * Selects what doInBackground captures and how deliverTemplate packages it: 0 the ISO template
     * only, 1 the compressed full image wrapped in a record header, 2 the wrapped compressed image
     * plus the ISO template; any other value reports success without capturing or delivering
     * anything.
     */
    public int captureMode = 0;
    public long timeout;// capture timeout, also used to schedule the timeout check
    /**
     * Return code of the last enumeration or open; both checks treat 0 as success.
     */
    public int lastResultCode = -1;
    /**
     * Return code of the last capture call; any non-zero value ends doInBackground with false.
     */
    public int captureResult = -1;
    /**
     * Set from templateList in modes 0 and 2; mode 1 leaves it unchanged, which is why
     * onPostExecute passes a constant quality in that mode.
     */
    public Template template = null;
    /**
     * Cleared before each capture; holds the ISO template bytes in modes 0 and 2 and the JPEG 2000
     * image in mode 1.
     */
    public byte[] templateData = null;
    /**
     * Cleared before each capture and filled only in mode 2, where deliverTemplate wraps it in the
     * record header.
     */
    public byte[] jpegData = null;
    public RdsHashInterface jpegCompressor;
    public CaptureTask captureTask;
    public boolean permissionGranted;
    /**
     * Static, so it is shared by all instances; disconnect and a failed openDevice set it to null,
     * and the constructor and connectDevice create a new one whenever they find it null.
     */
    public static MorphoDevice morphoDevice;
    /**
     * Created on the first capture and reused afterwards; results are always read from its last
     * entry.
     */
    public TemplateList templateList;
    public MorphoImage morphoImage;
    /**
     * Last placement prompt built by update; it starts as null and an unmapped code leaves the
     * previous text in place.
     */
    public String statusMessage;
    /**
     * The opened device's name split on hyphens; it is set only after a successful open.
     */
    public String[] deviceNameSplit;
    private static final String ACTION_USB_PERMISSION = "com.morpho.android.usb.USB_PERMISSION";
    /**
     * Broadcast for the permission action; the receiver also locks on it, so a grant and a denial
     * are handled one at a time.
     */
    public PendingIntent mPermissionIntent = null;
    /**
     * Set true only when openDevice succeeds; after a failed capture, doInBackground sets it from
     * whether the USB manager still holds permission, which lets onPostExecute tell a lost sensor
     * from a failed capture.
     */
    public boolean isFPConnected = false;
    /**
     * True from the start of doInBackground until onPostExecute runs.
     */
    public boolean isCapturing = false;
    /**
     * Started when doInBackground publishes true, and stopped when it publishes false or when the
     * task posts its result.
     */
    public CaptureTimer timeoutHandler = null;

    /**
     * Reacts only to the permission action: a grant sets permissionGranted and goes straight to
     * connectDevice, and a denial reports error 1202; any exception, including one from
     * connectDevice, is printed and swallowed.
     */
    public BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                if (FingerprintCapture.ACTION_USB_PERMISSION.equals(action))
                    synchronized (mPermissionIntent) {
                        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                            permissionGranted = true;
                            connectDevice();
                        } else {
                            listener.onError("User Deny USB Permission", 1202);
                        }
                    }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Initialises the USB manager with the permission action, builds the matching broadcast intent
     * and registers mUsbReceiver for it, so a later grant triggers connectDevice; a failure there
     * is only printed, and the device and timer are still created.
     */
    @SuppressLint("UseValueOf")
    public FingerprintCapture(Context context) {
        this.context = context;
        this.deviceCount = new Integer(0);
        this.isFPConnected = false;
        jpegCompressor = new RdsHashInterface();
        try {
            USBManager.getInstance().initialize(context, ACTION_USB_PERMISSION);
            mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(
                    ACTION_USB_PERMISSION), 0);
            IntentFilter permissionFilter = new IntentFilter(ACTION_USB_PERMISSION);
            context.registerReceiver(mUsbReceiver, permissionFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The static device outlives instances, so it is created only when no instance holds one
        // or the last one was released.
        if (morphoDevice == null) {
            morphoDevice = new MorphoDevice();
        }
        if (timeoutHandler == null) {
            timeoutHandler = new CaptureTimer(this);
        }
    }

    /**
     * Hands a capture result to listener.handlerFunction in the form captureMode asks for. Mode 0
     * forwards the arguments unchanged; modes 1 and 2 build a new array of 46 header bytes
     * followed by a payload, which is template in mode 1 and fullImageData in mode 2. The 46 is
     * the sum of the fields written, a 32-byte general header plus a 14-byte view header, so
     * changing the length of any IsoHeaderConstants array shifts every later field and the array
     * no longer fits.
     */
    public void deliverTemplate(byte[] fullImageData, int nbBytesTotal, int size, boolean found, byte[] template, int quality, int nfiqStatus) {
        // Reading byte 35 needs a template of at least 36 bytes; when called from onPostExecute,
        // an exception here is caught there and reported as error 1201.
        if (template != null) {
            String isText = "iso data present :" + template.length + " quality :" + quality + " NFIQ :" + nfiqStatus + "iso bytes 35 field:" + template[35];
            listener.onProgress(isText, 0);
        }

        // When onPostExecute calls this in mode 0, fullImageData is null and the listener receives
        // it as is.
        if (captureMode == 0) {//if capture mode set as 0 (fp template return iso data)
            listener.handlerFunction(fullImageData, nbBytesTotal, size, found, template, quality, nfiqStatus);
        } else if (captureMode == 1) {//if capture mode set as 1 (compressed image wrapped in a finger image record)
            // Example: a 20,000-byte compressed image gives a 20,046-byte record.
            byte[] rawEnrolledTemplate = new byte[template.length + 46];
            int fillPosInCapturedTemplate = 0;
            // Each copy loop advances the shared write position in its update clause and steps
            // index in its body, so it writes exactly the array's length.
            for (int index = 0; index < IsoHeaderConstants.formatIdentifier.length; fillPosInCapturedTemplate++) {
                rawEnrolledTemplate[fillPosInCapturedTemplate] = IsoHeaderConstants.formatIdentifier[index];
                index++;
            }

            for (int index = 0; index < IsoHeaderConstants.versionIdentifier.length; fillPosInCapturedTemplate++) {
                rawEnrolledTemplate[fillPosInCapturedTemplate] = IsoHeaderConstants.versionIdentifier[index];
                index++;
            }

            for (int index = 0; index < IsoHeaderConstants.headerReservedA.length; fillPosInCapturedTemplate++) {
                rawEnrolledTemplate[fillPosInCapturedTemplate] = IsoHeaderConstants.headerReservedA[index];
                index++;
            }


            // The record's total length, header included, as four bytes.
            byte byteRandom[] = ByteUtils.intToBytes(template.length + 46);
            for (byte subMustHeader : byteRandom) {
                rawEnrolledTemplate[fillPosInCapturedTemplate] = subMustHeader;
                fillPosInCapturedTemplate++;
            }

            for (int index = 0; index < IsoHeaderConstants.captureDeviceId.length; fillPosInCapturedTemplate++) {
                rawEnrolledTemplate[fillPosInCapturedTemplate] = IsoHeaderConstants.captureDeviceId[index];
                index++;
            }

            for (int index = 0; index < IsoHeaderConstants.imageAcquisitionLevel.length; fillPosInCapturedTemplate++) {
                rawEnrolledTemplate[fillPosInCapturedTemplate] = IsoHeaderConstants.imageAcquisitionLevel[index];
                index++;
            }

            rawEnrolledTemplate[fillPosInCapturedTemplate] = 1;
            fillPosInCapturedTemplate++;
            rawEnrolledTemplate[fillPosInCapturedTemplate] = 1;
            fillPosInCapturedTemplate++;

            // The resolution is written four times in a row (scan and image, horizontal and
            // vertical), giving eight bytes.
            for (int index = 0; index < IsoHeaderConstants.resolution.length; fillPosInCapturedTemplate++) {
                rawEnrolledTemplate[fillPosInCapturedTemplate] = IsoHeaderConstants.resolution[index];
                index++;
            }

            for (int index = 0; index < IsoHeaderConstants.resolution.length; fillPosInCapturedTemplate++) {
                rawEnrolledTemplate[fillPosInCapturedTemplate] = IsoHeaderConstants.resolution[index];
                index++;
            }

            for (int index = 0; index < IsoHeaderConstants.resolution.length; fillPosInCapturedTemplate++) {
                rawEnrolledTemplate[fillPosInCapturedTemplate] = IsoHeaderConstants.resolution[index];
                index++;
            }

            for (int index = 0; index < IsoHeaderConstants.resolution.length; fillPosInCapturedTemplate++) {
                rawEnrolledTemplate[fillPosInCapturedTemplate] = IsoHeaderConstants.resolution[index];
                index++;
            }

            // After these two bytes the write position is 30, and headerReservedC brings the
            // general header to exactly 32 bytes, where the view header begins.
            rawEnrolledTemplate[fillPosInCapturedTemplate] = 8;
            fillPosInCapturedTemplate++;
            rawEnrolledTemplate[fillPosInCapturedTemplate] = 4;
            fillPosInCapturedTemplate++;

            for (int index = 0; index < IsoHeaderConstants.headerReservedC.length; fillPosInCapturedTemplate++) {
                rawEnrolledTemplate[fillPosInCapturedTemplate] = IsoHeaderConstants.headerReservedC[index];
                index++;
            }

            // The finger view's length, 14 plus the template length, as four bytes.
            byte captureMeta[] = ByteUtils.intToBytes(14 + template.length);
            for (byte captureMetaData : captureMeta) {
                rawEnrolledTemplate[fillPosInCapturedTemplate] = captureMetaData;
                fillPosInCapturedTemplate++;
            }

            // These five bytes, together with the four-byte view length, width, height and the
            // trailing zero, make up the 14 counted in that length (4 + 5 + 2 + 2 + 1).
            rawEnrolledTemplate[fillPosInCapturedTemplate] = 0;
            fillPosInCapturedTemplate++;
            rawEnrolledTemplate[fillPosInCapturedTemplate] = 1;
            fillPosInCapturedTemplate++;
            rawEnrolledTemplate[fillPosInCapturedTemplate] = 1;
            fillPosInCapturedTemplate++;
            rawEnrolledTemplate[fillPosInCapturedTemplate] = 80;
            fillPosInCapturedTemplate++;
            rawEnrolledTemplate[fillPosInCapturedTemplate] = 0;
            fillPosInCapturedTemplate++;

            for (int index = 0; index < IsoHeaderConstants.imageWidth.length; fillPosInCapturedTemplate++) {
                rawEnrolledTemplate[fillPosInCapturedTemplate] = IsoHeaderConstants.imageWidth[index];
                index++;
            }

            for (int index = 0; index < IsoHeaderConstants.imageHeight.length; fillPosInCapturedTemplate++) {
                rawEnrolledTemplate[fillPosInCapturedTemplate] = IsoHeaderConstants.imageHeight[index];
                index++;
            }

            // This zero is the last header byte, at offset 45; the payload starts at offset 46.
            rawEnrolledTemplate[fillPosInCapturedTemplate] = 0;
            fillPosInCapturedTemplate++;
            // Copies the payload to the end; the array was sized so that this loop fills it
            // exactly.
            for (int index = 0; index < template.length; fillPosInCapturedTemplate++) {
                rawEnrolledTemplate[fillPosInCapturedTemplate] = template[index];
                index++;
            }

            // The wrapped record replaces the template argument, while fullImageData still passes
            // through unchanged.
            listener.handlerFunction(fullImageData, nbBytesTotal, size, found, rawEnrolledTemplate, quality, nfiqStatus);
        } else if (captureMode == 2) { //if capture mode set as 2 (wrapped compressed image together with iso data)
            // Same 46-byte layout around fullImageData. Example: 15,000 image bytes give a
            // 15,046-byte array whose total length field holds 15,046 and whose view length holds
            // 15,014.
            byte[] wsqData = new byte[46 + fullImageData.length];
            int fillPosInWsqTemplate = 0;
            for (int index = 0; index < IsoHeaderConstants.formatIdentifier.length; fillPosInWsqTemplate++) {
                wsqData[fillPosInWsqTemplate] = IsoHeaderConstants.formatIdentifier[index];
                index++;
            }

            for (int index = 0; index < IsoHeaderConstants.versionIdentifier.length; fillPosInWsqTemplate++) {
                wsqData[fillPosInWsqTemplate] = IsoHeaderConstants.versionIdentifier[index];
                index++;
            }

            for (int index = 0; index < IsoHeaderConstants.headerReservedA.length; fillPosInWsqTemplate++) {
                wsqData[fillPosInWsqTemplate] = IsoHeaderConstants.headerReservedA[index];
                index++;
            }


            // The same total-length field as in mode 1, computed from the image length instead of
            // the template length.
            byte[] byteSubMust = ByteUtils.intToBytes(46 + fullImageData.length);
            for (byte subByteMsg : byteSubMust) {
                wsqData[fillPosInWsqTemplate] = subByteMsg;
                fillPosInWsqTemplate++;
            }

            for (int index = 0; index < IsoHeaderConstants.captureDeviceId.length; fillPosInWsqTemplate++) {
                wsqData[fillPosInWsqTemplate] = IsoHeaderConstants.captureDeviceId[index];
                index++;
            }

            for (int index = 0; index < IsoHeaderConstants.imageAcquisitionLevel.length; fillPosInWsqTemplate++) {
                wsqData[fillPosInWsqTemplate] = IsoHeaderConstants.imageAcquisitionLevel[index];
                index++;
            }
            wsqData[fillPosInWsqTemplate] = 1;
            fillPosInWsqTemplate++;
            wsqData[fillPosInWsqTemplate] = 1;
            fillPosInWsqTemplate++;
            for (int index = 0; index < IsoHeaderConstants.resolution.length; fillPosInWsqTemplate++) {
                wsqData[fillPosInWsqTemplate] = IsoHeaderConstants.resolution[index];
                index++;
            }

            for (int index = 0; index < IsoHeaderConstants.resolution.length; fillPosInWsqTemplate++) {
                wsqData[fillPosInWsqTemplate] = IsoHeaderConstants.resolution[index];
                index++;
            }

            for (int index = 0; index < IsoHeaderConstants.resolution.length; fillPosInWsqTemplate++) {
                wsqData[fillPosInWsqTemplate] = IsoHeaderConstants.resolution[index];
                index++;
            }

            for (int index = 0; index < IsoHeaderConstants.resolution.length; fillPosInWsqTemplate++) {
                wsqData[fillPosInWsqTemplate] = IsoHeaderConstants.resolution[index];
                index++;
            }
            wsqData[fillPosInWsqTemplate] = 8;
            fillPosInWsqTemplate++;
            wsqData[fillPosInWsqTemplate] = 4;
            fillPosInWsqTemplate++;

            for (int index = 0; index < IsoHeaderConstants.headerReservedC.length; fillPosInWsqTemplate++) {
                wsqData[fillPosInWsqTemplate] = IsoHeaderConstants.headerReservedC[index];
                index++;
            }

            byte[] byteSubMustB = ByteUtils.intToBytes(14 + fullImageData.length);
            for (byte aSubMustB : byteSubMustB) {
                wsqData[fillPosInWsqTemplate] = aSubMustB;
                fillPosInWsqTemplate++;
            }

            wsqData[fillPosInWsqTemplate] = 0;
            fillPosInWsqTemplate++;
            wsqData[fillPosInWsqTemplate] = 1;
            fillPosInWsqTemplate++;
            wsqData[fillPosInWsqTemplate] = 1;
            fillPosInWsqTemplate++;
            wsqData[fillPosInWsqTemplate] = 80;
            fillPosInWsqTemplate++;
            wsqData[fillPosInWsqTemplate] = 0;
            fillPosInWsqTemplate++;

            for (int index = 0; index < IsoHeaderConstants.imageWidth.length; fillPosInWsqTemplate++) {
                wsqData[fillPosInWsqTemplate] = IsoHeaderConstants.imageWidth[index];
                index++;
            }
            for (int index = 0; index < IsoHeaderConstants.imageHeight.length; fillPosInWsqTemplate++) {
                wsqData[fillPosInWsqTemplate] = IsoHeaderConstants.imageHeight[index];
                index++;
            }
            wsqData[fillPosInWsqTemplate] = 0;
            fillPosInWsqTemplate++;
            for (int index = 0; index < fullImageData.length; fillPosInWsqTemplate++) {
                wsqData[fillPosInWsqTemplate] = fullImageData[index];
                index++;
            }
            // The wrapped image goes out in the fullImageData position, with the raw ISO template
            // alongside it.
            listener.handlerFunction(wsqData, nbBytesTotal, size, found, template, quality, nfiqStatus);
        }
    }

    /**
     * Called by the receiver after a grant. Without permission it re-runs USB manager
     * initialisation and returns without reporting an error, leaving the next grant broadcast to
     * call it again; with permission it enumerates devices and opens one through openDevice.
     */
    @SuppressLint("UseValueOf")
    public void connectDevice() {
        if (morphoDevice == null) {
            morphoDevice = new MorphoDevice();
        }
        if (!USBManager.getInstance().isDevicesHasPermission()) {
            USBManager.getInstance().initialize(context, ACTION_USB_PERMISSION);
            return;
        }
        // Enumeration here only screens out a negative deviceCount; openDevice enumerates again
        // and checks both the return code and the count.
        lastResultCode = morphoDevice.initUsbDevicesNameEnum(deviceCount);
        if (lastResultCode == 0 && deviceCount < 0) {
            listener.onError("Device Not Connected", 1200);
            return;
        }
        if (USBManager.getInstance().isDevicesHasPermission()) {
            try {
                openDevice();
            } catch (Exception e) {
                e.printStackTrace();
                isFPConnected = false;
                listener.onError("Device Not Connected", 1200);
            }
        }
    }

    /**
     * Stops any live acquisition before closing, then drops the static device so the next connect
     * creates a new one; the success message is sent only if a device had been open, while
     * isFPConnected is cleared in every case.
     */
    public void disconnect() {
        if (morphoDevice != null) {
            morphoDevice.cancelLiveAcquisition();
            morphoDevice.closeDevice();
            morphoDevice = null;
            if (isFPConnected) {
                listener.onProgress("Device Disconnected Success", 2203);
            }
        }
        isFPConnected = false;
    }

    /**
     * Re-enumerates, then opens only the first device (index 0) when the count is above zero; each
     * failure path clears isFPConnected and reports 1200, and only full success sets it and
     * reports 2200.
     */
    public final void openDevice() {
        try {
            this.lastResultCode = morphoDevice.initUsbDevicesNameEnum(this.deviceCount);
            if (this.lastResultCode != 0) {
                isFPConnected = false;
                listener.onError("Device Not Connected", 1200);
                return;
            }
            if (this.deviceCount > 0) {
                this.deviceName = morphoDevice.getUsbDeviceName(0);
                this.lastResultCode = morphoDevice.openUsbDevice(deviceName, 0);
                if (lastResultCode != 0) {
                    isFPConnected = false;
                    listener.onError("Device Not Connected", 1200);
                    return;
                }
                isFPConnected = true;
                // A name without a hyphen yields a single-element array.
                this.deviceNameSplit = this.deviceName.split("-");
                listener.onProgress("Device Conntected Success", 2200);
            } else {
                isFPConnected = false;
                listener.onError("Device Not Connected", 1200);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Dropping the device after an exception makes connectDevice or the constructor build
            // a fresh MorphoDevice next time.
            morphoDevice = null;
            isFPConnected = false;
            listener.onError("Device Not Connected", 1200);
        }
    }

    /**
     * One capture per execution: doInBackground runs the SDK capture off the main thread,
     * onProgressUpdate starts or stops the timeout timer on the main thread, and onPostExecute
     * reports the outcome and calls deliverTemplate.
     */
    public class CaptureTask extends AsyncTask<Void, Boolean, Boolean> {

        public CaptureTask() {
        }

        @Override
        public void onPostExecute(Boolean result) {
            isCapturing = false;
            // The timer is stopped before the result is examined, whether the capture succeeded or
            // not.
            FingerprintCapture.this.timeoutHandler.stopTimer();
            try {
                // A set timedOut flag overrides a true result: a late success is reported as
                // timeout (1203) when the device is still marked connected, or as not connected
                // (1200) when it is not.
                if (result && !timedOut) {
                    listener.onProgress("Finger Print Capture Success", 2201);
                    if (FingerprintCapture.this.captureMode == 1) {
                        // Mode 1 fetches no Template, so the quality passed is the constant 80 and
                        // fullImageData is null; the compressed image travels as the template
                        // argument.
                        FingerprintCapture.this.deliverTemplate(null, 0, 0, true, FingerprintCapture.this.templateData, 80, 0);
                    } else if (FingerprintCapture.this.captureMode == 0) {
                        FingerprintCapture.this.deliverTemplate(null, 0, 0, true, FingerprintCapture.this.templateData, FingerprintCapture.this.template.getTemplateQuality(), 0);
                    } else if (FingerprintCapture.this.captureMode == 2) {
                        // The compressed image goes in as fullImageData, which deliverTemplate
                        // wraps, and the ISO bytes go in as template.
                        FingerprintCapture.this.deliverTemplate(FingerprintCapture.this.jpegData, 0, 0, true, FingerprintCapture.this.templateData, FingerprintCapture.this.template.getTemplateQuality(), 0);
                    }
                } else {
                    // After a failed capture, doInBackground has set isFPConnected from USB
                    // permission, so false here means the sensor was lost.
                    if (!isFPConnected) {
                        // stop the acquisition and close the device, keeping the device instance
                        if (morphoDevice != null) {
                            morphoDevice.cancelLiveAcquisition();
                            morphoDevice.closeDevice();
                        }
                        isFPConnected = false;
                        listener.onError("Device Not Connected", 1200);
                        timedOut = false;
                    } else {
                        // On timeout the device is left open and only the error is reported.
                        if (timedOut) {
                            listener.onError("Capture Timeout", 1203);
                        } else {
                            // Any other failure closes the device, so it must be opened again
                            // before the next capture.
                            isFPConnected = false;
                            if (morphoDevice != null) {
                                morphoDevice.cancelLiveAcquisition();
                                morphoDevice.closeDevice();
                            }
                            isFPConnected = false;
                            listener.onError("Capture Failed", 1201);
                        }
                        // The timeout flag is reset here and on the disconnected branch, so the
                        // next capture starts without it.
                        timedOut = false;
                    }
                }
            } catch (Exception e) {
                // Exceptions from the listener or deliverTemplate end up here and are reported as
                // 1201.
                e.printStackTrace();
                listener.onError("Capture Failed", 1201);
            }
        }

        @Override
        public void onProgressUpdate(Boolean... values) {
            if (!values[0]) {
                FingerprintCapture.this.timeoutHandler.stopTimer();
            } else {
                FingerprintCapture.this.timeoutHandler.startTimer(FingerprintCapture.this.timeout);
            }

        }

        @Override
        public Boolean doInBackground(Void... params) {
            try {
                // Set first so the flag covers the whole capture, including list and image setup.
                isCapturing = true;

                if (FingerprintCapture.this.templateList == null) {
                    FingerprintCapture.this.templateList = new TemplateList();
                }
                if (FingerprintCapture.this.morphoImage == null) {
                    FingerprintCapture.this.morphoImage = new MorphoImage();
                }
                // Clearing both results means a mode that sets only one of them delivers null for
                // the other, rather than data from an earlier capture.
                FingerprintCapture.this.templateData = null;
                FingerprintCapture.this.jpegData = null;
                // Starts the timer on the main thread before the capture call.
                publishProgress(new Boolean[]{true});
                if (FingerprintCapture.this.captureMode == 1) {
                    FingerprintCapture.this.templateList.setActivateFullImageRetrieving(true);
                    // The long timeout is narrowed to int for the SDK; this object is passed as
                    // the last argument, and as an Observer it can receive the SDK's
                    // CallbackMessages in update.
                    FingerprintCapture.this.captureResult = FingerprintCapture.morphoDevice.capture((int) FingerprintCapture.this.timeout, 20, 0, 1, TemplateType.MORPHO_PK_ISO_FMR, TemplateFVPType.MORPHO_PK_FVP, 255, EnrollmentType.ONE_ACQUISITIONS, LatentDetection.LATENT_DETECT_DISABLE, Coder.MORPHO_DEFAULT_CODER, 0x12, CompressionAlgorithm.MORPHO_NO_COMPRESS, 0, FingerprintCapture.this.templateList, 2, FingerprintCapture.this);
                    // On failure the timer is stopped and isFPConnected records whether USB
                    // permission is still held, which onPostExecute uses to choose between 1200
                    // and 1201.
                    if (FingerprintCapture.this.captureResult != 0) {
                        publishProgress(new Boolean[]{false});
                        FingerprintCapture.this.isFPConnected = USBManager.getInstance().isDevicesHasPermission();
                        return false;
                    }

                    // Takes the last entry of the reused list.
                    int posOfFullImage = FingerprintCapture.this.templateList.getNbTemplate() - 1;
                    FingerprintCapture.this.morphoImage = FingerprintCapture.this.templateList.getImage(posOfFullImage);
                    byte[] rawData = FingerprintCapture.this.morphoImage.getImage();
                    int imageRows = FingerprintCapture.this.morphoImage.getMorphoImageHeader().getNbRow();
                    int imageColumns = FingerprintCapture.this.morphoImage.getMorphoImageHeader().getNbColumn();
                    // Compresses the raw image to JPEG 2000 from its bytes and its row and column
                    // counts; in this mode the result is stored in templateData.
                    FingerprintCapture.this.templateData = FingerprintCapture.this.jpegCompressor.CompressToJPEG2000(rawData, rawData.length, imageRows, imageColumns);
                } else if (FingerprintCapture.this.captureMode == 0) {
                    FingerprintCapture.this.captureResult = FingerprintCapture.morphoDevice.capture((int) FingerprintCapture.this.timeout, 20, 0, 1, TemplateType.MORPHO_PK_ISO_FMR, TemplateFVPType.MORPHO_PK_FVP, 255, EnrollmentType.ONE_ACQUISITIONS, LatentDetection.LATENT_DETECT_DISABLE, Coder.MORPHO_DEFAULT_CODER, 0x12, CompressionAlgorithm.MORPHO_NO_COMPRESS, 0, FingerprintCapture.this.templateList, 2, FingerprintCapture.this);
                    if (FingerprintCapture.this.captureResult != 0) {
                        publishProgress(new Boolean[]{false});
                        FingerprintCapture.this.isFPConnected = USBManager.getInstance().isDevicesHasPermission();
                        return false;
                    }

                    int posOfTemplateList = FingerprintCapture.this.templateList.getNbTemplate() - 1;
                    FingerprintCapture.this.template = FingerprintCapture.this.templateList.getTemplate(posOfTemplateList);
                    FingerprintCapture.this.templateData = FingerprintCapture.this.template.getData();
                } else if (FingerprintCapture.this.captureMode == 2) {
                    FingerprintCapture.this.templateList.setActivateFullImageRetrieving(true);
                    FingerprintCapture.this.captureResult = FingerprintCapture.morphoDevice.capture((int) FingerprintCapture.this.timeout, 20, 0, 1, TemplateType.MORPHO_PK_ISO_FMR, TemplateFVPType.MORPHO_PK_FVP, 255, EnrollmentType.ONE_ACQUISITIONS, LatentDetection.LATENT_DETECT_DISABLE, Coder.MORPHO_DEFAULT_CODER, 0x12, CompressionAlgorithm.MORPHO_NO_COMPRESS, 0, FingerprintCapture.this.templateList, 2, FingerprintCapture.this);
                    if (FingerprintCapture.this.captureResult != 0) {
                        publishProgress(new Boolean[]{false});
                        FingerprintCapture.this.isFPConnected = USBManager.getInstance().isDevicesHasPermission();
                        return false;
                    }

                    int posOfTemplateList = FingerprintCapture.this.templateList.getNbTemplate() - 1;
                    FingerprintCapture.this.template = FingerprintCapture.this.templateList.getTemplate(posOfTemplateList);
                    // The template and the image are read at the same index.
                    FingerprintCapture.this.morphoImage = FingerprintCapture.this.templateList.getImage(posOfTemplateList);
                    FingerprintCapture.this.templateData = FingerprintCapture.this.template.getData();
                    byte[] rawData = FingerprintCapture.this.morphoImage.getImage();
                    int imageRows = FingerprintCapture.this.morphoImage.getMorphoImageHeader().getNbRow();
                    int imageColumns = FingerprintCapture.this.morphoImage.getMorphoImageHeader().getNbColumn();
                    FingerprintCapture.this.jpegData = FingerprintCapture.this.jpegCompressor.CompressToJPEG2000(rawData, rawData.length, imageRows, imageColumns);
                }
            } catch (Exception e) {
                // Any exception ends the task with false and leaves isFPConnected unchanged, so
                // onPostExecute reports 1201, or 1203 if timedOut is set; the timer is stopped
                // there.
                e.printStackTrace();
                return false;
            }
            return true;
        }
    }

    /**
     * Handles SDK callbacks. Only message type 1 is used: its payload is an Integer code mapped to
     * a prompt and forwarded with code 2202. A code without a mapping, such as 6, resends the
     * previous prompt, or null before the first one.
     */
    @Override
    public void update(Observable arg0, Object arg1) {
        try {
            CallbackMessage message = (CallbackMessage) arg1;
            if (message.getMessageType() == 1) {
                int debugInfo = (Integer) message.getMessage();
                if (debugInfo == 0) {
                    statusMessage = "Put the finger";
                } else if (debugInfo == 1) {
                    statusMessage = "Move finger up";
                } else if (debugInfo == 2) {
                    statusMessage = "Move finger down";
                } else if (debugInfo == 3) {
                    statusMessage = "Move finger left";
                } else if (debugInfo == 4) {
                    statusMessage = "Move finger right";
                } else if (debugInfo == 5) {
                    statusMessage = "Press harder";
                } else if (debugInfo == 7) {
                    statusMessage = "Remove the finger and put again";
                }
                listener.onProgress(statusMessage, 2202);
            }
        } catch (Exception e) {
            // A payload that is not a CallbackMessage, or a type-1 message without an Integer,
            // raises a cast exception, which is only printed.
            e.printStackTrace();
        }
    }
}
