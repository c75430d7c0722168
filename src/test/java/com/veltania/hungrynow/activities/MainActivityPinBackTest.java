/*
 * Checks that a pin is dropped when the map is dragged away from it and added again when the map
 * is dragged back.
 */
package com.veltania.hungrynow.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.veltania.hungrynow.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainActivityPinBackTest {

    @Test
    public void aPinComesBackWhenTheMapIsDraggedBackOverIt() throws Exception {
        MainActivity activity = AppHost.start(48.8570, 2.3500);
        GoogleMap map = AppHost.map(activity);
        View mapView = activity.findViewById(R.id.mapView);
        assertTrue(AppHost.markerAt(map, 48.85715, 2.3530));   // McDonald's

        // One full width to the left takes the pin out of view, and its marker is removed rather
        // than left off screen.
        AppHost.drag(mapView, -mapView.getWidth(), 0);
        assertFalse(AppHost.markerAt(map, 48.85715, 2.3530));
        // Dragging back by the same width restores the framing, where the marker must be drawn
        // again.
        AppHost.drag(mapView, mapView.getWidth(), 0);
        assertTrue(AppHost.markerAt(map, 48.85715, 2.3530));
    }
}
