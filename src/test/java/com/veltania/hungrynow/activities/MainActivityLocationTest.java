/*
 * Checks that a new location fix moves the own-position marker from the launch point to the new
 * point.
 */
package com.veltania.hungrynow.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.GoogleMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainActivityLocationTest {

    @Test
    public void aFixReachesThePresenterAndMovesTheOwnPositionMarker() throws Exception {
        MainActivity activity = AppHost.start(48.8570, 2.3500);
        GoogleMap map = AppHost.map(activity);
        assertTrue(AppHost.markerAt(map, 48.8570, 2.3500));

        // The fix comes five seconds after startup; the new point is about 270 m from the first
        // (0.002° of latitude is 222 m, 0.002° of longitude is about 146 m here).
        AppHost.run(5000);
        AppHost.fix(48.8590, 2.3480);

        assertTrue(AppHost.markerAt(map, 48.8590, 2.3480));
        assertFalse(AppHost.markerAt(map, 48.8570, 2.3500));
    }
}
