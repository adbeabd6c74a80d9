/*
 * Stand-in for Mapbox Maps SDK v9's PropertyValue, because the real SDK (native renderer) cannot
 * run here. One named layer property and its value.
 */
package com.mapbox.mapboxsdk.style.layers;

public class PropertyValue<T> {

    public final String name;
    public final T value;

    public PropertyValue(String name, T value) {
        this.name = name;
        this.value = value;
    }
}
