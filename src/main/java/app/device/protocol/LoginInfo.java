/*
 * Packs a username and password into a 128-byte login record and reads one back. buildPacket
 * stores both strings and writes the name at offset 0 and the password at offset 16. parse reads a
 * 16-byte name, a 32-byte password and a remembered flag from the last byte.
 */
package app.device.protocol;

import java.util.Arrays;

public class LoginInfo {
	private String username = "";
	private String password = "";
	private boolean remembered = false;

	public LoginInfo() {
	}

	public byte[] buildPacket(String username, String password) {
		this.username = username;
		this.password = password;

		byte[] data = new byte[128];
		Arrays.fill(data, (byte)0);		
		byte[] name = username.getBytes();
		System.arraycopy(name, 0, data, 0, username.getBytes().length);

		byte[] pwd = password.getBytes();
		System.arraycopy(pwd, 0, data, 16, password.getBytes().length);
		
		return data;
	}

	public String getPassword() {
		return password;
	}

	public int parse(byte[] data) {
		// Returns -1 and changes no field when the record is short; returns 0 after a full read.
		if (data.length < 128) {
			return -1;
		}
		// Surrounding spaces and the NUL padding are stripped, so a zero-filled field gives "".
		this.username = new String(data, 0, 16).trim().replaceAll("\0", "");
		this.password = new String(data, 16, 32).trim().replaceAll("\0", "");
		int v = data[127] & 0xFF;
		this.remembered = (1 == v);
		return 0;
	}

	public boolean isRemembered() {
		return remembered;
	}

	public String getUsername() {
		return username;
	}
	
	public LoginInfo(byte[] b) {
		// Only an array of exactly 128 bytes is parsed here; a longer one keeps the defaults,
		// although parse itself would accept it.
		if(b.length == 128) {
			this.parse(b);
		}
	}
}
