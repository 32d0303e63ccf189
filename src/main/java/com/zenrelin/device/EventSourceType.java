/*
 * Kinds of event source; the numeric code given to each constant is not stored.
 */
package com.zenrelin.device;

public enum EventSourceType
{
    UNKNOWN         (0),
    DOOR_SENSOR     (1),
    MOTION_SENSOR   (2),
    REMOTE_KEY      (3),
    SIREN           (4),
    POWER_SWITCH    (5),
    IPCAM           (6);

    EventSourceType(long code)
    {
    }
}
