/*
 * Runs on the UI thread after a successful capture. It reads quality and NFIQ from the captured
 * FingerData, chooses the payload by the capturer's captureMode, passes it to deliverWithHeader
 * and then reports progress code 2201. Any exception is caught and reported as error 1201 instead,
 * including one thrown inside deliverWithHeader.
 */
package app.capture;

import com.mantra.mfs100.FingerData;

public class CaptureSuccessTask implements Runnable {


    public final FingerData fingerData;
    public final FingerprintCapture capturer;

    public CaptureSuccessTask(final FingerprintCapture capturer, final FingerData fingerData) {
        this.capturer = capturer;
        this.fingerData = fingerData;
    }

    @Override
    public void run() {

        try {
            int quality;
            int nfiq;
            quality = fingerData.Quality();
            nfiq = fingerData.Nfiq();

            byte[] rawData;
            // Mode 1 puts the JPEG2000-compressed raw image in the iso slot with a null image, so
            // deliverWithHeader wraps the compressed bytes. Mode 0 passes the device image and ISO
            // template unchanged. Any other mode puts the compressed bytes in the image slot
            // beside the template.
            if (capturer.captureMode == 1) {

                /**
                 * image, width, height, imageOnly, iso, quality, nfiq
                 */
                rawData = capturer.rdsHash.CompressToJPEG2000(fingerData.RawData(), fingerData.RawData().length, 354, 316);
                capturer.deliverWithHeader(null, 0, 0, true, rawData, quality, nfiq);
            } else if (capturer.captureMode == 0) {

                capturer.deliverWithHeader(fingerData.FingerImage(), 0, 0, true, fingerData.ISOTemplate(), quality, nfiq);
            } else {
                /**
                 * image, width, height, imageOnly, iso, quality, nfiq
                 */

                rawData = capturer.rdsHash.CompressToJPEG2000(fingerData.RawData(), fingerData.RawData().length, 354, 316);
                capturer.deliverWithHeader(rawData, 0, 0, true, fingerData.ISOTemplate(), quality, nfiq);
            }
            if (capturer.listener != null) {
                capturer.listener.onProgress("Finger Print Capture Success", 2201);
            }

        } catch (Exception e) {
            e.printStackTrace();
            if (capturer.listener != null) {
                capturer.listener.onError("Capture Failed", 1201);
            }
        }
    }
}
