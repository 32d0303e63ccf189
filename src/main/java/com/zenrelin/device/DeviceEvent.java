/*
 * Time-stamped device event; only the timestamp, channel and event type are kept, and the other
 * setters discard their values.
 */
package com.zenrelin.device;

import java.util.Date;

public class DeviceEvent implements Comparable<DeviceEvent>
{
    private Date timestamp;

    public DeviceEvent(
            EventSourceType type,
            String note,
            String name,
            String label,
            Date timestamp)
    {
        setSource(type);
        setNote(note);
        setName(name);
        setLabel(label);
        setTimestamp(timestamp);
    }

    public void setSource(EventSourceType sourceType)
    {
    }

    public void setTimestamp(Date timestamp)
    {
        this.timestamp = timestamp;
    }

    public Date getTimestamp()
    {
        return timestamp;
    }

    public void setName(String name)
    {

    }

    public void setNote(String note)
    {

    }

    public void setChannel(int channel)
    {
        this.channel = channel;
    }

    public int getChannel()
    {
        return channel;
    }

    public void setEventType(int type)
    {
        eventType = type;
    }

    public int getEventType()
    {
        return eventType;
    }

    public void setLabel(String label)
    {

    }

    public void setLevel(int soundLevel)
    {

    }

    @Override
    public int compareTo(DeviceEvent another)
    {
        // Arguments are swapped so sorting puts newer events first: this at 1000 ms against
        // another at 2000 ms gives compare(2000, 1000) = 1, so this sorts after it. A null
        // timestamp on either side throws NullPointerException.
        return Long.compare(another.getTimestamp().getTime(), timestamp.getTime());
    }

    private int eventType = 0;

    private int channel = 0;
}
