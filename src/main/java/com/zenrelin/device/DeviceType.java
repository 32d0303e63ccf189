/*
 * Device categories; the numeric code given to each constant is not stored.
 */
package com.zenrelin.device;

public enum DeviceType
{
    JSW_P2P_DEVICE_UNKNOWN  (0),
    JSW_P2P_DEVICE_IPCAM    (1),
    JSW_P2P_DEVICE_GATEWAY  (2),
    JSW_P2P_DEVICE_SENSOR_CAM (2);

    DeviceType(long code)
    {
    }
}
