/*
 * Walks a removal report from the map popup through MarkerCommentActivity. The form refuses an
 * empty comment, and a failing service shows the network title and leaves the place unchanged. A
 * later successful submit sends the comment with a DELETED pin, gives the place the reported id
 * with only the PENDING flag, and clears EditSession. Closing the thanks message must lead back to
 * MainActivity.
 */
package com.veltania.hungrynow.activities;

import static com.veltania.hungrynow.activities.Screens.follow;
import static com.veltania.hungrynow.activities.Screens.message;
import static com.veltania.hungrynow.activities.Screens.runUntil;
import static com.veltania.hungrynow.activities.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import app.model2.EditSession;
import app.model2.PlaceFlag;
import app.places.Ids;

import com.veltania.hungrynow.R;
import com.veltania.hungrynow.place.Venue;

import java.util.EnumSet;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ReportPlaceTest {

    @Test
    public void reportingAPlaceSendsItsRemovalAndMarksItPending() throws Exception {
        StandInServer.start();
        StandInServer.reset();
        // Next to the KFC that only Google and OpenStreetMap know (stubs/servers/data/places.json).
        ActivityController<MainActivity> main = Screens.startMain(48.8533, 2.3385);
        Screens.openPopup(main.get(), 48.853, 2.338).findViewById(R.id.removeButton).performClick();
        AppHost.run(1000);
        MarkerCommentActivity comment = follow(main, MarkerCommentActivity.class).get();
        View form = comment.getWindow().getDecorView();
        Venue place = (Venue) EditSession.getInstance().getOriginal();
        // The place starts without a uuid, so the id compared further down must come from the
        // report.
        assertNull(place.getUuid());
        assertEquals("81 Boulevard Saint-Germain, Paris", text(form, R.id.addressText));

        // A report needs a comment.
        comment.findViewById(R.id.submitButton).performClick();
        // An empty comment sets an error on the field.
        assertNotNull(((TextView) comment.findViewById(R.id.commentWidget)).getError());
        ((TextView) comment.findViewById(R.id.commentWidget)).setText("Closed for good");

        // With the service down the report waits and the place stays as it was.
        StandInServer.failWith(StandInServer.PROVIDER + "/Service.ashx#102", 503);
        comment.findViewById(R.id.submitButton).performClick();
        runUntil(() -> message(comment).getVisibility() == View.VISIBLE);
        // Compared with the string resource upper-cased, which is how the message title is
        // expected to read.
        assertEquals(comment.getString(R.string.networkUnavailableTitle).toUpperCase(), text(message(comment), Ids.title));
        // No flags yet: the failed send has not marked the place.
        assertTrue(place.getStates().isEmpty());
        Screens.dismiss(comment);

        // With the failures cleared, the same form is submitted again. The comment typed earlier
        // is still in the field.
        StandInServer.clearFailures();
        comment.findViewById(R.id.submitButton).performClick();
        runUntil(() -> StandInServer.pinReports().size() == 1);
        AppHost.run(1000);
        // Index 0, so the failed attempt left no pin report behind.
        JSONObject pin = new JSONObject(StandInServer.pinReports().get(0));
        assertEquals("Closed for good", pin.getString("comment"));
        JSONObject reported = pin.getJSONObject("push_pin");
        assertEquals(PlaceFlag.DELETED.getValue(), reported.getInt("as"));
        // The place keeps the id it was reported under, pending the votes.
        assertEquals(reported.getString("i"), place.getUuid().toString());
        assertEquals(EnumSet.of(PlaceFlag.PENDING), place.getStates());
        // EditSession is cleared once the report is accepted.
        assertNull(EditSession.getInstance());

        // The thanks closes the screen and leads back to the map.
        Screens.dismiss(comment);
        // nextScreen reads the intent started last, which is the screen the thanks led to.
        assertEquals(MainActivity.class.getName(), Screens.nextScreen(comment));
    }
}
