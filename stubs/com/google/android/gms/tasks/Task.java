/*
 * Stand-in for Task of Play services (com.google.android.gms.tasks), because Play services are
 * not served here: a task that is already complete when the fused location stand-in returns it.
 */
package com.google.android.gms.tasks;

public class Task<T> {

    private final T result;

    public Task(T result) {
        this.result = result;
    }

    public T getResult() {
        return result;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }
}
