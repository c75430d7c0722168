/*
 * Drives SplashScreenView while StandInServer serves its ad. The listener records each callback as
 * a string and calls startAnimations from onReady. The ad image is tapped once before and once
 * after the ad container turns visible, and only the second tap should count. Five seconds of
 * looper time then let the animations run through to the finish callback.
 */
package com.veltania.core.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import app.analytics.AnalyticsManager;
import app.location.LocationActivity;
import app.model.Ad;

import com.veltania.hungrynow.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenViewTest {

    @Test
    public void showsItsAdRunsItsAnimationsAndReportsReadyAndFinished() throws Exception {
        StandInServer.start();
        LocationActivity activity = Robolectric.buildActivity(LocationActivity.class).setup().get();
        AnalyticsManager.getInstance().start(activity, UUID.randomUUID(), false);
        final SplashScreenView splash = (SplashScreenView) View.inflate(activity, R.layout.splash_screen_view, null);
        activity.setContentView(splash);
        final List<String> events = new ArrayList<>();
        splash.setup(new SplashScreenView.SplashListener() {
            @Override
            public void onReady() {
                events.add("ready");
                // Animations are started from inside onReady, after the view reports it is ready.
                splash.startAnimations();
            }

            @Override
            public void onClick() {
                events.add("click");
            }

            @Override
            public void onFinish() {
                events.add("finish");
            }

            @Override
            public void onAdClick(Ad ad) {
                events.add("ad " + ad.getUuid());
            }
        });
        // Tapped before the ad has come: nothing happens.
        View adImage = ((ViewGroup) splash.findViewById(R.id.splashAd)).getChildAt(0);
        // This early tap happens before anything has been pumped, so it must add no event.
        adImage.performClick();

        // Polls up to 500 times, about 5 seconds, for the splashAd container to turn visible,
        // which is taken as the ad having arrived.
        for (int i = 0; i < 500 && splash.findViewById(R.id.splashAd).getVisibility() != View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        adImage.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        // onClick is never expected here, and the ad event carries the served ad's UUID between
        // ready and finish.
        assertEquals(List.of("ready", "ad e3eff9c0-cf44-4d3f-89e7-d15f17362f25", "finish"), events);
        // The logo is expected to be left pressed once the animations finish.
        assertTrue(splash.findViewById(R.id.logo).isPressed());
    }
}
