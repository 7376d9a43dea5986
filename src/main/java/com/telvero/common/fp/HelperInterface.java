package com.telvero.common.fp;

/**
 * Callbacks from a fingerprint reader driver to its owner.
 */
public interface HelperInterface {

    /**
     * A capture result: the image or record, its size, a flag, the template, quality and NFIQ.
     */
    void handlerFunction(byte[] image, int width, int height, boolean flag, byte[] template, int quality, int nfiq);

    /**
     * A failure reported by the driver, with its text and numeric code.
     */
    void onError(String message, int code);

    void onProgress(String message, int code);

    /**
     * A text or numeric reply from the Bluetooth terminal's MCU.
     */
    void mcuResponse(String response);

    void onDeviceInfo(int totalStorage, int freeStorage);
}
