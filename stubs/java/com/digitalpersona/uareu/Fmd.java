package com.digitalpersona.uareu;

/**
 * Stand-in for the U.are.U SDK's fingerprint minutiae data (the SDK cannot be had).
 */
public class Fmd {

    public enum Format {
        ISO_19794_2_2005
    }

    final byte[] data;

    Fmd(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
