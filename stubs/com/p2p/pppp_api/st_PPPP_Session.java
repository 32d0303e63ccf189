/*
 * Stand-in for the session-info holder of the CS2 Network PPPP SDK (native, JNI), which isn't to be
 * had here. PPPP_APIs.PPPP_Check takes one; the app reads none of its fields, so it holds none.
 */
package com.p2p.pppp_api;

public class st_PPPP_Session {
}
