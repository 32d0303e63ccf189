package app.camera.model;

/**
 * Adds nothing, so it behaves exactly as ProfileI1 through ProfileJ1.
 */
public class ProfileK1 extends ProfileJ1 {
}
