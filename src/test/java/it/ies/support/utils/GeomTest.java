/*
 * Checks Geom's plane distances, its point-on-segment test, the projection of a point onto a
 * segment and onto a polyline, and the conversion between latitude/longitude/height and geocentric
 * coordinates. Points are Double arrays built by p(x, y).
 */
package it.ies.support.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class GeomTest {

    private static Double[] p(double x, double y) {
        return new Double[]{x, y};
    }

    @Test
    public void distanceBetweenTwoPoints() {
        // From (1,1) to (4,5) the offsets are 3 and 4, so the squared distance is 9 + 16 = 25 and
        // the distance is 5.
        assertEquals(25.0, Geom.distanceSquared(p(1, 1), p(4, 5)), 1e-12);
        assertEquals(5.0, Geom.distanza2d(p(1, 1), p(4, 5)), 1e-12);
    }

    @Test
    public void pointOnSegmentWithinTolerance() {
        Geom geom = new Geom();
        assertTrue(geom.isPointOnSegment(p(0, 0), p(10, 0), p(5, 0)));
        // The accepted offset from the line lies between 0.5, which passes, and 1, which fails. A
        // point on the line's extension past the end is rejected.
        assertTrue(geom.isPointOnSegment(p(0, 0), p(10, 0), p(5, 0.5)));
        assertFalse(geom.isPointOnSegment(p(0, 0), p(10, 0), p(5, 1)));
        assertFalse(geom.isPointOnSegment(p(0, 0), p(10, 0), p(12, 0)));
    }

    @Test
    public void projectionOnSegmentObliqueStraightAndOutside() {
        // For point (4,0) and the segment from (0,0) to (4,4): t = (4·4 + 0·4) / 32 = 0.5, which
        // gives (2,2), and the distance is √(4 + 4) = 4/√2.
        Geom.ProjPoint oblique = Geom.project_Point_to_Segment(p(0, 0), p(4, 4), p(4, 0), true);
        assertArrayEquals(p(2, 2), oblique.getPointProj());
        assertEquals(4 / Math.sqrt(2), oblique.getDistanza(), 1e-9);

        Geom.ProjPoint vertical = Geom.project_Point_to_Segment(p(1, 0), p(1, 10), p(4, 3), true);
        assertArrayEquals(p(1, 3), vertical.getPointProj());
        assertEquals(3.0, vertical.getDistanza(), 1e-12);

        // beyond the end: null when checked, else the nearer endpoint
        assertNull(Geom.project_Point_to_Segment(p(0, 0), p(10, 0), p(12, 3), true));
        // Unclamped, (12,3) projects to (12,0), past the end. Clamped to (10,0), the distance is
        // √(2² + 3²) = √13.
        Geom.ProjPoint clamped = Geom.project_Point_to_Segment(p(0, 0), p(10, 0), p(12, 3), false);
        assertArrayEquals(p(10, 0), clamped.getPointProj());
        assertEquals(Math.sqrt(13), clamped.getDistanza(), 1e-12);
    }

    @Test
    public void projectionOnPolylinePicksTheNearestSegmentOrVertex() {
        List<Double[]> line = Arrays.asList(p(0, 0), p(10, 0), p(10, 10), p(20, 10));
        // For (12,4): segment 1, from (10,0) to (10,10), gives (10,4) at distance 2, and segment 2
        // gives (12,10) at distance 6. The projection falls past the end of segment 0, so segment
        // 1 wins.
        Geom.ProjPoint onSecond = Geom.projectPointOnPolyline(p(12, 4), line);
        assertArrayEquals(p(10, 4), onSecond.getPointProj());
        assertEquals(2.0, onSecond.getDistanza(), 1e-12);
        assertEquals(1, onSecond.numeroSegmento);

        // outside every segment: the corner vertex, numbered by the segment that ends at it
        Geom.ProjPoint corner = Geom.projectPointOnPolyline(p(11, -1), line);
        assertArrayEquals(p(10, 0), corner.getPointProj());
        assertEquals(Math.sqrt(2), corner.getDistanza(), 1e-12);
        assertEquals(0, corner.numeroSegmento);

        // An empty polyline returns null rather than throwing.
        assertNull(Geom.projectPointOnPolyline(p(1, 1), Collections.emptyList()));
    }

    @Test
    public void geocentricRoundTrip() {
        // On the equator at the prime meridian with zero height, the point lies on the x axis at
        // the equatorial radius of 6378137 m.
        assertArrayEquals(new Double[]{6378137.0, 0.0, 0.0}, Geom.LatLongToGeocentric(new Double[]{0.0, 0.0, 0.0}));
        Double[] back = Geom.GeocentricToLatLong(Geom.LatLongToGeocentric(new Double[]{45.5, -3.0, 120.0}));
        assertEquals(45.5, back[0], 1e-9);
        // Longitude -3 comes back as 357, so the inverse reports longitude in the 0 to 360 range.
        // Height is checked to a looser tolerance than the angles.
        assertEquals(357.0, back[1], 1e-9);
        assertEquals(120.0, back[2], 1e-4);
    }
}
