package com.google.android.gms.tasks;

/**
 * Stand-in for the Google Play services Task (FCM's asynchronous result), which can't be had
 * here.
 */
public class Task<T> {
    private final T result;

    public Task(T result) {
        this.result = result;
    }

    /**
     * Here success means a non-null result, unlike the real Task.
     */
    public boolean isSuccessful() {
        return result != null;
    }

    public T getResult() {
        return result;
    }

    /** The result is already there, so the listener runs at once. */
    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }
}
