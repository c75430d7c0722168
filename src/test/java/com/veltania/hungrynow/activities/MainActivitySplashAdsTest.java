/*
 * Runs the app twice to follow ads from the splash to the next start. The first launch shows the
 * splash ad with no small ad yet, and tapping it opens its link. After a fix, a session and back,
 * the second launch shows a small ad whose tap opens a web link or a store page. Both taps must
 * then arrive at StandInServer as click logs, in the order they were made.
 */
package com.veltania.hungrynow.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.veltania.hungrynow.R;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainActivitySplashAdsTest {

    @Test
    public void theSplashShowsItsAdThenACachedSmallAdAndTheClicksReachTheAdService() throws Exception {
        StandInServer.start();
        StandInServer.reset();
        Activity first = AppHost.launch();
        View splashAd = first.findViewById(R.id.splashAd);
        Screens.waitFor(() -> splashAd.getVisibility() == View.VISIBLE);
        // No small ad is cached before the first session has brought them.
        assertEquals(View.GONE, first.findViewById(R.id.smallAd).getVisibility());
        ((ViewGroup) splashAd).getChildAt(0).performClick();
        assertEquals("https://www.example.com/hungrynow/welcome", shadowOf(first).getNextStartedActivity().getDataString());
        // The fix and six seconds of app time let the first session run before back closes it.
        AppHost.fix(48.8570, 2.3500);
        AppHost.run(6000);
        first.onBackPressed();
        AppHost.run(1000);

        // The next start shows one of the two small ads; a tap opens its web link or its app's store page.
        Activity second = AppHost.launch();
        ViewGroup smallAd = (ViewGroup) second.findViewById(R.id.smallAd);
        assertEquals(View.VISIBLE, smallAd.getVisibility());
        smallAd.getChildAt(1).performClick();
        String opened = shadowOf(second).getNextStartedActivity().getDataString();
        // The click logs arrive outside the main thread, so waitFor keeps idling and sleeping
        // until both are recorded.
        Screens.waitFor(() -> StandInServer.adClickLogs().size() == 2);

        List<String> clicks = StandInServer.adClickLogs();
        JSONObject splash = new JSONObject(clicks.get(0));
        // The f value tells the two clicks apart: 3 for the splash click, 1 for the small-ad
        // click.
        assertEquals(3, splash.getInt("f"));
        assertEquals("e3eff9c0-cf44-4d3f-89e7-d15f17362f25", splash.getJSONObject("a").getString("i"));
        JSONObject small = new JSONObject(clicks.get(1));
        assertEquals(1, small.getInt("f"));
        // Either small ad may be shown, so the expected link is looked up by the ad id in the
        // click log and compared with what the tap opened.
        assertEquals(Map.of("db5b5fab-8f4d-4e27-9da1-494c73cf256d", "https://www.example.com/hungrynow/offers",
                "73ab4876-7734-47c1-87fd-e805ec99108d", "market://details?id=com.example.gasnow")
                .get(small.getJSONObject("a").getString("i")), opened);
    }
}
