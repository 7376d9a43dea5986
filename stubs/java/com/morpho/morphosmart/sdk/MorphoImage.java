package com.morpho.morphosmart.sdk;

/**
 * Stand-in for the MorphoSmart SDK's captured image (the SDK cannot be had): 8-bit grey pixels.
 */
public class MorphoImage {

    byte[] image;
    MorphoImageHeader header;

    public byte[] getImage() {
        return image;
    }

    public MorphoImageHeader getMorphoImageHeader() {
        return header;
    }
}
