package app.camera.model;

/**
 * Profile for code 547. No value that differs from DpD2Profile shows in the code, so it adds
 * nothing.
 */
public class DpD2aProfile extends DpD2Profile {
}
