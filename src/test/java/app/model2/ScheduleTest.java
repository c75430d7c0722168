/*
 * Tests how Schedule reads opening hours, given as groups of day-range tags each carrying
 * "HHMM-HHMM" times, against the local clock. clockAt sets that clock by replacing the default
 * time zone, and setUp and tearDown save and restore the zone. The file also checks how day
 * indexes merge into labels, and how a place's PlaceFlag set is written as the single "as" int
 * mask and read back. Last, it checks that a PlaceCluster's display latitude moves when a point is
 * added.
 */
package app.model2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;


import android.location.Location;

import app.model.AdGroup;
import app.model.AdTag;

import java.util.Arrays;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Opening hours as the popup reads them, and the flag mask a place is sent and read with. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {

    private TimeZone zone;

    @Before
    public void setUp() {
        // Saved so tearDown can undo clockAt's change to the process-wide default zone.
        zone = TimeZone.getDefault();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /** Makes the local clock read hh:mm by choosing the default time zone. */
    private static void clockAt(int hour, int minute) {
        // The offset is the wanted minutes less the current UTC minutes. At 08:15 UTC, clockAt(10,
        // 0) gives (600 - 495) * 60000 = 6,300,000 ms, and local time reads 10:00; the offset goes
        // negative when the wanted time is earlier than UTC.
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        int utcMinutes = utc.get(Calendar.HOUR_OF_DAY) * 60 + utc.get(Calendar.MINUTE);
        TimeZone.setDefault(new SimpleTimeZone((hour * 60 + minute - utcMinutes) * 60000, "test"));
    }

    /**
     * One group holding one tag, whose name is the day range (for example "Su-Sa") and whose times
     * are the given ranges.
     */
    private static List<AdGroup> hours(String days, String... ranges) {
        AdTag tag = new AdTag();
        tag.setName(days);
        tag.setTimes(ranges);
        AdGroup group = new AdGroup();
        group.setEntries(Arrays.asList(tag));
        return Arrays.asList(group);
    }

    private static String today() {
        // DAY_OF_WEEK runs from 1 for Sunday to 7, so subtracting 1 indexes DAY_NAMES from 0;
        // today is then written as a one-day range such as "We-We".
        String day = Schedule.DAY_NAMES.get(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1);
        return day + "-" + day;
    }

    @Test
    public void dayHoursAreOpenInsideAndClosedOutside() {
        clockAt(10, 0);
        TimeRange range = new TimeRange();
        // At 10:00 with 0900-1730 the place is open, and the range passed in is filled with the
        // parsed bounds: open hour 9, close minute 30.
        assertEquals(OpeningStatus.OPEN, Schedule.getOpenStateFor(hours(today(), "0900-1730"), range, null));
        assertEquals(9, range.getOpenHour());
        assertEquals(30, range.getCloseMinute());

        clockAt(20, 0);
        assertEquals(OpeningStatus.CLOSED, Schedule.getOpenStateFor(hours(today(), "0900-1730"), new TimeRange(), null));
        // getOpeningHours still returns today's range while closed, but passing "Drive" instead of
        // null gives null.
        assertEquals(17, Schedule.getOpeningHours(hours(today(), "0900-1730"), null).getCloseHour());
        assertNull(Schedule.getOpeningHours(hours(today(), "0900-1730"), "Drive"));
    }

    @Test
    public void overnightHoursStayOpenAfterMidnight() {
        clockAt(1, 0);
        // 2200-0200 crosses midnight: 01:00 falls in the part after midnight, and 03:00 is after
        // closing. "Su-Sa" covers every day, so the result does not depend on the day the test
        // runs.
        assertEquals(OpeningStatus.OPEN, Schedule.getOpenStateFor(hours("Su-Sa", "2200-0200"), new TimeRange(), null));
        clockAt(3, 0);
        assertEquals(OpeningStatus.CLOSED, Schedule.getOpenStateFor(hours("Su-Sa", "2200-0200"), new TimeRange(), null));
        clockAt(23, 0);
        // At 23:00 the evening part of today's range applies.
        assertEquals(OpeningStatus.OPEN, Schedule.getOpenStateFor(hours(today(), "2200-0200"), new TimeRange(), null));
    }

    @Test
    public void allDayAndUnreadableHours() {
        clockAt(4, 0);
        // 0000-2359 reads as open around the clock, not merely open.
        assertEquals(OpeningStatus.OPEN_24_HOURS, Schedule.getOpenStateFor(hours(today(), "0000-2359"), new TimeRange(), null));
        // "Monday" is not a day range and "9h-17h" is not an HHMM range, so both give UNKNOWN.
        assertEquals(OpeningStatus.UNKNOWN, Schedule.getOpenStateFor(hours("Monday", "0900-1730"), new TimeRange(), null));
        assertEquals(OpeningStatus.UNKNOWN, Schedule.getOpenStateFor(hours(today(), "9h-17h"), new TimeRange(), null));
        // Indexes 5, 6, 0 and 1 run on across the end of the week and merge into "Fr-Mo", while 3
        // stands alone as "We-We".
        assertEquals(Arrays.asList("Fr-Mo", "We-We"), Schedule.dayLabels(new int[] {5, 6, 0, 1, 3}));
    }

    @Test
    public void placeFlagsTravelAsOneMask() throws Exception {
        MapPlace place = new MapPlace();
        place.setStates(EnumSet.of(PlaceFlag.DELETED, PlaceFlag.PENDING));
        int mask = place.toJson().getInt("as");
        // DELETED and PENDING must combine into the mask 0x24 and read back as the same set; a
        // mask with only 0x100 set reads as no flags.
        assertEquals(0x24, mask);
        assertEquals(EnumSet.of(PlaceFlag.DELETED, PlaceFlag.PENDING), PlaceFlag.fromMask(mask));
        assertEquals(EnumSet.noneOf(PlaceFlag.class), PlaceFlag.fromMask(0x100));
    }

    @Test
    public void aRouteCentreMovesWithAnAddedPoint() {
        PlaceCluster route = new PlaceCluster(placeAt(48.0));
        assertEquals(48.0, route.getDisplayLocation().getLatitude(), 1e-6);
        route.addPoint(placeAt(50.0));
        // Adding a point at 50.0 moves the display latitude from 48.0 to the midpoint, 49.0.
        assertEquals(49.0, route.getDisplayLocation().getLatitude(), 1e-6);
    }

    private static MapPlace placeAt(double lat) {
        Location location = new Location("test");
        location.setLatitude(lat);
        location.setLongitude(2.35);
        MapPlace place = new MapPlace();
        place.setLocation(location);
        return place;
    }
}
