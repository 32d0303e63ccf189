/*
 * Capability profile built directly on Mp4Profile that turns on motion detection, zoom, rotation
 * and triggered snapshots alongside its step lists.
 */
package app.camera.model;

/**
 * The same resolution, encoding and framerate steps as WappRcsProfile, but defined separately.
 */
public class SmhT1rProfile extends Mp4Profile {
	/**
	 * These frame types differ from WappRcsProfile: {0, 3} instead of {0, 1}.
	 */
	@Override public byte[] getFrameTypes() {
		return new byte[] { 0, 3 };
	}
	@Override public boolean isMotionDetectSupported() {
		return true;
	}
	@Override public int[] getResolutionSteps() {
		// Each call returns a new array, so a caller may sort or edit the result without affecting
		// the next caller.
		return new int[] { 0, 1, 2, 3, 4, 5 };
	}
	@Override public int[] getEncodingSteps() {
		return new int[] { 0, 2 };
	}
	@Override public int[] getFramerateSteps() {
		return new int[] { 15, 30, 60 };
	}
	@Override public boolean isZoomSupported() {
		return true;
	}
	@Override public boolean isRotationSupported() {
		return true;
	}
	@Override public boolean isSnapshotTriggered() {
		return true;
	}
}
