/*
 * Stand-in for Mapbox Maps SDK v9's RasterLayer, because the real SDK (native renderer) cannot run
 * here. See Layer.
 */
package com.mapbox.mapboxsdk.style.layers;

public class RasterLayer extends Layer {

    public RasterLayer(String layerId, String sourceId) {
        super(layerId, sourceId);
    }
}
