package app.device2;

/**
 * Marker type for the receiver of capture results.
 */
public abstract interface CaptureTarget {

    void onResponse(String msg, byte[] buf, int command);
}
