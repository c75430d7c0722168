/*
 * Exercises the ad widgets inside a Robolectric LocationActivity. The first test shows that a band
 * widget and a big widget with nothing cached swallow taps on their first child without calling
 * the click listener. The second saves a rendered PNG through AdCacheManager and checks that a
 * band widget built with the three-argument constructor shows it. Both tests share
 * AdCacheManager's static band list, so the second empties it when it ends.
 */
package com.veltania.adnow.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import app.adcache.AdCacheManager;
import app.analytics.AnalyticsManager;
import app.location.LocationActivity;
import app.model.AdSize;
import app.model.Ad;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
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
        // AnalyticsManager is started on the activity before any widget is built, in both tests.
        AnalyticsManager.getInstance().start(activity, UUID.randomUUID(), false);
        AttributeSet attrs = Robolectric.buildAttributeSet().build();
        BandAdWidget band = new BandAdWidget(activity, attrs);
        // Nothing cached: the band and the big ad stay without an ad.
        band.updateAd(true, 0);
        BigAdWidget big = new BigAdWidget(activity, attrs);
        big.loadAd("McDonalds");
        final List<Ad> clicks = new ArrayList<>();
        AdWidget.OnAdClickListener listener = new AdWidget.OnAdClickListener() {
            @Override
            public void onAdClick(Ad ad) {
                clicks.add(ad);
            }
        };
        // The same listener goes on both widgets, and the tap lands on child 0 of each.
        for (AdWidget widget : new AdWidget[] {band, big}) {
            widget.setOnAdClickListener(listener);
            widget.getChildAt(0).performClick();
        }
        // Draining the main looper lets any posted click handling run before the count is checked,
        // so a deferred callback would still be counted.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, clicks.size());
    }

    @Test
    public void aBandBuiltWithAStyleShowsItsAd() {
        LocationActivity activity = Robolectric.buildActivity(LocationActivity.class).setup().get();
        AnalyticsManager.getInstance().start(activity, UUID.randomUUID(), false);
        Ad ad = new Ad(UUID.randomUUID(), "promo");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 64 by 10 bitmap compressed to PNG gives AdCacheManager real image bytes to store
        // under AdSize.BAND.
        Bitmap.createBitmap(64, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        AdCacheManager.saveAd(ad, AdSize.BAND, new ByteArrayInputStream(png.toByteArray()));
        AdCacheManager.cacheBandAds(List.of(ad));
        // Idling lets any work posted by saveAd and cacheBandAds finish before the widget reads
        // the cache.
        shadowOf(Looper.getMainLooper()).idle();

        // The trailing 0 picks the constructor that also takes a style argument.
        BandAdWidget band = new BandAdWidget(activity, Robolectric.buildAttributeSet().build(), 0);
        band.updateAd(true, 0);
        assertNotNull(((ImageView) band.getChildAt(0)).getDrawable());
        // The other test expects no ad.
        AdCacheManager.getBandAds().clear();
    }
}
