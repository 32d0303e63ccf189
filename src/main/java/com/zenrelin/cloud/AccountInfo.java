/*
 * Serializable account record with a level, email and display name, readable through getters,
 * defaulting to 0 and empty strings.
 */
package com.zenrelin.cloud;

import java.io.Serializable;

public class AccountInfo implements Serializable {
	private int level = 0;
	private String email = "";
	private String displayName ="";
	public String getEmail() {
		return email;
	}

	public int getLevel() {
		return level;
	}

	public String getDisplayName() {
		return displayName;
	}
}
