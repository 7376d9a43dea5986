package fingerprint.usb.support;

import android.os.Handler;
import android.os.Looper;

import fingerprint.usb.capture.FingerprintCapture;

/**
 * The Morpho capture timeout: on expiry it marks the capture timed out and cancels the live
 * acquisition, so that the blocking capture returns.
 */
public class CaptureTimer {

    public final FingerprintCapture capture;
    /**
     * Bound to the main looper, so the expiry runs on the main thread and only while that looper
     * is processing messages.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable expiry = new Runnable() {
        @Override
        public void run() {
            // The flag is set before the cancel, so it is already true when the blocked capture
            // returns.
            capture.timedOut = true;
            // With no open device only the flag is set.
            if (FingerprintCapture.morphoDevice != null) {
                FingerprintCapture.morphoDevice.cancelLiveAcquisition();
            }
        }
    };

    public CaptureTimer(FingerprintCapture capture) {
        this.capture = capture;
    }

    public void startTimer(long millis) {
        handler.postDelayed(expiry, millis);
    }

    /**
     * Removes every pending post of the expiry. It does nothing if the expiry has already run.
     */
    public void stopTimer() {
        handler.removeCallbacks(expiry);
    }
}
