/*
 * Checks that RouteTask.decodePolyline turns one encoded route string into a list of LatLng
 * points. Each decoded latitude and longitude is compared within a millionth of a degree.
 */
package c.c.b.route;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import org.junit.Test;

public class RouteTaskTest {

    @Test
    public void anEncodedRouteDecodesToItsPoints() {
        List<LatLng> points = RouteTask.decodePolyline("_p~iF~ps|U_ulLnnqC_mqNvxq`@");
        // Three points are expected, in the order they appear in the encoding.
        assertEquals(3, points.size());
        assertEquals(38.5, points.get(0).latitude, 1e-6);
        assertEquals(-120.2, points.get(0).longitude, 1e-6);
        assertEquals(40.7, points.get(1).latitude, 1e-6);
        assertEquals(-120.95, points.get(1).longitude, 1e-6);
        assertEquals(43.252, points.get(2).latitude, 1e-6);
        assertEquals(-126.453, points.get(2).longitude, 1e-6);
    }
}
