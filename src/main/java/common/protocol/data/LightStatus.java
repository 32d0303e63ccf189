package common.protocol.data;

import app.device.protocol.ByteValue;

/**
 * Two-way light state (IOCTRL 193): byte 0, 1 meaning on.
 */
public class LightStatus extends ByteValue {
}
