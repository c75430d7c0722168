/*
 * Round-trips the app's models through their JSON forms. A Telemetry session that nests an
 * account, ad placements and version notes is stored with Prefs.putList and read back with
 * Prefs.getList. An AdBundle is read from a Jackson parser, and Alert and Checkpoint are rebuilt
 * from their toJson output. Each assertion checks that one field survives, covering enums, arrays,
 * dates to the millisecond and fields left null. CommonUtils.compareVersions is checked to compare
 * dotted versions part by part as numbers, with missing trailing parts counting as zero.
 */
package app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.model2.Alert;
import app.model2.Checkpoint;
import app.util.CommonUtils;
import app.util.Prefs;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The models' JSON written with toJson and read back the way the app stores and receives it. */
@RunWith(RobolectricTestRunner.class)
public class ModelJsonTest {


    @Test
    public void sessionsStoredInPrefsReadBackWithTheSameValues() {
        Ad ad = new Ad(UUID.randomUUID(), "promo");
        ad.setActionType(ActionType.WEB_LINK);
        ad.setTags(new String[] {"burger", "fries"});
        // The 123 ms in this time makes the end-date check fail if the stored form drops
        // milliseconds.
        ad.setEndDate(new Date(1700000000123L));
        Placement placement = new Placement();
        placement.setAd(ad);
        placement.setAdSize(AdSize.BAND);
        placement.setInteractionType(InteractionType.CLICK);
        placement.setDate(new Date(1700000001000L));
        AppVersion note = new AppVersion();
        note.setDate(new Date(1700000002000L));
        note.setVersion("Walk-kfc");
        Subscription account = new Subscription(UUID.randomUUID(), true);
        account.setEmail("a@b.example");

        Telemetry session = new Telemetry();
        session.setId(UUID.randomUUID());
        session.setNetworkType(NetworkType.WIFI);
        session.setLat(48.8566);
        session.setLon(2.3522);
        session.setCountryCode("FR");
        session.setAccount(account);
        session.setStartTime(new Date(1700000000000L));
        session.setAdLogs(new ArrayList<>(Arrays.asList(placement)));
        session.setEvents(new ArrayList<>(Arrays.asList(note)));
        session.setFlags(3);

        // Stores the list under the "sessions" key and reads it back, with the class argument
        // telling getList which type to build.
        Prefs.putList("sessions", Arrays.asList(session));
        List<Telemetry> read = Prefs.getList("sessions", Telemetry.class);

        assertEquals(1, read.size());
        Telemetry back = read.get(0);
        assertEquals(session.getId(), back.getId());
        assertEquals(NetworkType.WIFI, back.getNetworkType());
        assertEquals(48.8566, back.getLat(), 1e-9);
        assertEquals("FR", back.getCountryCode());
        assertEquals(account.getUuid(), back.getAccount().getUuid());
        assertTrue(back.getAccount().getEnabled());
        assertEquals("a@b.example", back.getAccount().getEmail());
        assertEquals(session.getStartTime(), back.getStartTime());
        // The end time was never set, so it must come back null rather than with some default.
        assertNull(back.getEndTime());
        Placement log = back.getAdLogs().get(0);
        assertEquals(AdSize.BAND, log.getAdSize());
        assertEquals(InteractionType.CLICK, log.getInteractionType());
        assertEquals(ad.getUuid(), log.getAd().getUuid());
        assertEquals(ActionType.WEB_LINK, log.getAd().getActionType());
        assertEquals(Arrays.asList("burger", "fries"), Arrays.asList(log.getAd().getTags()));
        assertEquals(ad.getEndDate(), log.getAd().getEndDate());
        assertEquals("Walk-kfc", back.getEvents().get(0).getVersion());
        assertEquals(3, back.getFlags());
    }

    @Test
    public void serverAdBundleIsReadWithUnknownKeysSkipped() throws Exception {
        UUID device = UUID.randomUUID();
        // Short keys as the bundle arrives: "s" is the status, "d" the device id and "i" the info
        // date range. In an ad, "t" 3 reads as WEB_LINK, "p" as the photo and "tf" as timeframes
        // with name "d" and times "h". "extra" is an unknown key holding nested arrays and
        // objects, which readFrom must skip whole.
        String json = "{\"s\":5,\"d\":\"" + device + "\",\"extra\":{\"x\":[1,{\"y\":2}]},"
                + "\"small_ads\":[{\"i\":\"" + UUID.randomUUID() + "\",\"t\":3,\"p\":\"https://x.example\",\"f\":[\"kfc\"],\"tf\":[{\"d\":\"Mo-Fr\",\"h\":[\"0900-1730\"]}]}],"
                + "\"i\":{\"d\":\"240131\",\"e\":\"240229\"}}";
        JsonParser parser = new JsonFactory().createParser(json);
        // readFrom is handed a parser already on the opening brace.
        parser.nextToken();
        AdBundle bundle = new AdBundle();
        bundle.readFrom(parser);

        assertEquals(5, bundle.getStatus());
        assertEquals(device, bundle.getDeviceId());
        // No "big_ads" key was sent, so big ads stay null rather than an empty list.
        assertNull(bundle.getBigAds());
        Ad ad = bundle.getSmallAds().get(0);
        assertEquals(ActionType.WEB_LINK, ad.getActionType());
        assertEquals("https://x.example", ad.getPhoto());
        assertEquals("Mo-Fr", ad.getTimeframes().get(0).getName());
        assertEquals("0900-1730", ad.getTimeframes().get(0).getTimes()[0]);
        // Formatting the parsed dates with DateRange's own format must give back the exact strings
        // that were sent.
        assertEquals("240131", DateRange.getDateFormat().format(bundle.getInfo().getStartDate()));
        assertEquals("240229", DateRange.getDateFormat().format(bundle.getInfo().getEndDate()));
    }

    @Test
    public void messageLogAndRateCheckpointRoundTrip() throws Exception {
        Alert alert = new Alert();
        alert.setShowCount(2);
        alert.setShowsSinceDismissal(7);
        alert.setDate(new Date(1700000000000L));
        alert.setIds(new ArrayList<>(Arrays.asList(4, 9)));
        // Alert is rebuilt from the string form of its JSON, the way a stored copy would be read.
        Alert readAlert = Alert.fromJson(alert.toJson().toString());
        assertEquals(2, readAlert.getShowCount());
        assertEquals(7, readAlert.getShowsSinceDismissal());
        assertEquals(alert.getDate(), readAlert.getDate());
        assertEquals(Arrays.asList(4, 9), readAlert.getIds());

        Checkpoint checkpoint = new Checkpoint();
        checkpoint.setCount(5);
        checkpoint.setLabel("1.0");
        checkpoint.setModified(new Date(1700000000000L));
        Checkpoint back = Checkpoint.parse(checkpoint.toJson().toString());
        assertEquals(5, back.getCount());
        assertEquals("1.0", back.getLabel());
        assertEquals(checkpoint.getModified(), back.getModified());
        // The creation date was never set and stays null, and parsing a blank string yields null.
        assertNull(back.getCreated());
        assertNull(Checkpoint.parse(" "));
    }

    @Test
    public void versionsCompareNumberByNumber() {
        // Compared as numbers 10 > 9, although "1.10" sorts before "1.9" as text.
        assertTrue(CommonUtils.compareVersions("1.10", "1.9") > 0);
        assertTrue(CommonUtils.compareVersions("1.0", "1.0.1") < 0);
        assertEquals(0, CommonUtils.compareVersions("2.0", "2.0.0"));
    }
}
