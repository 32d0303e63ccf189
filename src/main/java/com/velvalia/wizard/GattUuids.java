/*
 * Holds the GATT UUID strings that the BLE service compares against, and turns UUIDs into readable
 * names for its log lines; the name table is filled once in the static block.
 */
package com.velvalia.wizard;

import java.util.HashMap;

public class GattUuids {
    private static HashMap<String, String> uuidNames = new HashMap<>();

    public static String heartRateMeasurementUuid = "0000fb01-0000-1000-8000-00805f9b34fb";
    public static String clientConfigUuid = "00002902-0000-1000-8000-00805f9b34fb";
    public static String sessionKeyUuid = "0000fc01-0000-1000-8000-00805f9b34fb";
    public static String deviceIdUuid = "0000fe01-0000-1000-8000-00805f9b34fb";
    public static String deviceParameterUuid = "0000ff01-0000-1000-8000-00805f9b34fb";
    public static String wifiListUuidPrefix = "0000fd";

    static {
        uuidNames.put("0000180d-0000-1000-8000-00805f9b34fb", "Heart Rate Service");
        uuidNames.put("0000180a-0000-1000-8000-00805f9b34fb", "Device Information Service");

        uuidNames.put(deviceParameterUuid, "Device Parameter Service");
        uuidNames.put(heartRateMeasurementUuid, "Heart Rate Measurement");
        uuidNames.put("00002a29-0000-1000-8000-00805f9b34fb", "Manufacturer Name String");
        uuidNames.put(deviceIdUuid, "Device ID");
        uuidNames.put("0000fd01-0000-1000-8000-00805f9b34fb", "Wi-Fi List");
        uuidNames.put(sessionKeyUuid, "Session key");
    }

    /**
     * Any UUID starting "0000fd" is named from its 7th and 8th characters without consulting the
     * table, e.g. "0000fd03-..." gives "Wi-Fi List 03". Other UUIDs are looked up in the table,
     * and a UUID that is null or not in the table gets defaultName.
     */
    public static String lookupName(String uuid, String defaultName) {
        String name = null;
        if (uuid != null && uuid.startsWith("0000fd")) {
            name = "Wi-Fi List " + uuid.substring(6, 8);
        } else {
            name = uuidNames.get(uuid);
        }
        return name == null ? defaultName : name;
    }
}
