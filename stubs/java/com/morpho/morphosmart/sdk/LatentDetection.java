package com.morpho.morphosmart.sdk;

/**
 * Stand-in for the MorphoSmart SDK's LatentDetection (the SDK cannot be had): the value the app passes.
 */
public enum LatentDetection {
    LATENT_DETECT_DISABLE
}
