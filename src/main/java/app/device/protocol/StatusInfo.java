/*
 * Reads three unsigned status bytes, state, level and flag, from the start of a reply. isValid
 * accepts a reply only when the state equals the expected one, the level lies in 0–3 and the flag
 * is not 1. Because of the & 255, the level is never negative, so only the upper bound of 3 can
 * reject it.
 */
package app.device.protocol;

public class StatusInfo {
	private int state = 0;
	private int level = 0;
	private int flag = 0;
	public StatusInfo(byte[] value) {
		this.parse(value);
	}
	public void parse(byte[] value) {
		this.state = value[0] & 255;
		this.level = value[1] & 255;
		this.flag = value[2] & 255;
	}
	public int getState() {
		return this.state;
	}
	public int getLevel() {
		return this.level;
	}
	public int getFlag() {
		return this.flag;
	}
	public boolean isFlagSet() {
		return this.flag == 1;
	}
	public boolean isValid(int state) {
		return this.getState() == state && this.getLevel() >= 0 && this.getLevel() <= 3 && !this.isFlagSet();
	}
}
