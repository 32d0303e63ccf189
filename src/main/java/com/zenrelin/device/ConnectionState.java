/*
 * Lifecycle states of a device session; the numeric code is not stored.
 */
package com.zenrelin.device;

public enum ConnectionState
{
    NULL            (0),
    READY           (1),
    LIVE_STREAMING  (2),
    PLAYBACK        (3);

    ConnectionState(int code)
    {
    }
}
