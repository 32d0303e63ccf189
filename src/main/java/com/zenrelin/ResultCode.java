/*
 * Outcome codes that the login and enroll workers pass to WebCallback.
 */
package com.zenrelin;

public enum ResultCode {
	/** Success */
	SUCCESS(0),
	/** Authentication Failure */
	WRONG_ID_OR_PASSWORD(1),
	/** Expired account **/
	EXPIRED_ACCOUNT(2),
	/** HTTP Connection Failure **/
	HTTP_FAIL(3),
	/** Enrolled by User**/
	ENROLLER_BY_USER(4),
	/** Enrolled by Others **/
	ENROLLER_BY_OTHERS(5),
	/** Enroll Fail **/
	ENROLL_FAIL(6),
	/** Invalid Did**/
	INVALID_DID(7),
	/** Failure */
	FAIL(10000);
	
	/**
	 * The numeric argument is discarded, so only the constants compare, and ordinal() no longer
	 * matches these numbers after INVALID_DID.
	 */
	private ResultCode(long code) {}
}
