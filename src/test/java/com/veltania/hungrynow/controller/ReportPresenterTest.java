/*
 * Reports a place the service already knows through MarkerCommentActivity and checks the JSON of
 * the one pin report StandInServer receives. The steps run in a fixed order. First the
 * configuration is refreshed for the location. Then an EditSession for a REPORT of the venue is
 * set. Then the comment screen is opened, waited on until the session has an address, filled in
 * and submitted. tearDown clears the shared session afterwards.
 */
package com.veltania.hungrynow.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.location.Location;
import android.os.Looper;
import android.widget.TextView;

import app.analytics.AnalyticsManager;
import app.location.LocationActivity;
import app.model2.EditAction;
import app.model2.EditSession;
import app.model2.PlaceFlag;

import com.veltania.hungrynow.AppConfig;
import com.veltania.hungrynow.R;
import com.veltania.hungrynow.activities.MarkerCommentActivity;
import com.veltania.hungrynow.place.Brand;
import com.veltania.hungrynow.place.Venue;

import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/**
 * The report screen, where the phone's geocoder fails and Google's gives the country
 * (ReportPlaceTest reports a place the service doesn't know).
 */
@RunWith(RobolectricTestRunner.class)
public class ReportPresenterTest {

    @After
    public void tearDown() {
        // EditSession is held in a static instance. Clearing it after each test keeps this report
        // from reaching the tests that run later.
        EditSession.setInstance(null);
    }

    /**
     * Only runs main looper tasks that are already due, without moving its clock. It sleeps 10 ms
     * per round, for up to 2000 rounds.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void aKnownPlaceIsReportedByItsIdWithTheCountryGoogleFound() throws Exception {
        // What MainActivity has done before: the session, the configuration, a place to report.
        StandInServer.start();
        StandInServer.reset();
        StandInServer.failWith(StandInServer.GOOGLE + "/maps/api/geocode/json#device", 503);
        LocationActivity host = Robolectric.buildActivity(LocationActivity.class).setup().get();
        AnalyticsManager.getInstance().start(host, UUID.randomUUID(), false);
        Location location = new Location("gps");
        location.setLatitude(48.853);
        location.setLongitude(2.344);
        boolean[] done = {false};
        // The callback runs whatever the outcome, and the test only waits for it. A failed refresh
        // would show up later as a wrong country code, not here.
        AppConfig.refreshWithLocation(location, error -> done[0] = true);
        waitFor(() -> done[0]);
        Venue venue = new Venue();
        venue.setUuid(UUID.fromString("8a6a63ec-24ed-46a4-ab4c-b2424a23d596"));
        venue.setBrand(Brand.BURGER_KING);
        venue.setLocation(location);
        EditSession.setInstance(new EditSession(EditAction.REPORT, venue));

        Activity activity = Robolectric.buildActivity(MarkerCommentActivity.class).setup().get();
        // The address is filled into the session after the screen opens. Submitting before it is
        // there would send a report without the country, so the test waits for it.
        waitFor(() -> EditSession.getInstance().getAddress() != null);
        ((TextView) activity.findViewById(R.id.commentWidget)).setText("Closed for good");
        ((TextView) activity.findViewById(R.id.emailWidget)).setText("someone@example.com");
        activity.findViewById(R.id.submitButton).performClick();

        // The wait holds only while exactly one report has arrived.
        waitFor(() -> StandInServer.pinReports().size() == 1);
        JSONObject pin = new JSONObject(StandInServer.pinReports().get(0));
        assertEquals("FR", pin.getString("country_code"));
        // A place the service knows goes out as its id alone, marked for removal.
        JSONObject reported = pin.getJSONObject("push_pin");
        // "i" carries the venue's UUID as a string and "as" carries DELETED's value, with no "a"
        // entry sent alongside.
        assertEquals("8a6a63ec-24ed-46a4-ab4c-b2424a23d596", reported.getString("i"));
        assertEquals(PlaceFlag.DELETED.getValue(), reported.getInt("as"));
        assertFalse(reported.has("a"));
    }
}
