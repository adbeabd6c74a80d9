/*
 * Stand-in for Mapbox Maps SDK v9's AttributionDialogManager, because the real SDK (native
 * renderer, Mapbox servers) cannot run here. The in-memory map loads no Mapbox data, so it has no
 * attributions to list: a click shows nothing.
 */
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.view.View;

public class AttributionDialogManager implements View.OnClickListener {

    private final Context context;
    private final MapboxMap mapboxMap;

    public AttributionDialogManager(Context context, MapboxMap mapboxMap) {
        this.context = context;
        this.mapboxMap = mapboxMap;
    }

    /**
     * Does nothing; the SDK's manager opens an attribution dialog.
     */
    @Override
    public void onClick(View view) {
    }
}
