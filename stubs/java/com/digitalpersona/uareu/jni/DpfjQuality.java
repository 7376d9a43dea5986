package com.digitalpersona.uareu.jni;

import com.digitalpersona.uareu.Quality;

import standin.SimulatedFinger;

/**
 * Stand-in for the U.are.U SDK's NFIQ function (the SDK and its native library cannot be had):
 * the NFIQ of the image, 1 best to 5 worst.
 */
public class DpfjQuality {

    public int nfiq_raw(byte[] image, int width, int height, int resolution, int bpp, Quality.QualityAlgorithm algorithm) {
        return SimulatedFinger.of(image, width, height).nfiq();
    }
}
