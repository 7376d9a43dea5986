/*
 * Wraps an MFS100 fingerprint reader: it receives the device's attach and detach callbacks, keeps
 * the connected and initialized flags, and formats each capture result for the listener.
 * CaptureTask reads device, captureTimeout and listener, while CaptureSuccessTask reads
 * captureMode and rdsHash and calls deliverWithHeader. Depending on captureMode, deliverWithHeader
 * either forwards data unchanged or prefixes a 46-byte record header and passes the combined array
 * in place of the iso or image argument. reportError and reportProgress drop their message when no
 * listener is set.
 */
package app.capture;

import app.util.ByteUtils;

import android.content.Context;
import android.hardware.usb.UsbManager;

import com.telvero.common.fp.HelperInterface;
import com.telvero.rdserivejni.RdsHashInterface;
import com.mantra.mfs100.MFS100;
import com.mantra.mfs100.MFS100Event;

import fingerprint.iso.headers.IsoHeaderConstants;

public class FingerprintCapture implements MFS100Event {

    /**
     * 0 forwards the raw image and template, 1 wraps the compressed image as the iso argument, and
     * any other value wraps it as the image argument.
     */
    public int captureMode = 0;
    /**
     * Receives every error, progress and result callback. deliverWithHeader calls it without a
     * null check, so it must be set before a capture completes.
     */
    public HelperInterface listener = null;
    /**
     * Must be an Activity, because CaptureTask casts it to post the success task to the UI thread.
     */
    public Context context = null;
    public MFS100 device = null;
    public RdsHashInterface rdsHash;

    public UsbManager manager;
    /**
     * Gates shutdownDevice and getDeviceName. Both flags become true together only after Init
     * succeeds.
     */
    public boolean connected = false;
    public boolean initialized = false;
    /**
     * Passed straight to AutoCapture as its timeout argument.
     */
    public int captureTimeout = 15000;

    public int lastErrorCode;
    public int lastStatusCode;
    public int lastFlags;
    public boolean deviceAttached;
    public int vendorId;
    public int productId;
    public int resourceId;

    public FingerprintCapture(final Context con) {

        manager = (UsbManager) con.getSystemService(Context.USB_SERVICE);
        context = con;
        connected = false;
        // The constructor does not call SetApplicationContext; only the recreation in
        // OnDeviceAttached does, after shutdownDevice has nulled the device.
        device = new MFS100(this);
        initialized = false;

        rdsHash = new RdsHashInterface();
    }

    @Override
    public void OnHostCheckFailed(final String s) {

    }

    /**
     * Without USB permission it clears both flags and reports 1202. Otherwise it rebuilds the
     * device if it was discarded, then acts only on the listed vendor and product ids.
     */
    @Override
    public void OnDeviceAttached(final int vid, final int pid, boolean hasPermission) {
        deviceAttached = true;

        if (!hasPermission) {
            connected = false;
            initialized = false;

            if (listener != null) {
                listener.onError("User Deny USB Permission", 1202);
            }
        } else {
            if (device == null) {
                device = new MFS100(this);
                device.SetApplicationContext(context);
            }

            /* Initialised MFS100 device */
            if(vid == 1204 || vid == 11279) {
                // Product 4101 is initialised directly. Success sets both flags and reports 2200,
                // and failure clears them without a report.
                if(pid == 4101) {
                    final int ret = device.Init();

                    if (ret != 0) {
                        initialized = false;
                        connected = false;
                    } else {
                        initialized = true;
                        connected = true;

                        if(listener != null) {
                            listener.onProgress("Device Conntected Success", 2200);
                        }
                    }
                }else if(pid == 34323) {
                    // Product 34323 gets a firmware load instead. A failure clears both flags,
                    // while success leaves them unchanged and reports nothing.
                    final int ret = device.LoadFirmware();

                    if (ret != 0) {
                        initialized = false;
                        connected = false;
                    }
                }
            }
        }
    }

    /**
     * Detach shuts the device down, which also nulls device, so the next attach builds a new one.
     */
    @Override
    public void OnDeviceDetached() {

        shutdownDevice();
    }

    /**
     * Mode 0 forwards every argument unchanged. Other modes build a buffer of 46 header bytes plus
     * the payload (iso in mode 1, image otherwise) and write header fields in fixed order from
     * IsoHeaderConstants and literal bytes. They then copy the payload after the header and pass
     * the buffer in that payload's argument slot. Callers in CaptureSuccessTask always pass width
     * and height 0.
     */
    public void deliverWithHeader(final byte[] image, int imgWidth, int imgHeight,
                           final boolean imageOnly, final byte[] iso, final int quality, final int nfiq) {

        // Added to the payload size to form the second length field.
        final int isoLen = 14;
        // Total header size: the field writes below must add up to exactly this many bytes, so the
        // payload copy ends at the buffer's end.
        final int headerA = 46;

        int isoOffset = 0;

        // Reads byte 35, so a non-null iso must hold at least 36 bytes. In mode 1 this is the
        // compressed image, not a template.
        if (iso != null) {
            reportProgress("iso data present :" + iso.length + " quality :" + quality+" NFIQ :"+nfiq+"iso bytes 35 field:"+iso[35], 0);
        }
        if (captureMode == 0) {
            listener.handlerFunction(image, imgWidth, imgHeight, imageOnly, iso, quality, nfiq);
        } else {
            // iso must be non-null here, since its length sizes the buffer.
            if (captureMode == 1) {
                // record header followed by the iso data
                byte[] data = new byte[headerA + iso.length];

                // Covers header plus payload. A 500-byte payload gives 546 here and 514 in the
                // payload length field below.
                int finalRecordLen = 46 + iso.length;

                System.arraycopy(IsoHeaderConstants.formatIdentifier, 0, data, isoOffset, IsoHeaderConstants.formatIdentifier.length);
                isoOffset += IsoHeaderConstants.formatIdentifier.length;

                System.arraycopy(IsoHeaderConstants.versionIdentifier, 0, data, isoOffset, IsoHeaderConstants.versionIdentifier.length);
                isoOffset += IsoHeaderConstants.versionIdentifier.length;

                System.arraycopy(IsoHeaderConstants.headerReservedA, 0, data, isoOffset, IsoHeaderConstants.headerReservedA.length);
                isoOffset += IsoHeaderConstants.headerReservedA.length;

                // The length's byte layout comes from ByteUtils.intToBytes, and the returned
                // array's length advances the offset.
                final byte[] recordLength = ByteUtils.intToBytes(finalRecordLen);
                System.arraycopy(recordLength, 0, data, isoOffset, recordLength.length);
                isoOffset += recordLength.length;

                System.arraycopy(IsoHeaderConstants.captureDeviceId, 0, data, isoOffset, IsoHeaderConstants.captureDeviceId.length);
                isoOffset += IsoHeaderConstants.captureDeviceId.length;

                System.arraycopy(IsoHeaderConstants.imageAcquisitionLevel, 0, data, isoOffset, IsoHeaderConstants.imageAcquisitionLevel.length);
                isoOffset += IsoHeaderConstants.imageAcquisitionLevel.length;

                data[isoOffset++] = 1;

                data[isoOffset++] = 1;

                // The resolution constant is written four times in a row.
                System.arraycopy(IsoHeaderConstants.resolution, 0, data, isoOffset, IsoHeaderConstants.resolution.length);
                isoOffset += IsoHeaderConstants.resolution.length;

                System.arraycopy(IsoHeaderConstants.resolution, 0, data, isoOffset, IsoHeaderConstants.resolution.length);
                isoOffset += IsoHeaderConstants.resolution.length;

                System.arraycopy(IsoHeaderConstants.resolution, 0, data, isoOffset, IsoHeaderConstants.resolution.length);
                isoOffset += IsoHeaderConstants.resolution.length;

                System.arraycopy(IsoHeaderConstants.resolution, 0, data, isoOffset, IsoHeaderConstants.resolution.length);
                isoOffset += IsoHeaderConstants.resolution.length;

                data[isoOffset++] = (byte) 0x08;
                data[isoOffset++] = (byte) 0x04;

                System.arraycopy(IsoHeaderConstants.headerReservedC, 0, data, isoOffset, IsoHeaderConstants.headerReservedC.length);
                isoOffset += IsoHeaderConstants.headerReservedC.length;

                // The second length field is the payload size plus isoLen (14).
                final byte[] payloadLength = ByteUtils.intToBytes(iso.length + isoLen);
                System.arraycopy(payloadLength, 0, data, isoOffset, payloadLength.length);
                isoOffset += payloadLength.length;

                data[isoOffset++] = 0;
                data[isoOffset++] = 1;
                data[isoOffset++] = 1;

                // Only the low byte of quality is stored; a value above 255 wraps.
                data[isoOffset++] = (byte) quality;

                data[isoOffset++] = (byte) 0x00;

                System.arraycopy(IsoHeaderConstants.imageWidth, 0, data, isoOffset, IsoHeaderConstants.imageWidth.length);
                isoOffset += IsoHeaderConstants.imageWidth.length;

                System.arraycopy(IsoHeaderConstants.imageHeight, 0, data, isoOffset, IsoHeaderConstants.imageHeight.length);
                isoOffset += IsoHeaderConstants.imageHeight.length;

                data[isoOffset++] = 0x00;


                // Copies the payload directly after the header fields.
                for (int x = 0; x < iso.length; x++) {
                    data[isoOffset++] = iso[x];
                }

                // The wrapped array replaces iso, and image stays as passed, which is null from
                // CaptureSuccessTask.
                listener.handlerFunction(image, imgWidth, imgHeight, imageOnly, data, quality, nfiq);

            } else {//both
                // record header followed by the image data
                byte[] data = new byte[headerA + image.length];

                // Same header as mode 1, but sized from and wrapping image, which must be
                // non-null. The iso argument passes through unchanged.
                int finalRecordLen = 46 + image.length;

                System.arraycopy(IsoHeaderConstants.formatIdentifier, 0, data, isoOffset, IsoHeaderConstants.formatIdentifier.length);
                isoOffset += IsoHeaderConstants.formatIdentifier.length;

                System.arraycopy(IsoHeaderConstants.versionIdentifier, 0, data, isoOffset, IsoHeaderConstants.versionIdentifier.length);
                isoOffset += IsoHeaderConstants.versionIdentifier.length;

                System.arraycopy(IsoHeaderConstants.headerReservedA, 0, data, isoOffset, IsoHeaderConstants.headerReservedA.length);
                isoOffset += IsoHeaderConstants.headerReservedA.length;

                final byte[] recordLength = ByteUtils.intToBytes(finalRecordLen);
                System.arraycopy(recordLength, 0, data, isoOffset, recordLength.length);
                isoOffset += recordLength.length;

                System.arraycopy(IsoHeaderConstants.captureDeviceId, 0, data, isoOffset, IsoHeaderConstants.captureDeviceId.length);
                isoOffset += IsoHeaderConstants.captureDeviceId.length;

                System.arraycopy(IsoHeaderConstants.imageAcquisitionLevel, 0, data, isoOffset, IsoHeaderConstants.imageAcquisitionLevel.length);
                isoOffset += IsoHeaderConstants.imageAcquisitionLevel.length;

                data[isoOffset++] = 1;

                data[isoOffset++] = 1;

                System.arraycopy(IsoHeaderConstants.resolution, 0, data, isoOffset, IsoHeaderConstants.resolution.length);
                isoOffset += IsoHeaderConstants.resolution.length;

                System.arraycopy(IsoHeaderConstants.resolution, 0, data, isoOffset, IsoHeaderConstants.resolution.length);
                isoOffset += IsoHeaderConstants.resolution.length;

                System.arraycopy(IsoHeaderConstants.resolution, 0, data, isoOffset, IsoHeaderConstants.resolution.length);
                isoOffset += IsoHeaderConstants.resolution.length;

                System.arraycopy(IsoHeaderConstants.resolution, 0, data, isoOffset, IsoHeaderConstants.resolution.length);
                isoOffset += IsoHeaderConstants.resolution.length;

                data[isoOffset++] = (byte) 0x08;
                data[isoOffset++] = (byte) 0x04;

                System.arraycopy(IsoHeaderConstants.headerReservedC, 0, data, isoOffset, IsoHeaderConstants.headerReservedC.length);
                isoOffset += IsoHeaderConstants.headerReservedC.length;

                final byte[] payloadLength = ByteUtils.intToBytes(image.length + isoLen);
                System.arraycopy(payloadLength, 0, data, isoOffset, payloadLength.length);
                isoOffset += payloadLength.length;

                data[isoOffset++] = 0;
                data[isoOffset++] = 1;
                data[isoOffset++] = 1;

                data[isoOffset++] = (byte) quality;

                data[isoOffset++] = (byte) 0x00;

                System.arraycopy(IsoHeaderConstants.imageWidth, 0, data, isoOffset, IsoHeaderConstants.imageWidth.length);
                isoOffset += IsoHeaderConstants.imageWidth.length;

                System.arraycopy(IsoHeaderConstants.imageHeight, 0, data, isoOffset, IsoHeaderConstants.imageHeight.length);
                isoOffset += IsoHeaderConstants.imageHeight.length;

                data[isoOffset++] = 0x00;


                for (int x = 0; x < image.length; x++) {
                    data[isoOffset++] = image[x];
                }

                // The wrapped array replaces image, and iso still carries the ISO template.
                listener.handlerFunction(data, imgWidth, imgHeight, imageOnly, iso, quality, nfiq);

            }
        }
    }

    /**
     * Errors raised before a listener is set are dropped.
     */
    public void reportError(final String msg, final int errorCode) {

        if (listener != null) {
            listener.onError(msg, errorCode);
        }
    }

    /**
     * sno is passed to the listener as the progress code.
     */
    public void reportProgress(final String msg, final int sno) {

        if (listener != null) {
            listener.onProgress(msg, sno);
        }
    }

    /**
     * Acts only while connected. It uninitialises and disposes the device, and reports 2204 only
     * when UnInit returned 0. It then discards the device and clears both flags. An exception is
     * printed and swallowed, and the flags stay as they were.
     */
    public void shutdownDevice() {

        try {
            int ret;
            if (device != null) {
                if (connected) {
                    ret = device.UnInit();
                    if (device != null) {
                        device.Dispose();
                    }
                    if (ret == 0) {
                        reportProgress(device.GetErrorMsg(ret), 2204);
                    }
                    device = null;
                    connected = false;
                    initialized = false;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns the fixed name only when connected. Otherwise it returns null and reports 1200.
     */
    public String getDeviceName() {

        String devName = null;
        if (connected) {
            devName = "MFS100";
        } else if (listener != null) {
            listener.onError("Device Not Connected", 1200);
        }

        return devName;
    }
}
