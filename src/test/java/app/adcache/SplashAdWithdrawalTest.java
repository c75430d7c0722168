/*
 * Simulates a splash ad cached by an earlier start and since withdrawn by the ad service. The
 * first loadSplashAd call still hands the cached image to the listener once, then clears the
 * splash ad in Settings. A second call gets the splash the service now offers, shows it and caches
 * it. Both loads finish asynchronously, so waitFor pumps the main looper until Settings reaches
 * the expected state. StandInServer is started and reset, and AnalyticsManager is started on a
 * LocationActivity, before any load.
 */
package app.adcache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.analytics.AnalyticsManager;
import app.analytics.Settings;
import app.location.LocationActivity;
import app.model.AdSize;
import app.model.Ad;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SplashAdWithdrawalTest {

    /**
     * Polls up to 1000 times, idling the main looper and sleeping 10 ms each round, so that
     * callbacks posted back from background threads get run. After about 10 seconds it gives up,
     * and the final assert fails.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void aWithdrawnSplashIsShownOnceMoreFromTheCacheThenReplacedByTheCurrentOne() throws Exception {
        StandInServer.start();
        StandInServer.reset();
        LocationActivity host = Robolectric.buildActivity(LocationActivity.class).setup().get();
        AnalyticsManager.getInstance().start(host, UUID.randomUUID(), false);
        // Stored by an earlier start; the ad service has withdrawn it since.
        Ad withdrawn = new Ad(UUID.fromString("986e86cb-0ab8-4b67-a26b-7f62b1852f27"), null);
        AdCacheManager.saveAd(withdrawn, AdSize.SPLASH, new ByteArrayInputStream(new byte[] {1, 2, 3}));
        // Registering the withdrawn ad as the current splash is what lets the first load show it
        // from the cache.
        Settings.setSplashAd(withdrawn);
        final List<UUID> shown = new ArrayList<>();
        AdCacheManager.SplashListener listener = new AdCacheManager.SplashListener() {
            @Override
            public void onSplashAd(Ad place, java.io.InputStream stream) {
                shown.add(place.getUuid());
            }
        };

        AdCacheManager.loadSplashAd(listener);
        // The splash ad in Settings turning null shows that the first load has finished and has
        // dropped the withdrawn ad.
        waitFor(() -> Settings.getSplashAd() == null);
        assertEquals(List.of(withdrawn.getUuid()), shown);

        // The next start asks for a splash afresh and keeps the one the service picks.
        AdCacheManager.loadSplashAd(listener);
        waitFor(() -> Settings.getSplashAd() != null);
        // The UUID the test expects the service to offer as the current splash.
        UUID current = UUID.fromString("e3eff9c0-cf44-4d3f-89e7-d15f17362f25");
        assertEquals(current, Settings.getSplashAd().getUuid());
        assertEquals(List.of(withdrawn.getUuid(), current), shown);
        // The new splash must also have been saved to the cache, not only shown.
        assertTrue(AdCacheManager.isCached(Settings.getSplashAd(), AdSize.SPLASH));
    }
}
