/*
 * Stand-in for OnCompleteListener of Play services (com.google.android.gms.tasks), because Play
 * services are not served here (see Task).
 */
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
