package app.camera;

/** Same as {@link ImageCallback}. */
public interface StateListener extends ImageCallback {
}
