/*
 * Connects a fingerprint device handler to the app's StatusListener. The constructor builds and
 * configures a BiometricDeviceHandler that reports back to this object, and showPromptAndCapture
 * shows a toast and starts a capture. The device handler's callbacks (onError, onProgress,
 * mcuResponse, handlerFunction) are turned into onStatus, onComplete, onError and onResponse calls
 * on the current listener. Errors and capture results are posted to the UI thread of the Activity
 * context. After release() nulls the device handler, the query methods return null or false and a
 * capture request reports status 1200.
 */
package com.telvero.register.device.sensor;

import android.app.Activity;
import android.content.Context;

import app.callbacks.StatusListener;
import app.ui.DallaVanConfig;
import app.ui.DallaVanHelper;

import com.telvero.common.fp.BiometricDeviceHandler;
import com.telvero.common.fp.HelperInterface;
import com.telvero.registered.device.R;

public class BiometricHandler implements HelperInterface {

    public Context context;
    public BiometricDeviceHandler deviceHandler;
    public StatusListener callback;


    /**
     * The device handler gets this object both through its constructor and through
     * setHelperInterfaceObject. Capture times out after 20000 ms. The quality is parsed from a
     * config string, so a non-numeric captureQuality throws NumberFormatException here, before the
     * listener is stored.
     */
    public BiometricHandler(Context context, StatusListener callback, final int vendorId, final int productId, String requiredPackageName) {
        this.context = context;
        this.deviceHandler = new BiometricDeviceHandler(context, BiometricHandler.this, vendorId, productId);
        this.deviceHandler.setHelperInterfaceObject(BiometricHandler.this);
        this.deviceHandler.setCaptureTimeout(20000L);
        this.deviceHandler.setQuality(Integer.parseInt(DallaVanConfig.captureQuality));
        this.deviceHandler.setResourceID(R.raw.beep1);
        this.callback = callback;

    }

    @Override
    public void onError(String msz, int errorCode) {
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Each device code maps to exactly one listener status, and some codes share
                    // one: 1203 and -1050 both give 10, 116 and 115 give 27, 119 and -1 give 28,
                    // and 121 and 103 give 31. Any code not listed falls back to 1200.
                    if (errorCode == 1200) {
                        callback.onStatus(1200);
                    } else if (errorCode == 1201) {
                        callback.onStatus(5);
                    } else if (errorCode == 1202) {
                        callback.onStatus(1);
                    } else if (errorCode == 1203) {
                        callback.onStatus(10);
                    } else if (errorCode == 1204) {
                        callback.onStatus(11);
                    } else if (errorCode == -1050) {
                        callback.onStatus(10);
                    } else if (errorCode == 1130) {
                        callback.onStatus(24);
                    } else if (errorCode == 114) {
                        callback.onStatus(26);
                    } else if (errorCode == 116) {
                        callback.onStatus(27);
                    } else if (errorCode == 119) {
                        callback.onStatus(28);
                    } else if (errorCode == 134) {
                        callback.onStatus(29);
                    } else if (errorCode == 115) {
                        callback.onStatus(27);
                    } else if (errorCode == -1) {
                        callback.onStatus(28);
                    } else if (errorCode == 121) {
                        callback.onStatus(31);
                    } else if (errorCode == 103) {
                        callback.onStatus(31);
                    } else if (errorCode == 104) {
                        callback.onStatus(33);
                    } else {
                        callback.onStatus(1200);
                    }
                }
            });
        } else {
            // With no Activity there is no UI thread to post to, so every error, whatever its
            // code, is reported as 1200 on the calling thread.
            callback.onStatus(1200);
        }
    }

    @Override
    public void mcuResponse(String mcuResp) {
        // An empty MCU response is dropped; any other text goes to the listener's onError
        // unchanged.
        if (!mcuResp.isEmpty()) {
            this.callback.onError(mcuResp);
        }

    }

    @Override
    public void onProgress(String msz, int progressStatus) {
        // Both 2200 and 100 end with onComplete. 2201 only shows a toast, and any other progress
        // code is ignored.
        if (progressStatus == 2200) {
            this.callback.onComplete();
        } else if (progressStatus == 2201) {
            DallaVanHelper.showToast(context, "Finger Print Capture Success");
        } else if (progressStatus == 100) {
            this.callback.onComplete();
        }


    }

    @Override
    public void onDeviceInfo(int i, int i1) {
    }

    /**
     * Swaps the listener that all later callbacks use. The device handler keeps calling this same
     * object, so no re-initialisation is needed.
     */
    public void setBiometricCallback(StatusListener callback) {

        this.callback = callback;
    }

    @Override
    public void handlerFunction(final byte[] isoTemplate, int isotemplatelen, int captureCode, boolean captureFlag, final byte[] imageData, final int width, final int height) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Status 5 is sent only when both the template and the image are null. If either
                // one is present, onResponse receives the image, the template and the width; the
                // length, capture code, flag and height are not passed on.
                if (isoTemplate == null && imageData == null) {
                    BiometricHandler.this.callback.onStatus(5);
                } else {
                    BiometricHandler.this.callback.onResponse(imageData, isoTemplate, width);
                }
            }
        });
    }

    /**
     * encFingerIndex goes straight to StartCapture; the label only shapes the toast text.
     */
    public void showPromptAndCapture(String fingerLabel, final int encFingerIndex) {

        if (deviceHandler != null) {
            // Any label containing UNKNOWN gets the generic prompt.
            if (fingerLabel.contains("UNKNOWN")) {
                DallaVanHelper.showToast(context, "Put finger on sensor");
            } else {
                // "LEFT_INDEX" becomes "Put left index finger on sensor".
                DallaVanHelper.showToast(context, "Put " + fingerLabel.replaceAll("_", " ").toLowerCase() + " finger on sensor");
            }
            deviceHandler.StartCapture(encFingerIndex);
        } else {
            // After release() there is no device handler to capture with or to initialise, so the
            // listener is told the device is not connected.
            onError("Device Not Connected", 1200);
        }
    }

    /**
     * Returns null once release() has cleared the handler; otherwise it returns whatever the
     * device handler reports.
     */
    public String getAttachedModel() {
        if (deviceHandler == null) {
            return null;

        }
        return deviceHandler.getAttachedModel();

    }

    public String getAttachedSerialNo() {
        if (deviceHandler == null) {
            return null;

        }

        return deviceHandler.getAttachedDeviceSerailNo();

    }

    public boolean isConnectionEstablished() {
        // Returns false after release() without asking the device.
        return deviceHandler != null && deviceHandler.isconnectionEstablishment();
    }

    /**
     * Nulling the handler makes any later call do nothing and routes capture requests to the
     * not-connected error.
     */
    public void release() {
        if (deviceHandler != null) {
            deviceHandler.unInitDevice();
            deviceHandler = null;
        }
    }

    /**
     * Leaves the context, device handler and listener all null. In this state the getters return
     * null and isConnectionEstablished returns false.
     */
    public BiometricHandler() {
    }
}
