/*
 * Converts a latitude and longitude to a WKT point in EPSG 32632 and back. Latitude 42, longitude
 * 9 lies on that zone's central meridian, so x comes out as 500000. A code with the "EPSG:" prefix
 * is accepted as well as a bare one, a null SRID reads the point as longitude then latitude, and a
 * non-point WKT yields null.
 */
package it.ies.mdbdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MDBGeoHelperTest {

    @Test
    public void wktPointRoundTripsThroughTheLicenceSrid() {
        Location l = new Location("test");
        l.setLatitude(42.0);
        l.setLongitude(9.0);
        String wkt = MDBGeoHelper.getDBCoordinates(l, "32632");
        // Strips "POINT(" and the closing ")" and then splits on the space into x and y.
        String[] xy = wkt.substring("POINT(".length(), wkt.length() - 1).split(" ");
        assertEquals(500000.0, Double.parseDouble(xy[0]), 0.01);
        assertEquals(4649776.2, Double.parseDouble(xy[1]), 1.0);
        Location back = MDBGeoHelper.getGooglCoordinates(wkt, "EPSG:32632");
        assertEquals(42.0, back.getLatitude(), 1e-6);
        assertEquals(9.0, back.getLongitude(), 1e-6);
        assertEquals(9.0, MDBGeoHelper.getGooglCoordinates("POINT (9 42)", null).getLongitude(), 0);
        assertNull(MDBGeoHelper.getGooglCoordinates("LINESTRING(1 2, 3 4)", "32632"));
    }
}
