/*
 * Carries a frequency setting in both directions. parse decodes a 4-byte reply into code, value
 * and status, and resets all three when the reply is null or short; getValueIndex maps the value
 * to a position in the list of choices "30", "40", "50". The two-argument constructor instead
 * builds an outgoing 4-byte packet in data and leaves the parsed fields at zero.
 */
package app.device.protocol;

import java.util.Arrays;

public class FrequencyConfig {

	String[] mStrValues = new String[] {"30", "40", "50"};
	byte[] data = new byte[4];
	int code = 0;
	int value = 0;
	int status = 0;
	
	public FrequencyConfig() {
		this.reset();
	}

	/**
	 * The two empty-packet helpers return zero-filled buffers of 8 and 4 bytes.
	 */
	public static byte[] emptyLongPacket() {
		byte[] buf = new byte[8];
		Arrays.fill(buf, (byte)0);
		return buf;
	}

	public static byte[] emptyShortPacket() {
		byte[] buf = new byte[4];
		Arrays.fill(buf, (byte)0);
		return buf;
	}

	private void reset() {
		Arrays.fill(this.data, (byte)0);
		this.code = 0;
		this.value = 0;
		this.status = 0;
	}

	public void parse(byte[] value) {
		if (value == null || value.length < 4) {
			this.reset();
			return;
		}
		this.code = value[0] & 255;
		this.value = value[1] & 255;
		this.status = value[2] & 255;
		int i = value[3];
	}

	public byte[] getData() {
		return this.data;
	}

	public int getCode() {
		return this.code;
	}

	public int getValueIndex() {
		return this.indexOfFrequency(this.value);
	}

	public String[] getFrequencies() {
		return this.mStrValues;
	}

	// Falls back to the first entry when the frequency is not listed.
	public int indexOfFrequency(int freq) {
		for (int i = 0; i < this.mStrValues.length; i++) {
			// The match is on decimal text, so 40 gives index 1 and 45 falls back to 0.
			if(this.mStrValues[i].equals(String.valueOf(freq))) {
				return i;
			}
		}
		return 0;
	}

	public FrequencyConfig(int freq, boolean set) {
		Arrays.fill(this.data, (byte)0);
		// The frequency goes into byte 1 as a raw byte and the set flag into byte 2; bytes 0 and 3
		// stay zero.
		this.data[1] = (byte)freq;
		this.data[2] = (set ? (byte)1 : (byte)0);
	}

	public boolean isStatusOn() {
		return this.status == 1;
	}
}
