/*
 * Converts between WKT point text in a database SRID and WGS84 Locations, using proj4j. All three
 * public methods go through transform, which turns SRID strings into EPSG names with crsName. When
 * both systems resolve to the same name, transform returns the coordinates unchanged without
 * building a transform.
 */
package it.ies.mdbdroid;

import android.graphics.PointF;
import android.location.Location;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

/**
 * Conversione tra punti WKT nel sistema di riferimento del DB (SRID della licenza) e posizioni WGS84
 */
public class MDBGeoHelper {
    private static final String WGS84 = "4326";
    /**
     * Captures the first two numbers after POINT(. Case is ignored, and anything before or after
     * them is allowed. For example, "srid=3003;point( 1.5 2e3 )" gives 1.5 and 2e3.
     */
    private static final Pattern POINT = Pattern.compile("POINT\\s*\\(\\s*(-?[0-9.eE+-]+)\\s+(-?[0-9.eE+-]+)", Pattern.CASE_INSENSITIVE);
    private static final CRSFactory crsFactory = new CRSFactory();

    /**
     * Da "POINT(x y)" nel sistema geoRef alla posizione WGS84; null se il testo non è un punto.
     */
    public static Location getGooglCoordinates(String wkt, String geoRef) {
        if (wkt == null) return null;
        Matcher m = POINT.matcher(wkt);
        if (!m.find()) return null;
        ProjCoordinate p = transform(Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)), geoRef, WGS84);
        Location location = new Location("MDB");
        // The x value is the longitude and the y value is the latitude, the same order
        // getDBCoordinates writes.
        location.setLongitude(p.x);
        location.setLatitude(p.y);
        return location;
    }

    /**
     * Dalla posizione WGS84 a "POINT(x y)" nel sistema srid.
     */
    public static String getDBCoordinates(Location location, String srid) {
        ProjCoordinate p = transform(location.getLongitude(), location.getLatitude(), WGS84, srid);
        // Coordinates are written through %s in their Double.toString form, for example POINT(12.5
        // 41.9).
        return String.format(Locale.US, "POINT(%s %s)", p.x, p.y);
    }

    /**
     * Proietta lat/lng dal sistema from al sistema to (x = est, y = nord).
     */
    public static PointF getProjTransform(double lat, double lng, String from, String to) {
        // The arguments are swapped on purpose so that x is east (lng) and y is north (lat).
        ProjCoordinate p = transform(lng, lat, from, to);
        return new PointF((float) p.x, (float) p.y);
    }

    private static ProjCoordinate transform(double x, double y, String from, String to) {
        String src = crsName(from);
        String dst = crsName(to);
        ProjCoordinate result = new ProjCoordinate(x, y);
        // Equal names skip proj4j entirely. For example, "4326" and "epsg:4326" both resolve to
        // EPSG:4326.
        if (src.equals(dst)) return result;
        CoordinateReferenceSystem srcCrs = crsFactory.createFromName(src);
        CoordinateReferenceSystem dstCrs = crsFactory.createFromName(dst);
        // A new transform is built on every call; only the CRSFactory is shared.
        CoordinateTransform ct = new CoordinateTransformFactory().createTransform(srcCrs, dstCrs);
        return ct.transform(new ProjCoordinate(x, y), result);
    }

    /**
     * "3003", "EPSG:3003" o vuoto (WGS84) nel nome che proj4j conosce.
     */
    private static String crsName(String srid) {
        // Null or blank falls back to 4326. A value containing a colon is only upper-cased, and a
        // bare number gets the EPSG: prefix, so " 3003 " becomes EPSG:3003.
        if (srid == null || srid.trim().isEmpty()) srid = WGS84;
        srid = srid.trim();
        return srid.contains(":") ? srid.toUpperCase(Locale.ROOT) : "EPSG:" + srid;
    }
}
