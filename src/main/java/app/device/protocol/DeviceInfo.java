/*
 * Holds one device's settings as a 256-byte record: eight single-byte fields in bytes 0–7, then a
 * name starting at byte 8. The byte-array constructor decodes a received record and toBytes
 * encodes one to send, so a record can be read, changed through the setters and written back.
 * Getters widen the stored bytes with & 255, so raw values 128–255 come back positive.
 */
package app.device.protocol;

import java.util.Arrays;

public class DeviceInfo {
	private String name = "";
	private byte channel;
	private byte online;
	private byte quality;
	private byte type;
	private byte bitrate;
	private byte brightness;
	private byte recording;
	private byte volume;

	public DeviceInfo(byte[] data) {
		// Shorter input leaves every field at its default: zero bytes and an empty name.
		if (data.length < 256) {
			return;
		}
		this.channel = data[0];
		this.online = data[1];
		this.quality = data[2];
		this.type = data[3];
		this.bitrate = data[4];
		this.brightness = data[5];
		this.recording = data[6];
		this.volume = data[7];
		// The name is read from a 32-byte field at offset 8.
		this.name = ByteUtil.bytesToString(data, 8, 32);
	}

	/**
	 * Copies the name's bytes in the platform default charset to offset 8 with no cap of its own;
	 * they must fit in the 248 bytes left in the record, or arraycopy throws
	 * IndexOutOfBoundsException.
	 */
	private void writeName(byte[] data, String name) {
		byte[] decodeName = name.getBytes();
		System.arraycopy(decodeName, 0, data, 8, name.getBytes().length);
	}

	public int getChannel() {
		return this.channel & 255;
	}

	public byte[] toBytes() {
		byte[] data = new byte[256];
		Arrays.fill(data, (byte)0);
		data[0] = this.channel;
		data[1] = this.online;
		data[2] = this.quality;
		data[3] = this.type;
		data[4] = this.bitrate;
		data[5] = this.brightness;
		data[6] = this.recording;
		data[7] = this.volume;
		this.writeName(data, this.name);
		return data;
	}

	public int getType() {
		return this.type & 255;
	}

	public void setQuality(int quality) {
		this.quality = (byte)quality;
	}

	public String getName() {
		return this.name;
	}

	public int getBitrate() {
		return this.bitrate & 255;
	}

	public int getBrightness() {
		return this.brightness & 255;
	}

	public int getQuality() {
		return this.quality & 255;
	}

	public boolean isOnline() {
		// Only the exact byte 1 counts as online; any other value, such as 2, reads as offline.
		return this.online == 1;
	}

	public void setVolume(int volume) {
		this.volume = (byte)volume;
	}

	public void setBrightness(int brightness) {
		this.brightness = (byte)brightness;
	}

	public int getVolume() {
		return this.volume & 255;
	}

	public void setType(int type) {
		this.type = (byte)type;
	}

	public boolean isRecording() {
		return this.recording == 1;
	}

	public void setRecording(boolean start) {
		// Writes exactly 1 or 0, the two values isRecording tells apart.
		this.recording = (start ? (byte)1 : (byte)0);
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setBitrate(int bitrate) {
		this.bitrate = (byte)bitrate;
	}
}
