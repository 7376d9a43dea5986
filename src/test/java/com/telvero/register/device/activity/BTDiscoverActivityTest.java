package com.telvero.register.device.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.ListView;
import com.telvero.host.HostDevices;
import com.telvero.host.SquirrelTerminal;
import com.telvero.registered.device.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BTDiscoverActivityTest {

    BTDiscoverActivity activity;

    @Before
    public void setUp() throws Exception {
        HostDevices.boot();
        HostDevices.grantPermissions(RuntimeEnvironment.getApplication());
        // The bond is made before the activity is created so that the terminal is in the paired
        // list it builds.
        SquirrelTerminal.bond("00:0A:3A:2F:60:7D", "SQ1");
        activity = Robolectric.setupActivity(BTDiscoverActivity.class);
    }

    static void click(ListView list, int position) {
        // Passing a null convert view builds a fresh row. The position doubles as the item id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void pickingAPairedTerminalReturnsItsMac() {
        ListView paired = (ListView) activity.findViewById(R.id.listView1);
        // Each entry is the device name, then the MAC on its own line.
        assertEquals("SQRL-SQ1\n00:0A:3A:2F:60:7D", paired.getAdapter().getItem(0));
        click(paired, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("00:0A:3A:2F:60:7D", shadowOf(activity).getResultIntent().getStringExtra("mac"));
    }

    @Test
    public void aFoundDeviceIsListedAndPairedThenReturned() {
        BluetoothDevice found = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(found).setName("SQRL-NEW");
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        ShadowLooper.idleMainLooper();
        ListView foundList = (ListView) activity.findViewById(R.id.listView2);
        assertEquals("SQRL-NEW\n00:11:22:33:44:55", foundList.getAdapter().getItem(0));
        // The found list is sized once it holds an entry.
        assertTrue(foundList.getLayoutParams().height > 0);
        // Picking a found device does not finish the activity. It finishes, returning the MAC,
        // only after the bond state reaches BOND_BONDED.
        click(foundList, 0);
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        assertEquals("00:11:22:33:44:55", shadowOf(activity).getResultIntent().getStringExtra("mac"));
    }

    @Test
    public void leavingAndReturningOrHavingNoBluetoothDoesNotCrash() {
        // A full stop, restart and destroy cycle must not throw, for instance when receivers are
        // unregistered.
        Robolectric.buildActivity(BTDiscoverActivity.class).setup().stop().restart().start().resume().pause().stop().destroy();
        // Without Bluetooth the activity returns RESULT_CANCELED.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        BTDiscoverActivity withoutBluetooth = Robolectric.setupActivity(BTDiscoverActivity.class);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(withoutBluetooth).getResultCode());
    }

    @Test
    public void cancelReturnsCanceled() {
        activity.findViewById(R.id.cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // The default 0 makes a missing statusCode extra fail the check.
        assertEquals(BTDiscoverActivity.RESULT_SKIP, shadowOf(activity).getResultIntent().getIntExtra("statusCode", 0));
    }
}
