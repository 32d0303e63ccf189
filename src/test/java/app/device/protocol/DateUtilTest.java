/*
 * Checks DateUtil's packed time format and its zone-aware formatting: a millisecond time is packed
 * into bytes, read field by field, then parsed back to the same second in two ways.
 */
package app.device.protocol;

import static org.junit.Assert.assertEquals;

import java.util.TimeZone;

import org.junit.Test;

public class DateUtilTest {

    @Test
    public void packedTimeReadsBackToTheSecond() {
        long time = 1718000000000L;   // 2024-06-10 06:13:20 GMT
        byte[] bytes = DateUtil.timeToBytes(time);
        // The year is read as a short at offset 0 and the month from byte 2; byte 5 holds the
        // hour, so 06:13:20 in month 6 gives 6 at both places.
        assertEquals(2024, ByteUtil.readShort(bytes, 0));
        assertEquals(6, bytes[2]);
        assertEquals(6, bytes[5]);
        // Both sides are divided by 1000 because the packed form keeps only whole seconds.
        assertEquals(time / 1000, DateUtil.parseMillis(bytes) / 1000);
        assertEquals(time / 1000, new DateUtil(bytes).toMillis(true) / 1000);
    }

    @Test
    public void formatInZoneUsesTheGivenZone() {
        // The default zone is set to a different offset and restored in finally, so 02:00 can only
        // come from the zone passed in: epoch 0 at GMT+2 is 02:00.
        TimeZone saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-03:00"));
        try {
            assertEquals("02:00", DateUtil.formatInZone(0, TimeZone.getTimeZone("GMT+02:00"), "HH:mm"));
        } finally {
            TimeZone.setDefault(saved);
        }
    }
}
