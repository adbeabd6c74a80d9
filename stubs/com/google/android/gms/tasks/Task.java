// A stand-in for Google Play services' Task (play-services-tasks, not on Maven Central), because
// ML Kit's recogniser and the fused location client answer through it. Like the real one, listeners run on the main thread,
// also when added after the task has finished.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<TResult> {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Runnable> pending = new ArrayList<>();
    private boolean complete;
    private TResult result;
    private Exception exception;

    public Task() {
    }

    /** A task already complete with its result (the fused location client's last location). */
    public Task(TResult result) {
        finish(result, null);
    }

    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    public TResult getResult() {
        // Gives null before completion or after a failure, where Play services throw
        // IllegalStateException or RuntimeExecutionException.
        return result;
    }

    /** Called once by the work behind the task. */
    public void setResult(TResult result) {
        finish(result, null);
    }

    public void setException(Exception exception) {
        finish(null, exception);
    }

    private synchronized void finish(TResult result, Exception exception) {
        // A second completion silently overwrites the outcome; Play services reject completing a
        // task twice.
        this.result = result;
        this.exception = exception;
        this.complete = true;
        for (Runnable r : pending) main.post(r);
        pending.clear();
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        whenComplete(() -> {
            if (exception == null) listener.onSuccess(result);
        });
        return this;
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        whenComplete(() -> {
            if (exception != null) listener.onFailure(exception);
        });
        return this;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        whenComplete(() -> listener.onComplete(this));
        return this;
    }

    private synchronized void whenComplete(Runnable r) {
        if (complete) main.post(r);
        else pending.add(r);
    }
}
