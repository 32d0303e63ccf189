/*
 * Kinds of media a remote file can be: unknown, image or video.
 */
package com.zenrelin.cloud;

public enum MediaType2 {
	UNKNOWN(0),
	IMAGE(1),
	VIDEO(2);
	MediaType2(long c){}
}
