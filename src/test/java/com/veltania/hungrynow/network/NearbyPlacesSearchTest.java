/*
 * Runs a NearbyPlacesSearch in Paris against StandInServer, with a configuration holding one brand
 * that is searched for only as a cafe. It checks that exactly one place comes back, with that
 * brand and its place id. The callback may fire many times with more set to true while sources
 * still answer. Only the final call, with more set to false, is kept, and the test polls the main
 * looper until that call comes.
 */
package com.veltania.hungrynow.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;

import app.util.CommonUtils;

import com.veltania.hungrynow.AppConfig;
import com.veltania.hungrynow.ConfigInfo;
import com.veltania.hungrynow.SearchRequest;
import com.veltania.hungrynow.place.Brand;
import com.veltania.hungrynow.place.Venue;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class NearbyPlacesSearchTest {

    @Test
    public void brandsSearchedOnlyAsCafesGiveTheirPlaces() throws InterruptedException {
        StandInServer.start();
        // The configuration is set directly rather than fetched. Its only brand has search_types
        // and required_types both set to cafe, and FR as its only country.
        AppConfig.setConfigurationInfo(CommonUtils.parseObject("{\"settings_info\": {\"version\": 1, \"brands\": ["
                + "{\"id\": \"Starbucks\", \"brand\": 1, \"name\": \"Starbucks\", \"search_types\": [\"cafe\"],"
                + " \"types\": [\"cafe\", \"food\", \"point_of_interest\", \"store\", \"establishment\"],"
                + " \"required_types\": [\"cafe\"], \"country_codes\": [\"FR\"]}]}}", ConfigInfo.class));
        Location paris = new Location("gps");
        paris.setLatitude(48.8575);
        paris.setLongitude(2.3525);
        // The array holds the list, the error and a done flag, and it lets the callback lambda
        // write them.
        final Object[] result = new Object[3];

        new NearbyPlacesSearch(new SearchRequest(paris, "FR"), (more, list, error) -> {
            if (!more) {
                result[0] = list;
                result[1] = error;
                result[2] = Boolean.TRUE;
            }
        }).startSearch();
        // Up to 1000 rounds, each moving the looper clock 10 ms and sleeping 10 ms.
        for (int i = 0; i < 1000 && result[2] == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }

        // A null done flag here means the search never finished within the rounds.
        assertTrue(result[2] != null);
        assertNull(result[1]);
        @SuppressWarnings("unchecked")
        List<Venue> venues = (List<Venue>) result[0];
        assertEquals(1, venues.size());
        assertEquals(Brand.STARBUCKS, venues.get(0).getBrand());
        assertEquals("ChIJbkQfyy-KV5zjR3j1twdTKWT", venues.get(0).getNote());
    }
}
