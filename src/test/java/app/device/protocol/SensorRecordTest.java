/*
 * Checks two readers of one list of 28-byte records: SensorRecordParser keeps the sensor records,
 * and RfDeviceList keeps the preset slots that live view uses. The list helper fills six slots and
 * leaves 1, 2 and 4 unwritten. The last test builds an add frame from a parsed sensor and parses
 * it back into a fresh PtzPoint.
 */
package app.device.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import common.protocol.data.RfDeviceList;

// Robolectric for android.util.Log in the parser.
@RunWith(RobolectricTestRunner.class)
public class SensorRecordTest {

    /**
     * Each record starts at slot * 28 (slot 3 at 84): a 4-byte id, then the enabled, type and
     * armed bytes, node id at 7, position at 9 and the UTF-8 name from 10; byte 8 and the unused
     * name bytes stay zero.
     */
    private static void record(byte[] data, int slot, int id, int enabled, int type, int armed, String name) {
        int off = slot * 28;
        System.arraycopy(ByteUtil.intToBytes(id), 0, data, off, 4);
        data[off + 4] = (byte)enabled;
        data[off + 5] = (byte)type;
        data[off + 6] = (byte)armed;
        data[off + 7] = 9;     // node id
        data[off + 9] = 2;     // position
        byte[] text = name.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(text, 0, data, off + 10, text.length);
    }

    /** Slots 0-2 are PTZ presets, 3 on sensors; an all-zero id marks an empty slot. */
    private static byte[] list() {
        byte[] data = new byte[6 * 28];
        record(data, 0, 0x11, 1, 0, 0, "");
        record(data, 3, 0x0A0B0C0D, 1, 0x10, 1, "Front door");
        record(data, 5, 0x01020304, 0, 0x11, 0, "Hall");
        return data;
    }

    @Test
    public void sensorListKeepsValidSensorsWithTheirOwnFields() {
        // Only slots 3 and 5 of slots 3 to 5 carry an id, so two sensors come back in slot order;
        // slot 5 is kept even though its enabled byte is 0.
        List<PtzPoint> sensors = new SensorRecordParser().parseAll(list());
        assertEquals(2, sensors.size());
        PtzPoint door = sensors.get(0);
        assertEquals(3, door.index);
        assertTrue(door.isEnabled());
        assertEquals(0x10, door.type);
        assertEquals(1, door.armed);
        assertEquals(9, door.nodeId);
        assertEquals(2, door.position);
        assertEquals("Front door", door.name);
        // idBytes is expected to hold the id in the byte order intToBytes wrote it.
        assertArrayEquals(ByteUtil.intToBytes(0x0A0B0C0D), door.idBytes);
        assertEquals(5, sensors.get(1).index);
        assertArrayEquals(ByteUtil.intToBytes(0x01020304), sensors.get(1).idBytes);
    }

    @Test
    public void liveViewGetsThePresetSlots() {
        // The preset reader returns all three slots 0 to 2, empty ones included; slot 1 was never
        // written and reports disabled.
        List<PtzPoint> presets = new RfDeviceList().parse(list());
        assertEquals(3, presets.size());
        assertTrue(presets.get(0).isEnabled());
        assertEquals(false, presets.get(1).isEnabled());
    }

    /** The add request and the add reply share one layout: a 4-byte head, then the record. */
    @Test
    public void addFrameReadsBackAsAReply() {
        PtzPoint sensor = new SensorRecordParser().parseAll(list()).get(0);
        // The frame is 4 + 28 = 32 bytes; byte 0 is expected to be 1 and byte 1 the slot index 3.
        byte[] frame = sensor.buildAddFrame(true);
        assertEquals(32, frame.length);
        assertEquals(1, frame[0]);
        assertEquals(3, frame[1]);
        PtzPoint reply = new PtzPoint();
        // parse returns 1, and the id, type, armed byte and name all survive, so the head and
        // record offsets agree on both sides.
        assertEquals(1, reply.parse(frame));
        assertArrayEquals(sensor.idBytes, reply.idBytes);
        assertEquals(sensor.type, reply.type);
        assertEquals(sensor.armed, reply.armed);
        assertEquals("Front door", reply.name);
    }
}
