package com.morpho.morphosmart.sdk;

/**
 * Stand-in for the MorphoSmart SDK's EnrollmentType (the SDK cannot be had): the value the app passes.
 */
public enum EnrollmentType {
    ONE_ACQUISITIONS
}
