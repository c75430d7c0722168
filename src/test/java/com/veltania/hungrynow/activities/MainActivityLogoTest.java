/*
 * Checks that the logo button recentres the map: after a drag takes the launch position out of
 * view, a click brings the camera target back to where it was at start.
 */
package com.veltania.hungrynow.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.veltania.hungrynow.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainActivityLogoTest {

    @Test
    public void theLogoBringsTheMapBackToThePosition() throws Exception {
        MainActivity activity = AppHost.start(48.8570, 2.3500);
        GoogleMap map = AppHost.map(activity);
        View mapView = activity.findViewById(R.id.mapView);
        // The reference is the camera target at launch rather than the fix itself, so the check
        // holds however the start framing is offset.
        LatLng framed = map.getCameraPosition().target;
        // A drag of one full width and half a height takes the position out of the visible region,
        // which is asserted so that the return is meaningful.
        AppHost.drag(mapView, mapView.getWidth(), mapView.getHeight() / 2f);
        assertFalse(map.getProjection().getVisibleRegion().latLngBounds.contains(new LatLng(48.8570, 2.3500)));

        activity.findViewById(R.id.bottomWidget).findViewById(R.id.logoButton).performClick();
        AppHost.run(1000);
        // Both coordinates must match within 1e-6 degrees.
        assertEquals(framed.latitude, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(framed.longitude, map.getCameraPosition().target.longitude, 1e-6);
    }
}
