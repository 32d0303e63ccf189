/*
 * Lists fixed zone IDs for a picker and formats a zone's long name, optionally after its standard
 * UTC offset.
 */
package app.camera;

import java.util.TimeZone;

/** The time zones offered by ActivityTimeZone, one per UTC offset from -12:00 to +13:00. */
public class TimeZones {
    /**
     * 33 IDs in order of rising offset. Their offsets come from the runtime's zone data, not from
     * their position here.
     */
    public static final String[] ZONE_NAMES = {
            "Etc/GMT+12", "Pacific/Pago_Pago", "Pacific/Honolulu", "America/Anchorage",
            "America/Los_Angeles", "America/Denver", "America/Chicago", "America/New_York",
            "America/Halifax", "America/St_Johns", "America/Sao_Paulo",
            "Atlantic/South_Georgia", "Atlantic/Azores", "Europe/London", "Europe/Berlin",
            "Europe/Athens", "Europe/Moscow", "Asia/Tehran", "Asia/Dubai", "Asia/Kabul",
            "Asia/Karachi", "Asia/Kolkata", "Asia/Kathmandu", "Asia/Dhaka", "Asia/Yangon",
            "Asia/Bangkok", "Asia/Shanghai", "Asia/Tokyo", "Australia/Adelaide",
            "Australia/Sydney", "Pacific/Noumea", "Pacific/Auckland", "Pacific/Tongatapu"
    };

    /** "(GMT+08:00) Taipei Standard Time" with the offset, else the zone's long name alone. */
    public static String getDisplayName(String id, boolean withOffset) {
        // An unknown ID falls back to GMT rather than failing.
        TimeZone zone = TimeZone.getTimeZone(id);
        // false asks for the standard-time name, which matches the raw offset below, since that
        // also ignores daylight saving.
        String name = zone.getDisplayName(false, TimeZone.LONG);
        if (!withOffset) {
            return name;
        }
        // The sign is handled apart so that both parts stay positive: Asia/Kolkata's 19,800,000 ms
        // gives 330 minutes, "+05:30", and America/St_Johns's -12,600,000 ms gives "-03:30".
        int minutes = Math.abs(zone.getRawOffset()) / 60000;
        return String.format("(GMT%s%02d:%02d) %s", zone.getRawOffset() < 0 ? "-" : "+", minutes / 60, minutes % 60, name);
    }
}
