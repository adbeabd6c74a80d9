/*
 * Maps Font Awesome icon names to their glyph codes, written as four-digit hexadecimal strings.
 */
package it.ies.mdbdroid;

import java.util.HashMap;
import java.util.Map;

/**
 * Nome dell'icona Font Awesome -> codice del glifo (esadecimale)
 */
public class FALookup {
    /**
     * The map is public and mutable. A name that is not listed gives null from get.
     */
    public static final Map<String, String> faMap = new HashMap<>();

    static {
        faMap.put("exclamation-triangle", "F071");
        faMap.put("info-circle", "F05A");
        faMap.put("map-marker", "F041");
        faMap.put("home", "F015");
        faMap.put("road", "F018");
        faMap.put("tint", "F043");
        faMap.put("fire", "F06D");
        faMap.put("wrench", "F0AD");
        faMap.put("truck", "F0D1");
        faMap.put("lightbulb", "F0EB");
        faMap.put("bolt", "F0E7");
        faMap.put("car", "F1B9");
        faMap.put("recycle", "F1B8");
        faMap.put("tree", "F1BB");
        faMap.put("trash", "F1F8");
    }
}
