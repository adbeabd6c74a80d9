/*
 * Stand-in for Mapbox Maps SDK v9's Style, because the real SDK loads styles from Mapbox's
 * servers into its native renderer, neither of which can run here. A style is its URI plus the
 * runtime sources and layers kept in memory (no base-map layers). As in the real SDK: adding a
 * source or layer whose id exists throws, a source still used by a layer is not removed, and a
 * layer added below a missing layer goes on top.
 */
package com.mapbox.mapboxsdk.maps;

import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.sources.Source;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Style {

    private final String uri;
    private final Map<String, Source> sources = new LinkedHashMap<>();
    /** Bottom to top. */
    private final List<Layer> layers = new ArrayList<>();
    private boolean fullyLoaded;

    Style(String uri) {
        this.uri = uri;
    }

    void onLoaded() {
        fullyLoaded = true;
    }

    /**
     * Never goes back to false and no method here checks it, while the SDK's style becomes
     * unloaded when replaced and its accessors then throw IllegalStateException.
     */
    public boolean isFullyLoaded() {
        return fullyLoaded;
    }

    public void addSource(Source source) {
        if (sources.containsKey(source.getId())) {
            throw new IllegalStateException("Source " + source.getId() + " already exists");
        }
        sources.put(source.getId(), source);
    }

    public Source getSource(String id) {
        return sources.get(id);
    }

    @SuppressWarnings("unchecked")
    public <T extends Source> T getSourceAs(String id) {
        return (T) sources.get(id);
    }

    public boolean removeSource(String id) {
        for (Layer l : layers) {
            if (id.equals(l.getSourceId())) {
                return false;
            }
        }
        return sources.remove(id) != null;
    }

    public void addLayer(Layer layer) {
        addLayerAt(layer, layers.size());
    }

    public void addLayerBelow(Layer layer, String below) {
        Layer belowLayer = getLayer(below);
        addLayerAt(layer, belowLayer == null ? layers.size() : layers.indexOf(belowLayer));
    }

    private void addLayerAt(Layer layer, int index) {
        if (getLayer(layer.getId()) != null) {
            throw new IllegalStateException("Layer " + layer.getId() + " already exists");
        }
        layers.add(index, layer);
    }

    public Layer getLayer(String id) {
        for (Layer l : layers) {
            if (l.getId().equals(id)) {
                return l;
            }
        }
        return null;
    }

    public List<Layer> getLayers() {
        return new ArrayList<>(layers);
    }

    public boolean removeLayer(String id) {
        return layers.remove(getLayer(id));
    }

    public boolean removeLayer(Layer layer) {
        return layers.remove(layer);
    }

    public interface OnStyleLoaded {
        void onStyleLoaded(Style style);
    }
}
