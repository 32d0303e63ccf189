/*
 * Marker interface implemented by IpCamDevice; it declares no methods.
 */
package com.zenrelin.device;

public interface CameraEventSource
{
}
