/*
 * Starts the main screen in London, where the country found at start narrows the brand list to
 * five. It checks that two known pins show once the map is zoomed out, then picks one brand in the
 * favourites grid. Back on the map, the favourites filter hides the other pin until the filter
 * button turns the filter off.
 */
package com.veltania.hungrynow.activities;

import static com.veltania.hungrynow.activities.Screens.follow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.veltania.hungrynow.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import standin.StandInServer;

/** The country learned from the phone's geocoder at the start decides the brands offered. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LondonFavoritesTest {

    /** Shows the places around, as a user's pinch would. */
    private static void zoomOut(GoogleMap map) {
        // Always centres on the start position at zoom 14 and runs two seconds so that the pins
        // for that view can load.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(51.5074, -0.1278), 14));
        AppHost.run(2000);
    }

    @Test
    public void theBrandsOfGreatBritainAreOfferedAndTheOneChosenFiltersThePins() throws Exception {
        StandInServer.start();
        StandInServer.reset();
        ActivityController<MainActivity> main = Screens.startMain(51.5074, -0.1278);
        // This same GoogleMap reference is read again after main is restarted below.
        GoogleMap map = AppHost.map(main.get());
        // Zoomed out to the places around: a KFC and a Subway among them.
        zoomOut(map);
        // The two known places both show before any filter is applied.
        assertTrue(AppHost.markerAt(map, 51.5110, -0.1285));
        assertTrue(AppHost.markerAt(map, 51.5080, -0.1232));

        // Settings → Favorite restaurants.
        ActivityController<SettingsActivity> settings = Screens.openSettingsRow(main, R.string.selectFavorites);
        ActivityController<FavoritesActivity> favorites = follow(settings, FavoritesActivity.class);

        // The configuration sells Quick in France only.
        GridView grid = favorites.get().findViewById(R.id.settingsGrid);
        assertEquals(List.of("BurgerKing", "Kfc", "McDonalds", "Starbucks", "Subway"), Screens.brands(grid));
        // The five fit the screen: nothing to scroll, so neither arrow shows.
        assertEquals(View.GONE, favorites.get().findViewById(R.id.leftArrows).getVisibility());
        assertEquals(View.GONE, favorites.get().findViewById(R.id.rightArrows).getVisibility());
        // One tap makes that brand the only favourite.
        Screens.tapBrand(grid, "Subway");

        // Back on the map, the favourites filter is on and keeps the Subways only; its button
        // turns it off.
        favorites.pause().stop();
        main.restart().resume();
        AppHost.run(2000);
        zoomOut(map);
        assertTrue(AppHost.markerAt(map, 51.5080, -0.1232));
        assertFalse(AppHost.markerAt(map, 51.5110, -0.1285));
        // The click goes to the button's background view, which is the view that takes the tap.
        main.get().findViewById(R.id.filterButton).findViewById(R.id.sideButtonBackground).performClick();
        AppHost.run(2000);
        zoomOut(map);
        assertTrue(AppHost.markerAt(map, 51.5110, -0.1285));
    }
}
