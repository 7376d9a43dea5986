package com.morpho.morphosmart.sdk;

/**
 * Stand-in for the MorphoSmart SDK's template (the SDK cannot be had).
 */
public class Template {

    byte[] data;
    int quality;

    public byte[] getData() {
        return data;
    }

    public int getTemplateQuality() {
        return quality;
    }
}
