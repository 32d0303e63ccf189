package app.camera.model;

/**
 * Profile for codes 542 and 544. No value that differs from DcXProfile shows in the code, so it
 * adds nothing.
 */
public class DcXrProfile extends DcXProfile {
}
