package app.camera.model;

/**
 * Adds nothing, so it behaves exactly as ProfileI1.
 */
public class ProfileJ1 extends ProfileI1 {
}
