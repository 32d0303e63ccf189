package app.camera;

/** Same as {@link DataCallback}. */
public interface DataListener extends DataCallback {
}
