/*
 * Checks how search results become markers: close results merge into one cluster marker while a
 * distant one stays alone, and a search from the refresh button keeps the camera where the user
 * moved it. Each test resets StandInServer and delays one source by 1.5 s, so the last answer is
 * merged after the others and the final map must still hold.
 */
package com.veltania.hungrynow.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.veltania.hungrynow.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainActivityPinsTest {

    @Test
    public void theSearchResultBecomesPinsAndClustersOnTheMap() throws Exception {
        // 1.5 km east of the Subway and the Quick of the stand-in data, which lie 322 m apart. The
        // Quick comes from OpenStreetMap, which answers after the own service and Google.
        StandInServer.start();
        StandInServer.reset();
        // The delayed source answers last, so the clustering must survive its result being merged
        // in last.
        StandInServer.delay(StandInServer.OVERPASS, 1500);
        MainActivity activity = AppHost.start(48.8520, 2.3935);
        GoogleMap map = AppHost.map(activity);

        assertTrue(AppHost.markerAt(map, 48.8675, 2.3636));   // Starbucks, on its own
        // Neither clustered place has a marker at its own coordinates.
        assertFalse(AppHost.markerAt(map, 48.8518, 2.3730));  // Subway and Quick, clustered
        assertFalse(AppHost.markerAt(map, 48.8530, 2.3690));
        // The cluster sits at their midpoint: (48.8518 + 48.8530) / 2 = 48.8524 and (2.3730 +
        // 2.3690) / 2 = 2.3710.
        assertTrue(AppHost.markerAt(map, 48.8524, 2.3710));
        // The own position, the Starbucks and the cluster.
        assertEquals(3, AppHost.<Marker>shown(map, "markers").size());
    }

    @Test
    public void aSearchFromTheRefreshButtonKeepsTheCameraWhereTheUserMovedIt() throws Exception {
        StandInServer.start();
        StandInServer.reset();
        StandInServer.delay(StandInServer.OVERPASS, 1500);
        MainActivity activity = AppHost.start(48.8520, 2.3935);
        GoogleMap map = AppHost.map(activity);

        // Moved by hand to the places 3 km west, and searched there; OpenStreetMap answers last.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(48.8570, 2.3500), 15));
        AppHost.run(1000);
        activity.findViewById(R.id.refreshButton).performClick();
        AppHost.run(3000);

        // After the late answer the longitude is still 2.3500 within 1e-4, so the results did not
        // pull the camera back to the launch fix.
        assertEquals(2.3500, map.getCameraPosition().target.longitude, 1e-4);
        assertTrue(AppHost.markerAt(map, 48.85715, 2.3530));  // McDonald's
    }
}
