/*
 * Checks which error title the map screen shows when the app's own search service fails. A server
 * error answer gives one title, and an unreachable service on a later refresh gives another. Both
 * checks read the title through shownError, which looks for the first MessageView under the map
 * layout.
 */
package com.veltania.hungrynow.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veltania.core.views.MessageView;
import com.veltania.hungrynow.R;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainActivityServiceErrorTest {

    /** The title of the error message shown on the map, or null. */
    private static String shownError(MainActivity activity) {
        MessageView error = Screens.find(activity.findViewById(R.id.mapLayout), MessageView.class);
        // Null covers two cases: no MessageView at all, or one that is no longer visible after
        // closing. The title is lower-cased with Locale.ROOT so the comparison does not depend on
        // the device locale.
        return error == null || error.getVisibility() != View.VISIBLE ? null
                : ((TextView) error.findViewById(R.id.title)).getText().toString().toLowerCase(Locale.ROOT);
    }

    @Test
    public void theOwnServiceFailingShowsTheServerErrorAndUnreachableTheNetworkError() throws Exception {
        StandInServer.start();
        StandInServer.reset();
        StandInServer.failWith(StandInServer.PROVIDER + "/Service.ashx#2", 500);
        MainActivity activity = AppHost.start(48.8570, 2.3500);
        assertEquals("server unavailable", shownError(activity));

        // Closed, then searched again from the refresh button while the service cannot be reached.
        StandInServer.unreachable(StandInServer.PROVIDER + "/Service.ashx#2");
        ViewGroup mapLayout = (ViewGroup) activity.findViewById(R.id.mapLayout);
        Screens.find(mapLayout, MessageView.class).findViewById(R.id.closeButton).performClick();
        // A second of app time after the close, so the message is hidden before the refresh is
        // tapped and the null check can hold.
        AppHost.run(1000);
        assertNull(shownError(activity));
        activity.findViewById(R.id.refreshButton).performClick();
        // Three seconds of app time let the refreshed search reach the unreachable service and
        // show its error.
        AppHost.run(3000);

        assertEquals("no network", shownError(activity));
    }
}
