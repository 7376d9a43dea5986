package com.morpho.morphosmart.sdk;

/**
 * Stand-in for the MorphoSmart SDK's Coder (the SDK cannot be had): the value the app passes.
 */
public enum Coder {
    MORPHO_DEFAULT_CODER
}
