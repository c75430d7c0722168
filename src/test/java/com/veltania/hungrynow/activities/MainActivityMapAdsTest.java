/*
 * Checks the ads of the main activity: the sponsor button reveals the band ad, and a tap on a pin
 * shows a popup with its big ad. Each click may open a link and is logged to the ad service. The
 * log is read in click order, band first and big ad second.
 */
package com.veltania.hungrynow.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.veltania.hungrynow.R;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainActivityMapAdsTest {

    @Test
    public void theSponsorTabShowsABandAdAndAPopupItsBigAdAndTheClicksReachTheAdService() throws Exception {
        // The click log must hold exactly this test's two entries later, so the server is started
        // and reset before the activity starts.
        StandInServer.start();
        StandInServer.reset();
        MainActivity activity = AppHost.start(48.8570, 2.3500);

        View band = activity.findViewById(R.id.bandAdWidget);
        // The band stays invisible until the sponsor button's background is clicked.
        assertEquals(View.INVISIBLE, band.getVisibility());
        activity.findViewById(R.id.sponsorButton).findViewById(R.id.sideButtonBackground).performClick();
        AppHost.run(1000);
        assertEquals(View.VISIBLE, band.getVisibility());
        ((ViewGroup) band).getChildAt(0).performClick();
        // This may be null, because which band ad is shown decides whether a link opens; the check
        // below covers both cases.
        Intent bandLink = shadowOf(activity).getNextStartedActivity();

        // The popup of a McDonald's pin shows the big ad made for that brand.
        GoogleMap map = AppHost.map(activity);
        // The pin's screen point comes from the map projection, so the tap hits the marker
        // whatever the camera framing.
        Point pin = map.getProjection().toScreenLocation(new LatLng(48.85715, 2.3530));
        AppHost.tap(activity.findViewById(R.id.mapView), pin.x, pin.y);
        AppHost.run(1000);
        ViewGroup big = (ViewGroup) activity.findViewById(R.id.adWidget);
        assertEquals(View.VISIBLE, big.getVisibility());
        big.getChildAt(0).performClick();
        assertEquals("https://www.example.com/hungrynow/menu", shadowOf(activity).getNextStartedActivity().getDataString());

        // The clicks are logged without blocking, so the test waits until both entries exist
        // before reading them.
        Screens.waitFor(() -> StandInServer.adClickLogs().size() == 2);
        List<String> clicks = StandInServer.adClickLogs();
        JSONObject bandClick = new JSONObject(clicks.get(0));
        // Field f tells the clicks apart (4 for the band, 2 for the big ad), and a.i names the ad
        // that was clicked.
        assertEquals(4, bandClick.getInt("f"));
        // Of the two band ads, the web link opens and the other kind does nothing here.
        assertEquals("244caf9c-4dab-4481-b253-edc618187993".equals(bandClick.getJSONObject("a").getString("i"))
                ? "https://www.example.com/hungrynow/paris" : null, bandLink == null ? null : bandLink.getDataString());
        JSONObject bigClick = new JSONObject(clicks.get(1));
        assertEquals(2, bigClick.getInt("f"));
        // The big ad's id must be the one tied to the tapped pin.
        assertEquals("79cb9e86-830c-41c2-8dcc-69292f45e678", bigClick.getJSONObject("a").getString("i"));
    }
}
