/*
 * Stand-in for the Mapbox Maps SDK v9 entry point (com.mapbox.mapboxsdk.Mapbox), because the real
 * SDK needs its native renderer and Mapbox's servers, which cannot run here. It only keeps the
 * access token the host hands it.
 */
package com.mapbox.mapboxsdk;

import android.content.Context;

public final class Mapbox {

    private static Mapbox instance;
    private final String accessToken;

    private Mapbox(String accessToken) {
        this.accessToken = accessToken;
    }

    public static synchronized Mapbox getInstance(Context context, String accessToken) {
        if (instance == null || !accessToken.equals(instance.accessToken)) {
            instance = new Mapbox(accessToken);
        }
        return instance;
    }
}
