package com.digitalpersona.uareu.dpfpddusbhost;

import android.hardware.usb.UsbDeviceConnection;

/**
 * Stand-in for the U.are.U SDK's USB handle (the SDK jar cannot be had): the open connection.
 */
public class DPFPDDUsbHandle {

    public UsbDeviceConnection hConn;
}
