/*
 * Checks voting on removals that others have reported. Two places are first marked deleted under a
 * second account. The map user then opens each place's popup and answers its warning message, no
 * for one and yes for the other. Each answer must reach StandInServer as a pin report with the
 * matching place id and state.
 */
package com.veltania.hungrynow.activities;

import static com.veltania.hungrynow.activities.Screens.message;
import static com.veltania.hungrynow.activities.Screens.runUntil;
import static com.veltania.hungrynow.activities.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;

import app.analytics.Settings;
import app.model.Subscription;
import app.model2.PlaceFlag;
import app.model2.PushPin;
import app.places.Ids;

import com.veltania.hungrynow.R;
import com.veltania.hungrynow.network.JsonPostTask;
import com.veltania.hungrynow.place.Venue;

import java.util.EnumSet;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PinVoteTest {

    // Two places of the own service near the position (stubs/servers/data/places.json).
    private static final String MC_DONALDS = "6513270e-269e-4d37-b2a7-4de452e6b438";
    private static final String KFC = "8f6d0558-4ef8-4a38-9227-66581e27a1c0";

    /** Another user of the app, on another phone, reports the place removed. */
    private static void removedByAnotherUser(String uuid) {
        // The current account is kept so the report can go out under a new random uuid. The
        // original is restored afterwards, so the later vote comes from a different user.
        Subscription me = Settings.getAccount();
        Subscription other = new Subscription();
        other.setUuid(UUID.randomUUID());
        Settings.setAccount(other);
        Venue place = new Venue();
        place.setUuid(UUID.fromString(uuid));
        place.setStates(EnumSet.of(PlaceFlag.DELETED));
        // The pin gets its own random id. The place carries the given uuid and only the DELETED
        // flag.
        PushPin pin = new PushPin(null);
        pin.setId(UUID.randomUUID());
        pin.setPlace(place);
        final boolean[] sent = {false};
        new JsonPostTask() {
            @Override
            protected void onPostExecute(Void result) {
                // Runs on the main looper after the post, so waitFor's idling is what lets sent
                // become true.
                assertNull(getError());
                sent[0] = true;
            }
        }.execute(pin);
        Screens.waitFor(() -> sent[0]);
        Settings.setAccount(me);
    }

    private static JSONObject lastVote() throws Exception {
        // The newest pin report is the vote just sent. In its push_pin object, i holds the place
        // id and as holds the flag value.
        return new JSONObject(StandInServer.pinReports().get(StandInServer.pinReports().size() - 1)).getJSONObject("push_pin");
    }

    @Test
    public void confirmingOrRejectingAnotherUsersReportSendsTheVote() throws Exception {
        StandInServer.start();
        StandInServer.reset();
        removedByAnotherUser(MC_DONALDS);
        removedByAnotherUser(KFC);
        MainActivity main = Screens.startMain().get();

        // The removal of the KFC is rejected.
        Screens.openPopup(main, 48.861, 2.3495).findViewById(R.id.warningLayout).performClick();
        AppHost.run(1000);
        assertEquals(main.getString(R.string.locationRemovedByUser).toUpperCase(), text(message(main), Ids.body));
        Screens.answer(message(main), false);
        // Three reports: the two removals posted above and this vote.
        runUntil(() -> StandInServer.pinReports().size() == 3);
        assertEquals(KFC, lastVote().getString("i"));
        assertEquals(PlaceFlag.INVALIDATED.getValue(), lastVote().getInt("as"));
        // A message shows again after the vote. It is closed before the second popup is opened.
        runUntil(() -> message(main).getVisibility() == View.VISIBLE);
        Screens.dismiss(main);

        // The removal of the McDonald's is confirmed.
        Screens.openPopup(main, 48.85715, 2.353).findViewById(R.id.warningLayout).performClick();
        AppHost.run(1000);
        Screens.answer(message(main), true);
        // Four reports: the second vote added.
        runUntil(() -> StandInServer.pinReports().size() == 4);
        assertEquals(MC_DONALDS, lastVote().getString("i"));
        assertEquals(PlaceFlag.VALIDATED.getValue(), lastVote().getInt("as"));
    }
}
