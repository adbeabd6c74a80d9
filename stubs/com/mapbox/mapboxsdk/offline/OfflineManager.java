/*
 * Stand-in for Mapbox Maps SDK v9's OfflineManager, because the real one manages the native tile
 * cache filled from Mapbox's servers, which cannot run here. The stand-in fetches no tiles: it
 * keeps the cache size it is given and reports success.
 */
package com.mapbox.mapboxsdk.offline;

import android.content.Context;

public class OfflineManager {

    private static OfflineManager instance;
    private long maximumAmbientCacheSize;

    private OfflineManager() {
    }

    public static synchronized OfflineManager getInstance(Context context) {
        if (instance == null) {
            instance = new OfflineManager();
        }
        return instance;
    }

    public void setMaximumAmbientCacheSize(long size, FileSourceCallback callback) {
        maximumAmbientCacheSize = size;
        // Runs before returning; the SDK calls back later, on the main thread.
        callback.onSuccess();
    }

    public interface FileSourceCallback {
        void onSuccess();

        void onError(String message);
    }
}
