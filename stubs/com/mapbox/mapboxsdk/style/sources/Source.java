/*
 * Stand-in for Mapbox Maps SDK v9's style Source, because the real SDK keeps sources in its
 * native renderer, which cannot run here. See GeoJsonSource and RasterSource.
 */
package com.mapbox.mapboxsdk.style.sources;

public abstract class Source {

    private final String id;

    protected Source(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
