/*
 * Static store for analytics state: account, device, location info, ad lists, splash ad, session
 * telemetry, the ad switch and a protected info date. Each getter loads its value from Prefs on
 * first use and caches it in a static field. Each setter writes to Prefs first and then replaces
 * the cached value. Account and device are created with a random UUID and persisted on first
 * access, while a missing ad or session list falls back to an empty list that is not saved.
 * isAdEnabled combines the ad switch, the info date and the reference time from getNow.
 */
package app.analytics;

import android.text.TextUtils;
import android.util.Log;

import app.model.DeviceInfo;
import app.model.LocationInfo;
import app.model.Ad;
import app.model.Subscription;
import app.model.Telemetry;

import app.util.CommonUtils;
import app.util.Prefs;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class Settings {
    private static volatile Subscription account;
    private static List<Ad> bandAds;
    private static List<Ad> bigAds;
    /**
     * This is the fixed reference time for isBeforeInfoDate. It is set on first use or by setNow
     * and does not advance afterwards.
     */
    private static Date now;
    private static DeviceInfo device;
    private static LocationInfo locationInfo;
    private static Date infoDate;
    private static ArrayList<Telemetry> sessions;
    private static List<Ad> smallAds;
    private static Ad splashAd;
    private static Boolean adOn;

    public static Subscription getAccount() {
        if (account == null) {
            account = Prefs.getObject("account", Subscription.class);
            // On first access with nothing stored, this creates an enabled account with a random
            // UUID and persists it through setAccount, so later reads return the same id.
            if (account == null) {
                Subscription newAccount = new Subscription();
                newAccount.setUuid(UUID.randomUUID());
                newAccount.setEnabled(true);
                setAccount(newAccount);
            }
        }
        return account;
    }

    public static List<Ad> getBandAds() {
        if (bandAds == null) {
            bandAds = Prefs.getList("bandAds", Ad.class);
            // A missing list becomes an empty ArrayList that is cached here but not saved; bigAds,
            // smallAds and sessions work the same way.
            if (bandAds == null) {
                bandAds = new ArrayList();
            }
        }
        return bandAds;
    }

    public static List<Ad> getBigAds() {
        if (bigAds == null) {
            bigAds = Prefs.getList("bigAds", Ad.class);
            if (bigAds == null) {
                bigAds = new ArrayList();
            }
        }
        return bigAds;
    }

    private static Date getNow() {
        if (now == null) {
            now = new Date();
        }
        return now;
    }

    public static DeviceInfo getDevice() {
        if (device == null) {
            device = Prefs.getObject("device", DeviceInfo.class);
            if (device == null) {
                DeviceInfo newDevice = new DeviceInfo();
                newDevice.setUuid(UUID.randomUUID());
                newDevice.setActive(true);
                setDevice(newDevice);
            }
        }
        return device;
    }

    public static LocationInfo getLocationInfo() {
        if (locationInfo == null) {
            // A null from Prefs is not cached, so each call asks Prefs again until location info
            // is stored; getSplashAd behaves the same way.
            locationInfo = Prefs.getObject("locationInfo", LocationInfo.class);
        }
        return locationInfo;
    }

    // The date is stored encrypted as "<account uuid>|<offset>" and only accepted for the current account
    public static Date getInfoDate() {
        if (infoDate != null) {
            return infoDate;
        }
        String cyphered = Prefs.getString("info");
        if (TextUtils.isEmpty(cyphered)) {
            return infoDate;
        }
        String[] parts = CommonUtils.decryptAes(cyphered).split("\\|");
        // A missing value, a wrong part count or another account's uuid all return null without
        // caching anything.
        if (parts == null || parts.length != 2 || !parts[0].equals(getAccount().getUuid().toString())) {
            return infoDate;
        }
        // The second part is the millisecond offset written by setInfoDate. A non-numeric value
        // throws NumberFormatException to the caller, and an offset of 0 or less leaves the date
        // unset. For example, a stored offset of 100 gives a Date at 1420066960 ms.
        long time = Long.parseLong(parts[1]);
        if (time > 0) {
            infoDate = new Date(1420066860 + time);
        }
        return infoDate;
    }

    public static ArrayList<Telemetry> getSessions() {
        if (sessions == null) {
            sessions = (ArrayList<Telemetry>) Prefs.getList("sessions", Telemetry.class);
            if (sessions == null) {
                sessions = new ArrayList();
            }
        }
        return sessions;
    }

    public static List<Ad> getSmallAds() {
        if (smallAds == null) {
            smallAds = Prefs.getList("smallAds", Ad.class);
            if (smallAds == null) {
                smallAds = new ArrayList();
            }
        }
        return smallAds;
    }

    public static Ad getSplashAd() {
        if (splashAd == null) {
            splashAd = Prefs.getObject("splashAd", Ad.class);
        }
        return splashAd;
    }

    public static boolean isAdEnabled() {
        if (adOn == null) {
            adOn = Prefs.getBoolean("isAdOn");
        }
        // With nothing stored, the switch defaults to off.
        if (adOn == null) {
            adOn = Boolean.valueOf(false);
        }
        // Ads are off only while the reference time is before the info date and the switch is off.
        // With no info date, or once the date has passed, this returns true whatever adOn holds.
        if (isBeforeInfoDate() && !adOn) {
            return false;
        }
        return true;
    }

    public static boolean isBeforeInfoDate() {
        // getNow is fixed after its first call, so a future info date keeps this true until setNow
        // moves the reference time past that date.
        return getInfoDate() != null && getNow().before(getInfoDate());
    }

    public static void setAccount(Subscription availableAccount) {
        Prefs.putObject("account", availableAccount);
        Log.v("AnalyticsSettings", "AccountId: " + availableAccount.getUuid().toString());
        account = availableAccount;
    }

    public static void setAdOn(boolean adOn) {
        Boolean valueOf = Boolean.valueOf(adOn);
        Settings.adOn = valueOf;
        Prefs.putBoolean("isAdOn", valueOf.booleanValue());
    }

    public static void setBandAds(List<Ad> availableBandAds) {
        Prefs.putList("bandAds", availableBandAds);
        bandAds = availableBandAds;
    }

    public static void setBigAds(List<Ad> availableBigAds) {
        Prefs.putList("bigAds", availableBigAds);
        bigAds = availableBigAds;
    }

    public static void setNow(Date date) {
        now = date;
    }

    public static void setDevice(DeviceInfo availableDevice) {
        Prefs.putObject("device", availableDevice);
        device = availableDevice;
    }

    public static void setLocationInfo(LocationInfo value) {
        Prefs.putObject("locationInfo", value);
        locationInfo = value;
    }

    public static void setInfoDate(Date date) {
        // This is a reference comparison: passing the same Date object again skips the write, but
        // an equal new Date is written again.
        if (infoDate != date) {
            String s = null;
            if (date != null) {
                // Stores the time relative to the same 1420066860 base that getInfoDate adds back,
                // tied to the current account uuid that getInfoDate checks. For example, a date at
                // 1420066960 ms is saved with offset 100.
                s = CommonUtils.encryptAes(getAccount().getUuid().toString() + "|" + String.valueOf(date.getTime() - new Date(1420066860).getTime()));
            }
            Prefs.putString("info", s);
            infoDate = date;
        }
    }

    public static void setSessions(ArrayList<Telemetry> availableSessions) {
        // Saves the whole list, so changes made to the list returned by getSessions reach Prefs
        // only through this call.
        Prefs.putList("sessions", availableSessions);
        sessions = availableSessions;
    }

    public static void setSmallAds(List<Ad> availableSmallAds) {
        Prefs.putList("smallAds", availableSmallAds);
        smallAds = availableSmallAds;
    }

    public static void setSplashAd(Ad availableSplashAd) {
        Prefs.putObject("splashAd", availableSplashAd);
        splashAd = availableSplashAd;
    }
}
