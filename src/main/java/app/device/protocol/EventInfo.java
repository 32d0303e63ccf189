/*
 * Plain holder filled by Device. equals and hashCode use only eventType and utcTime to the second,
 * so time, status and checked never affect membership in a set or map.
 */
package app.device.protocol;

/**
 * One entry of the event-list reply (see Device).
 */
public class EventInfo {
    /** Event time as the reply's UTC flag says to read it; names files and playback requests. */
    public long time;
    /** The same bytes always read as GMT, the way snapshot replies carry it. */
    public long utcTime;
    public int eventType;
    public int status;
    public boolean checked;

    /**
     * Same event type at the same second (DateUtil leaves the milliseconds unset).
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof EventInfo)) return false;
        EventInfo e = (EventInfo)o;
        // Integer division drops the milliseconds, so 1500 and 1999 both give second 1.
        return e.utcTime / 1000 == this.utcTime / 1000 && e.eventType == this.eventType;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(this.utcTime / 1000) * 31 + this.eventType;
    }
}
