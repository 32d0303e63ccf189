/*
 * Both flags are constant true; every other DwsProfile answer stays unchanged.
 */
package app.camera.model;

/**
 * Adds dual stream and event support to DwsProfile.
 */
public class Dwh5Profile extends DwsProfile {
	@Override public boolean isDualStream() {
		return true;
	}
	@Override public boolean isEventSupported() {
		return true;
	}
	
}
