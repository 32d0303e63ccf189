/*
 * Checked exception carrying the ErrorCode of a failed P2P command, read back through
 * getErrorCode.
 */
package com.zenrelin.device;

public class DeviceException extends Exception
{
    public DeviceException(ErrorCode errorCode, String message)
    {
        super(message);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode()
    {
        return errorCode;
    }

    private final ErrorCode errorCode;
}
