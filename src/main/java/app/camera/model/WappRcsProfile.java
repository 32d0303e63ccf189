/*
 * Capability profile over Mp4Profile that lists resolution, encoding and framerate steps and turns
 * on motion detection, rotation, zoom and triggered snapshots. SmhT1rProfile repeats all of these;
 * it differs only in its frame types and in keeping the inherited quality codes.
 */
package app.camera.model;

/**
 * WappRasProfile extends this class, so every value set here applies there too.
 */
public class WappRcsProfile extends Mp4Profile {
	@Override public byte[] getFrameTypes() {
		return new byte[] { 0, 1 };
	}
	/**
	 * Returns null rather than an empty array, so callers must check for null.
	 */
	@Override public byte[] getQualityCodes() {
		return null;
	}
	@Override public int[] getResolutionSteps() {
		// A new array is built per call, so one caller's edits never reach the next caller.
		return new int[] { 0, 1, 2, 3, 4, 5 };
	}
	@Override public int[] getEncodingSteps() {
		return new int[] { 0, 2 };
	}
	@Override public int[] getFramerateSteps() {
		return new int[] { 15, 30, 60 };
	}
	@Override public boolean isMotionDetectSupported() {
		return true;
	}
	@Override public boolean isRotationSupported() {
		return true;
	}
	@Override public boolean isZoomSupported() {
		return true;
	}
	@Override public boolean isSnapshotTriggered() {
		return true;
	}
}
