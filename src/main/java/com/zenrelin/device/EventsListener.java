/*
 * Callback receiving the event list parsed from one device reply.
 */
package com.zenrelin.device;

import java.util.List;

public interface EventsListener
{
    void onEventsReceived(List<DeviceEvent> events);
}
