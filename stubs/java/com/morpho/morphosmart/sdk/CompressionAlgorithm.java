package com.morpho.morphosmart.sdk;

/**
 * Stand-in for the MorphoSmart SDK's CompressionAlgorithm (the SDK cannot be had): the value the app passes.
 */
public enum CompressionAlgorithm {
    MORPHO_NO_COMPRESS
}
