/*
 * Marker interface implemented by ZenreLinDevice; it declares no methods.
 */
package com.zenrelin.device;

public interface WifiConfigurable
{
}
