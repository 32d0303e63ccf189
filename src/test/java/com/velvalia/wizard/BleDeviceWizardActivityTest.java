/*
 * Runs BleDeviceWizardActivity's doorbell setup with Robolectric's Bluetooth LE shadows playing
 * the doorbell. setUp grants the scan and connect permissions, enables the adapter, puts one scan
 * result named "Doorbell" in the LE scanner, and makes bindService hand the activity the binder of
 * a real BluetoothLeService. The main test connects over GATT, has the activity read the device
 * ID, checks the Wi-Fi TLV write, and then sends a notify report that makes the activity save the
 * camera and finish with RESULT_OK. The other test covers pressing Send with no device connected
 * and leaving by the manual path.
 */
package com.velvalia.wizard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.atomslabs.camsees.gcm.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import app.camera.CameraDatabase;

import app.camera.AppSingletons;

/** The doorbell's BLE setup against Robolectric's Bluetooth LE shadows playing the doorbell. */
@RunWith(RobolectricTestRunner.class)
public class BleDeviceWizardActivityTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    private static final String DID = "ABCD-123456-EFGHI";
    private Application app;
    private BluetoothDevice doorbell;

    /**
     * Builds expected bytes with the activity's own writeTlv, so the test follows the same tag,
     * length and value layout the app writes, with the text in UTF-8.
     */
    static byte[] tlv(int type, String value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BleDeviceWizardActivity.writeTlv(out, type, value.getBytes(StandardCharsets.UTF_8));
        return out.toByteArray();
    }

    static BluetoothGattCharacteristic characteristic(String uuid, int properties) {
        // Permissions are 0; only the properties matter for how the activity reads, writes or
        // subscribes.
        return new BluetoothGattCharacteristic(UUID.fromString(uuid), properties, 0);
    }

    @Before
    public void setUp() {
        AppSingletons.reset();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        adapter.enable();
        doorbell = adapter.getRemoteDevice(ADDRESS);
        ((ShadowBluetoothDevice) org.robolectric.shadow.api.Shadow.extract(doorbell)).setName("Doorbell");
        // The scan result carries the device with an RSSI of -40 and no scan record, so the list
        // entry comes from the device's name.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(doorbell, null, -40, 0));
        // The activity binds the app's own BluetoothLeService.
        BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class).create().get();
        // Without this, binding the app's BluetoothLeService would not connect to anything under
        // Robolectric.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLeService.class), service.onBind(new Intent()));
    }

    @Test
    public void doorbellGetsTheHomeWifiAndIsSavedWhenItReportsBack() {
        BleDeviceWizardActivity activity = Robolectric.buildActivity(BleDeviceWizardActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.bleDeviceList);
        assertEquals("Doorbell", list.getAdapter().getItem(0));

        // The doorbell: its ID (tag 22) to read, the parameters to write, the notify characteristic.
        BluetoothGattService gattService = new BluetoothGattService(UUID.fromString(GattUuids.sessionKeyUuid), 0);
        // The ID characteristic holds a TLV with tag 22 whose value is the DID, which the status
        // line shows once it is read.
        BluetoothGattCharacteristic id = characteristic(GattUuids.deviceIdUuid, BluetoothGattCharacteristic.PROPERTY_READ);
        id.setValue(tlv(22, DID));
        BluetoothGattCharacteristic params = characteristic(GattUuids.deviceParameterUuid, BluetoothGattCharacteristic.PROPERTY_WRITE);
        BluetoothGattCharacteristic notify = characteristic(GattUuids.heartRateMeasurementUuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        gattService.addCharacteristic(id);
        gattService.addCharacteristic(params);
        gattService.addCharacteristic(notify);

        // Clicking the first entry opens a GATT connection, which the shadow records on the
        // device; the service is added to that connection before notifyConnection so that
        // discovery finds it.
        list.performItemClick(null, 0, 0);
        BluetoothGatt gatt = shadowOf(doorbell).getBluetoothGatts().get(0);
        shadowOf(gatt).addDiscoverableService(gattService);
        shadowOf(gatt).notifyConnection(ADDRESS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.ble_found_camera, DID),
                ((TextView) activity.findViewById(R.id.bleStatus)).getText().toString());

        ((EditText) activity.findViewById(R.id.bleWifiSsid)).setText("Home");
        ((EditText) activity.findViewById(R.id.bleWifiPassword)).setText("pass1234");
        activity.findViewById(R.id.bleSend).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The expected write is the SSID TLV (tag 1) followed directly by the password TLV (tag
        // 2), sent as one write.
        byte[] ssid = tlv(1, "Home"), password = tlv(2, "pass1234");
        byte[] sent = java.util.Arrays.copyOf(ssid, ssid.length + password.length);
        System.arraycopy(password, 0, sent, ssid.length, password.length);
        assertArrayEquals(sent, shadowOf(gatt).getLatestWrittenBytes());

        notify.setValue(tlv(22, DID));
        // The report is delivered straight to the activity's GATT callback, as a notify from the
        // doorbell would be.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result intent carries the saved row's id, which is positive only when the camera was
        // stored.
        long rowId = shadowOf(activity).getResultIntent().getLongExtra("P2PDev_id", -1);
        assertTrue(rowId > 0);
        assertEquals(DID, CameraDatabase.getDeviceName(app, DID));  // named by its report
    }

    @Test
    public void noDoorbellLeavesTheChoiceToTheUser() {
        BleDeviceWizardActivity activity = Robolectric.buildActivity(BleDeviceWizardActivity.class).setup().get();
        // No device was clicked, so Send has no connection and only updates the status text.
        activity.findViewById(R.id.bleSend).performClick();
        assertEquals(activity.getString(R.string.ble_not_connected),
                ((TextView) activity.findViewById(R.id.bleStatus)).getText().toString());
        activity.findViewById(R.id.bleManual).performClick();
        // The manual button ends with RESULT_FIRST_USER, leaving the next step to the caller.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(activity).getResultCode());
    }
}
