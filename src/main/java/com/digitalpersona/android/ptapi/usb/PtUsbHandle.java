/*
 * Mutable state for one opened device, filled by PtUsbHost.PtUsbOpenDevice and passed to its read,
 * write, status, command and close methods.
 */
package com.digitalpersona.android.ptapi.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

public final class PtUsbHandle{
	public UsbDevice device;
	public UsbDeviceConnection hConn;
	public UsbManager mUsbManager;
    public UsbInterface usbInterface = null;
    public UsbEndpoint  EP_bulk_in = null;
    public UsbEndpoint  EP_bulk_out = null;
    public UsbEndpoint  EP_interrupt = null;	
}
