package com.digitalpersona.uareu;

/**
 * Stand-in for the U.are.U SDK's quality types (the SDK cannot be had).
 */
public class Quality {

    public enum QualityAlgorithm {
        QUALITY_NFIQ_NIST
    }
}
