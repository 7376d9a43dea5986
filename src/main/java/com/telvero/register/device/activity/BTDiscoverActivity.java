/*
 * Lets the user pick a Bluetooth device and returns its address to the caller through the activity
 * result. onCreate registers one receiver for discovery, adapter-state and bond-state broadcasts,
 * then turns Bluetooth on or starts discovery. Found devices that are not bonded fill one list,
 * and bonded devices fill another. Choosing a bonded device finishes at once, while choosing a
 * found one starts pairing and waits for a bond-state broadcast. Every exit goes through
 * setResultAndFinish, which packs the status code, message, checkbox state and last chosen address
 * into the result intent.
 */
package com.telvero.register.device.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.telvero.registered.device.R;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class BTDiscoverActivity extends AppCompatActivity {

    /**
     * EXIT is the status code sent with RESULT_OK. RESULT_ERROR and RESULT_SKIP travel as
     * statusCode with RESULT_CANCELED, telling a missing adapter apart from a user refusal.
     */
    public static final int EXIT = 0, RESULT_ERROR = 100, RESULT_SKIP = 101;

    private static final int REQUEST_ENABLE_BT = 1;

    public CheckBox retainConnectionBox;

    public BluetoothAdapter bluetoothAdapter;

    public String action;


    public BluetoothDevice selectedDevice;

    public Button refreshButton,cancelButton;

    public Toolbar toolbar;

    public static void setListViewHeightBasedOnChildren (ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null)
            return;
        // Rows are measured with no size limit, so each reports its natural height. The sum lets
        // the list show every row at once instead of scrolling.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        View view = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            view = listAdapter.getView(i, null, listView);

            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        int dividerHeight = listView.getDividerHeight();
        // Dividers fall only between rows, hence count minus one; for 3 rows of 48 with divider 2
        // the height is 148, and an empty list is 0 high.
        params.height = totalHeight + (dividerHeight * Math.max(0, listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    private Handler handler = new Handler();

    public ListView pairedList;

    public ListView foundList;
    /**
     * Holds the address from the last row tapped. It stays empty until then, and that empty value
     * is what the result carries on cancel or error.
     */
    public  String macAddress = "";
    public ArrayAdapter<String> pairedDevicesAdapter;
    public ArrayAdapter<String> foundDevicesAdapter;

    public String failureMessage = "Failed";
    public AlertDialog.Builder alertBuilder;

    public final void loadPairedDevices() {

        // Each row is the name and the address on separate lines, the format the click handlers
        // rely on when they cut the address after the last newline.
        Set< BluetoothDevice > pairedDevices = bluetoothAdapter.getBondedDevices();
        List < String > list = new ArrayList < String > ();
        // With no bonded devices the adapter is left as it was, so the list keeps its earlier
        // rows, or stays empty on first load.
        if (pairedDevices.size() != 0) {
            for (BluetoothDevice pairedDevice: pairedDevices) {
                list.add(pairedDevice.getName() + "\n" + pairedDevice.getAddress());
            }

            pairedDevicesAdapter = new ArrayAdapter <> (this, android.R.layout.simple_list_item_1, list);
            pairedList.setAdapter(pairedDevicesAdapter);
            setListViewHeightBasedOnChildren(pairedList);

        }
    }

    public final void enableBluetoothOrDiscover() {

        // When Bluetooth is off, only the enable request goes out. Discovery starts later, from
        // onActivityResult or from the state-change broadcast once the radio is on.
        if (!bluetoothAdapter.isEnabled()) {

            Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBTIntent, REQUEST_ENABLE_BT);
        } else {

            bluetoothAdapter.startDiscovery();
        }

    }

    /**
     * These static forwarders let the anonymous listeners run these steps with the outer activity
     * passed in.
     */
    public static void enableBluetooth(BTDiscoverActivity activity) {
        activity.enableBluetoothOrDiscover();
    }

    public static void finishWithResult(BTDiscoverActivity activity, int result, int connectedResult, String message) {
        activity.setResultAndFinish(result, connectedResult, message);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only REQUEST_ENABLE_BT is handled. On OK the repeated call now finds Bluetooth on and
        // starts discovery.
        switch (requestCode) {
            case REQUEST_ENABLE_BT:
                if (resultCode == Activity.RESULT_OK) {
                    enableBluetoothOrDiscover();
                } else {
                    String dialogTitle = failureMessage;
                    alertBuilder = new AlertDialog.Builder(this);
                    alertBuilder.setTitle(dialogTitle == null ? "" : dialogTitle);

                    alertBuilder.setMessage(
                            "Application required bluetooth connection to communicate the FP device. Please " +
                            "enable the bluetooth connection in your device");
                    // Not cancelable, so the dialog closes only through Enable, which asks again,
                    // or Cancel, which ends with RESULT_SKIP.
                    alertBuilder.setCancelable(false);
                    alertBuilder.setPositiveButton("Enable", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            BTDiscoverActivity.enableBluetooth(BTDiscoverActivity.this);
                        }
                    });
                    alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finishWithResult(BTDiscoverActivity.this, RESULT_CANCELED, RESULT_SKIP, "User denied the bluetooth connection");
                        }
                    });
                    alertBuilder.show();
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bluetooth_paired_unpaired);
        retainConnectionBox = (CheckBox) findViewById(R.id.checkBox1);


          toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Select Bluetooth device");

        refreshButton = (Button)findViewById(com.telvero.registered.device.R.id.refresh);

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Phone does not support Bluetooth so let the user know and exit.
        if (bluetoothAdapter == null) {
            // Returns before the receiver is created, so discoveryReceiver stays null, which
            // onDestroy checks before unregistering.
            setResultAndFinish(RESULT_CANCELED, RESULT_ERROR, "This device could not support bluetooth");
            return;
        }

        discoveryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                action = intent.getAction();
                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    // Discovery has found a device. Get the BluetoothDevice object and its
                    // info from the Intent.

                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                    // Bonded devices already appear in the paired list, so only other bond states
                    // reach the found list and resize it.
                    switch (device.getBondState()){
                        case BluetoothDevice.BOND_BONDED:
                            break;

                        default:
                            foundDevicesAdapter.add(device.getName() + "\n" + device.getAddress());
                            setListViewHeightBasedOnChildren(foundList);
                            break;


                    }

                } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                    // Each new scan clears the earlier results, so rows from a previous scan are
                    // not repeated.
                    foundDevicesAdapter.clear();
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                    refreshButton.setText("Scan");
                } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    int status = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    // Once the radio turns on, paired devices are reloaded and discovery starts,
                    // since the adapter now reports enabled.
                    if (status == BluetoothAdapter.STATE_ON) {
                        loadPairedDevices();
                        enableBluetoothOrDiscover();
                    }

                } else if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                    int status = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothAdapter.ERROR);
                    // The device in the broadcast is not compared, so any device reaching
                    // BOND_BONDED finishes the screen with the address last tapped.
                    if (status == BluetoothDevice.BOND_BONDED) {
                        loadPairedDevices();
                        enableBluetoothOrDiscover();
                        setResultAndFinish(RESULT_OK, EXIT, "SUCCESS");
                    }
                }
            }
        };
        // Register for broadcasts when a device is discovered.
        IntentFilter filter1 = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // One receiver serves all five actions. Each filter is registered separately, and the
        // receiver branches on the action string.
        registerReceiver(discoveryReceiver, filter1);

        // Register for broadcasts when discovery has finished
        IntentFilter filterEnd = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(discoveryReceiver, filterEnd);

        IntentFilter filterStart = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        registerReceiver(discoveryReceiver, filterStart);

        //bluetooth connection
        IntentFilter filterStateChange = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(discoveryReceiver, filterStateChange);


        IntentFilter filterPairedDevices = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        registerReceiver(discoveryReceiver, filterPairedDevices);

        // Broadcasts reach the receiver on the main thread only after onCreate returns, so the
        // lists and adapters set up below exist before any event is handled.
        enableBluetoothOrDiscover();

        foundList = (ListView) findViewById(com.telvero.registered.device.R.id.listView2);
        pairedList = (ListView) findViewById(R.id.listView1);





        // Starts empty; rows come only from ACTION_FOUND broadcasts.
        foundDevicesAdapter = new ArrayAdapter < > (this, android.R.layout.simple_list_item_1, 0);
        foundList.setAdapter(foundDevicesAdapter);
        foundDevicesAdapter.notifyDataSetChanged();
        setListViewHeightBasedOnChildren(foundList);

        foundList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView <?> arg0, View arg1, int arg2, long arg3) {
                try {

                    String orginalValue = foundList.getItemAtPosition(arg2).toString();
                    int startIndex = orginalValue.lastIndexOf("\n");
                    orginalValue.substring(startIndex);
                    int startIndexMacValue = orginalValue.lastIndexOf("\n");

                    // Takes the text after the last newline, which is the address part of the row,
                    // and that address is then resolved to a device.
                    macAddress = orginalValue = orginalValue.substring(startIndexMacValue + 1, orginalValue.length());

                    selectedDevice = bluetoothAdapter.getRemoteDevice(macAddress);


                    // createBond is not public API, so it is called by reflection
                    Method m = selectedDevice.getClass().getMethod("createBond");

                    // createBond only starts pairing; the activity finishes when the bond-state
                    // broadcast reports BOND_BONDED. Any reflection failure is printed and leaves
                    // the screen open.
                    m.invoke(selectedDevice);



                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


        });

        loadPairedDevices();


        pairedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView <?> arg0, View arg1, int arg2, long arg3) {
                try {

                    String orginalValue = pairedList.getItemAtPosition(arg2).toString();
                    int startIndex = orginalValue.lastIndexOf("\n");
                    orginalValue.substring(startIndex);
                    int startIndexMacValue = orginalValue.lastIndexOf("\n");

                    macAddress = orginalValue = orginalValue.substring(startIndexMacValue + 1, orginalValue.length());
                    Toast.makeText(getApplicationContext(), "mac is :" + macAddress, Toast.LENGTH_LONG).show();

                    // A bonded device needs no pairing, so the tap returns its address right away.
                    setResultAndFinish(RESULT_OK, EXIT, "SUCCESS");


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


        });


        refreshButton = (Button)findViewById(R.id.refresh);

        refreshButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {



                loadPairedDevices();
                enableBluetoothOrDiscover();
                // The label flips to Stop here and back to Scan when the discovery-finished
                // broadcast arrives. Tapping again reloads the paired list and goes through the
                // same start path.
                refreshButton.setText("Stop");


            }

        });

        cancelButton = (Button)findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // Returns RESULT_CANCELED with RESULT_SKIP, the same code as refusing to enable
                // Bluetooth.
                finishWithResult(BTDiscoverActivity.this, Activity.RESULT_CANCELED, RESULT_SKIP, "User cancelled the device selection");

            }

        });

    }


    public BroadcastReceiver discoveryReceiver;




    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        getMenuInflater().inflate(R.menu.login_menu, menu);
        MenuItem item = menu.findItem(R.id.bluetooth_switch);
        // Replaces the menu item's view with a switch layout.
        item.setActionView(R.layout.login_switch);


        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onDestroy() {
        // Pairs with the registrations in onCreate.
        if (discoveryReceiver != null) {
            // unregisterReceiver removes every filter registered for this receiver, so one call
            // undoes all five registrations.
            unregisterReceiver(discoveryReceiver);
            bluetoothAdapter.cancelDiscovery();
        }
        super.onDestroy();
    }

    /**
     * statusCode carries EXIT, RESULT_ERROR or RESULT_SKIP, retainconnection carries the checkbox
     * state, and mac carries the last tapped address, empty if none. setResult must come before
     * finish for the caller to receive the intent.
     */
    public final void setResultAndFinish(int result, int connectedResult, String message) {
        Intent intent = new Intent();
        intent.putExtra("statusCode", connectedResult);
        intent.putExtra("statusMessage", message);
        intent.putExtra("retainconnection", retainConnectionBox.isChecked());
        intent.putExtra("mac", macAddress);
        setResult(result, intent);

        finish();
    }

}
