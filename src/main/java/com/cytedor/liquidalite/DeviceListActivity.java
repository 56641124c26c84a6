/*
 * Lists Bluetooth devices, paired ones first and then those the discovery scan finds, and returns
 * the MAC address of the one the user taps as the activity result. onCreate fills the shared list
 * adapter, registers the receiver and starts the scan. The receiver adds each found device, and
 * the click listener stops the scan, returns the address and finishes. onDestroy undoes the scan
 * and the registration from onCreate.
 */
package com.cytedor.liquidalite;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class DeviceListActivity extends Activity {
    // Return Intent extra
    public static final String EXTRA_DEVICE_ADDRESS = "device_address";
    private BluetoothAdapter mBtAdapter;
    private ArrayAdapter<String> mDevices;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_list);
        setResult(Activity.RESULT_CANCELED); // Until a device is picked

        mDevices = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView devicesView = (ListView) findViewById(R.id.devices);
        devicesView.setAdapter(mDevices);
        devicesView.setOnItemClickListener(mDeviceClickListener);

        // Paired devices first, then those that the scan finds
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        for (BluetoothDevice device : mBtAdapter.getBondedDevices()) {
            addDevice(device);
        }
        // The receiver is registered before discovery starts, so no ACTION_FOUND broadcast arrives
        // unheard.
        registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        mBtAdapter.startDiscovery();
    }

    private void addDevice(BluetoothDevice device) {
        // A device with no name gives an entry such as "null\nAA:BB:CC:DD:EE:03", because string
        // concatenation turns null into "null".
        String info = device.getName() + "\n" + device.getAddress();
        // getPosition compares by equals, so a device that is both paired and found, or found
        // twice, is listed once.
        if (mDevices.getPosition(info) < 0) {
            mDevices.add(info);
        }
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            addDevice((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
        }
    };

    private final AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
        @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The scan is stopped before the result is set, so it does not keep running once a
            // device is chosen.
            mBtAdapter.cancelDiscovery();
            // The MAC address is the last 17 chars of the entry
            String info = mDevices.getItem(position);
            Intent intent = new Intent();
            // For "Printer\n00:11:22:33:44:55" (length 25), substring(8) yields the 17-character
            // address whatever the name is.
            intent.putExtra(EXTRA_DEVICE_ADDRESS, info.substring(info.length() - 17));
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    };

    @Override protected void onDestroy() {
        super.onDestroy();
        // Stop the scan and its receiver
        mBtAdapter.cancelDiscovery();
        unregisterReceiver(mReceiver);
    }
}
