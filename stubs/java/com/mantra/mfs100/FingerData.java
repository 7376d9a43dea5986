package com.mantra.mfs100;

/**
 * Stand-in for the Mantra MFS100 SDK's capture result (the SDK cannot be had).
 */
public class FingerData {

    int quality;
    int nfiq;
    byte[] rawData;
    byte[] fingerImage;
    byte[] isoTemplate;

    public int Quality() {
        return quality;
    }

    public int Nfiq() {
        return nfiq;
    }

    public byte[] RawData() {
        return rawData;
    }

    public byte[] FingerImage() {
        return fingerImage;
    }

    public byte[] ISOTemplate() {
        return isoTemplate;
    }
}
