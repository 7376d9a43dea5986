/*
 * Connects a USB fingerprint reader, takes one image per capture request, and hands the results to
 * a HelperInterface callback. connectDevice picks the first detected reader, and requestPermission
 * asks for USB permission. verifyDevice then test-opens the reader and sets the shared static
 * deviceConnected flag, which startCapture and getDeviceSerial require. startCapture opens the
 * reader exclusively and runs a worker thread that captures an image, builds an ISO template,
 * scores it with NFIQ and optionally JPEG2000-compresses it. buildPacket may then prefix a fixed
 * record header before calling callback.handlerFunction. Every failure path reports through
 * callback.onError with a numeric code, so callback must be assigned before any of these methods
 * run.
 */
package app.capture2;

import app.util.ByteUtils;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import app.support.ReaderLocator;
import fingerprint.iso.headers.IsoHeaderConstants;

import com.digitalpersona.uareu.Engine;
import com.digitalpersona.uareu.Fid;
import com.digitalpersona.uareu.Fmd;
import com.digitalpersona.uareu.Quality;
import com.digitalpersona.uareu.Reader;
import com.digitalpersona.uareu.ReaderCollection;
import com.digitalpersona.uareu.UareUException;
import com.digitalpersona.uareu.UareUGlobal;
import com.digitalpersona.uareu.dpfpddusbhost.DPFPDDUsbHost;
import com.digitalpersona.uareu.jni.DpfjQuality;
import com.telvero.common.fp.HelperInterface;
import com.telvero.rdserivejni.RdsHashInterface;

/**
 * Fingerprint capture and packet builder.
 */
public class FingerprintCapture {
    /**
     * Static and shared by every instance. Only getDeviceSerial writes it, setting it to the
     * reader's USB product id as a decimal string.
     */
    public static String lastSerial="";  // Product id of the last queried device.
    /**
     * Static, so one instance's verification covers all instances. Only verifyDevice sets it true,
     * while requestPermission, connectDevice and verifyDevice set it false on failure.
     */
    public static boolean deviceConnected;      // The fingerprint device is connected.

    /**
     * Used by the capture thread to encode the raw image whenever captureMode is not 0.
     */
    public RdsHashInterface compressor;  // JPEG2000 compressor.
    //======================================================================
    // Fields
    //======================================================================
    public Context context;         // Android context.
    /**
     * Filled by connectDevice from the first detected reader and passed to
     * ReaderLocator.findReader. Both failure paths of startCapture reset it to an empty string.
     */
    public String deviceName = "";  // The device name.
    /**
     * Set by startCapture to the first resolution the reader reports. The same value goes to both
     * Capture and the NFIQ scorer.
     */
    public int resolution;          // The reader resolution.
    
    /**
     * Written only by getDeviceSerial.
     */
    public Reader.Description description = null;  // Device description.
    /**
     * Replaced by findReader in requestPermission, startCapture and getDeviceSerial. verifyDevice
     * and cancelCapture act on whichever reader was found last.
     */
    public Reader reader;                          // The device reader.
    /**
     * Result of the last connectDevice scan.
     */
    public ReaderCollection readers;               // Detected readers.
    /**
     * Starts as null and must be set by the owner; otherwise the first onError, onProgress or
     * handlerFunction call throws NullPointerException.
     */
    public HelperInterface callback = null;        // Callback for sending back information.
    /**
     * Passed unchanged as the timeout argument of each Reader.Capture call.
     */
    public int captureTimeout = 15000;             // Time to wait for a capture.
    /**
     * Chosen by startCapture. 0 passes data through untouched, 1 wraps the pkt buffer in a header,
     * and any other value wraps the data buffer.
     */
    public int captureMode = 0;                    // The type of data to capture.
    /**
     * Overwritten after each successful capture from the NFIQ score. The initial 40 matches the
     * lowest mapped value.
     */
    public int imageQuality = 40;                  // Image quality of the last capture.
    /**
     * Set true by cancelCapture and reset to false when the capture thread starts; the capture
     * loop stops once it is true.
     */
    public boolean captureCancelled = false;       // The capture was cancelled.
    public Reader.CaptureResult captureResult = null;  // The result of a capture.
    public Reader.Version readerVersion;               // The version of a reader.
    /**
     * Byte length of the last template built from a capture.
     */
    public int templateSize;                           // The size of a template.
    /**
     * Holds the template built from the last captured image.
     */
    public Fmd fmd = null;                             // The fmd.
    /**
     * Obtained in startCapture before the thread starts, and used by the thread to create the
     * template.
     */
    public Engine engine = null;                       // The engine to create FMD.
    
    //======================================================================
    // Constructor / Initialization
    //======================================================================
    
    /**
     * Constructor.
     * @param context The Android context
     */
    public FingerprintCapture(final Context context) {
        // Only the context is stored here; no reader is looked up or opened until connectDevice or
        // startCapture.
        this.context = context;
        // Created eagerly so the capture thread can compress without further setup.
        compressor = new RdsHashInterface(); //JPEG2000 encoder
    }
    
    //======================================================================
    // Packet Building
    //======================================================================
    
    public final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Matches the action string used for both the PendingIntent and the IntentFilter in
        // requestPermission, so only answers to that request are handled.
        if ("com.digitalpersona.uareu.dpfpddusbhost.USB_PERMISSION".equals(action)) {
            // Locks the anonymous receiver object itself, so concurrent broadcasts to this
            // receiver are handled one at a time.
            synchronized (this)
            {
                UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // A missing grant extra defaults to false and is treated as a denial. A grant with
                // no device attached does nothing at all.
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
                { if (device != null) verifyDevice();}
                else callback.onError("User Deny USB Permission",1202);
            }
        }
    }
};
    /**
     * Looks up the reader for deviceName, registers permissionReceiver and asks the USB host layer
     * for permission. If permission is already available, the reader is verified at once;
     * otherwise verification waits for the broadcast.
     */
    public final void requestPermission()
    {
        try
        {
            // The reader is looked up here so verifyDevice has it whether it runs directly below
            // or later from permissionReceiver.
            reader = ReaderLocator.instance.findReader(deviceName,context);
            PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.digitalpersona.uareu.dpfpddusbhost.USB_PERMISSION"),0x02000000);
            IntentFilter filter = new IntentFilter("com.digitalpersona.uareu.dpfpddusbhost.USB_PERMISSION");
            // The receiver is registered again on every call to this method.
            context.registerReceiver(permissionReceiver, filter);
            // A true result verifies immediately. On false, the answer comes back through the
            // broadcast carrying the same action string.
            boolean f = DPFPDDUsbHost.DPFPDDUsbCheckAndRequestPermissions(context, mPermissionIntent, deviceName);
            if (f) verifyDevice();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Any failure in lookup, registration or the permission call marks the device
            // disconnected and reports code 1200.
            deviceConnected = false;
            callback.onError("Device Not Connected",1200);
        }
    }

    /**
     * pkt must be non-null in every mode, even mode 0. Width, height, the flag, quality and algo
     * pass to the callback untouched; only one of data or pkt is wrapped, depending on
     * captureMode.
     */
    public void buildPacket(byte[] data,int width, int height, boolean b, byte[] pkt,int imageQuality,int algo) {
        if (pkt != null)
        {
            if (captureMode != 0)
                // Wrap one of the buffers in a record header before handing it on.
                if (captureMode == 1) {
                        // The buffer holds exactly 46 header bytes plus the payload. For a
                        // 1000-byte pkt, bufferSize is 1046, so every header write below must
                        // total 46 bytes for the payload copy to end exactly at the last index.
                        final int bufferSize = 46 + pkt.length;
                        byte[] buffer = new byte[bufferSize];
                        // Despite its name, capacity is the next write index and advances once per
                        // byte written.
                        int capacity = 0;
                        for (int k1 = 0; k1 < IsoHeaderConstants.formatIdentifier.length; k1++) {
                            buffer[capacity++] = IsoHeaderConstants.formatIdentifier[k1];
                        }
                        for (int k1 = 0; k1 < IsoHeaderConstants.versionIdentifier.length; k1++) {
                            buffer[capacity++] = IsoHeaderConstants.versionIdentifier[k1];
                        }
                        for (int k1 = 0; k1 < IsoHeaderConstants.headerReservedA.length; k1++) {
                            buffer[capacity++] = IsoHeaderConstants.headerReservedA[k1];
                        }
                        // The total length, header included, is stored in the header itself as
                        // the four bytes ByteUtils.intToBytes returns.
                        byte[] sizePart = ByteUtils.intToBytes(46 + pkt.length);

                        // Iterating the byte array as int widens each byte with its sign, and the
                        // cast back to byte restores the same bit pattern.
                        for (int k1 : sizePart) {
                            buffer[capacity++] = (byte) k1;
                        }

                        for (int k1 = 0; k1 < IsoHeaderConstants.captureDeviceId.length; k1++) {
                            buffer[capacity++] = IsoHeaderConstants.captureDeviceId[k1];
                        }
                        for (int k1 = 0; k1 < IsoHeaderConstants.imageAcquisitionLevel.length; k1++) {
                            buffer[capacity++] = IsoHeaderConstants.imageAcquisitionLevel[k1];
                        }
                        // These two literal bytes sit between the acquisition-level field and the
                        // four resolution copies. The header is positional, so the order of writes
                        // must not change.
                        buffer[capacity++] = 0x01;
                        buffer[capacity++] = 0x01;
                        // The resolution is written four times in a row (scan and image, horizontal
                        // and vertical), so its length counts four times toward the 46-byte header.
                        for (int k1 = 0; k1 < IsoHeaderConstants.resolution.length; k1++) {
                            buffer[capacity++] = IsoHeaderConstants.resolution[k1];
                        }
                        for (int k1 = 0; k1 < IsoHeaderConstants.resolution.length; k1++) {
                            buffer[capacity++] = IsoHeaderConstants.resolution[k1];
                        }
                        for (int k1 = 0; k1 < IsoHeaderConstants.resolution.length; k1++) {
                            buffer[capacity++] = IsoHeaderConstants.resolution[k1];
                        }
                        for (int k1 = 0; k1 < IsoHeaderConstants.resolution.length; k1++) {
                            buffer[capacity++] = IsoHeaderConstants.resolution[k1];
                        }
                        buffer[capacity++] = 0x08;
                        buffer[capacity++] = 0x04;
                        for (int k1 = 0; k1 < IsoHeaderConstants.headerReservedC.length; k1++) {
                            buffer[capacity++] = IsoHeaderConstants.headerReservedC[k1];
                        }
                        // For a 1000-byte pkt, packetLen is 1046 and finalPacketLen is 1014, the
                        // total minus the first 32 header bytes.
                        int packetLen = 46 + pkt.length;
                        int finalPacketLen = packetLen - 32;
                        byte[] last = ByteUtils.intToBytes(finalPacketLen);
                        for (int k1 : last) {
                            buffer[capacity++] = (byte) k1;
                        }
                        // Five fixed literal bytes follow the second length field and come before
                        // the width and height fields.
                        buffer[capacity++] = 0x00;
                        buffer[capacity++] = 0x01;
                        buffer[capacity++] = 0x01;
                        buffer[capacity++] = 0x4B;
                        buffer[capacity++] = 0x00;
                        for (int k1 = 0; k1 < IsoHeaderConstants.imageWidth.length; k1++) {
                            buffer[capacity++] = IsoHeaderConstants.imageWidth[k1];
                        }
                        for (int k1 = 0; k1 < IsoHeaderConstants.imageHeight.length; k1++) {
                            buffer[capacity++] = IsoHeaderConstants.imageHeight[k1];
                        }
                        // A single zero byte ends the header immediately before the payload.
                        buffer[capacity++] = 0x00;
                        // Copying the whole pkt fills the buffer from the end of the header to its
                        // last index.
                        for (byte aPkt : pkt) {
                            buffer[capacity++] = aPkt;
                        }
                        // In mode 1 the wrapped buffer replaces pkt in the callback, while data,
                        // the raw image, passes through unchanged.
                        callback.handlerFunction(data, width,height, b, buffer, imageQuality,algo);
                } else {
                        // Any nonzero mode other than 1 lands here. The same header layout is
                        // built, but it is sized from and wraps data, and pkt is left alone.
                        final int bufferSize = 46 + data.length;
                        byte[] buffer = new byte[bufferSize];
                        int capacity = 0;
                        for (int k = 0; k < IsoHeaderConstants.formatIdentifier.length; k++) {
                            buffer[capacity++] = IsoHeaderConstants.formatIdentifier[k];
                        }
                        for (int k = 0; k < IsoHeaderConstants.versionIdentifier.length; k++) {
                            buffer[capacity++] = IsoHeaderConstants.versionIdentifier[k];
                        }
                        for (int k = 0; k < IsoHeaderConstants.headerReservedA.length; k++) {
                            buffer[capacity++] = IsoHeaderConstants.headerReservedA[k];
                        }
                        // For 2000 bytes of data, the stored total is 2046.
                        byte[] sizePart = ByteUtils.intToBytes(46 + data.length);

                        for (int k1 : sizePart) {
                            buffer[capacity++] = (byte) k1;
                        }
                        for (int k1 = 0; k1 < IsoHeaderConstants.captureDeviceId.length; k1++) {
                            buffer[capacity++] = IsoHeaderConstants.captureDeviceId[k1];
                        }
                        for (int k1 = 0; k1 < IsoHeaderConstants.imageAcquisitionLevel.length; k1++) {
                            buffer[capacity++] = IsoHeaderConstants.imageAcquisitionLevel[k1];
                        }
                        buffer[capacity++] = 0x01;
                        buffer[capacity++] = 0x01;
                        for (int k1 = 0; k1 < IsoHeaderConstants.resolution.length; k1++) {
                            buffer[capacity++] = IsoHeaderConstants.resolution[k1];
                        }
                        for (int k1 = 0; k1 < IsoHeaderConstants.resolution.length; k1++) {
                            buffer[capacity++] = IsoHeaderConstants.resolution[k1];
                        }
                        for (int k1 = 0; k1 < IsoHeaderConstants.resolution.length; k1++) {
                            buffer[capacity++] = IsoHeaderConstants.resolution[k1];
                        }
                        for (int k1 = 0; k1 < IsoHeaderConstants.resolution.length; k1++) {
                            buffer[capacity++] = IsoHeaderConstants.resolution[k1];
                        }
                        buffer[capacity++] = 0x08;
                        buffer[capacity++] = 0x04;
                        for (int k1 = 0; k1 < IsoHeaderConstants.headerReservedC.length; k1++) {
                            buffer[capacity++] = IsoHeaderConstants.headerReservedC[k1];
                        }
                        // With 2000 bytes of data, packetLen is 2046 and finalPacketLen is 2014.
                        int packetLen = 46 + data.length;
                        int finalPacketLen = packetLen - 32;
                        byte[] last = ByteUtils.intToBytes(finalPacketLen);
                        for (int k1 : last) {
                            buffer[capacity++] = (byte) k1;
                        }
                        buffer[capacity++] = 0x00;
                        buffer[capacity++] = 0x01;
                        buffer[capacity++] = 0x01;
                        buffer[capacity++] = 0x4B;
                        buffer[capacity++] = 0x00;
                        for (int k1 = 0; k1 < IsoHeaderConstants.imageWidth.length; k1++) {
                            buffer[capacity++] = IsoHeaderConstants.imageWidth[k1];
                        }
                        for (int k1 = 0; k1 < IsoHeaderConstants.imageHeight.length; k1++) {
                            buffer[capacity++] = IsoHeaderConstants.imageHeight[k1];
                        }
                        buffer[capacity++] = 0x00;
                        for (byte b1 : data) {
                            buffer[capacity++] = b1;
                        }
                        // Here the wrapped buffer takes the data slot and pkt passes through
                        // unchanged, the reverse of mode 1.
                        callback.handlerFunction(buffer, width,height, b, pkt, imageQuality,algo);
                }
            else  // Mode 0: hand the data on unchanged.
                callback.handlerFunction(data, width,height, b, pkt, imageQuality,algo);

        }
        else
            callback.onError("Iso Buffer is null",100);
    }



    
    //======================================================================
    // Capture Operations
    //======================================================================



    /**
     * Start the capture operation.
     * 
     * @param type  Type of the output data.
     */
    public void startCapture(final int type) {
        // The mode is recorded even when the device is not connected and the call fails at once.
        captureMode = type;
        // True only after verifyDevice has succeeded, so connectDevice and permission must come
        // first.
        if (deviceConnected) {
            try {

                // The reader is found and opened exclusively on the calling thread, so open errors
                // are reported before any thread starts.
                reader = ReaderLocator.instance.findReader(deviceName,context);
                reader.Open(Reader.Priority.EXCLUSIVE);
                Reader.Capabilities cap;
                cap = reader.GetCapabilities();
                resolution = cap.resolutions[0];
                // The engine is fetched here so the worker thread can build templates without
                // further setup.
                engine = UareUGlobal.GetEngine();
            } catch (final Exception e) {
                // Log the exception.
                e.printStackTrace();
                // Clearing the name makes later lookups by name use an empty string until
                // connectDevice runs again.
                deviceName = "";
                callback.onError("Capture Failed",1201);
                return;
            }

            // Capture blocks until an image arrives or the timeout passes, so it runs on a new
            // thread. Callback methods are therefore invoked from that thread, not from the
            // caller's thread.
            new Thread(new Runnable() {
                /**
                 * This run operation waits for captures to occur. When an image is captured, it is
                 * acquired and sent to the callback.
                 */
                @Override
                public void run() {
                    try {
                        // Each pass reads the reader version and then blocks in Capture. Both the
                        // success and the failure branch call cancelCapture(true), which sets
                        // captureCancelled and closes the reader, so one startCapture yields at
                        // most one result.
                        captureCancelled = false;
                        // Keep waiting for images.
                        while (! captureCancelled) {
                            // Get the reader version.
                            readerVersion = reader.GetDescription().version;

                            // Wait for an image capture event.
                            captureResult = reader.Capture(Fid.Format.ISO_19794_4_2005,
                                                           ReaderLocator.imageProcessing,
                                                           resolution,
                                                           captureTimeout);

                            // If there is an image, send it back.
                            if (captureResult != null && captureResult.image != null) {
                                // Cancel the capture operation.

                                cancelCapture(true);

                                // Get the template and its size.
                                fmd = engine.CreateFmd(captureResult.image,Fmd.Format.ISO_19794_2_2005);
                                // The reader is already closed at this point; the template and the
                                // sizes below come from the image object kept in captureResult.
                                templateSize = fmd.getData().length;
                                DpfjQuality algo = new DpfjQuality();
                                // The NFIQ score is computed from the first view's raw pixels, its
                                // size, the reader resolution and bits per pixel. Per NFIQ, 1 is
                                // the best score and 5 the worst.
                                int algo_val = algo.nfiq_raw(captureResult.image.getViews()[0].getImageData(), captureResult.image.getViews()[0].getWidth(), captureResult.image.getViews()[0].getHeight(), resolution, captureResult.image.getBpp(), Quality.QualityAlgorithm.QUALITY_NFIQ_NIST);
                                // Maps the score to a percentage: 1 gives 100, 2 gives 80, 3 gives
                                // 60, and 4, 5 or any other value gives 40. A score of 2 therefore
                                // reports imageQuality 80 alongside algo 2.
                                if(algo_val==1)
                                    imageQuality = 100;
                                else if(algo_val==2)
                                    imageQuality = 80;
                                else if(algo_val==3)
                                    imageQuality = 60;
                                else
                                    imageQuality = 40;
                                // Mode 1 sends the raw image as data and the JPEG2000 bytes as
                                // pkt, which buildPacket then wraps in the header.
                                if (captureMode == 1) {
                                    // The compressor receives the pixel buffer, its byte length,
                                    // then height before width.
                                    byte[] jpeg2000 =  compressor.CompressToJPEG2000(captureResult.image.getViews()[0].getImageData(),captureResult.image.getViews()[0].getImageData().length,captureResult.image.getViews()[0].getHeight(),captureResult.image.getViews()[0].getWidth());
                                    // The capture's height and width are passed as buildPacket's
                                    // width and height arguments, in that order.
                                    buildPacket(captureResult.image.getViews()[0].getImageData(),captureResult.image.getViews()[0].getHeight(),captureResult.image.getViews()[0].getWidth(),true, jpeg2000,imageQuality,algo_val);
                                } else  if (type == 0) {
                                    // This branch tests the type argument rather than the field.
                                    // The raw image travels as data and the template as pkt, with
                                    // width and height given as 0, and buildPacket passes both
                                    // through unchanged.
                                    buildPacket(captureResult.image.getViews()[0].getImageData(),0,0,true, fmd.getData(), imageQuality,algo_val);
                                } else {
                                    // Any other mode compresses the image; buildPacket then wraps
                                    // this JPEG2000 data in the header and sends the template
                                    // unchanged as pkt.
                                    byte[] jpeg2000 =  compressor.CompressToJPEG2000(captureResult.image.getViews()[0].getImageData(),captureResult.image.getViews()[0].getImageData().length,captureResult.image.getViews()[0].getHeight(),captureResult.image.getViews()[0].getWidth());
                                    buildPacket(jpeg2000,0,0,true, fmd.getData(), imageQuality,algo_val);
                                }
                            } else {
                                // The reader is closed before the error is reported, so the owner
                                // may call startCapture again from the callback.
                                cancelCapture(true);

                                // An error occurred or the capture was cancelled, just report the
                                // error through the callback.
                                if(ReaderLocator.describeResult(captureResult).contains("Fake")){
                                    // The fake-finger case is detected only by the text
                                    // describeResult returns, which must contain "Fake".
                                    callback.onError("Fake Finger",2205);
                                }else{
                                    // Every other empty or imageless result, including a null
                                    // captureResult, is reported as a timeout.
                                    callback.onError("Capture Timeout",1203);
                                }

                                // Returning ends the worker thread; the loop condition would also
                                // stop it, since cancelCapture has already set the flag.
                                return;
                            }


                        }
                    } catch (final Exception e) {
                        // Log the exception.
                        e.printStackTrace();
                        // If the capture was not cancelled, clear the device name and report
                        // the error.
                        if (! captureCancelled) {
                            // The name is cleared only when the failure was not a cancellation.
                            deviceName = "";
                            callback.onError("Capture Failed",1201);
                            return;
                        }
                        else{
                            // After a cancellation, the name is kept, but the same 1201 error is
                            // still reported.
                            callback.onError("Capture Failed",1201);
                        }
                    }
                }
            }).start();

        } else {
            // No reader is touched when the connected flag is false.
            callback.onError("Device Not Connected",1200);
        }
    }
    //======================================================================
    // Device Serial
    //======================================================================

    /**
     * Get the device serial number.
     * 
     * @return  The device serial number.
     */
    public String getDeviceSerial() {
        // Needs a verified device. Opens the reader exclusively, records the product id in
        // lastSerial, and returns the GUID as hex, or N/A if the GUID cannot be read.
        if (deviceConnected) {
            String serial = new String("N/A");

            try {
                // Finding and opening the reader here replaces the reader field used elsewhere.
                reader = ReaderLocator.instance.findReader(deviceName,context);
                reader.Open(Reader.Priority.EXCLUSIVE);
                reader.GetCapabilities();
                description = reader.GetDescription();
                lastSerial = String.valueOf(description.id.product_id);

                try {
                    final byte[] guidData;
                    // Any exception reading the GUID is swallowed, and serial keeps its N/A value.
                    guidData = reader.GetParameter(Reader.ParamId.PARMID_PTAPI_GET_GUID);
                    // Only a 16-byte GUID is converted, giving 32 uppercase hex characters; any
                    // other length also leaves N/A.
                    if (16 == guidData.length) {
                        final char[] hexArray = "0123456789ABCDEF".toCharArray();
                        final char[] hex = new char[guidData.length * 2];

                        for (int i = 0; i < guidData.length; ++i) {
                            // Masking with 0xFF turns a signed byte into 0 to 255; for byte 0xA7,
                            // value is 167, the high nibble 10 gives 'A' and the low nibble 7
                            // gives '7'.
                            final int value = guidData[i] & 0xFF;
                            hex[i * 2] = hexArray[value >>> 4];
                            hex[i * 2 + 1] = hexArray[value & 0x0F];
                        }

                        serial = new String(hex);
                    }
                } catch (final Exception e) {
                }

                // Close is skipped if an earlier step throws, and that outer failure returns null
                // with code 1205.
                reader.Close();
            } catch (final Exception e) {
                // Log the exception.
                e.printStackTrace();
                callback.onError("Init failed",1205);
                return null;
            }
            return serial;
        } else {
            callback.onError("Device Not Connected",1200);
            return null;
        }
    }
    

    /**
     * Connect the capture device.
     */
    public void connectDevice() {
        try {
            // Scans for readers each time it is called; the first reader in the collection is
            // always the one chosen.
            readers = ReaderLocator.instance.findReaders(context);
            int readersCount = readers.size();

            // When there are several readers, the names are collected and the first one becomes
            // the device name. Permission is then requested for it.
            if (readersCount > 1) {

                final String[] list = new String[readersCount];

                for (int i = 0; i < list.length; ++i) {
                    list[i] = readers.get(i).GetDescription().name;
                }

                try {
                    // With several readers, the first one wins just as in the single-reader
                    // branch.
                    deviceName = readers.get(0).GetDescription().name;
                    // requestPermission handles its own exceptions, so this catch mainly covers
                    // reading the first reader's description.
                    requestPermission();
                } catch (final Exception e) {
                    deviceConnected = false;
                    callback.onError("Device Not Connected",1200);
                }
            } else {
                try {
                    deviceName = readers.get(0).GetDescription().name;
                    requestPermission();
                } catch (final Exception e) {
                    deviceConnected = false;
                    callback.onError("Device Not Connected",1200);
                }
            }
        } catch (final Exception e) {
            // Log the exception.
            e.printStackTrace();

            // Failures from the scan itself, outside the inner blocks, also end as a disconnected
            // state with code 1200.
            deviceConnected = false;
            callback.onError("Device Not Connected",1200);
        }

    }

    /**
     * Proves the reader can be opened exclusively, then closes it again so startCapture and
     * getDeviceSerial can open it later. Only a UareUException is caught here.
     */
    public void verifyDevice()
    {
        try
        {
                reader.Open(Reader.Priority.EXCLUSIVE);
                reader.GetCapabilities();
                reader.Close();
                // This is the only place the shared connected flag becomes true.
                deviceConnected = true;
                // Success is reported through onProgress with code 2200, not through onError.
                callback.onProgress("Device Conntected Success",2200);
        }
        catch(UareUException e)
        {
            deviceConnected = false;
            callback.onError("Device Not Connected",1200);
        }
    }
    /**
     * Cancel the capture operation.
     * 
     * @param captureCancelled  True if the capture was cancelled, false if it is cancelled due to an
     *            error.
     */
    public void cancelCapture(boolean captureCancelled) {
        // Set the internal status.
        try {
            // The operation is cancelled.
            this.captureCancelled = true;

            // Try to cancel and close the reader.
            try {
                // Errors from cancelling or closing are ignored, so a reader that is already
                // closed does not stop the cancel.
                reader.CancelCapture();
                reader.Close();
            } catch (final Exception e) {
            }
            // The parameter shadows the field, which is always set to true above. Only a false
            // argument reports code 1201, and the calls in the capture thread both pass true.
            if (! captureCancelled) {
                callback.onError("Capture Failed",1201);
            }
        } catch (final Exception e) {
            // Log the exception.
            e.printStackTrace();
        }
    }
}
