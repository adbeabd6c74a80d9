package it.ies.mdbdroid;

import java.util.HashMap;
import java.util.Map;

/**
 * Nome dell'icona Font Awesome -> codice del glifo (esadecimale)
 */
public class FALookup {
    public static final Map<String, String> faMap = new HashMap<>();
}
