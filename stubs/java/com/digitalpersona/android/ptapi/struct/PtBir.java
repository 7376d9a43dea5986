package com.digitalpersona.android.ptapi.struct;

import java.io.Serializable;

/**
 * Stand-in for the DigitalPersona PTAPI biometric record (the SDK jar cannot be had).
 */
public class PtBir implements Serializable {
}
