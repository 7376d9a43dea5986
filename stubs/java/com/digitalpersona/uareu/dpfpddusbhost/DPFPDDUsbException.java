package com.digitalpersona.uareu.dpfpddusbhost;

/**
 * Stand-in for the U.are.U SDK's USB host exception (the SDK jar cannot be had).
 */
public class DPFPDDUsbException extends Exception {

    public final int code;

    public DPFPDDUsbException(int code) {
        super("U.are.U USB error " + code);
        this.code = code;
    }
}
