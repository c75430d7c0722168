package com.veltania.hungrynow.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import app.model.AdTag;

import com.veltania.hungrynow.place.Venue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaceHoursTaskTest {

    @Test
    public void aPeriodPastMidnightStaysUnderTheDayItOpens() throws Exception {
        String details = "{\"status\": \"OK\", \"result\": {\"formatted_phone_number\": \"01 23\", \"opening_hours\":"
                + " {\"periods\": [{\"open\": {\"day\": 5, \"time\": \"1800\"}, \"close\": {\"day\": 6, \"time\": \"0200\"}}]}}}";
        Venue venue = new Venue();
        Method parse = PlaceHoursTask.class.getDeclaredMethod("parseResponse", InputStream.class);
        parse.setAccessible(true);

        parse.invoke(new PlaceHoursTask(venue), new ByteArrayInputStream(details.getBytes(StandardCharsets.UTF_8)));

        assertEquals("01 23", venue.getAddress2());
        List<AdTag> entries = venue.getHours().get(0).getEntries();
        assertEquals(1, entries.size());
        assertEquals("Fr-Fr", entries.get(0).getName());
        assertArrayEquals(new String[] {"1800-0200"}, entries.get(0).getHashes());
    }
}
