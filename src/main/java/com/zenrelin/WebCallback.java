/*
 * Receives each login and enroll outcome, called on the worker thread that produced it.
 */
package com.zenrelin;

public abstract interface WebCallback {
	public abstract void onLoginSuccess();
	public abstract void onLoginFailure(ResultCode result);
	public abstract void onEnrollSuccess();
	public abstract void onEnrollFailure(ResultCode result);
}
