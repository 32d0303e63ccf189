/*
 * Callback receiving the ErrorCode of a failure hit during device I/O.
 */
package com.zenrelin.device;

public interface ErrorListener
{
    void onError(ErrorCode errorCode);
}
