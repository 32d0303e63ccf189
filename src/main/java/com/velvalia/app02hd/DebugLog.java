/*
 * Wraps Log.v and Log.d so that messages are dropped, and 0 is returned, while debugEnabled is
 * false or when the tag is "hsc" or "JswTest".
 */
package com.velvalia.app02hd;

import android.util.Log;

final public class DebugLog {
	private static boolean debugEnabled = false;
	
	private static boolean isTagFiltered(String tag)
	{
		return !debugEnabled || tag.equals("hsc") || tag.equals("JswTest");
	}
	
	public static int verbose(String tag, String msg) {
        if (isTagFiltered(tag))
        	return 0;
        
        return Log.v(tag, msg);
    }

	public static int debug(String tag, String msg) {
        if (isTagFiltered(tag))
        	return 0;
        
        return Log.d(tag, msg);
    }
}
