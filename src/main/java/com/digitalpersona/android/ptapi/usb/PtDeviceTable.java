package com.digitalpersona.android.ptapi.usb;

/**
 * Supported USB devices. Entries at the same index in VendorID and
 * ProductID form one vendor/product pair.
 */
public final class PtDeviceTable {
    /**
     * Must stay the same length as ProductID, since both arrays are read with one index.
     */
    public static final int[] VendorID  = new int[] {
                                                0x0483,
                                                0x147e
                                            };
    public static final int[] ProductID = new int[] {
    											0x2016,
    											0x2016
                                            };
}
