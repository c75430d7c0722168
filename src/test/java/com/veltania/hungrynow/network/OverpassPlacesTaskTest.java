/*
 * Calls the private static parseOpeningHours of OverpassPlacesTask through reflection. It checks
 * that a day range with a midday break keeps both spans, written as HHMM-HHMM without colons, and
 * that the Sunday rule becomes a second entry.
 */
package com.veltania.hungrynow.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import app.model.AdGroup;
import app.model.AdTag;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OverpassPlacesTaskTest {

    @Test
    public void aMiddayBreakKeepsBothOpenings() throws Exception {
        // The lookup is tied to the exact name and the single String parameter. Changing either
        // makes it throw NoSuchMethodException.
        Method parse = OverpassPlacesTask.class.getDeclaredMethod("parseOpeningHours", String.class);
        parse.setAccessible(true);
        @SuppressWarnings("unchecked")
        List<AdGroup> hours = (List<AdGroup>) parse.invoke(null, "Tu-Sa 11:30-14:30,18:30-23:00; Su 12:00-15:00");

        List<AdTag> entries = hours.get(0).getEntries();
        assertEquals(2, entries.size());
        assertArrayEquals(new String[] {"1130-1430", "1830-2300"}, entries.get(0).getTimes());
        assertArrayEquals(new String[] {"1200-1500"}, entries.get(1).getTimes());
    }
}
