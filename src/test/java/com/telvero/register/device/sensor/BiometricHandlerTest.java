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
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BiometricHandlerTest {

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
        for (int i = 0; i < 3000 && !condition.call(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(message, condition.call());
    }

    static void assertFirRecordWithJpeg2000(byte[] record) {
        assertArrayEquals(new byte[]{'F', 'I', 'R', 0, '0', '1', '0', 0, 0, 0}, Arrays.copyOf(record, 10));
        assertEquals(record.length, ByteBuffer.wrap(record, 10, 4).getInt());
        assertArrayEquals(new byte[]{(byte) 0xFF, 0x4F, (byte) 0xFF, 0x51}, Arrays.copyOfRange(record, 46, 50));
    }

    static void assertFmr(byte[] template) {
        assertArrayEquals(new byte[]{'F', 'M', 'R', 0}, Arrays.copyOf(template, 4));
    }

    @Test
    public void eachUsbReaderInitsCapturesInEveryModeAndGivesItsSerial() throws Exception {
        for (final int[] reader : READERS) {
            HostDevices.attachUsbReader(activity, reader[1], reader[2], "SN" + reader[0]);
            final Recorder recorder = new Recorder();
            BiometricHandler handler = new BiometricHandler(activity, recorder, reader[0], 1, null);
            handler.deviceHandler.InitDevice();
            waitFor("reader " + reader[0] + " " + recorder.statuses, () -> recorder.completions == 1);
            assertTrue(handler.isConnectionEstablished());

            for (int mode = 0; mode <= 2; mode++) {
                final int expected = mode + 1;
                handler.showPromptAndCapture("LEFT_INDEX", mode);
                waitFor(() -> recorder.responses.size() == expected);
            }
            assertFmr(recorder.responses.get(0)[0]);
            assertNull(recorder.responses.get(0)[1]);
            assertNull(recorder.responses.get(1)[0]);
            assertFirRecordWithJpeg2000(recorder.responses.get(1)[1]);
            assertFmr(recorder.responses.get(2)[0]);
            assertFirRecordWithJpeg2000(recorder.responses.get(2)[1]);

            String serial = handler.getAttachedSerialNo();
            assertNotNull(serial);
            assertTrue(serial, serial.startsWith("SN") || serial.startsWith("534E"));
            handler.release();
        }
    }

    @Test
    public void withoutAReaderInitOrSerialReportsNotConnected() throws Exception {
        for (int[] reader : READERS) {
            final Recorder recorder = new Recorder();
            BiometricHandler handler = new BiometricHandler(activity, recorder, reader[0], 1, null);
            handler.deviceHandler.InitDevice();
            handler.getAttachedSerialNo();
            waitFor(() -> recorder.statuses.contains(1200));
            assertEquals(0, recorder.completions);
        }
    }
}
