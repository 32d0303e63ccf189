/*
 * Wraps a single Bluetooth LE GATT connection for components that bind to it. A client gets the
 * service through LocalBinder and calls initialize to obtain the adapter. It then calls connect
 * with a device address and makes read, write or notify calls on the open connection. Each GATT
 * callback is reported back as a broadcast limited to this app's package, with its details in a
 * Bundle stored under "bluetooth.le.bundle". The bluetoothGatt and bluetoothDeviceAddress fields
 * hold the current connection; close clears both, and both a disconnect callback and unbinding run
 * close.
 */
package com.velvalia.wizard;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.util.List;
import java.util.UUID;

public class BluetoothLeService extends Service {
    /**
     * setCharacteristicNotification also enables the client configuration descriptor for this
     * characteristic.
     */
    public static final UUID heartRateUuid = UUID.fromString(GattUuids.heartRateMeasurementUuid);

    private final static String TAG = BluetoothLeService.class.getSimpleName();
    private final IBinder binder = new LocalBinder();
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications and successful reads share one action, so receivers can tell
            // characteristics apart only by the UUID in the bundle.
            broadcastCharacteristic("bluetooth.le.ACTION_DATA_AVAILABLE", characteristic);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastCharacteristic("bluetooth.le.ACTION_DATA_AVAILABLE", characteristic);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.w(TAG, "onCharacteristicWrite, status=" + status + " name=" + GattUuids.lookupName(characteristic.getUuid().toString(), " Unknow"));
            // A successful write (status 0, GATT_SUCCESS) to any Wi-Fi list characteristic is
            // followed by a read, whose result arrives in onCharacteristicRead as
            // ACTION_DATA_AVAILABLE. A failed write is reported as ACTION_DATA_WRITED instead.
            // Device ID writes are broadcast as ACTION_DATA_WRITED whatever the status, and writes
            // to any other characteristic are only logged.
            if (characteristic.getUuid().toString().startsWith(GattUuids.wifiListUuidPrefix)) {
                if (status == 0) {
                    readCharacteristic(characteristic);
                } else {
                    broadcastCharacteristic("bluetooth.le.ACTION_DATA_WRITED", characteristic);
                }
            } else if (characteristic.getUuid().toString().equals(GattUuids.deviceIdUuid)) {
                broadcastCharacteristic("bluetooth.le.ACTION_DATA_WRITED", characteristic);
            }

        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Service discovery starts only after the connected broadcast is sent, and its outcome
            // arrives in onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connectionState = BluetoothProfile.STATE_CONNECTED;
                broadcastConnectionState("bluetooth.le.ACTION_GATT_CONNECTED", status, newState);
                boolean result = bluetoothGatt.discoverServices();
                Log.i(TAG, "Connected to GATT server, Attempting to start service discovery:" + result);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connectionState = BluetoothProfile.STATE_DISCONNECTED;
                Log.i(TAG, "Disconnected from GATT server. status=" + status + " new state=" + newState);
                broadcastConnectionState("bluetooth.le.ACTION_GATT_DISCONNECTED", status, newState);
                // Closing on disconnect releases the GATT object, so the next connect call builds
                // a new connection instead of reusing this one.
                close();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastStatus("bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED", status);
                // The discovered broadcast has already gone out; a missing session key service is
                // only logged.
                BluetoothGattService gattService = bluetoothGatt.getService(UUID.fromString(GattUuids.sessionKeyUuid));
                if (gattService == null) {
                    Log.d(TAG, "onServicesDiscovered, service SESSION KEY not found.");
                }
            } else {
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }
        }

    };
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt bluetoothGatt;
    private int connectionState;
    private String bluetoothDeviceAddress;

    /**
     * The result comes back asynchronously through onConnectionStateChange. Returns quietly if
     * initialize or connect has not succeeded.
     */
    public void disconnect() {
        if (bluetoothAdapter == null) {
            Log.w(TAG, "disconnect, BluetoothAdapter not initialized");
            return;
        }
        if (bluetoothGatt == null) {
            Log.w(TAG, "disconnect, BluetoothGatt not initialized");
            return;
        }
        bluetoothGatt.disconnect();
    }

    /**
     * Returns null, not an empty list, when no connection exists.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        if (bluetoothGatt == null) return null;
        return bluetoothGatt.getServices();
    }

    /**
     * Must be called before connect and the read, write and notify methods, which all refuse to
     * work while bluetoothAdapter is null. The manager is looked up once and kept, while the
     * adapter is read again on each call. Returns false when either is unavailable.
     */
    public boolean initialize() {
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Release the GATT connection when the client unbinds.
        close();
        return super.onUnbind(intent);
    }

    private void broadcastStatus(final String action, int status) {
        final Intent intent = new Intent(action);
        final Bundle bundle = new Bundle();
        bundle.putInt("status", status);
        intent.putExtra("bluetooth.le.bundle", bundle);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Returns false when not set up; true only means the write was started, and its outcome is
     * reported later by onCharacteristicWrite.
     */
    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (null == bluetoothAdapter || null == bluetoothGatt) {
            Log.w(TAG, "writeCharacteristic, BluetoothAdapter not initialized");
            return false;
        }
        return bluetoothGatt.writeCharacteristic(characteristic);
    }

    private void broadcastConnectionState(final String action, int status, int newState) {
        final Intent intent = new Intent(action);
        final Bundle bundle = new Bundle();
        bundle.putInt("status", status);
        bundle.putInt("newState", newState);
        intent.putExtra("bluetooth.le.bundle", bundle);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * The UUID string travels with the value bytes because the action alone does not say which
     * characteristic the bytes belong to.
     */
    private void broadcastCharacteristic(final String action, final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);
        Log.v(TAG, "Get GattCharacteristic uuid=" + characteristic.getUuid().toString() + " action=" + action);
        final Bundle bundle = new Bundle();
        final byte[] data = characteristic.getValue();
        bundle.putString("bluetooth.le.bundle.NAME", characteristic.getUuid().toString());
        bundle.putByteArray("bluetooth.le.EXTRA_DATA", data);
        intent.putExtra("bluetooth.le.bundle", bundle);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * If the address matches and a GATT object is still held, that object is reused through
     * connect(). Any other address closes the old connection first and opens a new one with
     * autoConnect false, which is a direct connection attempt. A true result only means the
     * attempt started; success arrives as the ACTION_GATT_CONNECTED broadcast.
     */
    public boolean connect(final String address) {
        if (bluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        if (address.equals(bluetoothDeviceAddress) && bluetoothGatt != null) {
            Log.d(TAG, "Trying to use an existing mBluetoothGatt for connection.");
            if (bluetoothGatt.connect()) {
                return true;
            } else {
                return false;
            }
        }
        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.w(TAG, "Device not found.  Unable to connect.");
            return false;
        }
        close();
        bluetoothGatt = device.connectGatt(this, false, gattCallback);
        Log.d(TAG, "Trying to create a new connection.");
        // The address is stored after connectGatt so that a later connect with the same address
        // takes the reuse path above.
        bluetoothDeviceAddress = address;
        return true;
    }

    /**
     * Does nothing when no connection exists. The address is cleared first, so a following connect
     * with the same address cannot reuse the object being closed.
     */
    public void close() {
        if (bluetoothGatt == null) {
            return;
        }
        bluetoothDeviceAddress = null;
        disconnect();
        bluetoothGatt.close();
        bluetoothGatt = null;
    }

    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Log.w(TAG, "readCharacteristic, BluetoothAdapter not initialized");
            return;
        }
        bluetoothGatt.readCharacteristic(characteristic);
    }

    /**
     * Turns local notification delivery on or off for the characteristic. For the heart-rate
     * characteristic it also writes the client configuration descriptor, and it returns without
     * writing if the device does not expose that descriptor.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        if (heartRateUuid.equals(characteristic.getUuid())) {
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(GattUuids.clientConfigUuid));
            if (descriptor == null) {
                return;
            }
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            bluetoothGatt.writeDescriptor(descriptor);
        }
    }

    /**
     * Returned from onBind so that a client in the same process can call the service's methods
     * directly.
     */
    class LocalBinder extends Binder {
        BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }
}
