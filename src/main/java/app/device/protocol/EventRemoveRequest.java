/*
 * Builds the 24-byte request that asks for events on one channel between two instants to be
 * removed, and logs both instants in GMT first. The channel goes in bytes 0-3 through
 * ByteUtil.intToBytes, and the event type and mode go in bytes 4 and 5. The start and end instants
 * are split into GMT calendar fields, packed by DateUtil.packTime, and placed in bytes 8-15 and
 * 16-23.
 */
package app.device.protocol;

import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

public class EventRemoveRequest
{
  public static byte[] buildRequest(int channel, long startTimeMs, long endTimeMs, byte eventType, byte eventMode)
  {
    Calendar startTime = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
    Calendar endTime = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
    startTime.setTimeInMillis(startTimeMs);
    endTime.setTimeInMillis(endTimeMs);
    // The numeric Calendar field ids used are YEAR, MONTH, DAY_OF_MONTH, HOUR_OF_DAY, MINUTE and
    // SECOND. MONTH is zero-based, which is why 1 is added.
    String log1 = "RemoveEventListReq " + channel + " from " + startTime.get(1) + "/" + (startTime.get(2) + 1) + "/" + startTime.get(5);
    String log2 = log1 + " " + startTime.get(11) + ":" + startTime.get(12) + ":" + startTime.get(13);
    System.out.println(log2);

    log1 = "       to   " + endTime.get(1) + "/" + (endTime.get(2) + 1) + "/" + endTime.get(5);
    log2 = log1 + " " + endTime.get(11) + ":" + endTime.get(12) + ":" + endTime.get(13);
    System.out.println(log2);

    byte[] data = new byte[24];
    // Bytes 6 and 7 are never assigned, so they stay zero.
    Arrays.fill(data, (byte)0);
    System.arraycopy(ByteUtil.intToBytes(channel), 0, data, 0, 4);
    data[4] = eventType;
    data[5] = eventMode;
    // Day of week (field 7) is passed as well. packTime must return at least 8 bytes, or arraycopy
    // throws.
    System.arraycopy(DateUtil.packTime(startTime.get(1), startTime.get(2) + 1, 
      startTime.get(5), startTime.get(7), startTime.get(11), startTime.get(12), 
      startTime.get(13)), 0, data, 8, 8);
    System.arraycopy(DateUtil.packTime(endTime.get(1), 1 + endTime.get(2), 
      endTime.get(5), endTime.get(7), endTime.get(11), endTime.get(12), 
      endTime.get(13)), 0, data, 16, 8);
    return data;
  }
}
