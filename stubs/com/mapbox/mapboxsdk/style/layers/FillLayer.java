/*
 * Stand-in for Mapbox Maps SDK v9's FillLayer, because the real SDK (native renderer) cannot run
 * here. See Layer.
 */
package com.mapbox.mapboxsdk.style.layers;

public class FillLayer extends Layer {

    public FillLayer(String layerId, String sourceId) {
        super(layerId, sourceId);
    }

    public FillLayer withProperties(PropertyValue<?>... properties) {
        setProperties(properties);
        return this;
    }
}
