/*
 * Holds only the Context it was built with and exposes no methods, so creating one has no effect
 * beyond keeping that reference.
 */
package it.ies.support.license.soap;

import android.content.Context;

/**
 * The former SOAP licence client, replaced by license.Checker: kept only because LoginActivity
 * still creates one.
 */
public class Manager {

    private final Context context;

    public Manager(Context context) {
        this.context = context;
    }
}
