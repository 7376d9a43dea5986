package com.digitalpersona.android.ptapi;

/**
 * Stand-in for the DigitalPersona PTAPI exception (the SDK jar cannot be had): the PTAPI error
 * code of a failed USB call.
 */
public class PtException extends Exception {

    public final int code;

    public PtException(int code) {
        super("PTAPI error " + code);
        this.code = code;
    }
}
