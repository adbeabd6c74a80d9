/*
 * Timber tree that prefixes each message with its priority and tag. Messages without a throwable
 * are logged at debug level whatever their priority. Messages with a throwable are logged at their
 * own priority, using the prefixed text as the tag and the throwable's string as the message.
 */
package it.ies.support.common;

import android.util.Log;

import timber.log.Timber;

public class MyDebugTree extends Timber.DebugTree {
    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        String mevTag = String.format("%d/%s: %s",priority,tag,message);
        if (t == null)
            Log.d(tag, mevTag);
        else
            Log.println(priority, mevTag, String.valueOf(t));
    }
}
