/*
 * Converts between the device's packed 8-byte time and Java epoch milliseconds, and formats
 * milliseconds as text and file names. An instance holds one decoded time and rebuilds its
 * milliseconds in GMT or in the phone's default zone on demand. The static parseMillis does the
 * same decode but always in GMT. timeToBytes is the writer: it packs milliseconds as GMT fields,
 * so parseMillis(timeToBytes(t)) lands in the same second as t. Each formatter pairs a Calendar
 * with a SimpleDateFormat in one zone, chosen by a gmt flag.
 */
package app.device.protocol;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Byte layout of a packed time: year at 0-1, month (1-12) at 2, day at 3, weekday at 4, hour at 5,
 * minute at 6, second at 7.
 */
public class DateUtil {

	/**
	 * Stored as read from the bytes; month stays 1-12 as packed, not the 0-11 that Calendar uses.
	 */
	private short year;
	private byte month;
	private byte day;
	private byte hour;
	private byte minute;
	private byte second;

	/**
	 * Needs at least 8 bytes. Byte 4, the weekday, is skipped.
	 */
	public DateUtil(byte[] time) {
		// The year is little-endian in bytes 0..1, so E4 07 gives 2020.
		this.year = ByteUtil.readShort(time, 0);
		this.month = time[2];
		this.day = time[3];
		this.hour = time[5];
		this.minute = time[6];
		this.second = time[7];
	}
	/**
	 * Calendar months are 0-based, hence month - 1. MILLISECOND is not set, so the result keeps
	 * the millisecond at which the calendar was created.
	 */
	private static long toMillisOf(boolean isFormatGmt, short year, byte month, byte day, byte hour, byte minute, byte second) {
		// The zone decides which instant the same fields mean. In a UTC+2 default zone, 12:00 read
		// as local is two hours earlier than 12:00 read as GMT.
		Calendar d = calendarFor(isFormatGmt);
		// Calendar is lenient by default, so out-of-range fields roll over; month 13 becomes
		// January of the next year.
		d.set(year, month - 1, day, hour, minute, second);

		return d.getTimeInMillis();
	}
	private static TimeZone zoneFor(boolean gmt) {
		// getTimeZone falls back to GMT for IDs it does not recognise, so this always yields GMT.
		if (gmt) return TimeZone.getTimeZone("gmt");
		return TimeZone.getDefault();
	}
	private static String formatDate(boolean gmt, Date date, String format) {
		// A new formatter is made per call, so concurrent calls never share a SimpleDateFormat,
		// which is not thread-safe. Locale.US keeps digits and names independent of the phone's
		// language.
		SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
		dateFormat.setTimeZone(zoneFor(gmt));

		return dateFormat.format(date);
	}
	/**
	 * Rebuilds the instant and formats it in the same zone, so the printed fields match the stored
	 * bytes.
	 */
	private String formatStored(boolean gmt, String format) {
		// The zone of this calendar does not matter; only its instant is passed on, and formatDate
		// applies the zone.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(toMillis(gmt));
		return formatDate(gmt, cal.getTime(), format);
	}
	public long toMillis(boolean isFormatGmt) {
		return toMillisOf(isFormatGmt, this.year, this.month, this.day, this.hour, this.minute, this.second);
	}
	public static Calendar calendarFor(boolean gmt) {
		if (gmt) return Calendar.getInstance(zoneFor(true));
		return Calendar.getInstance();
	}
	public static long toGmtMillis(Calendar d) {
		Calendar gmt = Calendar.getInstance(TimeZone.getDefault());
		gmt.setTime(d.getTime());
		gmt.setTimeZone(TimeZone.getTimeZone("gmt"));
		return gmt.getTimeInMillis();
	}
	public static String getVideoFileName(long tm) {
		// Local time, 14 digits, no file extension.
		return "video_" + formatLocalPattern(tm, DateUtil.COMPACT_FORMAT);
	}
	public static String formatInZone(long tm, TimeZone zone, String format) {
		Calendar d = Calendar.getInstance(zone);
		d.setTimeInMillis(tm);
		SimpleDateFormat fmt = new SimpleDateFormat(format, Locale.US);
		fmt.setTimeZone(zone);
		return fmt.format(d.getTime());
	}
	public static String snapshotFileName(long tm) {
		// Uses local time. A time shown locally as 2021-03-04 05:06:07 gives
		// snapshot_20210304050607.jpg.
		return new StringBuilder().append("snapshot_").append(formatLocalPattern(tm, DateUtil.COMPACT_FORMAT)).append(".jpg").toString();
	}
	/**
	 * Returns null for fewer than 8 bytes, because parseMillis reads up to index 7. The bytes are
	 * taken as GMT.
	 */
	public static String snapshotNameFromBytes(byte[] startTime) {
		// A null array throws NullPointerException here.
		if (startTime.length < 8) return null;
		// The bytes are read as GMT but the name is formatted in local time, so in UTC+2 bytes for
		// 10:00:00 give a name ending in 120000.
		return snapshotFileName(parseMillis(startTime));
	}
	public static String formatGmt(long tm) {
		return formatGmtPattern(tm, DateUtil.DATE_TIME_FORMAT);
	}
	public static String formatGmtPattern(long tm, String format) {
		Calendar cal = calendarFor(true);
		cal.setTimeInMillis(tm);
		return formatDate(true, cal.getTime(), format);
	}
	/**
	 * Shared by formatGmt and formatLocal; the field is not final, so reassigning it changes the
	 * output of both.
	 */
	public static String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	/**
	 * The four spaces between the date and the time are part of the output.
	 */
	public static String DATE_TIME_SLASH_FORMAT = "yyyy/MM/dd    HH:mm:ss";
	public String formatSlashTime() {
		// Reads the stored fields as GMT and prints them in GMT, so bytes for 2020-01-02 03:04:05
		// give 2020/01/02    03:04:05 in any phone zone.
		return formatStored(true, DATE_TIME_SLASH_FORMAT);
	}
	public static String formatLocal(long tm) {
		return formatLocalPattern(tm, DateUtil.DATE_TIME_FORMAT);
	}
	public static String formatLocalPattern(long tm, String format) {
		Calendar cal = calendarFor(false);
		cal.setTimeInMillis(tm);
		return formatDate(false, cal.getTime(), format);
	}
	/**
	 * Every field is zero-padded and the largest unit comes first, so names built with this
	 * pattern sort in time order as plain text.
	 */
	public static String COMPACT_FORMAT = "yyyyMMddHHmmss";
	/**
	 * Both sides use the default zone, so this compares against the device's current local time.
	 */
	public boolean isPast() {
		long ms = this.toMillis(false);
		Calendar cal = DateUtil.calendarFor(false);

		long timeMs = cal.getTimeInMillis();
		// The comparison is strict, so a time equal to now is not past.
		return ms < timeMs;
	}
	/**
	 * Seven bytes with no weekday. The year goes low byte first, so 2000 (0x07D0) packs as 0xD0,
	 * 0x07.
	 */
	public static byte[] packTimeShort(int year, int month, int day, int hour, int minute, int second) {
		// Its layout differs from packTime from index 4 onward, so the constructor and parseMillis
		// cannot read it back.
		return new byte[] {
			(byte)(year & 0xff), (byte)((year >> 8) & 0xff), (byte)month, (byte)day, (byte)hour, (byte)minute, (byte)second
		};
	}
	/**
	 * Produces the 8-byte layout that parseMillis and the constructor read back.
	 */
	public static byte[] packTime(int year, int month, int day, int weekDay, int hour, int minute, int second) {
		byte[] d = new byte[8];
		// shortToBytes writes the low byte first, the order readShort expects; the cast keeps only
		// 16 bits of year.
		System.arraycopy(ByteUtil.shortToBytes((short)year), 0, d, 0, 2);
		d[2] = (byte)month;
		d[3] = (byte)day;
		// The weekday is written here but skipped by every reader in this class.
		d[4] = (byte)weekDay;
		d[5] = (byte)hour;
		d[6] = (byte)minute;
		d[7] = (byte)second;
		return d;
	}
	public static String SHORT_FORMAT = "yyyy-MM-dd HH:mm";
	public static byte[] timeToBytes(long tm) {
		// Zero gives eight zero bytes, not the epoch.
		if (tm == 0) return new byte[8];
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
		cal.setTimeInMillis(tm);
		// Fields are taken in GMT. MONTH is 0-based, hence +1. DAY_OF_WEEK runs 1 (Sunday) to 7.
		return packTime(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.DAY_OF_WEEK), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
	}
	public String formatShort() {
		// Uses the local zone both ways, so bytes for 2020-01-02 03:04:05 give 2020-01-02 03:04.
		return formatStored(false, SHORT_FORMAT);
	}
	// Byte 4 holds the weekday and is not needed to rebuild the time.
	public static long parseMillis(byte[] time) {
		short year = ByteUtil.readShort(time, 0);
		byte month = time[2];
		byte day = time[3];
		byte hour = time[5];
		byte minute = time[6];
		byte second = time[7];
		// Always interpreted as GMT, whereas toMillis lets the caller choose the zone.
		return toMillisOf(true, year, month, day, hour, minute, second);
	}
}
