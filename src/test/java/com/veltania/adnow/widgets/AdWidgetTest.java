package com.veltania.adnow.widgets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.AttributeSet;

import app.analytics.AnalyticsManager;
import app.location.LocationActivity;
import app.model.Place;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdWidgetTest {

    @Test
    public void tapsWhileNoAdIsShownAreIgnored() {
        LocationActivity activity = Robolectric.buildActivity(LocationActivity.class).setup().get();
        AnalyticsManager.getInstance().start(activity, UUID.randomUUID(), false);
        AttributeSet attrs = Robolectric.buildAttributeSet().build();
        BandAdWidget band = new BandAdWidget(activity, attrs);
        // Nothing cached: the band and the big ad stay without an ad.
        band.updateAd(true, 0);
        BigAdWidget big = new BigAdWidget(activity, attrs);
        big.loadAd("McDonalds");
        final List<Place> clicks = new ArrayList<>();
        AdWidget.OnAdClickListener listener = new AdWidget.OnAdClickListener() {
            @Override
            public void onAdClick(Place ad) {
                clicks.add(ad);
            }
        };
        for (AdWidget widget : new AdWidget[] {band, big}) {
            widget.setOnAdClickListener(listener);
            widget.getChildAt(0).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, clicks.size());
    }
}
