package com.digitalpersona.uareu;

/**
 * Stand-in for the U.are.U SDK's exception (the SDK cannot be had).
 */
public class UareUException extends Exception {

    public UareUException(String message) {
        super(message);
    }
}
