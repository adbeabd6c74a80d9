/*
 * Creates a platform Toast for the text and duration and returns it without showing it.
 */
package it.ies.support.components;

import android.content.Context;
import android.widget.Toast;

/**
 * The library's toast: callers show it themselves (ShowIesToast(...).show()).
 */
public class IesToast {

    public static Toast ShowIesToast(Context context, String text, int duration) {
        return Toast.makeText(context, text, duration);
    }
}
