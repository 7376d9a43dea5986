package standin;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayOutputStream;

/**
 * Shared part of the simulated fingerprint readers that stand in for the vendor SDKs: finding the
 * reader among the attached USB devices, a grey test image of a finger (a whorl of ridges that
 * differs with each capture), and the quality, NFIQ and ISO 19794-2 template computed from it.
 */
public class SimulatedFinger {

    public final int width;
    public final int height;
    public final byte[] image;

    private static int captures;

    public SimulatedFinger(int width, int height) {
        this.width = width;
        this.height = height;
        this.image = new byte[width * height];
        int shift = ++captures;
        double cx = width / 2.0 + shift % 7, cy = height / 2.0 - shift % 5;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                double dx = x - cx, dy = y - cy;
                double r = Math.sqrt(dx * dx + dy * dy);
                double ridge = Math.sin(r / 3.0 + Math.atan2(dy, dx) * 2 + shift);
                double fade = Math.max(0, 1 - r / (Math.min(width, height) * 0.55));
                image[y * width + x] = (byte) (255 - (int) (fade * (127 + 120 * ridge)));
            }
        }
    }

    private SimulatedFinger(byte[] image, int width, int height) {
        this.width = width;
        this.height = height;
        this.image = image;
    }

    /**
     * An image captured before, to measure it again.
     */
    public static SimulatedFinger of(byte[] image, int width, int height) {
        return new SimulatedFinger(image, width, height);
    }

    /**
     * The first attached USB device with this vendor id and one of the product ids, or null.
     */
    public static UsbDevice findReader(Context context, int vendorId, int... productIds) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        for (UsbDevice device : manager.getDeviceList().values()) {
            for (int productId : productIds) {
                if (device.getVendorId() == vendorId && device.getProductId() == productId) {
                    return device;
                }
            }
        }
        return null;
    }

    /**
     * 0 to 100 from the image's contrast: the standard deviation of its grey levels.
     */
    public int quality() {
        double sum = 0, squares = 0;
        for (byte b : image) {
            int v = b & 0xff;
            sum += v;
            squares += v * v;
        }
        double mean = sum / image.length;
        double deviation = Math.sqrt(squares / image.length - mean * mean);
        return (int) Math.min(100, deviation * 100 / 64);
    }

    /**
     * NIST NFIQ scale: 1 best to 5 worst.
     */
    public int nfiq() {
        return Math.max(1, Math.min(5, 5 - quality() / 20));
    }

    /**
     * An ISO 19794-2 (2005) finger minutiae record: in each cell of a 16-pixel grid, the first
     * ridge edge along its middle row (a pixel at least 64 grey levels darker than the one 4 pixels
     * to its right), up to 60; a simulated print has 30 to 60 of them.
     */
    public byte[] isoTemplate() {
        ByteArrayOutputStream minutiae = new ByteArrayOutputStream();
        int count = 0;
        int quality = quality();
        for (int y = 8; y < height - 8 && count < 60; y += 16) {
            for (int x = 8; x < width - 8 && count < 60; x += 16) {
                for (int edge = x; edge < x + 16 && edge + 4 < width; edge++) {
                    int here = image[y * width + edge] & 0xff;
                    int right = image[y * width + edge + 4] & 0xff;
                    if (right - here > 64) {
                        minutiae.write(0x40 | (edge >> 8));
                        minutiae.write(edge);
                        minutiae.write(y >> 8);
                        minutiae.write(y);
                        minutiae.write((here + right) & 0xff);
                        minutiae.write(quality);
                        count++;
                        break;
                    }
                }
            }
        }
        int length = 24 + 4 + minutiae.size() + 2;
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write('F'); record.write('M'); record.write('R'); record.write(0);
        record.write(' '); record.write('2'); record.write('0'); record.write(0);
        record.write(length >> 24); record.write(length >> 16); record.write(length >> 8); record.write(length);
        record.write(0); record.write(0);
        record.write(width >> 8); record.write(width); record.write(height >> 8); record.write(height);
        record.write(0); record.write(197); record.write(0); record.write(197);
        record.write(1); record.write(0);
        record.write(0); record.write(0); record.write(quality); record.write(count);
        byte[] points = minutiae.toByteArray();
        record.write(points, 0, points.length);
        record.write(0); record.write(0);
        return record.toByteArray();
    }
}
