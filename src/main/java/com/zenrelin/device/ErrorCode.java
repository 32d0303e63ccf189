/*
 * Maps integer results of the native P2P calls to ErrorCode values and turns failures into
 * DeviceException.
 */
package com.zenrelin.device;

public enum ErrorCode
{
    UNKNOWN                     (-1),
    SUCCESS                     (0),
    CONNECT_FAIL                (0x10),
    NO_SUCH_DEVICE              (0x11),
    DEVICE_NOT_ONLINE           (0x12),
    TIMEOUT                     (0x13),
    SESSION_CLOSED_TIMEOUT      (0x14),
    SESSION_CLOSED_REMOTE       (0x15),
    SESSION_CLOSED_CALLED       (0x16),
    INVALID_SESSION_HANDLE      (0x17),
    SESSION_CHECK_FAIL          (0x18),
    AUTH_FAIL                   (0x19),
    INVALID_ID                  (0x20),
    RESULT_MAX                  (10000);

    long code;

    ErrorCode(long code)
    {
        this.code = code;
    }

    /**
     * The message appends the code name directly, e.g. PPPP Command failTIMEOUT.
     */
    public static void throwIfFailed(int irq) throws DeviceException
    {
        // Any non-negative result passes, e.g. 5; -6 throws with DEVICE_NOT_ONLINE.
        ErrorCode code = ErrorCode.fromCode(irq);
        if (code != ErrorCode.SUCCESS)
            throw new DeviceException(code, "PPPP Command fail" + code.toString());
    }

    public static ErrorCode fromCode(int irq)
    {
        // Every non-negative value, not just 0, counts as success.
        if(irq >= 0)
            return SUCCESS;

        switch(irq)
        {
            case 0:
                return SUCCESS;

            case -6:
                return DEVICE_NOT_ONLINE;

            case -11:
                return INVALID_SESSION_HANDLE;

            case -12:
                return SESSION_CLOSED_REMOTE;

            case -14:
                return SESSION_CLOSED_CALLED;

            case -3:
                return TIMEOUT;
        }

        // Negative codes not listed, such as -99, give UNKNOWN.
        return UNKNOWN;
    }
}
