/*
 * Parses from an offset through NetworkInfo2 and exposes its status value under the name user
 * count.
 */
package common.protocol.data;

import app.device.protocol.NetworkInfo2;

/**
 * Device network reply (IOCTRL 101); its status byte is the number of connected users.
 */
public class ConnectionInfo extends NetworkInfo2 {
    public ConnectionInfo(byte[] data, int offset) {
        super(data, offset);
    }

    public int getUserCount() {
        return getStatus();
    }
}
