/*
 * Downloads ad resources into the on-disk cache kept by CacheStore and serves them back as
 * streams, with every lookup going through one key built from the ad UUID, size and link.
 * downloadAd and saveAd write a resource and record an expiry in the catalog, while isCached and
 * getCachedStream read through the same key. The cacheBandAdsFrom, cacheBigAdsFrom and
 * cacheSmallAdsFrom chains walk a list one ad at a time and start the next download only from the
 * previous callback. Band and big ads that end up cached are collected into static lists.
 * loadSplashAd hands a cached splash to its listener at once, still fetches one from the server,
 * and caches what comes back.
 */
package app.adcache;

import android.os.AsyncTask;
import android.util.Log;

import app.analytics.AnalyticsManager;
import app.analytics.DownloadRequest;
import app.analytics.DownloadTask;
import app.analytics.Settings;
import app.model.AdSize;
import app.model.ApiUrls;
import app.model.Ad;
import app.util.CommonUtils;
import app.util.Predicate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AdCacheManager {

    /**
     * Filled only by the caching chains. Nothing in this class clears them, so running a chain
     * again over the same ads appends those ads again.
     */
    private static ArrayList<Ad> bigAds = new ArrayList<>();
    private static ArrayList<Ad> bandAds = new ArrayList<>();

    public static void downloadAd(final Ad place, final AdSize size, final CacheCallback callback) {
        final String key = buildKey(place, size);
        OutputStream output;
        try {
            // The output file is opened before any request is built. If resolving or opening
            // fails, the callback gets the exception synchronously and no download starts.
            output = CacheStore.openOutputStream(key);
        } catch (IOException ex) {
            if (callback != null) {
                callback.onCacheComplete(ex);
            }
            return;
        }
        // The URL is filled from the ApiUrls template with the ad UUID, the size value, the ad
        // link and the country code. The country code is an empty string when no location info is
        // known.
        String source = String.format(Locale.US, ApiUrls.resourceUrl, 1, place.getUuid().toString(), size.getValue(),
                place.getLink(), Settings.getLocationInfo() != null ? Settings.getLocationInfo().getCountryCode() : "");
        final AsyncTask<DownloadRequest, Void, Void> task = new DownloadTask() {

            // Called once the download ends. getError is null when the download succeeded.
            @Override
            public void onPostExecute(Void v) {
                final Exception ex = getError();
                if (ex == null) {
                    // Small ads expire after 90 days and every other size after 7. The ad's end
                    // date replaces the computed expiry whenever minutesBetween(endDate, date) is
                    // positive.
                    Date date = CommonUtils.addDays(new Date(), size == AdSize.SMALL ? 90 : 7);
                    if (place.getEndDate() != null && CommonUtils.minutesBetween(place.getEndDate(), date) > 0) {
                        date = place.getEndDate();
                    }
                    CacheStore.putEntry(key, date);
                } else {
                    // The file opened above is deleted and no catalog entry is added, so isCached
                    // stays false and a later chain tries this ad again.
                    CacheStore.deleteFile(key);
                }
                if (callback != null) {
                    callback.onCacheComplete(ex);
                }
            }
        };
        DownloadRequest request = new DownloadRequest(source, output);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    /**
     * The catalog entry, using the same expiry rule as downloadAd, is written before the copy
     * starts, and an IOException removes both the entry and the file. The input stream is not
     * closed here, so the caller keeps it.
     */
    public static void saveAd(Ad place, AdSize size, InputStream inputStream) {
        final String key = buildKey(place, size);
        Date date = CommonUtils.addDays(new Date(), size == AdSize.SMALL ? 90 : 7);
        if (place.getEndDate() != null && CommonUtils.minutesBetween(place.getEndDate(), date) > 0) {
            date = place.getEndDate();
        }
        CacheStore.putEntry(key, date);
        try {
            OutputStream output = CacheStore.openOutputStream(key);
            byte[] buffer = new byte[65536];
            // Starting at 1 makes the loop run at least once. It stops as soon as read returns 0
            // or -1.
            int read = 1;
            while (read > 0) {
                if ((read = inputStream.read(buffer)) > 0) {
                    output.write(buffer, 0, read);
                }
            }
            output.close();
        } catch (IOException ex) {
            ex.printStackTrace();
            CacheStore.removeEntry(key);
        }
    }

    public static boolean isCached(Ad place, AdSize size) {
        String key = buildKey(place, size);
        return CacheStore.contains(key);
    }

    /**
     * Builds the key from the hyphen-free UUID, the size ordinal and the link, e.g. UUID digits
     * 0f3c…, ordinal 1 and link "a.png" give "0f3c…1a.png". Changing this format orphans every
     * existing file and catalog entry.
     */
    private static String buildKey(Ad place, AdSize size) {
        return String.format(Locale.US, "%s%d%s",
                place.getUuid().toString().replace("-", ""), size.ordinal(), place.getLink());
    }

    /**
     * Returns null when the key is not in the catalog or the file cannot be opened. The caller
     * must close the stream.
     */
    public static InputStream getCachedStream(Ad place, AdSize size) {
        String key = buildKey(place, size);
        return CacheStore.openStream(key);
    }

    /**
     * Returns the live static list rather than a copy, so callers also see later additions.
     */
    public static ArrayList<Ad> getBandAds() {
        return bandAds;
    }

    public static void cacheBandAds(List<Ad> ads) {
        cacheBandAdsFrom(ads, 0);
    }

    public static ArrayList<Ad> getBigAds() {
        return bigAds;
    }

    /**
     * Handles ads[i] and then recurses with i + 1, ending on a null list or an index past the end.
     * For an uncached ad the recursion runs inside the download callback, so downloads happen
     * strictly one after another. An already cached ad is added and the chain continues on the
     * calling thread. A failed download leaves the ad out of the list but still moves the chain
     * on.
     */
    public static void cacheBandAdsFrom(final List<Ad> ads, final int i) {
        if (ads == null || i >= ads.size()) {
            return;
        }
        final Ad ad = ads.get(i);
        final AdSize size = AdSize.BAND;
        if (!isCached(ad, size)) {
            downloadAd(ad, size, new CacheCallback() {
                @Override
                public void onCacheComplete(Exception ex) {
                    if (ex == null) {
                        bandAds.add(ad);
                    }
                    cacheBandAdsFrom(ads, i + 1);
                }
            });
        } else {
            bandAds.add(ad);
            cacheBandAdsFrom(ads, i + 1);
        }
    }

    public static void cacheBigAds(List<Ad> ads) {
        cacheBigAdsFrom(ads, 0);
    }

    /**
     * Same sequence as cacheBandAdsFrom, but with the BIG size and the bigAds list.
     */
    public static void cacheBigAdsFrom(final List<Ad> ads, final int i) {
        if (ads == null || i >= ads.size()) {
            return;
        }
        final Ad ad = ads.get(i);
        final AdSize size = AdSize.BIG;
        if (!isCached(ad, size)) {
            downloadAd(ad, size, new CacheCallback() {
                @Override
                public void onCacheComplete(Exception ex) {
                    if (ex == null) {
                        bigAds.add(ad);
                    }
                    cacheBigAdsFrom(ads, i + 1);
                }
            });
        } else {
            bigAds.add(ad);
            cacheBigAdsFrom(ads, i + 1);
        }
    }

    public static void cacheSmallAds(List<Ad> ads) {
        cacheSmallAdsFrom(ads, 0);
    }

    /**
     * Same sequence, but it keeps no list. getSmallCachedAds later finds these ads by filtering
     * Settings against the cache.
     */
    public static void cacheSmallAdsFrom(final List<Ad> ads, final int i) {
        if (ads == null || i >= ads.size()) {
            return;
        }
        final Ad ad = ads.get(i);
        final AdSize size = AdSize.SMALL;
        if (!isCached(ad, size)) {
            downloadAd(ad, size, new CacheCallback() {
                @Override
                public void onCacheComplete(Exception ex) {
                    cacheSmallAdsFrom(ads, i + 1);
                }
            });
        } else {
            cacheSmallAdsFrom(ads, i + 1);
        }
    }

    /**
     * Deletes the file together with its catalog entry. Nothing happens when the key is not in the
     * catalog.
     */
    public static void removeCachedAd(Ad place, AdSize size) {
        String key = buildKey(place, size);
        CacheStore.removeEntry(key);
    }

    /**
     * Returns null when Settings holds no small ads. Otherwise it returns only the ads whose SMALL
     * resource is in the catalog, possibly as an empty array.
     */
    public static Ad[] getSmallCachedAds() {
        List<Ad> result = Settings.getSmallAds();
        if (result != null) {
            result = CommonUtils.filter(result, new Predicate<Ad>() {
                @Override
                public boolean test(Ad item) {
                    return isCached(item, AdSize.SMALL);
                }
            });
            return result.toArray(new Ad[result.size()]);
        }
        return null;
    }

    public static void loadSplashAd(final SplashListener listener) {
        final Ad place = Settings.getSplashAd();
        // A stored splash counts only when it has no end date or one still in the future. It is
        // shown only if its cached file also opens, and handled records whether that happened.
        boolean hasUnexpiredSplash = place != null && (place.getEndDate() == null || place.getEndDate().after(new Date()));

// if Splash exists, we take it
        boolean handled = false;
        if (hasUnexpiredSplash) {
            Log.v("AdCacheManager", "Splash: Cache");
            InputStream stream = getCachedStream(place, AdSize.SPLASH);
            if (stream != null && listener != null) {
                listener.onSplashAd(place, stream);
                handled = true;
            }
        }

        // always ask the server for a splash as well
        final boolean handled2 = handled;
        // When no splash is stored, the UUID slot is empty and the analytics session id is
        // appended as the s parameter.
        String source = String.format(Locale.US, ApiUrls.resourceUrl, 1, place != null ? place.getUuid().toString() : "",
                AdSize.SPLASH.getValue(), CommonUtils.getLanguage(), Settings.getLocationInfo() != null ? Settings.getLocationInfo().getCountryCode() : "");
        if (place == null){
            source += "&s=" + AnalyticsManager.getInstance().getSessionId().toString();
        }
        // The response body is kept in memory so the same bytes can go both to the listener and
        // into the cache.
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        final AsyncTask<DownloadRequest, Void, Void> task = new DownloadTask() {

            @Override
            public void onPostExecute(Void v1) {
                final Exception ex = getError();
                if (ex == null) {
                    if (buffer.size() > 0) {
                        Log.v("AdCacheManager", "Splash: Server");
                        // A stored splash keeps its own Ad object. Without one, the Ad is parsed
                        // from the first value of the "ad" response header, and newAd stays null
                        // when there are no headers.
                        Ad newAd = place;
                        if (newAd == null && getHeaders() != null) {
                            List<String> ad = getHeaders().get("ad");
                            String s = ad != null && ad.size() > 0 ? ad.get(0) : null;
                            newAd = CommonUtils.parseObject(s, Ad.class);
                        }
                        InputStream stream = new ByteArrayInputStream(buffer.toByteArray());
                        // The server splash reaches the listener only if the cached one was not
                        // already delivered.
                        if (!handled2 && listener != null) {
                            listener.onSplashAd(newAd, stream);
                        }
                        if (newAd != null) {
                            try {
                                // reset rewinds the byte stream to its start, so saveAd copies the
                                // whole body even after the listener has read from it. The ad then
                                // becomes the stored splash.
                                stream.reset();
                                saveAd(newAd, AdSize.SPLASH, stream);
                                Settings.setSplashAd(newAd);
                            } catch (IOException ex2) {
                                ex2.printStackTrace();
                            }
                        }
                    } else {
                        // possibly, no content to add
                        if (place != null && getHeaders() != null) {
                            // An empty body together with any "remove" header clears the stored
                            // splash in Settings.
                            List<String> ad = getHeaders().get("remove");
                            if (ad != null && ad.size() > 0) {
                                Settings.setSplashAd(null);
                            }
                        }
                        if (!handled2 && listener != null) {
                            // If nothing has been delivered yet, the listener still gets a
                            // callback with the stored ad and its cached stream, or with nulls.
                            InputStream stream = place != null ?
                                    getCachedStream(place, AdSize.SPLASH) : null;
                            listener.onSplashAd(place, stream);
                        }
                    }
                } else {
                    // A download error calls the listener with nulls without checking handled2, so
                    // a listener that already got the cached splash is called a second time.
                    if (listener != null) {
                        listener.onSplashAd(null, null);
                    }
                }
            }
        };
        DownloadRequest request = new DownloadRequest(source, buffer);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    /**
     * ex is null when the resource was written and recorded.
     */
    public interface CacheCallback {
        void onCacheComplete(Exception ex);
    }

    public interface SplashListener {
        void onSplashAd(Ad place, InputStream stream);
    }
}
