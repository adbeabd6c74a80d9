// A stand-in for Google Play services' OnCompleteListener (play-services-tasks, not on Maven
// Central), because ML Kit's recogniser answers through it.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
