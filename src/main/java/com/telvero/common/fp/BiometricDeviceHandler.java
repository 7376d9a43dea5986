/*
 * Puts four kinds of fingerprint reader behind one object. The device id given to the constructor
 * decides which one of four driver objects (mMorphoSmart, mMantra_Mfs, mDigitalPersonaPTAPI,
 * mSquirrel) is created, and that driver is given this object as its listener. Every public method
 * then branches on UniqueBiometricDeviceID and interfaceType and forwards the call to that driver.
 * Driver callbacks come back through the HelperInterface methods here, which drop prints below
 * minQuality, reshape the result according to the capture type, and pass it on to
 * _ObjHelperInterface. The expected order is: construct (usually through getInstance), InitDevice,
 * then optionally setCaptureTimeout, setQuality and setResourceID, then StartCapture, and finally
 * onStop or unInitDevice.
 */
package com.telvero.common.fp;

import app.util.ByteUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.widget.ImageView;

import app.device.FingerprintDevice;
import app.capture.CaptureTask;
import app.device2.DeviceController;

import com.mantra.mfs100.MFS100;

import java.util.HashMap;

/**
 * <h1>BiometricDeviceHandler</h1>
 * <p>
 * BiometricDeviceHandler is a Common layer of all the type device. Common
 * function will be passed and wrapper function will be created here to
 * redirect to device specific.
 * </p>
 *
 */
public class BiometricDeviceHandler implements HelperInterface {

    /**
     * hold USBInterface instance
     */
    public static final int USBInterface = 1;

    /**
     * hold BluetoothInterface instance
     */
    public static final int BluetoothInterface = 2;
    /**
     * hold Mantra MFS instance
     */
    public app.capture.FingerprintCapture mMantra_Mfs;

    /**
     * hold UniqueBiometricDeviceID instance
     */
    public int UniqueBiometricDeviceID = -1;

    /**
     * hold Morpho_USB instance
     */
    public fingerprint.usb.capture.FingerprintCapture mMorphoSmart;

    /**
     * hold mDigitalPersonaPTAPI instance
     */
    public app.capture2.FingerprintCapture mDigitalPersonaPTAPI;
    /**
     * hold interface type
     */
    public int interfaceType = -1;
    /**
     * hold _ObjHelperInterface instance
     */
    public HelperInterface _ObjHelperInterface;


    /**
     * Leaves UniqueBiometricDeviceID and interfaceType at -1 and every driver field, mContext and
     * _ObjHelperInterface null until they are assigned directly.
     */
    public BiometricDeviceHandler() {
    }

    /**
     * The context, ids and helper are stored first, because InitDevice and the callback methods
     * read them later. On a new object every driver field is null, so only the branch that matches
     * the id creates a driver. Pointing that driver's listener, callback or helper at this object
     * sends its results through minQuality and type before they reach the helper. An id that
     * matches none of the four leaves all drivers null.
     */
    public BiometricDeviceHandler(Context mContext,
                                  HelperInterface mHelperObj, int mDeviceUniqueID, int mInterfaceType) {
        this.mContext = mContext;
        this.UniqueBiometricDeviceID = mDeviceUniqueID;
        this.interfaceType = mInterfaceType;
        _ObjHelperInterface = mHelperObj;
        if (mDeviceUniqueID == FingerprintDevice.MORPHO_DEVICE.code) {
            if (mMorphoSmart == null)
                mMorphoSmart = new fingerprint.usb.capture.FingerprintCapture(mContext);
            mMorphoSmart.listener = this;
        } else if (mDeviceUniqueID == FingerprintDevice.MANTRA_MFS.code) {
            if (mMantra_Mfs == null)
                mMantra_Mfs = new app.capture.FingerprintCapture(mContext);
            mMantra_Mfs.listener = this;
        } else if (mDeviceUniqueID == FingerprintDevice.DIGITAL_PERSONA_PTAPI.code) {
            if (mDigitalPersonaPTAPI == null)
                mDigitalPersonaPTAPI = new app.capture2.FingerprintCapture(mContext);
            mDigitalPersonaPTAPI.callback = this;
        } else if (mDeviceUniqueID == FingerprintDevice.SQUIRREL.code) {
            if (mSquirrel == null)
                mSquirrel = new DeviceController(mContext);
            mSquirrel.helper = this;
        }
    }

    /**
     * Creates the shared handler on the first call only. Later calls ignore all their arguments
     * and return the existing handler, even when the device id or helper differs;
     * setHelperInterfaceObject is the way to swap the helper afterwards.
     */
    public static BiometricDeviceHandler getInstance(Context mContext,
                                                     HelperInterface mHelperObj, int mDeviceUniqueID, int mInterfaceType) {
        if (instance == null) {
            instance = new BiometricDeviceHandler(mContext, mHelperObj, mDeviceUniqueID,
                    mInterfaceType);
        }
        return instance;
    }

    /**
     * This method is Init function of Device
     */

    public void InitDevice()
    {
        // Each reader connects only over its own interface: USB for the first three ids and
        // Bluetooth for SQUIRREL. Any other interfaceType makes the call do nothing.
        if (UniqueBiometricDeviceID == FingerprintDevice.MORPHO_DEVICE.code) {

            if (interfaceType == USBInterface) {
                if (mMorphoSmart == null)
                    mMorphoSmart = new fingerprint.usb.capture.FingerprintCapture(mContext);
                mMorphoSmart.connectDevice();
            }
        } else if (UniqueBiometricDeviceID == FingerprintDevice.MANTRA_MFS.code) {

            if (interfaceType == USBInterface) {
                if (mMantra_Mfs == null)
                    mMantra_Mfs = new app.capture.FingerprintCapture(mContext);
                // The MFS100 object is built once, with the driver object as its callback target,
                // and is reused by later InitDevice calls.
                if (mMantra_Mfs.device == null)
                    mMantra_Mfs.device = new MFS100(mMantra_Mfs);
                // The connect works in two stages. While deviceAttached is false, this call only
                // scans the USB list and hands the context to the MFS100 object; it never calls
                // Init, so connected keeps its old value. Init runs only on a call made once
                // deviceAttached is true, and this method never sets that flag.
                if (!mMantra_Mfs.deviceAttached) {
                    // look for a supported reader among the attached USB devices
                    boolean found = false;
                    // The first lookup of the device list guards against an empty list. The size
                    // check that follows repeats that guard on the second lookup.
                    if (!mMantra_Mfs.manager.getDeviceList().isEmpty()) {
                        HashMap<String, UsbDevice> deviceList = mMantra_Mfs.manager.getDeviceList();
                        if (deviceList.size() != 0) {
                            for (UsbDevice device : deviceList.values()) {
                                // productId and vendorId are written to the driver for every
                                // device examined. After a successful scan they hold the matching
                                // device's ids; after a failed scan they hold the last device's
                                // ids.
                                mMantra_Mfs.productId = device.getProductId();
                                int vendorId = device.getVendorId();
                                mMantra_Mfs.vendorId = vendorId;
                                // A device is accepted only when its vendor id is one of the two
                                // listed values and its product id is one of the two listed
                                // values, in any pairing. For example, vendor 11279 with product
                                // 4101 matches, while vendor 1204 with product 1 is skipped.
                                if (vendorId != 1204 && vendorId != 11279)
                                    continue;
                                int productId = mMantra_Mfs.productId;
                                if (productId != 4101 && productId != 34323)
                                    continue;
                                found = true;
                                break;
                            }
                        }
                    }
                    // When no device matches, the error goes to the driver's listener, which the
                    // constructor set to this object, so it reaches the helper through onError
                    // with code 1200.
                    if (found) {
                        mMantra_Mfs.device.SetApplicationContext(mMantra_Mfs.context);
                    } else {
                        HelperInterface listener = mMantra_Mfs.listener;
                        if (listener != null)
                            listener.onError("Device Not Connected", 1200);
                    }
                } else {
                    try {
                        // Init returns 0 on success. Any other value is turned into text by
                        // GetErrorMsg and reported with code 1200, and connected is cleared so
                        // that StartCapture refuses to capture.
                        int ret = mMantra_Mfs.device.Init();
                        if (ret != 0) {
                            mMantra_Mfs.reportError(mMantra_Mfs.device.GetErrorMsg(ret), 1200);
                            mMantra_Mfs.connected = false;
                        } else {
                            HelperInterface listener = mMantra_Mfs.listener;
                            if (listener != null)
                                listener.onProgress("Device Conntected Success", 2200);
                            mMantra_Mfs.connected = true;
                        }
                    } catch (Exception e) {
                        // An exception from Init is reported as code 1205 instead of 1200, and it
                        // also leaves connected false.
                        e.printStackTrace();
                        HelperInterface listener = mMantra_Mfs.listener;
                        if (listener != null)
                            listener.onError("Init failed", 1205);
                        mMantra_Mfs.connected = false;
                    }
                }
            }
        } else if (UniqueBiometricDeviceID == FingerprintDevice.DIGITAL_PERSONA_PTAPI.code) {
            if (interfaceType == USBInterface) {
                if (mDigitalPersonaPTAPI == null)
                    mDigitalPersonaPTAPI = new app.capture2.FingerprintCapture(
                            mContext);
                mDigitalPersonaPTAPI.connectDevice();
            }
        } else if (UniqueBiometricDeviceID == FingerprintDevice.SQUIRREL.code) {
            if (interfaceType == BluetoothInterface) {
                if (mSquirrel == null)
                    mSquirrel = new DeviceController(mContext);
                mSquirrel.reconnect();
            }
        }
    }

    /**
     * Holds the capture mode recorded by StartCapture, which handlerFunction reads to decide which
     * buffers reach the helper: 0 sends only the template, 1 sends the template in the image slot,
     * and 2 sends everything.
     */
    public int type = 0;
    /**
     * With the default of 0, any print whose quality is zero or more passes the check in
     * handlerFunction.
     */
    public int minQuality = 0;

    public void SetType(int t) {
        this.type = t;
    }

    /**
     * This method is StartCapture function of Device
     * <p/>
     * Purpose is to call the start capture with capture mode
     *
     * @param captureMode
     */
    public void StartCapture(int captureMode) {
        // The type is recorded before any connection check, so a capture that is refused still
        // changes how later callbacks are shaped.
        SetType(captureMode);
        if (UniqueBiometricDeviceID == FingerprintDevice.MORPHO_DEVICE.code) {

            if (interfaceType == USBInterface) {

                try {
                    // The capture runs on a new CaptureTask for each call. Its result arrives
                    // later through handlerFunction, not as a return value.
                    if (!mMorphoSmart.isFPConnected) {
                        mMorphoSmart.listener.onError("Device Not Connected", 1200);
                    } else {
                        mMorphoSmart.captureMode = captureMode;
                        (mMorphoSmart.captureTask = mMorphoSmart.new CaptureTask()).execute(new Void[0]);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (UniqueBiometricDeviceID == FingerprintDevice.MANTRA_MFS.code) {
            if (interfaceType == USBInterface) {
                try {
                    // captureMode is stored on the driver even when the device turns out to be
                    // unconnected.
                    mMantra_Mfs.captureMode = captureMode;
                    if (!mMantra_Mfs.connected) {
                        HelperInterface listener = mMantra_Mfs.listener;
                        if (listener != null)
                            listener.onError("Device Not Connected", 1200);
                    } else {
                        // Reads the resource chosen through setResourceID, then runs the capture
                        // on a new thread, so StartCapture returns at once and the result arrives
                        // by callback.
                        ByteUtils.loadResource(mMantra_Mfs.context, mMantra_Mfs.resourceId);
                        new Thread(new CaptureTask(mMantra_Mfs)).start();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    HelperInterface listener = mMantra_Mfs.listener;
                    if (listener != null)
                        listener.onError("Capture Failed", 1201);
                }
            }
        } else if (UniqueBiometricDeviceID == FingerprintDevice.DIGITAL_PERSONA_PTAPI.code) {
            if (interfaceType == USBInterface) {
                // The DIGITAL_PERSONA_PTAPI and SQUIRREL drivers receive the mode directly and
                // handle their own connection state.
                mDigitalPersonaPTAPI.startCapture(captureMode);
            }
        } else if (UniqueBiometricDeviceID == FingerprintDevice.SQUIRREL.code) {
            if (interfaceType == BluetoothInterface) {
                mSquirrel.setCaptureMode(captureMode);
            }
        }

    }

    /**
     * Capture into an ImageView is not supported; this method does nothing.
     *
     * @param imgv
     */
    public void StartCapture(ImageView imgv) {
    }

    /**
     * This method is to get the battery status of the device
     */

    public void getBatteryStatus() {
        // Only a SQUIRREL device does anything here, by starting a scan. No value is returned, and
        // any other id makes the call a no-op.
        if (UniqueBiometricDeviceID == FingerprintDevice.SQUIRREL.code) {

            mSquirrel.startScan();
        }
    }

    public void getFirmWareVersion() {
        if (UniqueBiometricDeviceID == FingerprintDevice.SQUIRREL.code) {

            // The version is read synchronously and passed to the helper's mcuResponse only when
            // it is not null; other ids get no response.
            String version = mSquirrel.readFirmwareVersion();
            if (version != null)
                _ObjHelperInterface.mcuResponse(version);
        }
    }

    /**
     * This method is to get the getPrint() of the device of Squirrel to match
     * from the registerd Print
     *
     * @param fpTem
     */

    public void getPrint(byte[] fpTem) {
        if (UniqueBiometricDeviceID == FingerprintDevice.SQUIRREL.code) {
            // The template is forwarded only to a SQUIRREL device; for any other id it is dropped.
            mSquirrel.checkFirmwareAndSend(fpTem);
        }
    }

    /**
     * This method is to get the Attached device serial number
     *
     * @return String
     */
    public String getAttachedDeviceSerailNo() {
        // Returns null when the reader is not connected (after an error has been reported), or
        // when the id matches none of the four.
        String mSerialNo = null;
        if (UniqueBiometricDeviceID == FingerprintDevice.MORPHO_DEVICE.code) {
            // The MORPHO serial is taken from the second element of deviceNameSplit, and only
            // while isFPConnected is true.
            if (mMorphoSmart.isFPConnected)
                mSerialNo = mMorphoSmart.deviceNameSplit[1].toString();
            else
                mMorphoSmart.listener.onError("Device Not Connected", 1200);
        } else if (UniqueBiometricDeviceID == FingerprintDevice.MANTRA_MFS.code) {
            if (mMantra_Mfs.connected) {
                mSerialNo = mMantra_Mfs.device.GetDeviceInfo().SerialNo();
            } else {
                HelperInterface listener = mMantra_Mfs.listener;
                if (listener != null)
                    listener.onError("Device Not Connected", 1200);
            }

        } else if (UniqueBiometricDeviceID == FingerprintDevice.DIGITAL_PERSONA_PTAPI.code) {
            mSerialNo = mDigitalPersonaPTAPI.getDeviceSerial();
        } else if (UniqueBiometricDeviceID == FingerprintDevice.SQUIRREL.code) {
            // This is the only branch that updates serialNo and bioSerialNoTime. The time is the
            // read moment in milliseconds since the epoch.
            serialNo = mSquirrel.readDeviceInfo();

            bioSerialNoTime = System.currentTimeMillis();
            mSerialNo = serialNo;
        }
        return mSerialNo;
    }

    /**
     * This method is to get the Attached device model
     *
     * @return String - return the model of attached device
     */
    public String getAttachedModel() {
        // Returns a fixed name for each reader, or null when it is not connected. The
        // DIGITAL_PERSONA_PTAPI check reads the static deviceConnected flag of the class rather
        // than a field of this instance's driver.
        String mAttachedModel = null;
        if (UniqueBiometricDeviceID == FingerprintDevice.MORPHO_DEVICE.code) {

            if (mMorphoSmart.isFPConnected)
                mAttachedModel = "Morpho";
            else
                mMorphoSmart.listener.onError("Device Not Connected", 1200);
        } else if (UniqueBiometricDeviceID == FingerprintDevice.MANTRA_MFS.code) {

            if (mMantra_Mfs.connected) {
                mAttachedModel = "Mantra";
            } else {
                HelperInterface listener = mMantra_Mfs.listener;
                if (listener != null)
                    listener.onError("Device Not Connected", 1200);
            }

        } else if (UniqueBiometricDeviceID == FingerprintDevice.DIGITAL_PERSONA_PTAPI.code) {
            if (app.capture2.FingerprintCapture.deviceConnected)
                mAttachedModel = "DigirtalPersona";
            else
                mDigitalPersonaPTAPI.callback.onError("Device Not Connected", 1200);
        } else if (UniqueBiometricDeviceID == FingerprintDevice.SQUIRREL.code) {
            mAttachedModel = "Morpho";
        }

        return mAttachedModel;
    }

    /**
     * This method is to get the Attached device model ID
     *
     * @return String - return the ModelID of attached device
     */
    public String getAttachedModelID() {
        String mAttachedModelID = null;
        if (UniqueBiometricDeviceID == FingerprintDevice.MORPHO_DEVICE.code) {

            if (mMorphoSmart.isFPConnected)
                mAttachedModelID = "MSO1300E";
            else
                mMorphoSmart.listener.onError("Device Not Connected", 1200);

        } else if (UniqueBiometricDeviceID == FingerprintDevice.MANTRA_MFS.code) {
            // Returns early with the driver's device name and, unlike the MORPHO branch, does not
            // check the connection first.
            return mMantra_Mfs.getDeviceName();

        } else if (UniqueBiometricDeviceID == FingerprintDevice.DIGITAL_PERSONA_PTAPI.code) {
            if (app.capture2.FingerprintCapture.deviceConnected)
                mAttachedModelID = app.capture2.FingerprintCapture.lastSerial;
            else
                mDigitalPersonaPTAPI.callback.onError("Device Not Connected", 1200);
        } else if (UniqueBiometricDeviceID == FingerprintDevice.SQUIRREL.code) {
            mAttachedModelID = "MSO1300E";
        }

        return mAttachedModelID;
    }

    /**
     * This method is to get the Attached device model type
     *
     * @return String - return the model of attached device
     */
    public String getType() {
        // For every id except MORPHO_DEVICE, this returns the same value as getAttachedModelID.
        String mAttachedModel = null;
        if (UniqueBiometricDeviceID == FingerprintDevice.MORPHO_DEVICE.code) {
            mAttachedModel = mMorphoSmart.captureMode == 0 ? "FMR" : "FMR";
        } else if (UniqueBiometricDeviceID == FingerprintDevice.MANTRA_MFS.code) {
            return mMantra_Mfs.getDeviceName();

        } else if (UniqueBiometricDeviceID == FingerprintDevice.DIGITAL_PERSONA_PTAPI.code) {
            if (app.capture2.FingerprintCapture.deviceConnected)
                mAttachedModel = app.capture2.FingerprintCapture.lastSerial;
            else
                mDigitalPersonaPTAPI.callback.onError("Device Not Connected", 1200);
        } else if (UniqueBiometricDeviceID == FingerprintDevice.SQUIRREL.code) {
            mAttachedModel = "MSO1300E";
        }
        return mAttachedModel;
    }

    /**
     * This method is to onStop the called function associated with the device
     */

    public void onStop() {
        // The MANTRA_MFS and DIGITAL_PERSONA_PTAPI branches run whatever interfaceType is, and
        // they do no null check. The other two branches check both before acting.
        if (UniqueBiometricDeviceID == FingerprintDevice.MORPHO_DEVICE.code) {

            if (interfaceType == USBInterface) {
                if (mMorphoSmart == null)
                    errorHandler("Device Not Connected", 1200);
                else
                    mMorphoSmart.disconnect();
            }
        } else if (UniqueBiometricDeviceID == FingerprintDevice.MANTRA_MFS.code) {
            mMantra_Mfs.shutdownDevice();
        } else if (UniqueBiometricDeviceID == FingerprintDevice.DIGITAL_PERSONA_PTAPI.code) {
            mDigitalPersonaPTAPI.cancelCapture(false);
        } else if (UniqueBiometricDeviceID == FingerprintDevice.SQUIRREL.code) {
            if (interfaceType == BluetoothInterface) {
                if (mSquirrel == null)
                    errorHandler("Device Not Connected", 1200);
                else
                    mSquirrel.bluetoothLink.disconnect();
            }
        }

    }

    /**
     * This method is to uInit the called function associated with the device
     */

    public void unInitDevice() {
        // Unlike onStop, the DIGITAL_PERSONA_PTAPI branch here sends a "Device Disconnect"
        // progress message with code 1200 and then drops the reader reference. Because an
        // exception from that callback is caught, the reader is cleared either way.
        if (UniqueBiometricDeviceID == FingerprintDevice.MORPHO_DEVICE.code) {
            if (interfaceType == USBInterface) {
                if (mMorphoSmart == null)
                    errorHandler("Device Not Connected", 1200);
                else
                    mMorphoSmart.disconnect();
            }
        } else if (UniqueBiometricDeviceID == FingerprintDevice.MANTRA_MFS.code) {
            if (interfaceType == USBInterface) {
                if (mMantra_Mfs == null)
                    errorHandler("Device Not Connected", 1200);
                else
                    mMantra_Mfs.shutdownDevice();
            }
        } else if (UniqueBiometricDeviceID == FingerprintDevice.DIGITAL_PERSONA_PTAPI.code) {
            if (interfaceType == USBInterface) {
                if (mDigitalPersonaPTAPI == null) {
                    errorHandler("Device Not Connected", 1200);
                } else {
                    try {
                        mDigitalPersonaPTAPI.callback.onProgress("Device Disconnect", 1200);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    mDigitalPersonaPTAPI.reader = null;
                }
            }
        } else if (UniqueBiometricDeviceID == FingerprintDevice.SQUIRREL.code) {
            if (interfaceType == BluetoothInterface) {
                if (mSquirrel == null)
                    errorHandler("Device Not Connected", 1200);
                else
                    mSquirrel.bluetoothLink.disconnect();
            }
        }

    }

    /**
     * This method is to Error handling called function associated with the
     * device
     *
     * @param toastText Error Text for display in device Toast
     * @param toastStatus error code
     */
    public void errorHandler(String toastText, int toastStatus) {
        // Reports straight to the helper. It is used when the driver the call would go through was
        // never created.
        _ObjHelperInterface.onError(toastText, toastStatus);
    }

    /**
     * Forwards device errors to the registered helper.
     *
     * @param errorText
     * @param i error code
     */
    @Override
    public void onError(String errorText, int i) {
        // Drivers report errors through this method, because the constructor registered this
        // object as their listener.
        _ObjHelperInterface.onError(errorText, i);
    }

    /**
     * This method is to get the mcuResponse of the device
     *
     * @param mcuResponse
     */
    @Override

    public void mcuResponse(String mcuResponse) {
        // Passes device responses through to the helper unchanged.
        _ObjHelperInterface.mcuResponse(mcuResponse);
    }

    /**
     * Sets the capture timeout of the attached device
     *
     * @param mTimeout
     */
    public void setCaptureTimeout(long mTimeout) {
        // MANTRA_MFS and DIGITAL_PERSONA_PTAPI narrow the value to int. Anything above
        // Integer.MAX_VALUE wraps; for example, 3000000000L becomes -1294967296. SQUIRREL receives
        // the long through setState.
        if (UniqueBiometricDeviceID == FingerprintDevice.MORPHO_DEVICE.code) {
            mMorphoSmart.timeout = mTimeout;
        } else if (UniqueBiometricDeviceID == FingerprintDevice.MANTRA_MFS.code) {
            mMantra_Mfs.captureTimeout = (int) mTimeout;
        } else if (UniqueBiometricDeviceID == FingerprintDevice.DIGITAL_PERSONA_PTAPI.code) {
            mDigitalPersonaPTAPI.captureTimeout = (int) mTimeout;
        } else if (UniqueBiometricDeviceID == FingerprintDevice.SQUIRREL.code) {
            mSquirrel.setState(mTimeout);
        }

    }

    /**
     * Forwards progress messages to the registered helper.
     *
     * @param errorText
     * @param i
     */
    @Override
    public void onProgress(String errorText, int i) {
        // Driver progress messages go to the helper unchanged, as errors do in onError.
        _ObjHelperInterface.onProgress(errorText, i);
    }

    /**
     * Image callback; not used.
     *
     * @param bitmap
     */
    public void onGetImage(Bitmap bitmap) {
    }

    public void setHelperInterfaceObject(HelperInterface mHelperObj) {
        // Drivers keep calling this object, so swapping the helper here needs no change to any
        // driver.
        _ObjHelperInterface = mHelperObj;

    }

    /**
     * Assigned only by the four-argument constructor. InitDevice passes it on when it creates a
     * driver lazily.
     */
    public Context mContext;

    /**
     * Forwards the captured data according to the capture type, rejecting
     * prints below the minimum quality.
     *
     * @param image
     * @param w
     * @param h
     * @param flag
     * @param template
     * @param quality
     * @param nfiq
     */
    @Override
    public void handlerFunction(byte[] image, int w, int h, boolean flag,
                                byte[] template, int quality, int nfiq) {
        // The quality check runs first, whatever the type. For example, with minQuality 60 a print
        // of quality 45 is reported as code 1204 and never forwarded.
        if(quality < minQuality){
            _ObjHelperInterface.onError("FP quality is poor", 1204);
            return;
        }
        // For type 0 the image is replaced by null and nfiq by 0, while the template keeps its
        // slot. Type 1 moves the template into the image parameter and nulls the template slot.
        // Type 2 forwards every value as received. Any other type forwards nothing and reports no
        // error.
        if (type == 0) {
            _ObjHelperInterface.handlerFunction(null, w, h, flag, template,
                    quality, 0);
        } else if (type == 1) {
            _ObjHelperInterface.handlerFunction(template, w, h, flag, null,
                    quality, 0);
        }else if(type == 2){
            _ObjHelperInterface.handlerFunction(image, w, h, flag, template,
                    quality, nfiq);
        }

    }

    /**
     * Returns false for an unknown id or for an interface that does not match the id. The
     * MANTRA_MFS branch creates the MFS100 object if it is missing but only reads the connected
     * flag, so that object alone never makes this return true.
     */
    public boolean isconnectionEstablishment() {
        boolean mStatus = false;
        if (UniqueBiometricDeviceID == FingerprintDevice.MORPHO_DEVICE.code) {
            if (interfaceType == USBInterface) {

                mStatus = mMorphoSmart.isFPConnected;
            }
        } else if (UniqueBiometricDeviceID == FingerprintDevice.MANTRA_MFS.code) {
            if (interfaceType == USBInterface) {
                if (mMantra_Mfs.device == null)
                    mMantra_Mfs.device = new MFS100(mMantra_Mfs);
                mStatus = mMantra_Mfs.connected;
            }
        } else if (UniqueBiometricDeviceID == FingerprintDevice.DIGITAL_PERSONA_PTAPI.code) {
            if (interfaceType == USBInterface) {
                mStatus = app.capture2.FingerprintCapture.deviceConnected;

            }
        } else if (UniqueBiometricDeviceID == FingerprintDevice.SQUIRREL.code) {
            if (interfaceType == BluetoothInterface) {
                mStatus = mSquirrel.bluetoothLink.isConnected();

            }
        }
        return mStatus;
    }

    /**
     * The resource id is read by StartCapture for MANTRA_MFS, so it has to be set before
     * capturing. The call is silently ignored while mMantra_Mfs is null.
     */
    public void setResourceID(int mResourceID) {
        // the resource ID is only applied when no Morpho device is set
        if (mMorphoSmart == null && mMantra_Mfs != null)
            mMantra_Mfs.resourceId = mResourceID;

    }

    public void setQuality(int quality) {
        // Sets the threshold used by handlerFunction for every later callback; it is not passed on
        // to any driver.
        minQuality = quality;
    }

    /**
     * Holds the last serial read from a SQUIRREL device by getAttachedDeviceSerailNo. It stays
     * null for the other readers.
     */
    public String serialNo;
    public long bioSerialNoTime;
    /**
     * Backs getInstance. Because it is public and not final, assigning null lets the next
     * getInstance call build a new handler.
     */
    public static BiometricDeviceHandler instance;

    /**
     * Created by the constructor or by InitDevice for the SQUIRREL id. Its bluetoothLink is used
     * for disconnecting and for the connection check.
     */
    public DeviceController mSquirrel;


    /**
     * Device info callbacks are ignored here and, unlike errors and progress messages, are not
     * forwarded to the helper.
     */
    @Override
    public void onDeviceInfo(int API, int value) {
    }


}
