package app.image;

/**
 * Assumes one byte per pixel. pixelData is kept by reference, so later writes to the array show
 * through. It may be longer than width * height.
 */
public class RawImage {

    /** Image width, in pixels */
    public final int width;
    /** Image height, in pixels */
    public final int height;
    /** Image color data */
    public final byte[] pixelData;
    /** Horizontal resolution, in DPIs */
    public Integer dpiX;
    /** Vertical resolution, in DPIS */
    public Integer dpiY;

    /**
     *  Constructor.
     *  @param width           The image´s width, in pixels
     *  @param height          The image´s height, in pixels
     *  @param pixelData       The image´s color data
     *  @throws IllegalArgumentException if the pixel data is smaller than the image size
     */
    public RawImage(final int width, final int height, final byte[] pixelData) {

        this.width =  width;
        this.height = height;
        this.pixelData = pixelData;
        // A null pixelData throws NullPointerException here. width * height is int arithmetic:
        // 65536 x 65536 wraps to 0, so the size check passes for any array.
        if (pixelData.length < (width * height)) {
            throw new IllegalArgumentException("Parameter raw: invalid size: expected " + (width * height) + " but got " + pixelData.length);
        }

        // Null means the resolution is unknown.
        dpiX = dpiY = null;
    }

    /**
     *  Constructor.
     *  @param width           The image´s width, in pixels
     *  @param height          The image´s height, in pixels
     *  @param pixelData       The image´s color data
     *  @param dpiX            The horizontal resolution, in DPIs
     *  @param dpiY            The vertical resolution, in DPIs
     *  @throws IllegalArgumentException if the pixel data is smaller than the image size
     */
    public RawImage(final int width, final int height,
                    final byte[] pixelData, final Integer dpiX, final Integer dpiY) {

        this.width =  width;
        this.height = height;
        this.pixelData = pixelData;
        if (pixelData.length < (width * height)) {
            throw new IllegalArgumentException("Parameter raw: invalid size: expected " + (width * height) + " but got " + pixelData.length);
        }

        // Either value may be null, meaning unknown. No range is checked.
        this.dpiX = dpiX;
        this.dpiY = dpiY;
    }

    @Override
    public String toString() {
        return "RawImage{" + "width=" + width + ", height=" + height + ", pixelData.length=" + pixelData.length + ", dpiX=" + dpiX + ", dpiY=" + dpiY + '}';
    }
}
