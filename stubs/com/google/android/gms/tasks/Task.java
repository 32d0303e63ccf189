package com.google.android.gms.tasks;

/**
 * Stand-in for the Google Play services Task (FCM's asynchronous result), which can't be had
 * here. Members under the shrunk names the app calls: e() = isSuccessful, b() = getResult.
 */
public class Task<T> {
    private final T result;

    public Task(T result) {
        this.result = result;
    }

    public boolean e() {
        return result != null;
    }

    public T b() {
        return result;
    }

    /** The result is already there, so the listener runs at once. */
    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }
}
