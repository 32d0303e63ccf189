/*
 * Runs the setup as a chain of callbacks. onCreate registers the GATT receiver, binds
 * BluetoothLeService and starts scanning, and tapping a list row connects. The services-discovered
 * broadcast locates the characteristics and requests the ID read, whose answer arrives later as a
 * data broadcast. Send needs the service, the parameters characteristic and the ID. Only after its
 * write is accepted can a notify message from the camera save the camera and finish the activity.
 * These callbacks and the receiver share the fields below.
 */
package com.velvalia.wizard;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.atomslabs.camsees.gcm.R;

import app.camera.CameraDatabase;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Sets up a doorbell over Bluetooth LE: scan, connect through BluetoothLeService, read the camera's
 * ID (fe01, TLV tag 22), send the home Wi-Fi to the parameters characteristic (ff01, TLV tags 1
 * SSID and 2 password) and wait for the camera to report on the notify characteristic (fb01) that
 * it joined. The camera is then saved and returned as OK with "P2PDev_id"; "manual" returns
 * RESULT_FIRST_USER (the wizard opens the manual settings), back returns RESULT_CANCELED.
 */
public class BleDeviceWizardActivity extends Activity {
    private static final String TAG = "BleDeviceWizard";
    /**
     * Null until the bind completes, and again after the service disconnects; row taps are ignored
     * while it is null.
     */
    private BluetoothLeService service;
    /**
     * Kept in step with deviceNames: both grow together in the scan callback, so a list position
     * indexes the same device here.
     */
    private final List<BluetoothDevice> devices = new ArrayList<>();
    private ArrayAdapter<String> deviceNames;
    private TextView statusText;
    private EditText ssidEdit;
    private EditText passwordEdit;
    /**
     * Found during service discovery and written by sendWifi. Until it is found, sending is
     * refused.
     */
    private BluetoothGattCharacteristic paramsCharacteristic;
    /**
     * The camera ID from the ID characteristic. It is required before Wi-Fi can be sent and before
     * a notify message can finish the wizard.
     */
    private String did;
    /**
     * Holds the result of the last parameters write. While it is false, notify messages are
     * ignored.
     */
    private boolean wifiSent;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((BluetoothLeService.LocalBinder) binder).getService();
            // A failed initialize only changes the status text; the service reference stays set.
            if (!service.initialize()) {
                statusText.setText(R.string.ble_not_available);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            // Scans report the same device repeatedly, and contains keeps one row per device. The
            // address is shown when the device has no name.
            if (!devices.contains(device)) {
                devices.add(device);
                deviceNames.add(device.getName() != null ? device.getName() : device.getAddress());
            }
        }
    };

    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The bundle may be missing. Only the data branch requires it, and the write branch
            // then logs null.
            Bundle bundle = intent.getBundleExtra("bluetooth.le.bundle");
            String action = intent.getAction();
            if ("bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                statusText.setText(R.string.ble_connected);
            } else if ("bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                statusText.setText(R.string.ble_disconnected);
            } else if ("bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                onServicesDiscovered();
            } else if ("bluetooth.le.ACTION_DATA_AVAILABLE".equals(action) && bundle != null) {
                onData(bundle.getString("bluetooth.le.bundle.NAME"), bundle.getByteArray("bluetooth.le.EXTRA_DATA"));
            } else if ("bluetooth.le.ACTION_DATA_WRITED".equals(action)) {
                Log.d(TAG, "written: " + (bundle != null ? bundle.getString("bluetooth.le.bundle.NAME") : null));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ble_device_wizard);
        statusText = findViewById(R.id.bleStatus);
        ssidEdit = findViewById(R.id.bleWifiSsid);
        passwordEdit = findViewById(R.id.bleWifiPassword);
        ListView list = findViewById(R.id.bleDeviceList);
        deviceNames = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(deviceNames);
        // Connecting is asynchronous: true only means the attempt started. The connected broadcast
        // updates the status later.
        list.setOnItemClickListener((parent, view, position, id) -> {
            if (service != null && service.connect(devices.get(position).getAddress())) {
                statusText.setText(R.string.ble_connecting);
            }
        });
        findViewById(R.id.bleSend).setOnClickListener(v -> sendWifi());
        findViewById(R.id.bleManual).setOnClickListener(v -> {
            setResult(RESULT_FIRST_USER);
            finish();
        });

        // Each action gets the bluetooth.le. prefix, matching the checks in gattReceiver.
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"ACTION_GATT_CONNECTED", "ACTION_GATT_DISCONNECTED",
                "ACTION_GATT_SERVICES_DISCOVERED", "ACTION_DATA_AVAILABLE", "ACTION_DATA_WRITED"}) {
            filter.addAction("bluetooth.le." + action);
        }
        // Android 13 and later accept an export flag here. Not exported keeps other apps'
        // broadcasts out of this receiver.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(gattReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(gattReceiver, filter);
        }
        // Bound rather than started, so the service lives while this activity stays bound.
        bindService(new Intent(this, BluetoothLeService.class), connection, Context.BIND_AUTO_CREATE);
        startScan();
    }

    private BluetoothLeScanner scanner() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
        // Null when Bluetooth is missing or switched off; callers treat that as not available.
        return adapter != null && adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
    }

    private void startScan() {
        BluetoothLeScanner scanner = scanner();
        if (scanner == null) {
            statusText.setText(R.string.ble_not_available);
            return;
        }
        try {
            scanner.startScan(scanCallback);
            statusText.setText(R.string.ble_scanning);
        } catch (SecurityException e) {
            statusText.setText(R.string.ble_not_available);
        }
    }

    private void onServicesDiscovered() {
        // A null list leaves nothing to search, and no read is requested.
        List<BluetoothGattService> services = service.getSupportedGattServices();
        if (services == null) return;
        BluetoothGattCharacteristic idCharacteristic = null;
        for (BluetoothGattService gattService : services) {
            for (BluetoothGattCharacteristic c : gattService.getCharacteristics()) {
                String uuid = c.getUuid().toString();
                // Notifications are enabled on this characteristic right away, so the camera's
                // later join report arrives without another request.
                if (uuid.equals(GattUuids.heartRateMeasurementUuid)) {
                    service.setCharacteristicNotification(c, true);
                } else if (uuid.equals(GattUuids.deviceIdUuid)) {
                    idCharacteristic = c;
                } else if (uuid.equals(GattUuids.deviceParameterUuid)) {
                    paramsCharacteristic = c;
                }
            }
        }
        // The read is only requested here. Its value comes back through gattReceiver as a data
        // broadcast handled by onData.
        if (idCharacteristic != null) {
            service.readCharacteristic(idCharacteristic);
        }
    }

    private void onData(String uuid, byte[] data) {
        if (uuid == null || data == null) return;
        // Every payload is parsed as TLV up front, and both branches use the result. id is null
        // when tag 22 is absent.
        byte[] id = TlvParser.getTag22Value(TlvParser.parseTlv(data));
        Log.d(TAG, GattUuids.lookupName(uuid, uuid) + ": " + TlvParser.toHex(data));
        // Each ID read replaces did, so connecting to another camera and reading again changes the
        // target.
        if (uuid.equals(GattUuids.deviceIdUuid) && id != null) {
            did = new String(id, StandardCharsets.UTF_8);
            statusText.setText(getString(R.string.ble_found_camera, did));
        } else if (uuid.equals(GattUuids.heartRateMeasurementUuid) && wifiSent && did != null) {
            // The camera reports back once it has joined the home network.
            String name = id != null ? new String(id, StandardCharsets.UTF_8) : did;
            // The name comes from tag 22 of the notify payload, or is the ID itself when that tag
            // is absent. The returned row id goes back to the caller as P2PDev_id.
            long rowId = CameraDatabase.addDeviceIfAbsent(this, name, did, getString(R.string.device_default_security_psw));
            setResult(RESULT_OK, new Intent().putExtra("P2PDev_id", rowId));
            finish();
        }
    }

    private void sendWifi() {
        // All three come from earlier steps: the bind, service discovery and the ID read. If any
        // is missing, the user stays on this screen.
        if (service == null || paramsCharacteristic == null || did == null) {
            statusText.setText(R.string.ble_not_connected);
            return;
        }
        ByteArrayOutputStream tlv = new ByteArrayOutputStream();
        // Order is SSID then password. Example: SSID Home is written as 05 01 followed by its four
        // bytes.
        writeTlv(tlv, 1, ssidEdit.getText().toString().getBytes(StandardCharsets.UTF_8));
        writeTlv(tlv, 2, passwordEdit.getText().toString().getBytes(StandardCharsets.UTF_8));
        paramsCharacteristic.setValue(tlv.toByteArray());
        // A false result leaves wifiSent false, so no notify message can finish the wizard until
        // Send succeeds.
        wifiSent = service.writeCharacteristic(paramsCharacteristic);
        statusText.setText(wifiSent ? R.string.ble_wifi_sent : R.string.ble_not_connected);
    }

    /** One record as TlvParser reads it: the length counts the type byte. */
    static void writeTlv(ByteArrayOutputStream out, int type, byte[] value) {
        // write(int) keeps only the low eight bits, so the length byte is exact only while the
        // value is at most 254 bytes.
        out.write(value.length + 1);
        out.write(type);
        out.write(value, 0, value.length);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The scanner is looked up again; if Bluetooth was switched off in the meantime, there is
        // no scan to stop.
        BluetoothLeScanner scanner = scanner();
        if (scanner != null) {
            try {
                scanner.stopScan(scanCallback);
            } catch (SecurityException e) {
                Log.w(TAG, "stopScan", e);
            }
        }
        // Undoes the registration and binding made in onCreate.
        unregisterReceiver(gattReceiver);
        unbindService(connection);
    }
}
