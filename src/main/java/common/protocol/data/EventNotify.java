/*
 * Names ValuePair's two decoded ints: the first is the channel index and the second the event
 * type. All parsing is done by ValuePair.
 */
package common.protocol.data;

import app.device.protocol.ValuePair;

/**
 * Event notification (IOCTRL 12): the channel index and the event type, as ValuePair reads them.
 */
public class EventNotify extends ValuePair {
    public EventNotify(byte[] data) {
        super(data);
    }

    public int getIndex() {
        return getFirstValue();
    }

    public int getType() {
        return getSecondValue();
    }
}
