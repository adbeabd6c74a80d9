// A stand-in for Google Play services' OnSuccessListener (play-services-tasks, not on Maven
// Central), because ML Kit's recogniser answers through it.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
