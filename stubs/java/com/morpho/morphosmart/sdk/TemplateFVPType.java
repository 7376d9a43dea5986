package com.morpho.morphosmart.sdk;

/**
 * Stand-in for the MorphoSmart SDK's TemplateFVPType (the SDK cannot be had): the value the app passes.
 */
public enum TemplateFVPType {
    MORPHO_PK_FVP
}
