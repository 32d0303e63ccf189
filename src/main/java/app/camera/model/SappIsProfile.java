package app.camera.model;

/**
 * Adds nothing, so it behaves exactly as WappNsProfile through WappMsProfile.
 */
public class SappIsProfile extends WappMsProfile {
}
