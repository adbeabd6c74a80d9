/*
 * Stand-in for Mapbox Maps SDK v9's TileSet, because the real SDK (native renderer) cannot run
 * here. The tile URL templates of a raster source.
 */
package com.mapbox.mapboxsdk.style.sources;

public class TileSet {

    private final String tilejson;
    private final String[] tiles;

    public TileSet(String tilejson, String... tiles) {
        this.tilejson = tilejson;
        this.tiles = tiles;
    }

    public String[] getTiles() {
        return tiles;
    }
}
