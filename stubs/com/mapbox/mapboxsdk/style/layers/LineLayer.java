/*
 * Stand-in for Mapbox Maps SDK v9's LineLayer, because the real SDK (native renderer) cannot run
 * here. See Layer.
 */
package com.mapbox.mapboxsdk.style.layers;

public class LineLayer extends Layer {

    public LineLayer(String layerId, String sourceId) {
        super(layerId, sourceId);
    }

    public LineLayer withProperties(PropertyValue<?>... properties) {
        setProperties(properties);
        return this;
    }
}
