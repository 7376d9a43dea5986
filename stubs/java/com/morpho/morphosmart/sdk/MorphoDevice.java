package com.morpho.morphosmart.sdk;

import android.hardware.usb.UsbDevice;

import com.morpho.android.usb.USBManager;

import java.lang.reflect.Field;
import java.util.Observer;

import standin.SimulatedFinger;

/**
 * Stand-in for the MorphoSmart SDK's device (the SDK and its native library cannot be had): a
 * simulated MSO1300E reader, present while the platform's UsbManager lists it with permission.
 * A capture makes a 416 x 416 grey finger image and the template and quality computed from it.
 */
public class MorphoDevice {

    public static final int SIZE = 416;
    public static final int MORPHOERR_NO_DEVICE = -2;
    public static final int MORPHOERR_CMDE_ABORTED = -26;

    UsbDevice opened;
    volatile boolean cancelled;

    /**
     * Counts the readers into the given Integer, as the native SDK does with its out parameter.
     */
    public int initUsbDevicesNameEnum(Integer count) {
        try {
            Field value = Integer.class.getDeclaredField("value");
            Field unsafeField = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
            unsafeField.setAccessible(true);
            sun.misc.Unsafe unsafe = (sun.misc.Unsafe) unsafeField.get(null);
            unsafe.putInt(count, unsafe.objectFieldOffset(value), USBManager.permittedReader() == null ? 0 : 1);
            return 0;
        } catch (Exception e) {
            return MORPHOERR_NO_DEVICE;
        }
    }

    public String getUsbDeviceName(int index) {
        UsbDevice device = USBManager.permittedReader();
        return device == null ? null : "MSO1300E-" + device.getSerialNumber();
    }

    public int openUsbDevice(String name, int timeout) {
        UsbDevice device = USBManager.permittedReader();
        if (device == null || !name.equals("MSO1300E-" + device.getSerialNumber())) {
            return MORPHOERR_NO_DEVICE;
        }
        opened = device;
        return 0;
    }

    /**
     * The timeout is ignored and a finger is made at once, unlike the SDK, which waits up to the
     * timeout for one.
     */
    public int capture(int timeout, int acquisitionThreshold, int advancedSecurityLevels, int fingerNumber,
                       TemplateType templateType, TemplateFVPType fvpType, int maxSize, EnrollmentType enrollmentType,
                       LatentDetection latentDetection, Coder coder, int detectModeChoice,
                       CompressionAlgorithm compression, int compressRate, TemplateList templateList,
                       int callbackMask, Observer observer) {
        if (opened == null || USBManager.permittedReader() == null) {
            return MORPHOERR_NO_DEVICE;
        }
        cancelled = false;
        observer.update(null, new CallbackMessage(1, 0));
        if (cancelled) {
            return MORPHOERR_CMDE_ABORTED;
        }
        SimulatedFinger finger = new SimulatedFinger(SIZE, SIZE);
        Template template = new Template();
        template.data = finger.isoTemplate();
        template.quality = finger.quality();
        templateList.templates.add(template);
        MorphoImage image = new MorphoImage();
        image.image = finger.image;
        image.header = new MorphoImageHeader(SIZE, SIZE);
        templateList.images.add(image);
        return 0;
    }

    public void cancelLiveAcquisition() {
        cancelled = true;
    }

    public void closeDevice() {
        opened = null;
    }
}
