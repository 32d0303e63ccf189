package app.camera.model;

/**
 * Adds nothing, so it behaves exactly as ProfileF0.
 */
public class ProfileD2 extends ProfileF0 {
}
