/*
 * Decodes a settings reply and builds two 44-byte request packets. parse reads the enabled flag,
 * the mode and the timeout from bytes 0–2 and treats a zero in byte 12 as unlocked; isActive needs
 * both unlocked and enabled. Until parse runs, the constructor's defaults apply: disabled, mode 0,
 * timeout 60, locked.
 */
package app.device.protocol;

import java.util.Arrays;

public class DeviceSettings {
	private boolean enabled = false;
	private int mode = 0;
	private int timeout = 60;
	private boolean unlocked = false;
	private byte[] defaultBuffer = new byte[32];
	public DeviceSettings() {
		this.reset();
	}
	private void reset() {
		this.enabled = false;
		this.mode = 0;
		this.timeout = 60;
		this.unlocked = false;
		Arrays.fill(this.defaultBuffer, (byte)1);
	}
	/**
	 * buf must hold at least 13 bytes, or the read of byte 12 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public void parse(byte[] buf) {
		this.enabled = (buf[0] & 255) == 1;
		// mode and timeout keep the sign of the raw byte, so 0xFF gives -1, not 255.
		this.mode = buf[1];
		this.timeout = buf[2];
		int field4 = buf[4] & 255;
		byte b = buf[5];
		byte b2 = buf[6];
		byte b3 = buf[7];
		int field8 = buf[8] & 255;
		byte b4 = buf[9];
		byte b5 = buf[10];
		byte b6 = buf[11];
		this.unlocked = buf[12] == 0;
	}
	public int getTimeout() {
		return this.timeout;
	}
	public int getMode() {
		return this.mode;
	}
	public boolean isUnlocked() {
		return this.unlocked;
	}
	/**
	 * Puts the enabled flag in byte 0 and the string's default-charset bytes from offset 12; they
	 * must fit in the 32 bytes that follow, or arraycopy throws.
	 */
	public byte[] buildNamePacket(boolean enabled, String v) {
		byte[] data = new byte[44];
		Arrays.fill(data, (byte)0);
		data[0] = enabled ? (byte)1 : (byte)0;
		byte[] name = v.getBytes();
		System.arraycopy(name, 0, data, 12, v.getBytes().length);
		return data;
	}
	public byte[] buildModePacket(boolean enabled, int mode, int timeout) {
		byte[] data = new byte[44];
		Arrays.fill(data, (byte)0);
		data[0] = enabled ? (byte)1 : (byte)0;
		data[1] = (byte)mode;
		data[2] = (byte)timeout;
		return data;
	}
	public boolean isActive() {
		return this.isUnlocked() && this.enabled;
	}
}
