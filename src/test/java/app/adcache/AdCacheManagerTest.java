/*
 * Checks that images saved through AdCacheManager can be found by ad and size, listed among the
 * small ads registered in Settings, and read back byte for byte. It also checks that
 * CacheStore.evictExpired drops the image of an ad whose end date has passed and keeps one with no
 * end date. Eviction is triggered by hand, so the ended ad still counts as cached until that call.
 */
package app.adcache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import app.analytics.Settings;
import app.model.AdSize;
import app.model.Ad;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdCacheManagerTest {


    /**
     * Each call gets a fresh random UUID, so every ad built here is distinct; a null end means the
     * ad has no end date.
     */
    private static Ad ad(Date end) {
        Ad place = new Ad(UUID.randomUUID(), "promo");
        place.setEndDate(end);
        return place;
    }

    @Test
    public void aCachedImageIsFoundUntilItsAdEnds() throws Exception {
        byte[] image = {1, 2, 3, 4};
        Ad running = ad(null);
        // Ended one minute (60000 ms) ago, so it qualifies for eviction but stays cached until
        // evictExpired runs.
        Ad ended = ad(new Date(System.currentTimeMillis() - 60000));
        AdCacheManager.saveAd(running, AdSize.SMALL, new ByteArrayInputStream(image));
        AdCacheManager.saveAd(ended, AdSize.SMALL, new ByteArrayInputStream(image));
        Ad notCached = ad(null);
        // notCached is registered but has no saved image, so getSmallCachedAds is expected to
        // count 2 of the 3 ads.
        Settings.setSmallAds(Arrays.asList(running, ended, notCached));

        assertTrue(AdCacheManager.isCached(running, AdSize.SMALL));
        assertFalse(AdCacheManager.isCached(running, AdSize.BIG));
        assertEquals(2, AdCacheManager.getSmallCachedAds().length);
        InputStream stream = AdCacheManager.getCachedStream(running, AdSize.SMALL);
        // The 8-byte buffer is larger than the 4 saved bytes, so a read that returns 4 shows the
        // stream holds exactly the saved image.
        byte[] read = new byte[8];
        assertEquals(4, stream.read(read));
        stream.close();
        assertArrayEquals(image, Arrays.copyOf(read, 4));

        CacheStore.evictExpired();

        assertFalse(AdCacheManager.isCached(ended, AdSize.SMALL));
        assertNull(AdCacheManager.getCachedStream(ended, AdSize.SMALL));
        Ad[] left = AdCacheManager.getSmallCachedAds();
        assertEquals(1, left.length);
        assertEquals(running.getUuid(), left[0].getUuid());
    }
}
