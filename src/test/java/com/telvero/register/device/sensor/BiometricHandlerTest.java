package com.telvero.register.device.sensor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import app.callbacks.StatusListener;
import app.device.FingerprintDevice;
import app.ui.DallaVanConfig;
import com.telvero.host.HostDevices;
import com.github.jaiimageio.jpeg2000.impl.J2KImageReader;
import com.github.jaiimageio.jpeg2000.impl.J2KImageReaderSpi;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.imageio.stream.MemoryCacheImageInputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import standin.SimulatedFinger;

/**
 * Each test boots the host and sets capture quality "40" before making a plain Activity to host
 * the readers.
 */
@RunWith(RobolectricTestRunner.class)
public class BiometricHandlerTest {

    /**
     * Rows are reader code, then the two ids passed to attachUsbReader for that reader.
     */
    static final int[][] READERS = {
            {FingerprintDevice.MANTRA_MFS.code, 1204, 4101},
            {FingerprintDevice.MORPHO_DEVICE.code, 0x079b, 0x0047},
            {FingerprintDevice.DIGITAL_PERSONA_PTAPI.code, 0x05ba, 0x000a}};

    /**
     * What the app's StatusListener is told.
     */
    public static class Recorder implements StatusListener {
        public final List<Integer> statuses = new ArrayList<>();
        public final List<byte[][]> responses = new ArrayList<>();
        public int completions;

        @Override
        public void onResponse(byte[] template, byte[] record, int quality) {
            // Template and record are stored as a pair. Either one may be null, depending on the
            // capture mode.
            responses.add(new byte[][]{template, record});
        }

        @Override
        public void onComplete() {
            completions++;
        }

        @Override
        public void onStatus(int status) {
            statuses.add(status);
        }

        @Override
        public void onError(String message) {
        }
    }

    Activity activity;
    Recorder recorder;

    @Before
    public void setUp() {
        HostDevices.boot();
        DallaVanConfig.captureQuality = "40";
        activity = Robolectric.setupActivity(Activity.class);
        recorder = new Recorder();
    }

    /**
     * Runs the main looper until the condition holds, as callbacks come from reader threads.
     */
    public static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        waitFor("timed out", condition);
    }

    public static void waitFor(String message, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // 3000 rounds of at least 10 ms, about 30 s, then one last check that fails with the
        // message.
        for (int i = 0; i < 3000 && !condition.call(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(message, condition.call());
    }

    /**
     * The FIR record's JPEG 2000 image, decoded.
     */
    static BufferedImage firImage(byte[] record) throws Exception {
        // A FIR record starts with these ten header bytes. The next four, big-endian, must equal
        // the record's own length.
        assertArrayEquals(new byte[]{'F', 'I', 'R', 0, '0', '1', '0', 0, 0, 0}, Arrays.copyOf(record, 10));
        assertEquals(record.length, ByteBuffer.wrap(record, 10, 4).getInt());
        J2KImageReader reader = new J2KImageReader(new J2KImageReaderSpi());
        // The JPEG 2000 image starts after the first 46 bytes of the record.
        reader.setInput(new MemoryCacheImageInputStream(new ByteArrayInputStream(record, 46, record.length - 46)));
        return reader.read(0);
    }

    static void assertFmr(byte[] template) {
        assertArrayEquals(new byte[]{'F', 'M', 'R', 0}, Arrays.copyOf(template, 4));
    }

    @Test
    public void eachUsbReaderInitsCapturesInEveryModeAndGivesItsSerial() throws Exception {
        for (final int[] reader : READERS) {
            HostDevices.attachUsbReader(activity, reader[1], reader[2], "SN" + reader[0]);
            final Recorder recorder = new Recorder();
            // The handler is made directly, so InitDevice is called by hand. Completion arrives
            // once on the main looper.
            BiometricHandler handler = new BiometricHandler(activity, recorder, reader[0], 1, null);
            handler.deviceHandler.InitDevice();
            waitFor("reader " + reader[0] + " " + recorder.statuses, () -> recorder.completions == 1);
            assertTrue(handler.isConnectionEstablished());

            for (int capture = 0; capture < 10; capture++) {
                final int expected = capture + 1;
                // Modes cycle 0, 1, 2 over ten captures (0,1,2,0,…), each adding one response.
                handler.showPromptAndCapture("LEFT_INDEX", capture % 3);
                waitFor("capture " + capture + " " + recorder.statuses, () -> recorder.responses.size() == expected);
            }
            // Mode 0 gives only an FMR template, mode 1 only a FIR record, and mode 2 both.
            assertFmr(recorder.responses.get(0)[0]);
            assertNull(recorder.responses.get(0)[1]);
            assertNull(recorder.responses.get(1)[0]);
            byte[] template = recorder.responses.get(2)[0];
            assertFmr(template);
            BufferedImage image = null;
            for (int capture = 1; capture <= 2; capture++) {
                image = firImage(recorder.responses.get(capture)[1]);
                // The template holds width at byte 14 and height at byte 16. Both images must
                // match them.
                assertEquals(ByteBuffer.wrap(template).getShort(14), image.getWidth());
                assertEquals(ByteBuffer.wrap(template).getShort(16), image.getHeight());
            }
            byte[] pixels = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
            // The template from capture 2 must equal one computed from that capture's own image
            // pixels.
            assertArrayEquals(template, SimulatedFinger.of(pixels, image.getWidth(), image.getHeight()).isoTemplate());

            String serial = handler.getAttachedSerialNo();
            assertNotNull(serial);
            // The serial must come back in one of these two forms.
            assertTrue(serial, serial.startsWith("SN") || serial.startsWith("534E"));
            handler.release();
            // A capture after release must report status 1200.
            handler.showPromptAndCapture("LEFT_INDEX", 0);
            waitFor(() -> recorder.statuses.contains(1200));
        }
    }

    @Test
    public void withoutAReaderInitOrSerialReportsNotConnected() throws Exception {
        for (int[] reader : READERS) {
            final Recorder recorder = new Recorder();
            BiometricHandler handler = new BiometricHandler(activity, recorder, reader[0], 1, null);
            handler.deviceHandler.InitDevice();
            handler.getAttachedSerialNo();
            // Init and serial lookup with no reader attached must report 1200 and never complete.
            waitFor(() -> recorder.statuses.contains(1200));
            assertEquals(0, recorder.completions);
        }
    }
}
