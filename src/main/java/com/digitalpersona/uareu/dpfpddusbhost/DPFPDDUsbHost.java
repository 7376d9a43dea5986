/*
 * Bridges the Android USB host API to a native layer by listing attached devices, checking or
 * requesting permission for one of them, opening it into a handle whose file descriptor can be
 * handed on, and closing it. Enumeration turns each device into one semicolon-separated key:value
 * string built from UsbDevice getters and, when permission is held, from the raw descriptors read
 * through a short-lived connection. Opening requires permission already granted, and the file
 * descriptor can only be read while the handle's connection is open. Tracing depends on a flag
 * read once when the class is loaded.
 */
package com.digitalpersona.uareu.dpfpddusbhost;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DPFPDDUsbHost extends Application {

    /**
     * Evaluated once during class initialization, so setting the property afterwards does not
     * enable tracing.
     */
    public static final boolean doLogs = IsLogEnabled();
    public static Map<String, Integer> m5xBcdInfo = new HashMap<String, Integer>();

    /**
     * Implemented in native code; the context is passed through untyped.
     */
    public static native int DPFPDDUsbInit(Object ctx);

    /**
     * Returns true only when permission is already held; otherwise it asks the system for
     * permission and returns false, and the user's answer arrives later through the given
     * PendingIntent. The device is matched when the given name ends with the system device path,
     * and the first match in map order ends the search.
     */
    public static boolean DPFPDDUsbCheckAndRequestPermissions(Object ctx, Object intent, String deviceName) throws DPFPDDUsbException {
        boolean ret = false;
        DTRACE("==> DPFPDDUsbCheckAndRequestPermissions(" + deviceName + ")");
        UsbManager manager = (UsbManager) ((Context) ctx).getSystemService(Context.USB_SERVICE);
        UsbDevice device;

        HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        boolean found = false;
        while (deviceIterator.hasNext()) {
            device = deviceIterator.next();
            if (deviceName.endsWith(device.getDeviceName())) {
                found = true;
                if (manager.hasPermission(device)) {
                    ret = true;
                    break;
                }
                // The request is asynchronous, so ret stays false here even if the user later
                // grants access.
                manager.requestPermission(device, (PendingIntent) intent);
                break;
            }
        }
        if (!found) {
            DTRACE("DPFPDDUsbCheckAndRequestPermissions: Device " + deviceName + " not found");
            // Every failure in this class uses this same code, so callers cannot tell the causes
            // apart from the code alone.
            throw new DPFPDDUsbException(96075807);
        }
        DTRACE("<== DPFPDDUsbCheckAndRequestPermissions --> " + ret);
        return ret;
    }

    /**
     * Unlike the permission check, this needs an exact match of the device path. It throws when
     * the device is absent, lacks permission, or cannot be opened; the returned handle owns the
     * connection until DPFPDDUsbCloseDevice.
     */
    public static DPFPDDUsbHandle DPFPDDUsbOpenDevice(Context ctx, String deviceName) throws DPFPDDUsbException {
        DTRACE("==> DPFPDDUsbOpenDevice(" + deviceName + ")");

        DPFPDDUsbHandle retval = new DPFPDDUsbHandle();
        UsbDevice device = null;

        UsbManager manager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);

        HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        boolean found = false;
        while (deviceIterator.hasNext()) {
            device = deviceIterator.next();
            if (deviceName.equals(device.getDeviceName())) {
                found = true;
                DTRACE("Device found");
                if (!manager.hasPermission(device)) {
                    DTRACE("DPFPDDUsbOpenDevice: Device " + deviceName + " - no access right");
                    throw new DPFPDDUsbException(96075807);
                }
                break;
            }
        }
        if (!found) {
            DTRACE("DPFPDDUsbOpenDevice: Device " + deviceName + " - no device");
            throw new DPFPDDUsbException(96075807);
        }
        DTRACE("openDevice()");
        // device is the matched entry here, because the loop breaks on a match and a search that
        // finds nothing has already thrown.
        retval.hConn = manager.openDevice(device);
        if (retval.hConn == null) {
            DTRACE("openDevice() --> null");
            throw new DPFPDDUsbException(96075807);
        }
        DTRACE("<== DPFPDDUsbOpenDevice() --> <handle>");
        return retval;
    }

    /**
     * Nulling the connection makes a second close a no-op, but a later DPFPDDUsbGetFD on this
     * handle would then dereference null.
     */
    public static void DPFPDDUsbCloseDevice(DPFPDDUsbHandle hDevice) {
        if (hDevice.hConn != null) {
            hDevice.hConn.close();
            hDevice.hConn = null;
        }
    }

    /**
     * Produces one descriptor string per usable device and returns an empty array when none
     * qualify. Any exception while building a device's string drops only that device.
     */
    public static String[] DPFPDDUsbEnumDevices(Context ctx) {
        DTRACE("==> DPFPDDUsbEnumDevices(" + ctx.getPackageName() + ")");

        UsbManager manager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);

        HashMap<String, UsbDevice> deviceList = manager.getDeviceList();

        String deviceName;
        int vid;
        int pid;
        int rev;
        String manufacturerNameT;
        String prodnameT;
        String serialT;
        byte[] rawDescriptors;
        String descStr;
        ArrayList<String> deviceNames = new ArrayList<String>();

        Iterator<UsbDevice> devices = deviceList.values().iterator();
        while (devices.hasNext()) {
            UsbDevice device = devices.next();

            // Each getter is guarded separately; a failure sets that value to 0 or null, which
            // then makes the check below skip the device.
            try {
                vid = device.getVendorId();
            } catch (Exception exc) {
                vid = 0;
            }
            try {
                pid = device.getProductId();
            } catch (Exception exc) {
                pid = 0;
            }
            try {
                manufacturerNameT = device.getManufacturerName();
            } catch (Exception exc) {
                manufacturerNameT = null;
            }
            if ((vid == 0) || (pid == 0) || (manufacturerNameT == null)) {
                continue;
            }
            // Devices reporting this manufacturer under another vendor id get vid 0x80b and pid
            // 0x109, unless raw descriptors read below overwrite them.
            if (manufacturerNameT.equalsIgnoreCase("CROSSMATCH") &&
                    (0x80b != vid)
                    ) {
                vid = 0x80b;
                pid = 0x109;
            }
            try {
                StringBuilder sb = new StringBuilder();

                deviceName = device.getDeviceName();
                prodnameT = device.getProductName();
                serialT = null;
                rev = 0;
                rawDescriptors = new byte[0];

                UsbDeviceConnection conn;
                // A connection is opened only with permission and is closed right after reading
                // descriptors and serial, so enumeration leaves no connection open.
                if (manager.hasPermission(device)) {
                    conn = manager.openDevice(device);
                } else {
                    conn = null;
                }

                if (conn != null) {
                    rawDescriptors = conn.getRawDescriptors();
                    serialT = conn.getSerial();
                    conn.close();
                    // The device descriptor comes first, with idVendor at offsets 8-9, idProduct
                    // at 10-11 and bcdDevice at 12-13, low byte first; bytes 0x0B then 0x08 give
                    // 0x080B, which is 2059.
                    if (10 <= rawDescriptors.length) {
                        vid = ((((int) rawDescriptors[9]) & 0xFF) << 8) + (((int) rawDescriptors[8]) & 0xFF);
                    }
                    if (12 <= rawDescriptors.length) {
                        pid = ((((int) rawDescriptors[11]) & 0xFF) << 8) + (((int) rawDescriptors[10]) & 0xFF);
                    }
                    if (14 <= rawDescriptors.length) {
                        rev = ((((int) rawDescriptors[13]) & 0xFF) << 8) + (((int) rawDescriptors[12]) & 0xFF);
                    }
                }

                // Keys are always written in this order, and a missing serial or product leaves
                // the key with an empty value, as in "serial:;".
                sb.append("file:");
                sb.append(deviceName);
                sb.append(';');
                sb.append("vid:");
                sb.append(vid);
                sb.append(';');
                sb.append("pid:");
                sb.append(pid);
                sb.append(';');
                sb.append("rev:");
                sb.append(rev);
                sb.append(';');
                sb.append("serial:");
                if (serialT != null) {
                    sb.append(serialT);
                }
                sb.append(';');
                sb.append("manufacturer:");
                sb.append(manufacturerNameT);
                sb.append(';');
                sb.append("product:");
                if (prodnameT != null) {
                    sb.append(prodnameT);
                }
                sb.append(';');
                boolean configFound = false;
                try {
                    // If reading configuration 0 throws, configFound stays false and the
                    // raw-descriptor parser writes configval instead, so the key appears at most
                    // once.
                    UsbConfiguration config = device.getConfiguration(0);
                    sb.append("configval:");
                    sb.append(config.getId());
                    sb.append(';');
                    configFound = true;
                } catch (Exception exc) {
                }

                // Without permission rawDescriptors is empty, and this appends only
                // "interface_cnt:0;".
                sb.append(DescriptorParser2(rawDescriptors, ';', configFound));

                descStr = sb.toString();

                DTRACE("Device found: " + descStr);
                deviceNames.add(descStr);
            } catch (Exception e) {
            }
        }
        String[] retval = deviceNames.toArray(new String[deviceNames.size()]);
        DTRACE("<== DPFPDDUsbEnumDevices()");
        return retval;
    }

    public static int DPFPDDUsbGetFD(DPFPDDUsbHandle hDevice) {
        return hDevice.hConn.getFileDescriptor();
    }

    /**
     * A missing property makes parseInt throw, as does non-numeric text; both are caught and leave
     * tracing off, while any non-zero integer turns it on.
     */
    public static boolean IsLogEnabled() {
        boolean retval = false;
        try {
            retval = 0 != Integer.parseInt(System.getProperty("DPTRACE_ON"));
        } catch (Exception exc) {
        }
        return retval;
    }

    public static void DTRACE(String msg) {
        if (doLogs) {
        }
    }

    /**
     * Builds the same interface and endpoint layout as DescriptorParser2, but from the UsbDevice
     * API rather than raw bytes. The interface key uses the loop index, while the count covers
     * only non-null interfaces.
     */
    public static String DescriptorParser(UsbDevice device, char divideChar) {
        StringBuilder builder = new StringBuilder();
        UsbInterface iface;
        UsbEndpoint ep;
        int iface_cnt = 0;

        for (int i = 0; i < device.getInterfaceCount(); i++) {
            iface = device.getInterface(i);
            if (null != iface) {
                ++iface_cnt;

                builder.append("interface:");
                builder.append(i);
                builder.append(divideChar);

                builder.append("id:");
                builder.append(iface.getId());
                builder.append(divideChar);

                builder.append("altsettings:");
                builder.append(iface.getAlternateSetting());
                builder.append(divideChar);

                builder.append("class:");
                builder.append(iface.getInterfaceClass());
                builder.append(divideChar);

                builder.append("subcl:");
                builder.append(iface.getInterfaceSubclass());
                builder.append(divideChar);

                builder.append("proto:");
                builder.append(iface.getInterfaceProtocol());
                builder.append(divideChar);

                builder.append("endp_cnt:");
                builder.append(iface.getEndpointCount());
                builder.append(divideChar);

                for (int j = 0; j < iface.getEndpointCount(); j++) {
                    ep = iface.getEndpoint(j);
                    if (null != ep) {
                        builder.append("endp:");
                        builder.append(j);
                        builder.append(divideChar);

                        builder.append("addr:");
                        builder.append(ep.getAddress());
                        builder.append(divideChar);

                        builder.append("attrs:");
                        builder.append(ep.getAttributes());
                        builder.append(divideChar);

                        builder.append("interval:");
                        builder.append(ep.getInterval());
                        builder.append(divideChar);

                        builder.append("maxpacksize:");
                        builder.append(ep.getMaxPacketSize());
                        builder.append(divideChar);
                    }
                }
            }
        }
        // The count goes in front only now, because it is known once the loop finishes.
        return "interface_cnt:" + iface_cnt + divideChar + builder.toString();
    }

    /**
     * Parses raw USB descriptors into a device info string.
     *
     * @param rawDescriptors raw USB descriptors of the device.
     * @param divideChar     separator placed after each value.
     * @param cfgvalFound    whether the configuration value was already written.
     * @return device info.
     */
    public static String DescriptorParser2(byte[] rawDescriptors, char divideChar, boolean cfgvalFound) {
        StringBuilder info = new StringBuilder();
        int length;                 // bLength of the current descriptor
        int descriptorType;         // bDescriptorType of the current descriptor
        // Offset of the start of the current descriptor within rawDescriptors.
        int i = 0;

        int currentInterfacenum = 0;    // current interface number
        int currentEndpointcount = 0;    // current number of endpoints
        int currentEndpointnum = 0;     // current endpoint number

        // Walks the descriptor chain using each descriptor's own bLength byte. At least two bytes
        // must remain so that both bLength and bDescriptorType can be read, and a bLength of 0
        // ends the walk.
        while ((i + 1) < rawDescriptors.length) {
            length = 0xFF & rawDescriptors[i];
            if (length == 0) {
                break;
            }
            descriptorType = 0xFF & rawDescriptors[i + 1];
            // bConfigurationValue sits at offset 5 of a configuration descriptor; only the first
            // one is reported, and none are reported if the caller already wrote configval.
            if (USB_CONFIGURATION_DESCRIPTOR_TYPE == descriptorType && !cfgvalFound) {
                info.append("configval:");
                info.append(0xFF & rawDescriptors[i + 5]);
                info.append(divideChar);
                cfgvalFound = true;
            } else if (USB_INTERFACE_DESCRIPTOR_TYPE == descriptorType) {
                // Fields are read up to offset 7 (bInterfaceProtocol), so a truncated interface
                // descriptor ends the walk.
                if (rawDescriptors.length <= i + 7) {
                    break;
                }

                info.append("interface:");
                // The sequence number counts every interface descriptor, alternate settings
                // included, so it can differ from the id read at offset 2.
                info.append(currentInterfacenum);
                info.append(divideChar);
                ++currentInterfacenum;

                info.append("id:");
                info.append(0xFF & rawDescriptors[i + 2]);
                info.append(divideChar);

                info.append("altsettings:");
                info.append(0xFF & rawDescriptors[i + 3]);
                info.append(divideChar);

                // bNumEndpoints is kept so that endpoint descriptors are reported only after an
                // interface that declares at least one endpoint.
                currentEndpointcount = 0xFF & rawDescriptors[i + 4];

                info.append("class:");
                info.append(0xFF & rawDescriptors[i + 5]);
                info.append(divideChar);

                info.append("subcl:");
                info.append(0xFF & rawDescriptors[i + 6]);
                info.append(divideChar);

                info.append("proto:");
                info.append(0xFF & rawDescriptors[i + 7]);
                info.append(divideChar);

                info.append("endp_cnt:");
                info.append(currentEndpointcount);
                info.append(divideChar);

                // Endpoint numbering restarts for each interface.
                currentEndpointnum = 0;
            } else if (USB_ENDPOINT_DESCRIPTOR_TYPE == descriptorType && 0 < currentEndpointcount) {
                // Fields are read up to offset 6 (bInterval), so a truncated endpoint descriptor
                // ends the walk.
                if (rawDescriptors.length <= i + 6) {
                    break;
                }

                info.append("endp:");
                info.append(currentEndpointnum);
                info.append(divideChar);
                ++currentEndpointnum;

                info.append("addr:");
                info.append(0xFF & rawDescriptors[i + 2]);
                info.append(divideChar);

                info.append("attrs:");
                info.append(0xFF & rawDescriptors[i + 3]);
                info.append(divideChar);

                info.append("interval:");
                info.append(0xFF & rawDescriptors[i + 6]);
                info.append(divideChar);

                // wMaxPacketSize is little-endian; bytes 0x00 then 0x02 give 0 + 2 * 256 = 512.
                int maxpacksize = (0xFF & rawDescriptors[i + 4]) +
                        (0xFF & rawDescriptors[i + 5]) * 256;
                info.append("maxpacksize:");
                info.append(maxpacksize);
                info.append(divideChar);
            }
            // Advancing by bLength also skips descriptor types not handled above, such as device,
            // string or class-specific ones.
            i += length;
        }
        // interface_cnt is the number of interface descriptors reported, so one interface with two
        // alternate settings counts as 2.
        return "interface_cnt:" + currentInterfacenum + divideChar + info.toString();
    }

    /**
     * Standard USB descriptor type codes read from byte 1 of each descriptor.
     */
    private static final int USB_ENDPOINT_DESCRIPTOR_TYPE = 0x05;
    private static final int USB_INTERFACE_DESCRIPTOR_TYPE = 0x04;
    private static final int USB_CONFIGURATION_DESCRIPTOR_TYPE = 0x02;
}
