/*
 * Exercises how LocationActivity is controlled by local broadcasts on the "location" action, whose
 * "status" extra is "enable", "start" or "stop", and how it passes on locations simulated through
 * the shadow LocationManager. Locations reach the registered LocationListener only after both
 * "enable" and "start" have arrived, in either order. They stop after "stop" or once the activity
 * is destroyed. The latest location is kept, returned by getLastLocation and handed to a listener
 * set later. An activity result for another request code must leave location delivery as it was.
 */
package app.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;


import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LocationActivityTest {

    private ActivityController<LocationActivity> controller;
    private LocationActivity activity;
    private final List<Location> received = new ArrayList<>();

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Fine location permission is granted before create so the activity is allowed to request
        // updates.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Only create runs, never start or resume, so delivery here depends on the broadcasts and
        // not on the activity's own lifecycle.
        controller = Robolectric.buildActivity(LocationActivity.class).create();
        activity = controller.get();
        activity.setListener(new LocationActivity.LocationListener() {
            @Override
            public void onLocationUpdate(Location location) {
                received.add(location);
            }
        });
    }

    private void broadcast(String status) {
        // LocalBroadcastManager dispatches through the main looper, so the looper is idled before
        // returning.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("location").putExtra("status", status));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // Android counts a Location without a time and an elapsed-realtime stamp as incomplete, so
        // both are set to now.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // simulateLocation hands the location to the manager's registered listeners; idling then
        // runs any delivery posted to the looper.
        shadowOf(manager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void fixesReachTheListenerOnlyAfterStartAndEnable() {
        broadcast("enable");
        fix(48.85, 2.35);
        // "enable" alone is not enough for a location to pass through.
        assertTrue(received.isEmpty());

        broadcast("start");
        fix(48.86, 2.36);
        assertEquals(1, received.size());
        assertEquals(48.86, received.get(0).getLatitude(), 1e-9);
        assertEquals(received.get(0), activity.getLastLocation());

        broadcast("stop");
        // Ten seconds are idled after "stop" so that any delayed teardown has run before the next
        // location.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
        fix(48.87, 2.37);
        assertEquals(1, received.size());
    }

    @Test
    public void resultsOfOtherRequestsAreLeftToSubclasses() {
        // A purchase result (request code 10001) passes through to the subclass.
        activity.onActivityResult(10001, Activity.RESULT_CANCELED, null);
        // "start" comes before "enable" here, the reverse of the other tests, so both orders are
        // covered.
        broadcast("start");
        broadcast("enable");
        fix(51.5, -0.12);
        assertEquals(1, received.size());
    }

    @Test
    public void aListenerSetAfterAFixGetsThatFix() {
        broadcast("enable");
        broadcast("start");
        fix(48.86, 2.36);
        List<Location> later = new ArrayList<>();
        // LocationListener has a single method, so later::add serves as one; the stored location
        // must be delivered at once on registration.
        activity.setListener(later::add);
        assertEquals(received, later);
    }

    @Test
    public void noFixArrivesAfterTheActivityIsDestroyed() {
        broadcast("enable");
        broadcast("start");
        fix(48.86, 2.36);
        controller.destroy();
        // After destroy the activity must no longer be listening, so the later location is never
        // counted.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
        fix(48.87, 2.37);
        assertEquals(1, received.size());
    }
}
