package com.telvero.squirrel.bluetooth;

import static com.telvero.register.device.sensor.BiometricHandlerTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;
import com.telvero.host.HostDevices;
import com.telvero.host.SquirrelTerminal;
import com.telvero.squirrel.R;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Robolectric resets static state between tests. That is why each test bonds its own terminal, or
 * clears the link itself.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        HostDevices.boot();
        HostDevices.grantPermissions(RuntimeEnvironment.getApplication());
    }

    /**
     * Resetting first means the wait matches only a toast from this click, not an earlier one with
     * the same prefix. String.valueOf turns a missing toast into "null" rather than throwing.
     */
    void click(int id, final String toastPrefix) throws Exception {
        ShadowToast.reset();
        activity.findViewById(id).performClick();
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(toastPrefix));
    }

    @Test
    public void terminalConnectsAndAnswersEveryButton() throws Exception {
        SquirrelTerminal terminal = SquirrelTerminal.bond("00:0A:3A:2F:60:7D", "SQ123");
        activity = Robolectric.setupActivity(MainActivity.class);
        // The first press only connects, so firmware needs a second press.
        click(R.id.firmwareversion, "Device connected");
        click(R.id.firmwareversion, "firmware version  :" + SquirrelTerminal.FIRMWARE);
        click(R.id.serialno, "SQ123");
        assertTrue(((TextView) activity.findViewById(R.id.txserialno)).getText().toString().endsWith("SQ123"));
        // The terminal now ignores command 2, so the next request that uses it gets no reply. The
        // toast then shows the app's error for that.
        terminal.silentCommand = 2;
        click(R.id.serialno, "Response:Bluetooth interface is nullerror code:139");
        terminal.silentCommand = 17;
        click(R.id.print, "Response:Switch to printer mode failederror code:103");
        // Back to the terminal's default of -1.
        terminal.silentCommand = -1;
        click(R.id.batterystatus, "MCU Response:9");
        click(R.id.capture, "iso length  :");
        int recordLength = Integer.parseInt(ShadowToast.getTextOfLatestToast().toString().substring("iso length  :".length()));
        assertTrue(recordLength > 46);
        click(R.id.print, "MCU Response:0");
        // The terminal strips its two-byte end mark. What remains should be the address text plus
        // one carriage return (0x0D).
        byte[] job = Arrays.copyOf(activity.addressText.getBytes(), activity.addressText.getBytes().length + 1);
        job[job.length - 1] = 0x0D;
        assertArrayEquals(job, terminal.printed);

        // Clearing the challenge first means the wait sees only the challenge this click sends.
        terminal.challenge = null;
        activity.findViewById(R.id.writeSN).performClick();
        waitFor(() -> terminal.challenge != null && terminal.challenge.length == 16);
    }

    @Test
    public void withoutABondedTerminalTheNotPairedErrorShows() throws Exception {
        app.bluetooth.BluetoothConnection.sharedState = null; // a new process has no link
        // Bluetooth is on but nothing is bonded in this test.
        org.robolectric.Shadows.shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        activity = Robolectric.setupActivity(MainActivity.class);
        click(R.id.batterystatus, "Response:Device Not Pairederror code:114");
    }
}
