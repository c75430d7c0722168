/*
 * Robolectric tests of the position and itinerary features of the main activity. One test drives
 * the menu's panel through a search-as-you-type pick up to the purchase check. The others call the
 * map presenter directly, reached by reflection, and check what StandInServer recorded along with
 * the markers, polylines and toasts. Every test starts the app through AppHost at the same fix and
 * runs the main looper with AppHost.run before each check, so answers to requests have arrived.
 * The After method resets the saved places, the stored location info and the failures injected
 * into StandInServer, so no state leaks into the next test.
 */
package com.veltania.hungrynow.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import app.analytics.Settings;
import app.model2.Place;
import app.model2.SettingsRow;
import app.places.PlacePrefs;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.veltania.core.views.PositionItineraryView;
import com.veltania.core.views.PurchaseView;
import com.veltania.core.widgets.AutoCompleteWidget;
import com.veltania.hungrynow.R;
import com.veltania.hungrynow.controller.MapPresenter;
import com.veltania.hungrynow.views.MenuView;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** Restaurants around a place or along a route: the menu's panel, and what the map shows of them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainActivityItineraryTest {

    /**
     * Builds a Place at the given coordinates to hand to the presenter; the Location gets a null
     * provider because these tests set only its latitude and longitude.
     */
    private static Place place(String name, double latitude, double longitude) {
        Location location = new Location((String) null);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        Place place = new Place();
        place.setName(name);
        place.setLocation(location);
        return place;
    }

    /**
     * The map's presenter, to hand it what the menu would once the purchase check passes: the
     * billing stand-in answers unpaid, so no run of the app gets past it.
     */
    private static MapPresenter presenter(MainActivity activity) throws ReflectiveOperationException {
        // Reads the private field by its name, so renaming mapPresenter in MainActivity breaks
        // these tests when they run rather than when they compile.
        Field field = MainActivity.class.getDeclaredField("mapPresenter");
        field.setAccessible(true);
        return (MapPresenter) field.get(activity);
    }

    /**
     * The places picked are kept for the panel's next opening, and the country geocoded at the
     * start in a cache that outlives Robolectric's reset of the preferences.
     */
    @After
    public void tearDown() {
        // Removes failures injected with failWith, such as the directions 500 below, so the next
        // test's requests are answered normally.
        StandInServer.clearFailures();
        PlacePrefs.setDeparturePlace(null);
        PlacePrefs.setArrivalPlace(null);
        PlacePrefs.setPositionPlace(null);
        Settings.setLocationInfo(null);
    }

    @Test
    public void aPlacePickedFromTheSearchAsTypedStopsAtThePurchasePanel() throws Exception {
        MainActivity activity = AppHost.start(48.8570, 2.3500);
        MenuView menu = AppHost.openMenu(activity);
        ListView rows = (ListView) menu.findViewById(R.id.menuListView);
        // Clicks the row whose value is the pointsAroundPosition string; the click passes
        // getChildAt(i), so the row must be among the laid-out children, and if no row matches, no
        // panel opens.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (((SettingsRow) rows.getAdapter().getItem(i)).getValue() == R.string.pointsAroundPosition) {
                rows.performItemClick(rows.getChildAt(i), i, i);
            }
        }
        // Runs the looper so the panel opened by the click is attached before it is looked up.
        AppHost.run(1000);
        PositionItineraryView panel = Screens.find(menu, PositionItineraryView.class);

        AutoCompleteWidget input = (AutoCompleteWidget) panel.findViewById(R.id.primaryInput);
        input.requestFocus();
        // Three letters in the focused input start the autocomplete query; its matches are read
        // only after the looper has run.
        input.setText("Lon");
        AppHost.run(500);
        ListAdapter matches = input.getAdapter();
        // The order of the matches matters, because the pick below takes index 0.
        assertEquals("WC2N 5DN London", ((Place) matches.getItem(0)).getName());
        assertEquals("34 Strand, London", ((Place) matches.getItem(1)).getName());
        // StandInServer records each request as method plus URL, so this proves the query went out
        // as a POST to the places query path.
        assertTrue(StandInServer.requests().contains("POST " + StandInServer.ALGOLIA + "/1/places/query"));
        // Robolectric's window counts as not shown, so the list of matches is opened here; the user picks.
        input.showDropDown();
        AppHost.run(100);
        // Selecting index 0 and completing fills the input with that Place's name, as a user's tap
        // on the first match would.
        input.setListSelection(0);
        input.performCompletion();
        assertEquals("WC2N 5DN London", input.getTextString());
        panel.findViewById(R.id.submitButton).performClick();
        AppHost.run(1000);

        PurchaseView purchase = Screens.find(menu, PurchaseView.class);
        assertEquals(View.VISIBLE, purchase.getVisibility());
        // Submit stops at the purchase view: it is visible and the presenter never entered
        // position-itinerary mode.
        assertFalse(presenter(activity).isInPositionItinerary());
    }

    @Test
    public void aRouteShowsItsDrivingLineAndEndsAndAPlaceItsMarkerUntilCancelled() throws Exception {
        MainActivity activity = AppHost.start(48.8570, 2.3500);
        GoogleMap map = AppHost.map(activity);
        MapPresenter presenter = presenter(activity);

        // The two ends are far beyond the 1 km limit tested below, so a directions request is
        // made.
        presenter.setItinerary(place("75001 Paris", 48.8566, 2.3522), place("WC2N 5DN London", 51.5074, -0.1278));
        AppHost.run(2000);
        // The origin is matched only as a prefix up to the departure's latitude, and the request
        // must ask for driving mode.
        assertTrue(StandInServer.requests().stream().anyMatch(r -> r.startsWith("GET " + StandInServer.GOOGLE
                + "/maps/api/directions/json?origin=48.8566") && r.contains("mode=driving")));
        assertTrue(AppHost.markerAt(map, 48.8566, 2.3522));
        assertTrue(AppHost.markerAt(map, 51.5074, -0.1278));
        // One segment per pair of the route's points, from the departure along to the arrival.
        List<Polyline> route = AppHost.shown(map, "polylines");
        assertTrue(route.size() > 1);
        // Each segment holds two points: the first starts at the departure and the last one's
        // second point is the arrival.
        assertEquals(new LatLng(48.85660, 2.35220), route.get(0).getPoints().get(0));
        assertEquals(new LatLng(51.50740, -0.12780), route.get(route.size() - 1).getPoints().get(1));
        // Cancelling removes both end markers and every polyline.
        presenter.cancelItinerary();
        AppHost.run(1000);
        assertFalse(AppHost.markerAt(map, 48.8566, 2.3522) || AppHost.markerAt(map, 51.5074, -0.1278));
        assertTrue(AppHost.shown(map, "polylines").isEmpty());

        // A single position place gets only a marker, which cancelPosition removes again.
        presenter.setPosition(place("WC2N 5DN London", 51.5074, -0.1278));
        AppHost.run(2000);
        assertTrue(AppHost.markerAt(map, 51.5074, -0.1278));
        presenter.cancelPosition();
        AppHost.run(1000);
        assertFalse(AppHost.markerAt(map, 51.5074, -0.1278));
    }

    @Test
    public void aRouteTooShortOrThatGoogleCannotGiveDrawsNoLine() throws Exception {
        MainActivity activity = AppHost.start(48.8570, 2.3500);
        GoogleMap map = AppHost.map(activity);
        MapPresenter presenter = presenter(activity);

        // Under 1 km apart: only a word.
        presenter.setItinerary(place("75001 Paris", 48.8566, 2.3522), place("75004 Paris", 48.8600, 2.3550));
        // The ends differ by 0.0034° of latitude (about 378 m) and 0.0028° of longitude (about 205
        // m here), so they are roughly 430 m apart; being under 1 km, they get the toast, no
        // marker-itinerary mode and no arrival marker.
        AppHost.run(1000);
        assertEquals(activity.getString(R.string.departureArrivalTooClose), ShadowToast.getTextOfLatestToast());
        assertFalse(presenter.isInMarkerItinerary());
        assertFalse(AppHost.markerAt(map, 48.8600, 2.3550));

        // No directions: the ends stay marked, with no line between them.
        StandInServer.failWith(StandInServer.GOOGLE + "/maps/api/directions/json", 500);
        presenter.setItinerary(place("75001 Paris", 48.8566, 2.3522), place("WC2N 5DN London", 51.5074, -0.1278));
        AppHost.run(2000);
        // The error toast is the latest one shown, the arrival marker stays, and the loading state
        // is turned off again after the failed request.
        assertEquals(activity.getString(R.string.itineraryError), ShadowToast.getTextOfLatestToast());
        assertTrue(AppHost.markerAt(map, 51.5074, -0.1278));
        assertTrue(AppHost.shown(map, "polylines").isEmpty());
        assertFalse(presenter.isLoadingVisible());
    }
}
