/*
 * Bound service that reads a weighing scale over Bluetooth Low Energy. Binding with a MAC address
 * extra opens a GATT connection, and the GATT callback then discovers services and subscribes to
 * one target characteristic. Each read or notification is parsed into the weight field, which
 * clients poll through the returned Binder. Clients can also register runnables for connect and
 * disconnect events, and unbinding closes the connection and resets the weight to zero.
 */
package cc.dormerex.senguocashier.v2.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.NonNull;

import chihane.utils.Lists;

import java.util.List;

@SuppressLint("NewApi")
public class BluetoothBalanceServiceV18 extends Service {

    public static final String KEY_EXTRA_MAC = "KEY_EXTRA_MAC";

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt gatt;

    /**
     * Updated from GATT callbacks and read through the Binder; reset to 0 by disconnect.
     */
    private float weight;

    private static final String TARGET_SERVICE_UUID = "0000ffe0-0000-1000-8000-00805f9b34fb";
    private static final String TARGET_CHARACTERISTIC_UUID = "0000ffe1-0000-1000-8000-00805f9b34fb";
    /**
     * Characteristic currently subscribed for notifications, kept so a later discovery can switch
     * the previous subscription off.
     */
    private BluetoothGattCharacteristic notificationCharacteristic;

    /**
     * Optional hooks set through the Binder and run inside onConnectionStateChange, so they run on
     * the thread that delivers GATT callbacks.
     */
    private Runnable onConnected, onDisconnected;

    public class Binder extends android.os.Binder {

        public float getWeight() {
            return BluetoothBalanceServiceV18.this.weight;
        }

        public void onBluetoothConnected(Runnable onConnected) {
            BluetoothBalanceServiceV18.this.onConnected = onConnected;
        }

        public void onBluetoothDisconnected(Runnable onDisconnected) {
            BluetoothBalanceServiceV18.this.onDisconnected = onDisconnected;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null) {
            String mac = intent.getStringExtra(KEY_EXTRA_MAC);

            // A Binder is returned only when the adapter is available, a MAC extra is present and
            // the connection attempt starts; otherwise the service stops itself and returns null.
            boolean result = init();
            result &= mac != null;
            result = result && connect(mac);

            if (result) return new Binder();
        }
        stopSelf();
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        disconnect();
        return super.onUnbind(intent);
    }

    public boolean init() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        if (bluetoothManager == null) return false;
        bluetoothAdapter = bluetoothManager.getAdapter();
        return bluetoothAdapter != null;
    }

    public boolean connect(@NonNull String mac) {
        if (bluetoothAdapter == null) {
            return false;
        }

        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(mac);
        if (device == null) return false;
        // With autoConnect off this starts a direct, asynchronous connection, so returning true
        // only means the attempt began; the outcome arrives in onConnectionStateChange.
        gatt = device.connectGatt(this, false, callback);

        return true;
    }

    public void disconnect() {
        // Clearing the adapter makes a later connect return false until init runs again, as onBind
        // does on each bind.
        if (bluetoothAdapter != null) bluetoothAdapter = null;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
        weight = 0;
    }

    private BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    if (onConnected != null) onConnected.run();
                    // Discovery is requested only once the link is up; its result arrives in
                    // onServicesDiscovered, which subscribes to the weight characteristic.
                    gatt.discoverServices();
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    if (onDisconnected != null) onDisconnected.run();
                    break;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (gatt != null && status == BluetoothGatt.GATT_SUCCESS) {
                subscribeWeightCharacteristic(gatt.getServices());
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) parseWeight(characteristic);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            parseWeight(characteristic);
        }
    };

    private void subscribeWeightCharacteristic(List<BluetoothGattService> gattServices) {
        if (Lists.isEmpty(gattServices)) return;
        for (BluetoothGattService gattService : gattServices) {
            if (!TARGET_SERVICE_UUID.equals(gattService.getUuid().toString())) continue;
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                if (!TARGET_CHARACTERISTIC_UUID.equals(gattCharacteristic.getUuid().toString()))
                    continue;
                final int charaProp = gattCharacteristic.getProperties();
                // A readable characteristic gets one immediate read so a weight is available
                // before the first notification; any earlier subscription is switched off first.
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
                    if (notificationCharacteristic != null) {
                        gatt.setCharacteristicNotification(notificationCharacteristic, false);
                        notificationCharacteristic = null;
                    }
                    gatt.readCharacteristic(gattCharacteristic);
                }
                // Registers the characteristic locally for notifications, whose values
                // onCharacteristicChanged hands to parseWeight.
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                    notificationCharacteristic = gattCharacteristic;
                    gatt.setCharacteristicNotification(notificationCharacteristic, true);
                }
            }
        }
    }


    private void parseWeight(BluetoothGattCharacteristic characteristic) {
        final byte[] data = characteristic.getValue();
        if (data != null && data.length > 0) {
            this.weight = parseWeight(data);
        }
    }

    private float parseWeight(byte[] data) throws NumberFormatException {
        float weight = 0;
        String text = new String(data);
        // Text is parsed only when it contains the newline and carriage-return pair and no minus
        // sign; otherwise 0 is returned. For example, ST 1250 followed by that pair contains a
        // space, so substring(3) gives 1250 plus the line end, trim strips the line end, and 1250
        // / 1000.0 gives 1.25.
        if (text.contains("\n\r") && !text.contains("-"))
            if (text.contains(" ")) {
                weight = Integer.parseInt(text.substring(3).trim()) / 1000.0f;
            } else {
                weight = Integer.parseInt(text.substring(2)) / 1000.0f;
            }
        return weight;
    }

}
