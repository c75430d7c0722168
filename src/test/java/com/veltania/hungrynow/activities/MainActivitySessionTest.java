/*
 * Follows the analytics session through the map screen's life. Uploads begin after start with the
 * first fix, and pressing back sends exactly one more upload that closes the same session before
 * the activity finishes. A long version name must not stop uploads. AnalyticsManager.terminate
 * must call its callback once, even when the last upload outlasts its timeout. StandInServer keeps
 * the uploaded bodies, which the tests parse as JSON.
 */
package com.veltania.hungrynow.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.analytics.AnalyticsManager;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainActivitySessionTest {

    @Test
    public void theSessionIsUploadedOnStartAndClosedOnExit() throws Exception {
        StandInServer.start();
        StandInServer.reset();
        MainActivity activity = AppHost.start(48.8570, 2.3500);
        // Past the uploads the start scheduled (the last one 10 s after the first fix).
        AppHost.run(10000);

        // Uploaded once ready: started, with the device and the first fix, asking for the ads.
        int uploads = StandInServer.serviceRequests(100);
        // Only a lower bound, since how many uploads have started by then can vary. The count
        // itself is the baseline for the exit check below.
        assertTrue(uploads >= 1);
        List<String> sessions = StandInServer.sessions();
        JSONObject first = new JSONObject(sessions.get(0));
        assertTrue(first.has("s") && first.has("d"));
        boolean located = false;
        for (String session : sessions) {
            // Any record may carry the fix, not only the first. The exact double comparison holds
            // because 48.8570 and 48.857 are the same value.
            located |= new JSONObject(session).optDouble("lat") == 48.857;
        }
        assertTrue(located);
        assertTrue(new JSONObject(StandInServer.sessionUploads().get(0)).getBoolean("needSmall"));

        // Back ends it: the app finishes once the ad service has the end time (the clock stands
        // still, so the one-second fallback cannot be what finishes it).
        activity.onBackPressed();
        Screens.waitFor(() -> activity.isFinishing());
        // Exactly one request more, so back sends a single closing upload.
        assertEquals(uploads + 1, StandInServer.serviceRequests(100));
        sessions = StandInServer.sessions();
        JSONObject last = new JSONObject(sessions.get(sessions.size() - 1));
        // The same i in the first and the last record ties the closing upload to the session that
        // was started.
        assertEquals(first.getString("i"), last.getString("i"));
        assertTrue(last.has("e"));
    }

    @Test
    public void aLongAppVersionStillLetsTheSessionUpload() throws Exception {
        StandInServer.start();
        StandInServer.reset();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.veltania.hungrynow").versionName = "1.0.20261215 beta (arm64-v8a)";
        AppHost.start(48.8570, 2.3500);
        AppHost.run(10000);
        assertTrue(StandInServer.serviceRequests(100) >= 1);
    }

    @Test
    public void theExitCallbackRunsOnceWhenTheLastUploadOutlastsItsTimeout() throws Exception {
        StandInServer.start();
        StandInServer.reset();
        AppHost.start(48.8570, 2.3500);
        AppHost.run(10000);
        int uploads = StandInServer.serviceRequests(100);
        // The ad service answer is held for 1000 ms, ten times the 100 ms timeout given to
        // terminate.
        StandInServer.delay(StandInServer.ADSERVICE, 1000);
        int[] calls = {0};
        AnalyticsManager.getInstance().terminate(() -> calls[0]++, 100);
        // 200 ms of main-looper time is past the 100 ms timeout, so the callback has run from the
        // timeout alone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1, calls[0]);

        // The upload ends after the timeout; its completion does not call back a second time.
        AppHost.run(2000);
        assertEquals(uploads + 1, StandInServer.serviceRequests(100));
        // Still one after the delayed upload has completed.
        assertEquals(1, calls[0]);
    }
}
