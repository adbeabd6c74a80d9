/*
 * Stand-in for Mapbox Maps SDK v9's GeoJsonSource, because the real SDK (native renderer) cannot
 * run here. The source keeps its FeatureCollection in memory; the stand-in map queries it for
 * rendered features.
 */
package com.mapbox.mapboxsdk.style.sources;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.mapboxsdk.style.expressions.Expression;

import java.util.ArrayList;
import java.util.List;

public class GeoJsonSource extends Source {

    private FeatureCollection featureCollection;

    public GeoJsonSource(String id, FeatureCollection features) {
        super(id);
        featureCollection = features;
    }

    /**
     * Only replaces the kept collection; the SDK also hands it to its native renderer for drawing.
     */
    public void setGeoJson(FeatureCollection features) {
        featureCollection = features;
    }

    /** All features of the source; filters are not evaluated by the stand-in, so pass null. */
    public List<Feature> querySourceFeatures(Expression filter) {
        if (filter != null) {
            throw new UnsupportedOperationException("filters are not evaluated by the stand-in");
        }
        List<Feature> features = featureCollection.features();
        return features == null ? new ArrayList<>() : new ArrayList<>(features);
    }
}
