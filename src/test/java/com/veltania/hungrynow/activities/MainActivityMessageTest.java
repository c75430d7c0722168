/*
 * Checks that the message from the server's configuration shows as a banner over the content, and
 * that the kind-2 places search waits until the banner is closed and then runs once.
 */
package com.veltania.hungrynow.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veltania.core.views.MessageNotificationView;
import com.veltania.hungrynow.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainActivityMessageTest {

    @Test
    public void theServersMessageIsShownOnTheMapAndTheSearchWaitsUntilItIsClosed() throws Exception {
        StandInServer.start();
        StandInServer.reset();
        // Launched without a preset fix; the fix is delivered right after, and six seconds let the
        // configuration load and the banner appear.
        Activity activity = AppHost.launch();
        AppHost.fix(48.8570, 2.3500);
        AppHost.run(6000);

        // The stand-in configuration's message for users without a subscription, in English.
        ViewGroup content = (ViewGroup) activity.findViewById(R.id.contentLayout);
        MessageNotificationView banner = Screens.find(content, MessageNotificationView.class);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("Welcome to HungryNow", ((TextView) banner.findViewById(R.id.title)).getText().toString());
        assertEquals("Tap a pin to see the opening hours and the way there.",
                ((TextView) banner.findViewById(R.id.body)).getText().toString());
        // No search while the banner is up, even though a fix exists, shows the search is held by
        // the banner.
        assertEquals(0, StandInServer.serviceRequests(2));   // the search waits for it

        banner.findViewById(R.id.closeButton).performClick();
        AppHost.run(3000);

        // Closing removes the banner from the hierarchy rather than hiding it, and exactly one
        // search follows.
        assertNull(Screens.find(content, MessageNotificationView.class));
        assertEquals(1, StandInServer.serviceRequests(2));
    }
}
