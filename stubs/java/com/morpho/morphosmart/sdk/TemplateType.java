package com.morpho.morphosmart.sdk;

/**
 * Stand-in for the MorphoSmart SDK's TemplateType (the SDK cannot be had): the value the app passes.
 */
public enum TemplateType {
    MORPHO_PK_ISO_FMR
}
