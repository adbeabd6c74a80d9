package it.ies.support.gps.bbox;

/**
 * The link to a blackbox GPS unit; only named as a field type in these sources.
 */
public class Comunicator {
}
