/*
 * Checks AppConfig.refreshWithLocation against StandInServer. The first refresh fetches the
 * configuration and fills the API key, brand list, filtered application list and messages, and
 * stores it in Prefs under configurationInfo. A second refresh within the day makes no new
 * request. Moving the stored date back one day makes the next refresh fetch again. The refresh
 * helper waits for the callback and requires it to report no error.
 */
package com.veltania.hungrynow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.os.Looper;

import app.analytics.AnalyticsManager;
import app.location.LocationActivity;
import app.util.CommonUtils;
import app.util.Prefs;

import java.time.Duration;
import java.util.Date;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {

    private static void refresh(Location location) throws InterruptedException {
        final Exception[] result = new Exception[1];
        final boolean[] done = new boolean[1];
        // Arrays let the lambda hand back the error, which is null on success, and a done flag.
        AppConfig.refreshWithLocation(location, error -> {
            result[0] = error;
            done[0] = true;
        });
        // Each round advances the looper clock 10 ms and sleeps 10 ms, for up to 1000 rounds.
        for (int i = 0; i < 1000 && !done[0]; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(done[0]);
        assertEquals(null, result[0]);
    }

    @Test
    public void theConfigurationIsMergedAndStoredAndFetchedAgainOnlyWhenStale() throws InterruptedException {
        StandInServer.start();
        // reset is called so the request counts checked below start from this test.
        StandInServer.reset();
        // Fine location permission is granted before the activity is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationActivity host = Robolectric.buildActivity(LocationActivity.class).setup().get();
        AnalyticsManager.getInstance().start(host, UUID.randomUUID(), false);
        Location paris = new Location("gps");
        paris.setLatitude(48.8575);
        paris.setLongitude(2.3525);

        refresh(paris);

        // After the first refresh, serviceRequests(1) must be exactly 1.
        assertEquals(1, StandInServer.serviceRequests(1));
        assertEquals("standin-maps-key", AppConfig.getApiKey());
        assertEquals(6, AppConfig.getBrandList().size());
        assertEquals(3, AppConfig.getFilteredApplicationList().size());
        assertEquals(2, AppConfig.getConfigurationInfo().getMessages().size());
        // Reading back from Prefs proves the merged configuration was stored, not only held in
        // memory.
        ConfigInfo stored = Prefs.getObject("configurationInfo", ConfigInfo.class);
        assertEquals("standin-maps-key", stored.getApiKey());
        assertEquals(6, stored.getSettingsInfo().getBrands().size());

        // Fetched again once a whole day (the configured frequency) has passed.
        refresh(paris);
        assertEquals(1, StandInServer.serviceRequests(1));
        // Dating the configuration one day back makes it stale for a daily frequency. The next
        // refresh must then reach the server, taking the count from 1 to 2.
        AppConfig.getConfigurationInfo().setDate(CommonUtils.addDays(new Date(), -1));
        refresh(paris);
        assertEquals(2, StandInServer.serviceRequests(1));
    }
}
