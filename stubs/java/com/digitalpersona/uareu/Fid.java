package com.digitalpersona.uareu;

/**
 * Stand-in for the U.are.U SDK's fingerprint image data (the SDK cannot be had): one view of
 * 8-bit grey pixels.
 */
public class Fid {

    public enum Format {
        ISO_19794_4_2005
    }

    public static class Fiv {
        final byte[] data;
        final int width;
        final int height;

        Fiv(byte[] data, int width, int height) {
            this.data = data;
            this.width = width;
            this.height = height;
        }

        public byte[] getImageData() {
            return data;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    final Fiv[] views;

    Fid(byte[] data, int width, int height) {
        views = new Fiv[]{new Fiv(data, width, height)};
    }

    public Fiv[] getViews() {
        return views;
    }

    public int getBpp() {
        return 8;
    }
}
