package app.device2;

/**
 * Marker type for the receiver of capture results.
 */
public abstract interface CaptureTarget {
}
