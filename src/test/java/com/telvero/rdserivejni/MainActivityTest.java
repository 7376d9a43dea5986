package com.telvero.rdserivejni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.TextView;
import com.github.jaiimageio.jpeg2000.impl.J2KImageReader;
import com.github.jaiimageio.jpeg2000.impl.J2KImageReaderSpi;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.io.FileOutputStream;
import javax.imageio.stream.FileImageInputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startSignsAndFrameRoundTripShowsTheSentText() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The toast reports the start code of the hash-sign setup, 0 here.
        assertEquals("Rds_HashSign :0", ShadowToast.getTextOfLatestToast());
        byte[] body = "body".getBytes();
        // A hash generated from a body must verify against that same body, returning 1.
        assertEquals(1, activity.mHashInterface.verifyDrtHash(activity.mHashInterface.DRTHashGen(body, 1).getBytes(), body, body));

        activity.findViewById(R.id.btGetData).performClick();
        String info = ((TextView) activity.findViewById(R.id.info)).getText().toString();
        assertTrue(info, info.contains("\nDec Data : sampleActivity\n"));
        // The info text ends with the last decrypted frame, so any output added after it breaks
        // this check.
        assertTrue(info, info.endsWith("\nDec Data : F/W version : v1.0.0"));
    }

    @Test
    public void rawImageIsWrittenAsJpeg2000OfTheSameSize() throws Exception {
        // 81648 = 252 × 324, the width and height the written image must have.
        byte[] raw = new byte[81648];
        // The value depends on both row and column, truncated to a byte, so pixels that are
        // reordered or transposed fail the byte comparison.
        for (int i = 0; i < raw.length; i++) raw[i] = (byte) ((i % 252) ^ (i / 252));
        new File("/sdcard/EMVReports").mkdirs();
        FileOutputStream out = new FileOutputStream("/sdcard/EMVReports/jdoe.txt");
        out.write(raw);
        out.close();

        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.btDohash).performClick();
        // The conversion runs when the posted work is processed, so the looper is idled before the
        // output file is read.
        ShadowLooper.idleMainLooper();

        J2KImageReader reader = new J2KImageReader(new J2KImageReaderSpi());
        reader.setInput(new FileImageInputStream(new File(Environment.getExternalStorageDirectory(), "imageDataa.jpg")));
        BufferedImage image = reader.read(0);
        assertEquals(252, image.getWidth());
        assertEquals(324, image.getHeight());
        // A byte-for-byte match requires lossless encoding, even though the file name ends in
        // .jpg.
        assertArrayEquals(raw, ((DataBufferByte) image.getRaster().getDataBuffer()).getData());
    }
}
