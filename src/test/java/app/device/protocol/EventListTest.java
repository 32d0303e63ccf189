/*
 * Checks how a Device built from an event-list reply decodes the reply header and its 12-byte
 * event records into EventInfo objects. The reply helper writes the header flags and the records,
 * and the tests vary the end flag and the UTC flag. Each event's time is compared with a Calendar
 * built in the expected zone, and its utcTime with DateUtil.parseMillis of the same packed bytes.
 */
package app.device.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;

public class EventListTest {

    /**
     * Writes an int 2 at offset 0, the end flag at byte 9, the stated record count at 10 and the
     * UTC flag at 11, then one record per entry (8-byte packed time, type, status). Only the
     * requested records are present, so count may exceed them: with records 2 the array is 12 + 24
     * = 36 bytes.
     */
    private static byte[] reply(int endFlag, int count, int utcFlag, int records) {
        byte[] data = new byte[12 + 12 * records];
        System.arraycopy(ByteUtil.intToBytes(2), 0, data, 0, 4);
        data[9] = (byte)endFlag;
        data[10] = (byte)count;
        data[11] = (byte)utcFlag;
        for (int i = 0; i < records; i++) {
            int off = 12 + 12 * i;
            System.arraycopy(DateUtil.packTime(2024, 3, 10 + i, 1, 8, 30, 15), 0, data, off, 8);
            data[off + 8] = (byte)(200 + i);   // event type above 127 stays positive
            data[off + 9] = (byte)i;           // status
        }
        return data;
    }

    /**
     * Gives the expected time in seconds for 2024-03-day 08:30:15 in the given zone; clear() drops
     * the current milliseconds so the value depends only on the fields set.
     */
    private static long seconds(TimeZone zone, int day) {
        Calendar c = Calendar.getInstance(zone);
        c.clear();
        c.set(2024, Calendar.MARCH, day, 8, 30, 15);
        return c.getTimeInMillis() / 1000;
    }

    @Test
    public void utcReplyGivesEventsCutToTheRecordsPresent() {
        // The header claims 5 records but only 2 are present, so the list is expected to stop at
        // 2; end flag 1 comes back as the status.
        Device reply = new Device(reply(1, 5, 1, 2));
        assertEquals(1, reply.getStatus());
        List<EventInfo> events = reply.getEvents();
        assertEquals(2, events.size());
        EventInfo second = events.get(1);
        // The type byte for record 1 is 200 + 1 = 201, which is negative as a signed byte, so
        // reading back 201 shows the type is taken unsigned.
        assertEquals(201, second.eventType);
        assertEquals(1, second.status);
        assertEquals(seconds(TimeZone.getTimeZone("GMT"), 11), second.time / 1000);
        assertEquals(second.time / 1000, second.utcTime / 1000);
        // The snapshot queue skips an event it already holds, judged by equals.
        assertEquals(second, new Device(reply(1, 5, 1, 2)).getEvents().get(1));
        assertNotEquals(events.get(0), second);
    }

    @Test
    public void localReplyReadsTimeInTheDefaultZoneButKeepsUtcTimeForSnapshots() {
        TimeZone saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
        try {
            // End flag -1 is stored as 0xFF and getStatus is expected to return -1, so the status
            // is read signed, unlike the event type.
            Device reply = new Device(reply(-1, 1, 0, 1));
            assertEquals(-1, reply.getStatus());
            EventInfo event = reply.getEvents().get(0);
            assertEquals(seconds(TimeZone.getTimeZone("GMT+05:00"), 10), event.time / 1000);
            // time moved with the GMT+05:00 default zone, while utcTime is expected to match
            // parseMillis of the same packed fields.
            assertEquals(DateUtil.parseMillis(DateUtil.packTime(2024, 3, 10, 1, 8, 30, 15)) / 1000, event.utcTime / 1000);
        } finally {
            TimeZone.setDefault(saved);
        }
    }
}
