/*
 * Parses one event-list reply into a status and a list of EventInfo. Each record's packed time
 * goes through DateUtil twice: once in the zone chosen by the reply's UTC flag and once always as
 * GMT.
 */
package app.device.protocol;

import java.util.ArrayList;
import java.util.List;

/**
 * Event-list reply (IOCTRL 11): a 12-byte head with the channel as an int at 0, the end flag at 9
 * (signed: 1 last page, -1 busy), the record count at 10 and a UTC flag at 11, then 12-byte
 * records: packed time at 0..7, event type at 8, status at 9.
 */
public class Device {
    private final int status;
    private final List<EventInfo> events = new ArrayList<>();

    /**
     * Needs the 12-byte head; the count is cut to the records present.
     */
    public Device(byte[] data) {
        // Kept signed, so a byte of 0xFF reads as -1.
        this.status = data[9];
        boolean utc = data[11] == 1;
        // A count larger than the records present is clipped; with count 5 and 40 bytes of data,
        // (40 - 12) / 12 = 2 records are read.
        int count = Math.min(data[10] & 0xFF, (data.length - 12) / 12);
        for (int i = 0; i < count; i++) {
            int offset = 12 + i * 12;
            byte[] date = new byte[8];
            System.arraycopy(data, offset, date, 0, 8);
            DateUtil time = new DateUtil(date);
            EventInfo event = new EventInfo();
            event.time = time.toMillis(utc);
            event.utcTime = time.toMillis(true);
            event.eventType = data[offset + 8] & 0xFF;
            event.status = data[offset + 9];
            this.events.add(event);
        }
    }

    public int getStatus() {
        return this.status;
    }

    public List<EventInfo> getEvents() {
        // Returns the field itself, so changes a caller makes to the list show up in later calls.
        return this.events;
    }
}
