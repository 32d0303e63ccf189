/*
 * Hands the reply bytes to the inherited parseFirstThree and returns its list unchanged. The class
 * adds no state of its own.
 */
package common.protocol.data;

import java.util.List;

import app.device.protocol.PtzPoint;
import app.device.protocol.SensorRecordParser;

/**
 * RF device list reply (IOCTRL 181) as the live view uses it: the three PTZ preset slots.
 */
public class RfDeviceList extends SensorRecordParser {
    public List<PtzPoint> parse(byte[] data) {
        return parseFirstThree(data);
    }
}
