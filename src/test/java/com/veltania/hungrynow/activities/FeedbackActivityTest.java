/*
 * Checks the feedback screen's send path. setUp starts the app, opens the screen and fills in the
 * message, so each test sets only the email field. With a valid address, the wait view covers the
 * form, the message reaches StandInServer, and a thanks message is shown. If the server fails, the
 * network message is shown instead and the screen stays open.
 */
package com.veltania.hungrynow.activities;

import static com.veltania.hungrynow.activities.Screens.click;
import static com.veltania.hungrynow.activities.Screens.find;
import static com.veltania.hungrynow.activities.Screens.message;
import static com.veltania.hungrynow.activities.Screens.open;
import static com.veltania.hungrynow.activities.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import app.places.Ids;

import com.veltania.core.views.WaitView;
import com.veltania.core.widgets.EditWidget;
import com.veltania.hungrynow.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

    private FeedbackActivity feedback;
    private EditWidget email;

    @Before
    public void setUp() {
        Screens.startApp();
        feedback = open(FeedbackActivity.class);
        email = feedback.findViewById(R.id.emailWidget);
        ((EditWidget) feedback.findViewById(R.id.messageWidget)).setText("The KFC on Sebastopol has moved.");
    }

    /**
     * Reads the title from the message view through the shared id Ids.title.
     */
    private String messageTitle() {
        return ((TextView) message(feedback).findViewById(Ids.title)).getText().toString();
    }

    @Test
    public void aMessageWithAValidAddressIsSentAndThanked() {
        // An empty or malformed address is refused where it is typed, and nothing is sent.
        click(feedback, R.id.sendButton);
        assertNotNull(email.getError());
        email.setText("someone@");
        click(feedback, R.id.sendButton);
        assertNotNull(email.getError());
        assertTrue(email.hasFocus());
        // The wait view must not show while the address is being refused.
        assertFalse(find(feedback.getWindow().getDecorView(), WaitView.class).getVisibility() == View.VISIBLE);

        email.setText("someone@example.org");
        // A plain performClick leaves the send running, so the wait view can be checked before the
        // reply arrives.
        feedback.findViewById(R.id.sendButton).performClick();
        // The wait view covers the form while the message travels.
        assertEquals(View.VISIBLE, find(feedback.getWindow().getDecorView(), WaitView.class).getVisibility());
        waitFor(() -> message(feedback).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, find(feedback.getWindow().getDecorView(), WaitView.class).getVisibility());
        // Titles are shown in upper case, so the string resource is upper-cased before the
        // comparison.
        assertEquals(feedback.getString(R.string.thankYou).toUpperCase(), messageTitle());
        assertEquals(1, StandInServer.feedback().size());
        String sent = StandInServer.feedback().get(0);
        // The sent body is passed as the assertion message, so a failure shows what actually
        // arrived.
        assertTrue(sent, sent.contains("someone@example.org") && sent.contains("The KFC on Sebastopol has moved."));

        // Closing the thanks leaves the screen.
        Screens.dismiss(feedback);
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void aFailedSendShowsTheNetworkMessageAndStays() {
        // The send's request to the service is made to fail with 503 before a valid address is
        // typed and sent.
        StandInServer.failWith(StandInServer.ADSERVICE + "/Service.ashx#101", 503);
        email.setText("someone@example.org");
        click(feedback, R.id.sendButton);
        waitFor(() -> message(feedback).getVisibility() == View.VISIBLE);
        assertEquals(feedback.getString(R.string.networkUnavailableTitle).toUpperCase(), messageTitle());
        Screens.dismiss(feedback);
        // Unlike the thanks, closing the network message leaves the form open.
        assertFalse(feedback.isFinishing());
    }
}
