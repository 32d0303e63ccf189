/*
 * Tests FragmentActivitySensorSetup against a CameraDeviceTest.CameraEnd attached to PPPP_APIs
 * under one DID; the end records each request type the app sends in requests, keeps its payload
 * for payloadOf, and pushes replies with send. setUp connects a CameraDevice through DeviceManager
 * and waits for request 5, so every test starts with a connected camera. openWithSensors opens the
 * screen for that camera's index, waits for the list request 180 and answers 181 with five 28-byte
 * slots built by record and joined by concat. The tests cover the list rows, the pairing exchange
 * of requests 176, 177 and 178, the fallback when no list arrives, and a pan command.
 */
package com.velvalia.sensor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.atomslabs.camsees.gcm.R;
import com.p2p.pppp_api.PPPP_APIs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import app.camera.CameraDevice;
import app.camera.CameraDeviceTest;
import app.camera.DeviceBase;
import app.camera.DeviceManager;
import app.device.protocol.PtzPoint;

/** The sensor setup screen against a camera end on the PPPP stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FragmentActivitySensorSetupTest {
    private static final String DID = "ABCD-123456-EFGHI";

    private CameraDeviceTest.CameraEnd camera;
    private CameraDevice device;

    /** One 28-byte slot: id, enabled, type, armed, node, misc, position, 18-byte name. */
    static byte[] record(int id, int type, int armed, String name) {
        byte[] r = new byte[28];
        // An id of 0 leaves both the id byte and the enabled byte at 0, which makes an empty slot;
        // the list test shows such slots produce no row.
        if (id != 0) {
            r[0] = (byte) id;
            r[4] = 1;
        }
        r[5] = (byte) type;
        r[6] = (byte) armed;
        byte[] text = name.getBytes(StandardCharsets.UTF_8);
        // The name is written as UTF-8 from offset 10 and the rest of the slot stays zero, so a
        // short name is zero-terminated within its 18 bytes.
        System.arraycopy(text, 0, r, 10, text.length);
        return r;
    }

    /**
     * Joins the slots into one reply payload in order; the five slots of openWithSensors make 5 ×
     * 28 = 140 bytes.
     */
    static byte[] concat(byte[]... parts) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }

    /**
     * Waits up to 500 rounds of idle plus 10 ms for the camera to have received the given request
     * type, and names both the wanted value and the received list when it fails.
     */
    private void await(List<Integer> list, int value) throws InterruptedException {
        for (int i = 0; i < 500 && !list.contains(value); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("waited for " + value + ", got " + list, list.contains(value));
    }

    /**
     * About 300 ms of sleeps and idles, long enough for a reply sent from the camera end to reach
     * the screen when there is no request to wait for.
     */
    private void idle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Before
    public void setUp() throws Exception {
        app.camera.AppSingletons.reset();
        // The P2P layer is set up before the camera end is attached and the device created;
        // tearDown undoes these steps in reverse order.
        DeviceBase.initPppp();
        camera = new CameraDeviceTest.CameraEnd("secret");
        PPPP_APIs.attach(DID, camera);
        device = CameraDevice.create(RuntimeEnvironment.getApplication(), DID);
        device.setPassword("secret");
        DeviceManager.getInstance(RuntimeEnvironment.getApplication()).addCameraWithDelay(device, 0);
        await(camera.requests, 5);  // connected: the camera object asks for DEVINFO itself
    }

    @After
    public void tearDown() {
        DeviceManager.getInstance(RuntimeEnvironment.getApplication()).getCameras().remove(device);
        device.disconnect(true);
        PPPP_APIs.attach(DID, null);
        DeviceBase.deinitPppp();
    }

    /** Opens the screen for the camera and answers its sensor list request with two sensors. */
    private ActivityController<FragmentActivitySensorSetup> openWithSensors() throws Exception {
        // The screen finds its camera by its position in DeviceManager's list, passed under
        // "P2PDev_index".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FragmentActivitySensorSetup.class)
                .putExtra("P2PDev_index", DeviceManager.indexOfCamera(device));
        ActivityController<FragmentActivitySensorSetup> controller =
                Robolectric.buildActivity(FragmentActivitySensorSetup.class, intent).setup();
        await(camera.requests, 180);
        // Slots 0 to 2 are empty, slot 3 is sensor 0x11 of type 0x10 marked armed and named "Front
        // door", and slot 4 is sensor 0x22 of type 0x11 marked disarmed and named "Hall".
        camera.send(4, 181, concat(record(0, 0, 0, ""), record(0, 0, 0, ""), record(0, 0, 0, ""),
                record(0x11, 0x10, 1, "Front door"), record(0x22, 0x11, 0, "Hall")));
        idle();
        return controller;
    }

    @Test
    public void sensorListShowsEachSensorsNameAndArmedState() throws Exception {
        FragmentActivitySensorSetup activity = openWithSensors().get();
        ListView list = activity.findViewById(R.id.list_sensor);
        // Only the two filled slots become rows; the three empty ones are dropped.
        assertEquals(2, list.getAdapter().getCount());

        int[] icons = {R.mipmap.img_mag04_sensorsetup, R.mipmap.img_pir03_sensorsetup};  // armed, disarmed
        String[] names = {"Front door", "Hall"};
        for (int i = 0; i < 2; i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            assertEquals(names[i], ((TextView) row.findViewById(R.id.sensor_name)).getText().toString());
            // The icon is compared by the resource it was created from, row by row in slot order.
            assertEquals(icons[i], shadowOf(((ImageView) row.findViewById(R.id.sensor_icon)).getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void addingASensorSendsThePairingRequestAndThenTheAddFrame() throws Exception {
        FragmentActivitySensorSetup activity = openWithSensors().get();
        activity.findViewById(R.id.ivAddSensor).performClick();
        idle();
        activity.findViewById(R.id.setup_select_gate_pir).performClick();
        await(camera.requests, 176);
        // Byte 5 of the pairing request is 0x11, the same type value the PIR sensor record
        // carries.
        assertEquals(0x11, camera.payloadOf(176)[5]);

        // The camera found a new PIR sensor: result 0, then the record without its name.
        byte[] found = new byte[16];
        // The found reply is 16 bytes: four zero bytes, then the first ten bytes of a record, its
        // id through the byte before the name.
        System.arraycopy(record(0x33, 0x11, 0, ""), 0, found, 4, 10);
        camera.send(4, 177, found);
        idle();
        TextView name = activity.findViewById(R.id.sensorSetupEditName);
        assertEquals("PIR#2", name.getText().toString());  // first free slot is 5
        name.setText("Garage");
        activity.findViewById(R.id.sensorSetupNext).performClick();
        await(camera.requests, 178);

        // The expected add frame is built by PtzPoint from the same found bytes, with the slot and
        // the typed name set, so request 178 must match PtzPoint's own encoding byte for byte.
        PtzPoint expected = new PtzPoint();
        expected.parse(found);
        expected.index = 5;
        expected.name = "Garage";
        assertArrayEquals(expected.buildAddFrame(true), camera.payloadOf(178));
    }

    /** Pairing a sensor the camera already lists opens that sensor's edit screen, named "Hall". */
    @Test
    public void pairingAnAlreadyListedSensorOpensItsEditScreen() throws Exception {
        FragmentActivitySensorSetup activity = openWithSensors().get();
        activity.findViewById(R.id.ivAddSensor).performClick();
        idle();
        activity.findViewById(R.id.setup_select_gate_pir).performClick();
        await(camera.requests, 176);

        // The camera found the PIR sensor 0x22 that is already in the list as "Hall".
        byte[] found = new byte[16];
        // Sensor id 0x22 matches the "Hall" row of the list reply, so the screen treats it as
        // known and opens its edit page instead of the naming page.
        System.arraycopy(record(0x22, 0x11, 0, ""), 0, found, 4, 10);
        camera.send(4, 177, found);
        idle();
        assertEquals("Hall", ((TextView) activity.findViewById(R.id.sensorEditName)).getText().toString());
    }

    @Test
    public void withoutAListReplyTheScreenFallsBackToAnEmptyListAfterFiveSeconds() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FragmentActivitySensorSetup.class)
                .putExtra("P2PDev_index", DeviceManager.indexOfCamera(device));
        FragmentActivitySensorSetup activity = Robolectric.buildActivity(FragmentActivitySensorSetup.class, intent).setup().get();
        await(camera.requests, 180);
        // Until a list reply arrives, the screen keeps a waiting dialog showing.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Advancing the looper clock by 6 s passes the 5 s limit without real waiting; the dialog
        // closes and the list stays empty.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, ((ListView) activity.findViewById(R.id.list_sensor)).getAdapter().getCount());
    }

    @Test
    public void panArrowsTurnTheCamera() throws Exception {
        FragmentActivitySensorSetup activity = openWithSensors().get();
        Bundle up = new Bundle();
        up.putInt("action", 9);
        // A Bundle with action 9 goes through dispatch the way the pan arrows' events do, and must
        // reach the camera as request type 9.
        activity.dispatch(up);
        await(camera.requests, 9);
        assertEquals(1, camera.payloadOf(9)[0]);  // direction 1: up
    }
}
