/*
 * Checks that leaving the map while the service fails does not hold up the exit, and that the
 * session is kept and sent again. The number of sessions received and of service requests of kind
 * 100 are read before the failure is set. Later counts are compared against those readings.
 */
package com.veltania.hungrynow.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainActivityExitOfflineTest {

    @Test
    public void leavingWhileTheAdServiceFailsEndsAfterASecondAndTheSessionIsSentAgainLater() throws Exception {
        StandInServer.start();
        StandInServer.reset();
        MainActivity activity = AppHost.start(48.8570, 2.3500);
        // Past the uploads the start scheduled (the last one 10 s after the first fix).
        AppHost.run(10000);
        int received = StandInServer.sessions().size();
        // Counted before the failure is set, so exactly one more request shows that the exit's
        // upload was tried.
        int uploads = StandInServer.serviceRequests(100);
        StandInServer.failWith(StandInServer.ADSERVICE + "/Service.ashx#100", 500);

        // The app does not wait for an answer longer than a second.
        activity.onBackPressed();
        Screens.waitFor(() -> StandInServer.serviceRequests(100) == uploads + 1);
        AppHost.run(1000);
        assertTrue(activity.isFinishing());
        assertEquals(received, StandInServer.sessions().size());

        // Kept, and sent again (20 s after the failure) once the service answers.
        StandInServer.clearFailures();
        // Runs up to 25 s in one-second steps and stops as soon as a new session arrives; the 20 s
        // resend fits within that limit.
        for (int i = 0; i < 25 && StandInServer.sessions().size() == received; i++) {
            AppHost.run(1000);
        }
        List<String> sessions = StandInServer.sessions();
        JSONObject closed = new JSONObject(sessions.get(sessions.size() - 1));
        // The resent session carries the same "i" as the first session received, and it now has an
        // "e" field.
        assertEquals(new JSONObject(sessions.get(0)).getString("i"), closed.getString("i"));
        assertTrue(closed.has("e"));
    }
}
