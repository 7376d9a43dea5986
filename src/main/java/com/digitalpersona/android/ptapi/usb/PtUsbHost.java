/*
 * Finds an attached USB device whose vendor and product IDs form a pair in PtDeviceTable, handles
 * Android permission, then opens, configures and drives it. PtUsbOpenDevice builds the PtUsbHandle
 * that the read, write, status and command methods take, and PtUsbCloseDevice releases it.
 * Commands go out as vendor control transfers and data over the bulk endpoints, and
 * PtUsbSendCommand waits for a not-busy status first.
 */
package com.digitalpersona.android.ptapi.usb;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.digitalpersona.android.ptapi.PtException;

import java.util.Iterator;

public class PtUsbHost {

	public static final int USB_VALUE=0x0100; 
    public static final byte USB_RECIP_DEVICE=0x00;
    public static final byte USB_VENDOR_REQUEST = (0x02 << 5);
    /**
     * 0x40 | 0x80 = 0xC0 adds the device-to-host bit; as a Java byte that is -64, so
     * PtUsbOpenDevice masks it with 0xFF.
     */
    public static final byte USB_VENDOR_REQUEST_READ =(byte)(USB_VENDOR_REQUEST | 0x80);
    public static final byte USB_ENDPOINT_IN = (byte)0x80;      //< device to host
    public static final byte USB_ENDPOINT_OUT = (byte)0x00;
    
    public static final byte USB_REQUEST_WRITE =12;
    
    public static final int  USB_CONTROL_TIMEOUT = 500;//ms
    public static final int  USB_BULK_TIMEOUT    = 500;
    
    public static final byte  USB_REQ_SET_CONFIGURATION = 9;
    public static final byte  USB_REQ_GET_DESCRIPTOR    = 6;
    public static final String ACTION_USB_PERMISSION = "com.digitalpersona.android.ptapi.usb.USB_PERMISSION";
		
	/**
	 * Casts its Object arguments to Context and PendingIntent. Only the first matching device in
	 * map order counts: true if permission is held, otherwise permission is requested and false
	 * returned, the answer arriving later through pIntent.
	 */
	public static boolean PtUsbCheckAndRequestPermissions(Object context, Object pIntent) throws PtException {
		UsbManager mUsbManager = (UsbManager) ((Context)context).getSystemService(Context.USB_SERVICE);
		Iterator<UsbDevice> deviceIterator = mUsbManager.getDeviceList().values().iterator();
	    while(deviceIterator.hasNext()) {
	        UsbDevice device = deviceIterator.next();
	        for(int i = 0; i < PtDeviceTable.VendorID.length; ++i) {
	            if(device.getVendorId()==PtDeviceTable.VendorID[i] && device.getProductId()==PtDeviceTable.ProductID[i]) {
	                if (mUsbManager.hasPermission(device)) {
	                    return true;
	                }
	                mUsbManager.requestPermission(device, (PendingIntent)pIntent);
	                return false;
	            }
	        }
	    }
	    // no supported device attached
	    throw new PtException(-1077);
	}	    

	/**
	 * Releases the claimed interface before closing; a handle with a null hConn is left alone.
	 */
	public static void PtUsbCloseDevice(PtUsbHandle handle) {
		if(handle.hConn!=null){
			handle.hConn.releaseInterface(handle.usbInterface);
			handle.hConn.close();
		}
		
	}

	/**
	 * Opens the first matching device. Without permission it requests it and throws -1106, so the
	 * caller must call again after the grant; otherwise it claims interface 0 and runs a fixed
	 * control sequence.
	 */
	public static PtUsbHandle PtUsbOpenDevice( Context context, int nti) throws PtException {
		PtUsbHandle handle = new PtUsbHandle();
		
		handle.mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
	    Iterator<UsbDevice> deviceIterator = handle.mUsbManager.getDeviceList().values().iterator();
	    boolean found_device=false;
	    
	    PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
	    while(deviceIterator.hasNext()) {
	        handle.device = deviceIterator.next();
	        for(int i = 0; i < PtDeviceTable.VendorID.length; ++i) {
	            if(handle.device.getVendorId()==PtDeviceTable.VendorID[i] && handle.device.getProductId()==PtDeviceTable.ProductID[i]) {
	                
                    if (!handle.mUsbManager.hasPermission(handle.device)) {
                    	handle.mUsbManager.requestPermission(handle.device, permissionIntent);
                    	// permission was just requested, caller has to retry
                    	throw new PtException(-1106);
                    } else {
            	        // Endpoints are taken by position, 0 bulk in, 1 bulk out, 2 interrupt, so
            	        // interface 0 must list them in that order.
            	        handle.usbInterface = handle.device.getInterface(0);
            	        handle.EP_bulk_in = handle.usbInterface.getEndpoint(0);
            	        handle.EP_bulk_out = handle.usbInterface.getEndpoint(1);
            	        handle.EP_interrupt = handle.usbInterface.getEndpoint(2);

            	        
            	        handle.hConn = handle.mUsbManager.openDevice(handle.device);
            	        if (null==handle.hConn){
            	        	throw new PtException(-1130);
            	        }
            	        
            	        // force=true lets Android detach a kernel driver bound to the interface;
            	        // on failure the connection is closed before throwing.
            	        boolean bUsbInterfaceClaimed=handle.hConn.claimInterface(handle.usbInterface, true);
            	        if (!bUsbInterfaceClaimed) {
            	        	handle.hConn.close();
            	        	throw new PtException(-1130);
            	        }
            	        found_device=true;
	            		break;
                    }
	        	}
	        }
	        if (true==found_device) break;
	    }
	    
	    if (false==found_device) {
	    	throw new PtException(-1077);
	    }
	    
	    // Scratch buffer for the four transfers below, whose return counts go unchecked, so a
	    // failing transfer does not stop the open.
	    byte buff_[]=new byte[64];
        // Configuration 0 unconfigures the device before configuration 1 is selected below.
        handle.hConn.controlTransfer(
        				USB_RECIP_DEVICE | USB_ENDPOINT_OUT,
                        USB_REQ_SET_CONFIGURATION,
                        0,
                        0, 
                        buff_, 
                        0, 
                        USB_CONTROL_TIMEOUT);
        
        
        // wValue 0x0200 asks for descriptor type 2, configuration, index 0; the returned bytes are
        // not used.
        handle.hConn.controlTransfer(
        				USB_RECIP_DEVICE | USB_ENDPOINT_IN,
                        USB_REQ_GET_DESCRIPTOR,
                        0x0200,
                        0,
                        buff_,
                        buff_.length, 
                        USB_CONTROL_TIMEOUT);
        
        handle.hConn.controlTransfer(
    				USB_RECIP_DEVICE | USB_ENDPOINT_OUT,
                    USB_REQ_SET_CONFIGURATION,
                    1,
                    0, 
                    buff_, 
                    0, 
                    USB_CONTROL_TIMEOUT);
	    
	    // Same 8-byte vendor read as PtUsbReadStatusReg; & 0xFF turns the sign-extended -64 back
	    // into 0xC0.
	    handle.hConn.controlTransfer(
        				USB_RECIP_DEVICE | (USB_VENDOR_REQUEST_READ & 0xFF),
                        USB_REQUEST_WRITE,
                        0,
                        0, 
                        buff_, 
                        8, 
                        USB_CONTROL_TIMEOUT);
       
		return handle;
	}
	
	/**
	 * The buffer is allocated before the connection check, so a negative dataLen fails with
	 * NegativeArraySizeException. The single bulk read must return exactly dataLen bytes; 40 of 64
	 * raises -1057.
	 */
	public static byte[] PtUsbReadData(  PtUsbHandle handle, int dataLen ) throws PtException {
		byte buff_[] = new byte[dataLen];
		if (null==handle.hConn) throw new PtException(-1001);
		int usb_status = handle.hConn.bulkTransfer(
						handle.EP_bulk_in, 
						buff_, 
						dataLen, 
						USB_BULK_TIMEOUT);
		
		if (usb_status != dataLen) throw new PtException(-1057);
		return buff_;
	}

	/**
	 * Bytes 0..3 of the 8-byte reply are ignored. Masking with 0xFF stops sign extension, so byte
	 * 0x80 counts as 128; bytes 4..7 of 34 12 00 00 yield 0x1234.
	 */
	public static int PtUsbReadStatusReg( PtUsbHandle handle ) throws PtException   {
		byte buff_[] = new byte[8];
		if (null==handle.hConn) throw new PtException(-1001);
	    int usb_status = handle.hConn.controlTransfer(
				USB_VENDOR_REQUEST_READ, 
	            USB_REQUEST_WRITE, 
	            0, 
	            0, 
	            buff_, 
	            buff_.length, 
	            USB_CONTROL_TIMEOUT);
	    
	    if (usb_status!=buff_.length) throw new PtException(-1057);

		// little-endian status word in bytes 4..7
		return ((buff_[7] & 0xFF)<<24)  +
					 ((buff_[6] & 0xFF)<<16)  +
					 ((buff_[5] & 0xFF)<<8)   +
					 (buff_[4] & 0xFF) ;
	
	}

	/**
	 * Reads status up to 20 times with a 50 ms sleep after each busy reading, about one second
	 * before -1057. Status read errors such as -1001 propagate, which also covers a null hConn
	 * below.
	 */
	public static void PtUsbSendCommand( PtUsbHandle handle, short command) throws PtException  {
		byte buff_[] = new byte[8];
		boolean ready = false;
		for (int check_status_cnt = 0; check_status_cnt<20; check_status_cnt++) {
			int status_reg_51 = PtUsbHost.PtUsbReadStatusReg(handle);
			// wait until the device clears its busy bit
			if  ((status_reg_51 & 0x4000)==0 ) {
				ready = true;
				break;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
		}
		
		if (!ready)  throw new PtException(-1057);

	    // Request type 0x40 sends one zero byte, with USB_VALUE as wValue and command,
	    // sign-extended to int, as wIndex.
	    int usb_status = handle.hConn.controlTransfer(
				USB_RECIP_DEVICE | USB_VENDOR_REQUEST, 
	            USB_REQUEST_WRITE, 
	            USB_VALUE,
	            command, 
	            buff_, 
	            1, 
	            USB_CONTROL_TIMEOUT);

	    if (usb_status!=1) throw new PtException(-1057);
	}
	

	/**
	 * A null handle raises -1057 and a missing connection -1001; the first dataLen bytes of data
	 * go in one bulk transfer.
	 */
	public static void PtUsbWriteData( PtUsbHandle handle, byte[] data, int dataLen) throws PtException  {
		if (null==handle) throw new PtException(-1057);
		if (null==handle.hConn) throw new PtException(-1001);
		
		int usb_status = handle.hConn.bulkTransfer(
				handle.EP_bulk_out,
				data, 
				dataLen, 
				USB_BULK_TIMEOUT);
		if (usb_status != dataLen) throw new PtException(-1057);
	}

}
