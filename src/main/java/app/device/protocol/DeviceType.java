/*
 * Maps the type code of DeviceConfig to an enum; any code other than 1, including unknown ones,
 * becomes Standard.
 */
package app.device.protocol;

/**
 * Type code of DeviceConfig (byte 0x12C): 1 marks a Smartware-branded camera.
 */
public enum DeviceType {
    Standard, Smartware;

    public static DeviceType fromCode(int code) {
        return code == 1 ? Smartware : Standard;
    }
}
