package app.device2;

/**
 * The receiver of capture results.
 */
public interface CaptureTarget {

    void onResponse(String msg, byte[] buf, int command);
}
