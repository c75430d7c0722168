/*
 * Checks the map's two filter buttons, starting in Paris with one favourite already saved. The
 * favourites filter is on at start, and its button turns it off. The sponsor button then narrows
 * the pins to the sponsored brand.
 */
package com.veltania.hungrynow.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.GoogleMap;
import com.veltania.hungrynow.AppConfig;
import com.veltania.hungrynow.R;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainActivityFilterTest {

    @Test
    public void theFavouritesAndSponsorButtonsFilterThePins() throws Exception {
        // Kept from an earlier run: the favourites.
        AppConfig.setFavorites(Collections.singleton("Kfc"));
        MainActivity activity = AppHost.start(48.8570, 2.3500);
        GoogleMap map = AppHost.map(activity);
        // Favourites are on at the start: the KFC shows, the nearer McDonald's doesn't.
        assertTrue(AppHost.markerAt(map, 48.8610, 2.3495));
        assertFalse(AppHost.markerAt(map, 48.85715, 2.3530));

        // Tapping the favourites button turns the filter off, so the nearer pin appears.
        activity.findViewById(R.id.filterButton).findViewById(R.id.sideButtonBackground).performClick();
        AppHost.run(2000);
        assertTrue(AppHost.markerAt(map, 48.85715, 2.3530));

        // The sponsor tab of the stand-in configuration keeps McDonald's only.
        activity.findViewById(R.id.sponsorButton).findViewById(R.id.sideButtonBackground).performClick();
        AppHost.run(2000);
        assertTrue(AppHost.markerAt(map, 48.85715, 2.3530));
        // Under the sponsor filter the sponsored pin stays, and the favourite's pin is hidden.
        assertFalse(AppHost.markerAt(map, 48.8610, 2.3495));
    }
}
