/*
 * Supported fingerprint reader families, each with a fixed code from 1 to 5.
 */
package app.device;

public enum FingerprintDevice {
    MANTRA_MFS(1),
    MORPHO_DEVICE(2),
    DIGITAL_PERSONA_DEVICE(3),
    DIGITAL_PERSONA_PTAPI(4),
    SQUIRREL(5);
    public int code = -1;

    FingerprintDevice(int code) {
        this.code = code;
    }
}
