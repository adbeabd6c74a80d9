/*
 * Stand-in for Mapbox Maps SDK v9's RasterSource, because the real SDK fetches and draws tiles in
 * its native renderer, which cannot run here: the source only keeps its TileSet (no tile is
 * fetched). getTileSet is the stand-in's own, to read the kept URL templates back.
 */
package com.mapbox.mapboxsdk.style.sources;

public class RasterSource extends Source {

    private final TileSet tileSet;
    private final int tileSize;

    public RasterSource(String id, TileSet tileSet, int tileSize) {
        super(id);
        this.tileSet = tileSet;
        // tileSize is only stored here; the SDK draws tiles at this size.
        this.tileSize = tileSize;
    }

    public TileSet getTileSet() {
        return tileSet;
    }
}
