/*
 * Sets frame types {0, 3} and codec bytes {2, 4, 5, 6}, and makes multi-channel and snapshot
 * triggering constant true over ProfileO0.
 */
package app.camera.model;

public class GmptProfile extends ProfileO0 {

	@Override public byte[] getFrameTypes() {
		return new byte[] { 0, 3 };
	}

	@Override public byte[] getCodecBytes() {
		return new byte[] { 2, 4, 5, 6 };
	}

	/**
	 * Multi-channel is on, but the channel codes stay the single {0} from ProfileO0.
	 */
	@Override public boolean isMultiChannel() {
		return true;
	}
	
	@Override public boolean isSnapshotTriggered() {
		return true;
	}
}
