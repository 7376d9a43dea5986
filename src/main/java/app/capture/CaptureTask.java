/*
 * Performs one blocking auto-capture on the capturer's device and routes the outcome. A timeout
 * reports error 1203, and any other device failure reports the device's own message with 1201. On
 * success a CaptureSuccessTask is posted to the UI thread.
 */
package app.capture;

import android.app.Activity;

import com.mantra.mfs100.FingerData;

public class CaptureTask implements Runnable {

    public final FingerprintCapture capturer;

    public CaptureTask(final FingerprintCapture capturer) {
        this.capturer = capturer;
    }

    @Override
    public void run() {

        try {
            final FingerData fingerData = new FingerData();
            final int ret = capturer.device.AutoCapture(fingerData, capturer.captureTimeout, false);
            // Zero means success, and only then is the filled FingerData handed on, through a cast
            // that requires the capturer's context to be an Activity.
            if (ret != 0) {
                // Either the message text or return code -1140 is enough to report 1203 rather
                // than 1201.
                if (capturer.device.GetErrorMsg(ret).contains("Timeout") || ret == -1140) {

                    if (capturer.listener != null) {
                        capturer.listener.onError("Capture Timeout", 1203);
                    }
                } else {
                    capturer.reportError(capturer.device.GetErrorMsg(ret), 1201);
                }
            } else {

                ((Activity) capturer.context).runOnUiThread(new CaptureSuccessTask(capturer, fingerData));
            }
        } catch (Exception e) {

            if (capturer.listener != null) {
                capturer.listener.onError("Capture Failed", 1201);
            }
        }
    }
}
