/*
 * Runs PlaceHoursTask for a venue known only by its place id. It checks that the phone number and
 * the opening hours come back from StandInServer's place details. The hours are keyed by day
 * range, and a period that closes after midnight must stay whole under the days it opens, so it
 * reads 1000-0200 under Fr-Sa.
 */
package com.veltania.hungrynow.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.AsyncTask;

import app.model.AdTag;

import com.veltania.hungrynow.place.Venue;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PlaceHoursTaskTest {

    @Test
    public void aPeriodPastMidnightStaysUnderTheDayItOpens() throws Exception {
        StandInServer.start();
        // A London Burger King that Google knows, open until 2 am on Friday and Saturday nights.
        Venue venue = new Venue();
        venue.setNote("ChIJNKhiFXiQ2hzT-pLjHX2JiCL");

        // The task runs on the thread pool, and get blocks for up to 30 seconds. The task has
        // therefore written into the venue before the asserts read it.
        new PlaceHoursTask(venue).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get(30, TimeUnit.SECONDS);

        assertEquals("020 7946 0109", venue.getPhone());
        Map<String, String[]> hours = new HashMap<>();
        for (AdTag entry : venue.getHours().get(0).getEntries()) {
            hours.put(entry.getName(), entry.getTimes());
        }
        // Only two day groups may come out. The late closing must not split off a separate entry.
        assertEquals(2, hours.size());
        assertArrayEquals(new String[] {"1000-0200"}, hours.get("Fr-Sa"));
        assertArrayEquals(new String[] {"1000-2300"}, hours.get("Su-Th"));
    }
}
