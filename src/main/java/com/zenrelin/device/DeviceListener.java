/*
 * Callbacks a BaseDevice makes on connection success, failure and model detection.
 */
package com.zenrelin.device;

public interface DeviceListener
{
    void onConnected(BaseDevice device);
    void onConnectFailed(
            BaseDevice device,
            ErrorCode errorCode);
    void onModelReady(BaseDevice device);
}
