/*
 * Fills a plain ListView with the adapter's paired devices and then with each device that
 * discovery broadcasts, and finishes with the picked MAC under the key that resultKey returns. The
 * addresses list and the adapter rows are filled together in the same order, so a tapped row's
 * position also indexes its MAC. Subclasses change only the result key.
 */
package cc.dormerex.senguocashier.v2;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the paired Bluetooth devices and those that discovery finds, by name and MAC. A tap
 * finishes with RESULT_OK and the MAC under resultKey().
 */
public class BluetoothBalanceScannerActivity extends AppCompatActivity
{
    public static final String EXTRAS_DEVICE_ADDRESS = "EXTRAS_DEVICE_ADDRESS";

    /**
     * Parallel to the adapter rows and kept free of duplicates by addDevice; the click listener
     * reads it by row position.
     */
    private final List<String> addresses = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private BluetoothAdapter bluetoothAdapter;

    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device != null) addDevice(device);
        }
    };

    /**
     * Overridden by subclasses that answer under a different extra key; the click listener calls
     * it at tap time.
     */
    protected String resultKey()
    {
        return EXTRAS_DEVICE_ADDRESS;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        ListView listView = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Intent data = new Intent();
            data.putExtra(resultKey(), addresses.get(position));
            setResult(RESULT_OK, data);
            finish();
        });
        setContentView(listView);

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Without a Bluetooth adapter the list stays empty and no receiver is registered;
        // onDestroy checks the same null so it unregisters only what was registered.
        if (bluetoothAdapter == null) return;
        for (BluetoothDevice device : bluetoothAdapter.getBondedDevices())
        {
            addDevice(device);
        }
        // The receiver is registered before discovery starts, so no ACTION_FOUND broadcast is
        // missed.
        registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        // Since Android 6 discovery results arrive only once location access is granted.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
        bluetoothAdapter.startDiscovery();
    }

    private void addDevice(BluetoothDevice device)
    {
        // A paired device found again by discovery is skipped here, so each MAC is listed once and
        // rows and addresses stay aligned.
        if (addresses.contains(device.getAddress())) return;
        addresses.add(device.getAddress());
        // Each row reads the name, a line break, then the MAC, for example
        // "BT\n00:11:22:33:44:55".
        adapter.add(device.getName() + "\n" + device.getAddress());
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (bluetoothAdapter != null)
        {
            bluetoothAdapter.cancelDiscovery();
            unregisterReceiver(receiver);
        }
    }
}
