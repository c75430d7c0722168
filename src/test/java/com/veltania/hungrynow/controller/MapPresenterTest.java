/*
 * Exercises MapPresenter against StandInServer in three cases. A search joins the own service's
 * places with Google's and OSM's. A failing own service sets the server or the network error flag.
 * A walk route is shown and then cancelled. setUp grants location permission, starts a
 * LocationActivity and analytics, and records every model state the presenter announces. The tests
 * wait on that list or on the presenter's flags, because the presenter's work answers on other
 * threads and posts back through the main looper.
 */
package com.veltania.hungrynow.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.os.Looper;

import app.analytics.AnalyticsManager;
import app.location.LocationActivity;

import com.veltania.hungrynow.controller.MapPresenter.MapModelState;
import com.veltania.hungrynow.place.Venue;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MapPresenterTest {

    /**
     * Each modelStateChanged event appends the state at that moment. A test can therefore ask
     * whether a state was ever reached, even after later states have replaced it.
     */
    private final List<MapModelState> states = new ArrayList<>();
    private MapPresenter presenter;

    @Before
    public void setUp() {
        StandInServer.start();
        StandInServer.reset();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationActivity host = Robolectric.buildActivity(LocationActivity.class).setup().get();
        AnalyticsManager.getInstance().start(host, UUID.randomUUID(), false);
        presenter = new MapPresenter();
        presenter.addListener("modelStateChanged", event -> states.add(presenter.getState()));
    }

    private static Location at(double latitude, double longitude) {
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    /** Runs the main looper, with its clock, until the condition holds while the tasks answer. */
    private static void waitFor(BooleanSupplier condition) {
        // Runs up to 2000 rounds, each moving the looper clock 10 ms and sleeping 10 ms, so about
        // 20 seconds of real time before the final assert fails. idleFor runs tasks as they fall
        // due, and the sleep gives the other threads time to answer.
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    private void startAt(Location location) {
        // A single location update is enough to reach INITIALIZED, and every test builds on that
        // state.
        presenter.onLocationUpdate(location);
        waitFor(() -> states.contains(MapModelState.INITIALIZED));
    }

    @Test
    public void aSearchJoinsTheOwnServiceGoogleAndOsmPlacesEachOnce() {
        startAt(at(48.8575, 2.3525));
        presenter.activateAutoLocation();
        // Both conditions are awaited, so the places are counted only after loading has stopped.
        waitFor(() -> states.contains(MapModelState.LOADED) && !presenter.isLoadingVisible());

        // The 8 Paris places of the own service, Google's 2 and OSM's 2 it doesn't know; the
        // Google and OSM copies of the places it knows are dropped.
        Set<String> notes = new HashSet<>();
        // Every note must be unique, with the duplicate note as the failure message. A place kept
        // from two sources fails here.
        for (Venue venue : presenter.getRestaurants()) {
            if (venue.getNote() != null) {
                assertTrue(venue.getNote(), notes.add(venue.getNote()));
            }
        }
        // 8 own places plus 2 from Google plus 2 from OSM gives 12.
        assertEquals(12, presenter.getRestaurants().size());
        assertTrue(notes.contains("ChIJors-6ILi8IHn5kxsC7tVO-H"));
        assertTrue(notes.contains("2487057091"));
        assertTrue(notes.contains("ChIJGJMuHbEL31IeL2HPcHyGcFR"));
        assertFalse(presenter.isServerErrorVisible() || presenter.isNetworkErrorVisible());
        assertTrue(presenter.getClosestRestaurant() != null);
    }

    @Test
    public void aFailingOwnServiceShowsTheServerOrTheNetworkError() {
        // The own service answers 500, which must show as a server error and not as a network
        // error.
        StandInServer.failWith(StandInServer.PROVIDER + "/Service.ashx#2", 500);
        startAt(at(48.8575, 2.3525));
        presenter.activateAutoLocation();
        waitFor(() -> presenter.isServerErrorVisible() && !presenter.isLoadingVisible());
        assertFalse(presenter.isNetworkErrorVisible());

        // Dismissed, then searched again from the refresh button.
        StandInServer.unreachable(StandInServer.PROVIDER + "/Service.ashx#2");
        // The server error is dismissed through the CLOSE_SERVER_ERROR state before the new
        // search, and the last assert checks that it stays off.
        presenter.setState(MapModelState.CLOSE_SERVER_ERROR);
        presenter.search(at(48.8575, 2.3525));
        waitFor(() -> presenter.isNetworkErrorVisible() && !presenter.isLoadingVisible());
        assertFalse(presenter.isServerErrorVisible());
    }

    @Test
    public void cancellingTheItineraryEndsTheWalkRoute() {
        startAt(at(48.8575, 2.3525));
        Venue venue = new Venue();
        // The venue is about 39 m north and 37 m east of the start, roughly 50 m away.
        venue.setLocation(at(48.85715, 2.353));
        presenter.showWalkRoute(venue);
        waitFor(() -> states.contains(MapModelState.ADD_WALK_ROUTE));
        assertTrue(presenter.getRoutePoints().size() > 1);

        // The cancel takes effect at once: the asserts below follow with no wait.
        presenter.cancelItinerary();

        assertTrue(states.contains(MapModelState.REMOVE_WALK_ROUTE));
        assertNull(presenter.getWalkRouteRestaurant());
        assertNull(presenter.getRoutePoints());
    }
}
