/*
 * Keeps the app's process-wide settings and remote configuration in static fields, each read
 * lazily from Prefs on first access and written back by its setter. The remote ConfigInfo feeds
 * derived views (country-filtered applications and brands, the active ad tab and its filter set,
 * update status), most of them memoized until a field is reset. refreshWithLocation drives a
 * refresh: it reports the location to AnalyticsManager, fetches new configuration when the stored
 * one has aged past its frequency, merges and persists it, then starts background downloads of
 * application resources missing from CacheStore. lastUpdate records when a user-facing setting
 * last changed.
 */
package com.veltania.hungrynow;

import android.location.Location;
import android.os.AsyncTask;

import app.adcache.CacheStore;
import app.analytics.AnalyticsManager;
import app.analytics.DownloadRequest;
import app.analytics.DownloadTask;
import app.analytics.Settings;
import app.billing.MapUtils;
import app.billing.MessageFilter;
import app.model.Platform;
import app.model2.AppInfo;
import app.model2.Availability;
import app.util.CommonUtils;
import app.util.Predicate;
import app.util.Prefs;
import com.veltania.hungrynow.network.ConfigFetchTask;
import com.veltania.hungrynow.place.ApiEndpoints;
import com.veltania.hungrynow.place.Brand;
import com.veltania.hungrynow.place.BrandInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class AppConfig {
    /**
     * Memo for getMatchingBrands keyed by its argument; an empty array is stored for a code with
     * no brands, so misses are not recomputed. Nothing in this class removes entries.
     */
    private static Map<String, BrandInfo[]> brandCache = new HashMap<String, BrandInfo[]>();

    /**
     * Loaded from Prefs on first access by getConfigurationInfo and replaced only by
     * setConfigurationInfo.
     */
    private static ConfigInfo configurationInfo;
    private static Set<String> favorites = null;
    /**
     * Holds a value only once a non-empty filtered list was built.
     */
    private static List<AppInfo> cachedItems;
    private static volatile List<BrandInfo> brandList;
    private static volatile TabConfig overrideInfo;
    private static volatile String[] lastIds;
    private static volatile Set<String> selectedIds;
    /**
     * Null until first read; radius, favorites, unit and override changes stamp it with the
     * current time.
     */
    private static Date lastUpdate = null;

    /**
     * The Boolean settings use null to mean not yet read from Prefs; searchRadius uses 0 for the
     * same.
     */
    private static Boolean kilometerUnit = null;
    private static Boolean soundOn = null;
    private static int searchRadius = 0;
    private static Boolean landscapeModeOn = null;
    private static Boolean disableStandbyOn = null;

    /**
     * The assignment inside the call updates the memo and persists the same value in one step.
     */
    public static void setLandscapeModeOn(boolean b) {
        Prefs.putBoolean("isLandscapeModeOn", landscapeModeOn = b);
    }

    public static void setSearchRadius(int r) {
        // Only a real change is saved and stamps lastUpdate, so setting the current radius again
        // leaves the timestamp alone.
        if (r != searchRadius) {
            searchRadius = r;
            Prefs.putInt("searchRadius", r);
            lastUpdate = new Date();
        }
    }

    public static void setSoundOn(boolean b) {
        Prefs.putBoolean("isSoundOn", soundOn = b);
    }

    /**
     * Called at the end of every path in refreshWithLocation to start downloads for resources not
     * yet in CacheStore.
     */
    static void refreshCache() {
        downloadItemFiles();
    }

    /**
     * An override from setOverrideInfo wins without any country check. Otherwise the configured
     * tab is returned when it lists no countries or lists the current one case-insensitively; with
     * a country list and no known location nothing matches, so the result is null.
     */
    public static TabConfig getCurrentAdInfo() {
        if (overrideInfo != null) {
            return overrideInfo;
        }

        TabConfig a = getConfigurationInfo().getAdInfo();

        if (a != null && (a.getCountryCodes() == null || MapUtils.anyMatchArray(a.getCountryCodes(), new Predicate<String>() {
            @Override
            public boolean test(String code) {
                return code.equalsIgnoreCase(getCountryCode());
            }
        }))) {
            return a;
        } else {
            return null;
        }
    }

    /**
     * Prefers a non-blank key from the remote configuration and falls back to the constant in
     * ApiEndpoints.
     */
    public static String getApiKey() {
        if (!CommonUtils.isBlank(getConfigurationInfo().getApiKey())) {
            return getConfigurationInfo().getApiKey();
        } else {
            return ApiEndpoints.encodedTokenB;
        }
    }

    /**
     * Keeps applications whose country codes contain "**" or the current country; when the country
     * is unknown the list is used unfiltered. Only a non-empty result is memoized, so an empty or
     * missing list is rebuilt on the next call, for example after a location arrives.
     */
    public static List<AppInfo> getFilteredApplicationList() {
        if (cachedItems == null) {
            if ((getConfigurationInfo().getApplicationInfo()) != null) {
                List<AppInfo> applications = getConfigurationInfo().getApplicationInfo().getApplications();

                if (applications != null && getCountryCode() != null) {
                    applications = CommonUtils.filter(applications, new Predicate<AppInfo>() {
                        @Override
                        public boolean test(AppInfo item) {
                            return MapUtils.anyMatchArray(item.getCountryCodes(), new Predicate<String>() {
                                @Override
                                public boolean test(String code) {
                                    return code.equals("**") || code.equalsIgnoreCase(getCountryCode());
                                }
                            });
                        }
                    });
                }

                if (applications != null && applications.size() > 0) {
                    cachedItems = applications;
                }
            }
        }

        return cachedItems;
    }

    /**
     * Never returns null: with nothing stored the result is a new ConfigInfo with epoch date and
     * zero frequency, which makes the next refreshWithLocation fetch. That default stays in memory
     * until setConfigurationInfo persists a value.
     */
    public static ConfigInfo getConfigurationInfo() {
        if (configurationInfo == null) {
            configurationInfo = Prefs.getObject("configurationInfo", ConfigInfo.class);

            if (configurationInfo == null) {
                configurationInfo = new ConfigInfo();
            }
        }

        return configurationInfo;
    }

    public static Date getLastUpdate() {
        if (lastUpdate == null) {
            lastUpdate = new Date();
        }

        return lastUpdate;
    }

    public static Set<String> getFavorites() {
        if (favorites == null) {
            favorites = Prefs.getStringSet("favorites");
        }

        return favorites;
    }

    /**
     * With no active ad tab the previous set is returned unchanged, which is null before any tab
     * was seen.
     */
    public static Set<String> getSelectedIds() {
        // Rebuilt only when the ad info hands out a different array instance
        if (getCurrentAdInfo() != null && getCurrentAdInfo().getFilters() != lastIds) {
            selectedIds = new HashSet<String>(Arrays.asList(getCurrentAdInfo().getFilters()));
            lastIds = getCurrentAdInfo().getFilters();
        }

        return selectedIds;
    }

    /**
     * Null when Settings has no location yet; the filters here treat null as an unknown country.
     */
    public static String getCountryCode() {
        return Settings.getLocationInfo() != null ? Settings.getLocationInfo().getCountryCode() : null;
    }

    public static List<Platform> getPlatforms() {
        return getConfigurationInfo().getApplicationInfo() != null ?
                getConfigurationInfo().getApplicationInfo().getPlatforms() : null;
    }

    /**
     * Maps subscription product ids to their length in months; each trailing-underscore id carries
     * the same term, e.g. the 2_years_ id gives 24. A new map is built on every call.
     */
    public static Map<String, Integer> getSubscriptionMonths() {
        return new HashMap<String, Integer>() {{
            put("com.veltania.hungrynow.1_year", 12);
            put("com.veltania.hungrynow.1_year_", 12);
            put("com.veltania.hungrynow.2_years", 24);
            put("com.veltania.hungrynow.2_years_", 24);
        }};
    }

    /**
     * 0 marks unset both in memory and in Prefs, so a stored 0 or no stored value yields the
     * default of 20.
     */
    public static int getSearchRadius() {
        if (searchRadius == 0 && ((searchRadius = Prefs.getInt("searchRadius")) == 0)) {
            searchRadius = 20;
        }

        return searchRadius;
    }

    /**
     * The argument is compared with country codes: a brand qualifies when its country codes
     * contain it and its supported codes are absent or contain neither it nor "**". E.g. "fr"
     * selects a brand listing "FR" unless its supported codes include "FR" or "**". The unlocked
     * lookup serves hits, and the second lookup under the lock stops two threads from filtering
     * the same code. Returns null for a blank argument or when there is no brand list.
     */
    public static BrandInfo[] getMatchingBrands(final String name) {
        if (CommonUtils.isBlank(name)) {
            return null;
        }

        BrandInfo[] brands = brandCache.get(name);

        if (brands == null) {
            synchronized (brandCache) {
                brands = brandCache.get(name);

                if (brands == null && AppConfig.getBrandList() != null) {
                    List<BrandInfo> filtered = CommonUtils.filter(AppConfig.getBrandList(), new Predicate<BrandInfo>() {
                        @Override
                        public boolean test(BrandInfo item) {
                            return item.getCountryCodes() != null && MapUtils.anyMatchArray(
                                    item.getCountryCodes(), new Predicate<String>() {
                                        @Override
                                        public boolean test(String code) {
                                            return code.equalsIgnoreCase(name);
                                        }
                                    }) && (item.getSupportedCountryCodes() == null ||
                                            !MapUtils.anyMatchArray(item.getSupportedCountryCodes(), new Predicate<String>() {
                                                @Override
                                                public boolean test(String code) {
                                                    return code.equalsIgnoreCase(name) || "**".equalsIgnoreCase(code);
                                                }
                                            }));
                        }
                    });

                    brands = filtered.toArray(new BrandInfo[filtered.size()]);
                    brandCache.put(name, brands);
                }
            }
        }

        return brands;
    }

    /**
     * Built once from the settings' brands, dropping those whose brand is NOT_DEFINED, and stays
     * null until settings with brands exist. Nothing here clears it, so a later configuration
     * fetch does not rebuild it within the process.
     */
    public static List<BrandInfo> getBrandList() {
        if (brandList == null) {
            SettingsInfo settings = AppConfig.getConfigurationInfo().getSettingsInfo();

            if (settings != null && settings.getBrands() != null) {
                brandList = CommonUtils.filter(settings.getBrands(), new Predicate<BrandInfo>() {
                    @Override
                    public boolean test(BrandInfo item) {
                        return item.getBrand() != Brand.NOT_DEFINED;
                    }
                });
            }
        }

        return brandList;
    }

    /**
     * NOT_DEFINED when there is no application info or compareVersions of the running version
     * against the advertised one is zero or more; otherwise the isUpdateRequired flag picks
     * REQUIRED over AVAILABLE.
     */
    public static Availability getUpdateStatus() {
        UpdateConfig a = getConfigurationInfo().getApplicationInfo();

        if (a == null || CommonUtils.compareVersions(
                CommonUtils.getAppVersion(), a.getApplicationVersion()) >= 0) {
            return Availability.NOT_DEFINED;
        } else {
            return a.isUpdateRequired() ? Availability.REQUIRED : Availability.AVAILABLE;
        }
    }

    /**
     * Starts one background download per filtered application whose cache key CacheStore does not
     * contain; cached items are skipped, so repeated refreshes only request what is missing.
     */
    private static void downloadItemFiles() {
        List<AppInfo> info = getFilteredApplicationList();

        if (info != null) {
            for (final AppInfo item : info) {
                final OutputStream out;
                final String key = item.getCacheKey();

                if (!CacheStore.contains(key)) {
                    try {
                        out = CacheStore.openOutputStream(key);
                    } catch (IOException e) {
                        // An open failure ends the whole pass, so the remaining items wait for the
                        // next refresh.
                        return;
                    }

                    // The template takes the application type value and the device language, with
                    // "**" when there is no default locale.
                    final String url = String.format(Locale.US, ApiEndpoints.resourceUrl, item.getType().
                            getValue(), Locale.getDefault() != null ? Locale.getDefault().getLanguage() : "**");

                    final AsyncTask<DownloadRequest, Void, Void> task = new DownloadTask() {
                        @Override
                        public void onPostExecute(Void result) {
                            // AsyncTask runs this on the main thread after the download; success
                            // records the key with an expiry 30 days ahead, while an error deletes
                            // the file for that key.
                            if (getError() == null) {
                                CacheStore.putEntry(key, CommonUtils.addDays(new Date(), 30));
                            } else {
                                CacheStore.deleteFile(key);
                            }
                        }
                    };

                    DownloadRequest request = new DownloadRequest(url, out);

                    // The thread pool lets downloads run in parallel instead of queuing on
                    // AsyncTask's serial default executor.
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
                }
            }
        }
    }

    public static boolean getDisableStandbyOn() {
        // A null from Prefs falls back to false, held in memory only and not written back.
        if (disableStandbyOn == null && (disableStandbyOn = Prefs.getBoolean("isDisableStandbyOn")) == null) {
            disableStandbyOn = false;
        }

        return disableStandbyOn;
    }

    /**
     * A stored choice wins. Otherwise the current country decides: kilometres unless its code is
     * in the fixed list below, and kilometres when no location is known. The derived value is
     * cached but not persisted, so a later launch derives it again.
     */
    public static boolean getKilometerUnit() {
        if (kilometerUnit == null && (kilometerUnit = Prefs.getBoolean("isKilometerUnit")) == null) {
            if (Settings.getLocationInfo() != null) {
                final List<String> us = new ArrayList<String>();
                us.add("US");
                us.add("GB");
                us.add("IE");
                us.add("CA");
                us.add("AU");
                us.add("BS");
                us.add("IN");
                us.add("MY");
                kilometerUnit = !us.contains(Settings.getLocationInfo().getCountryCode());
            } else {
                kilometerUnit = true;
            }
        }

        return kilometerUnit;
    }

    public static boolean getLandscapeModeOn() {
        // A null from Prefs falls back to true, held in memory only.
        if (landscapeModeOn == null && (landscapeModeOn = Prefs.getBoolean("isLandscapeModeOn")) == null) {
            landscapeModeOn = true;
        }

        return landscapeModeOn;
    }

    public static boolean getSoundOn() {
        if (soundOn == null && (soundOn = Prefs.getBoolean("isSoundOn")) == null) {
            soundOn = true;
        }

        return soundOn;
    }

    /**
     * A non-null override replaces the configured tab in getCurrentAdInfo and null restores it;
     * either way lastUpdate is stamped.
     */
    public static void setOverrideInfo(TabConfig overrideInfo) {
        AppConfig.overrideInfo = overrideInfo;
        AppConfig.lastUpdate = new Date();
    }

    /**
     * Replaces the memo and persists it; memoized views such as the brand list are not cleared
     * here.
     */
    public static void setConfigurationInfo(ConfigInfo info) {
        configurationInfo = info;
        Prefs.putObject("configurationInfo", info);
    }

    public static void setDisableStandbyOn(boolean b) {
        Prefs.putBoolean("isDisableStandbyOn", disableStandbyOn = b);
    }

    /**
     * Keeps the caller's set as the memo, persists it and stamps lastUpdate.
     */
    public static void setFavorites(Set<String> favorites) {
        AppConfig.favorites = favorites;
        Prefs.putStringSet("favorites", favorites);
        lastUpdate = new Date();
    }

    public static void setKilometerUnit(boolean b) {
        Prefs.putBoolean("isKilometerUnit", kilometerUnit = b);
        lastUpdate = new Date();
    }

    /**
     * Receives null when a refresh succeeded and the exception when it failed.
     */
    public interface ErrorCallback {
        public void onError(Exception error);
    }

    /**
     * Every path calls refreshCache before notifying the callback, so resource downloads start
     * even when the location update or configuration fetch fails.
     */
    public static void refreshWithLocation(final Location location, final ErrorCallback callback) {
        AnalyticsManager.getInstance().updateLocation(location, new AnalyticsManager.ErrorCallback() {
            @Override
            public void onError(Exception error) {
                if (error != null) {
                    AppConfig.refreshCache();

                    if (callback != null) {
                        callback.onError(error);
                    }

                    return;
                }

                final ConfigInfo config = AppConfig.getConfigurationInfo();

                // Days since the stored date are compared with frequency; a new ConfigInfo has
                // date 0 and frequency 0, so the first refresh always fetches. E.g. frequency 3
                // with a fetch 2 days ago skips fetching.
                if (CommonUtils.daysBetween(config.getDate(), new Date()) >= config.getFrequency()) {
                    final AsyncTask<ConfigInfo, Void, ConfigInfo> configTask = new ConfigFetchTask() {
                        @Override
                        public void onPostExecute(ConfigInfo result) {
                            Exception failure = getFailure();

                            if (failure == null) {
                                // Each non-null section of the result replaces the stored one, so
                                // a response that omits a section keeps the previous value;
                                // messages instead pass through MessageFilter.excludeSeen with the
                                // stored list.
                                if (result != null) {
                                    if (result.getApplicationInfo() != null) {
                                        config.setApplicationInfo(result.getApplicationInfo());
                                        // The filtered list is rebuilt from the new applications.
                                        cachedItems = null;
                                    }

                                    if (result.getSettingsInfo() != null) {
                                        config.setSettingsInfo(result.getSettingsInfo());
                                    }

                                    if (result.getFaqInfo() != null) {
                                        config.setFaqInfo(result.getFaqInfo());
                                    }

                                    if (result.getMessages() != null) {
                                        config.setMessages(MessageFilter.excludeSeen(
                                                config.getMessages(), result.getMessages()));
                                    }

                                    if (result.getAdInfo() != null) {
                                        config.setAdInfo(result.getAdInfo());
                                    }

                                    if (result.getApiKey() != null) {
                                        config.setApiKey(result.getApiKey());
                                    }

                                    // Frequency and date are overwritten on every successful
                                    // fetch, restarting the age check, and the merged object is
                                    // then persisted.
                                    config.setFrequency(result.getFrequency());
                                    config.setDate(new Date());
                                    AppConfig.setConfigurationInfo(config);
                                }
                            }

                            // Runs after both success and failure, before the callback receives
                            // the failure or null.
                            AppConfig.refreshCache();

                            if (callback != null) {
                                callback.onError(failure);
                            }
                        }
                    };

                    // The stored configuration is the task's input, and execute uses AsyncTask's
                    // default executor.
                    configTask.execute(config);
                } else {
                    AppConfig.refreshCache();

                    if (callback != null) {
                        callback.onError(null);
                    }
                }
            }
        });
    }
}
