package app.camera.model;

/**
 * Adds nothing, so it behaves exactly as RvdpRasrProfile.
 */
public class RvdpRaProfile extends RvdpRasrProfile {
}
