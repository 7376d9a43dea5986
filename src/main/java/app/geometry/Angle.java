/*
 * Holds a raw byte angle and converts it to degrees once, on first toString.
 */
package app.geometry;

public final class Angle {

    public final byte rawValue;
    public Integer degrees = null;

    public Angle(final byte rawAngle) {
        this.rawValue = rawAngle;
    }

    @Override
    public String toString() {

        // The byte is read as 0 to 255 and counted the opposite way: raw 64 gives 270, raw -64
        // (192) gives 90, and raw 0 gives 360 % 360 = 0.
        if (degrees == null) {
            /* Calculate value only when it is really needed */
            degrees = ((256 - (rawValue < 0 ? (256 + rawValue) : rawValue)) * 360 / 256) % 360;
        }

        return "Angle{" + degrees + '}';
    }
}
