/*
 * Marker interface implemented by BaseDevice; it declares no methods.
 */
package com.zenrelin.device;

public interface Device
{
}
