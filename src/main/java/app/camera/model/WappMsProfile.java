package app.camera.model;

/**
 * Adds nothing, so it behaves exactly as WappNsProfile.
 */
public class WappMsProfile extends WappNsProfile {
}
