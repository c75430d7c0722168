/*
 * Records app usage sessions (ad interactions, named notes, device, account, location and client
 * details), keeps them in Settings, and uploads them in batches, applying what the server sends
 * back: account and device status, date info, and ads to cache. Each public recorder edits the
 * live session under the sessions monitor, marks it with bit 0x40 and calls schedule, which arms
 * retryRunnable on the handler; retryRunnable runs flush, which splits off the finished part and
 * sends it with SessionUploadTask. A small state machine guarded by the handler monitor keeps one
 * upload in flight and turns requests made during an upload into one follow-up flush. start must
 * run before the recorders, because it loads the sessions list they lock on.
 */
package app.analytics;

import android.location.Address;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import app.adcache.AdCacheManager;
import app.adcache.CacheStore;
import app.location.LocationActivity;
import app.model.AdBundle;
import app.model.AdSize;
import app.model.ApiUrls;
import app.model.AppVersion;
import app.model.ClientInfo;
import app.model.DateRange;
import app.model.DeviceInfo;
import app.model.InteractionType;
import app.model.LocationInfo;
import app.model.Ad;
import app.model.Placement;
import app.model.Platform;
import app.model.Subscription;
import app.model.Telemetry;
import app.util.CommonUtils;
import app.util.ReverseGeocodeTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Process-wide singleton; its Handler fields bind to the looper of the thread that first calls
 * getInstance, so that thread needs a Looper.
 */
public class AnalyticsManager {
    /**
     * When set, the first fetchAdvertisingId waits on it for at most 30 seconds and then clears
     * it, so later sessions do not wait again.
     */
    public static CountDownLatch initLatch;

    /**
     * Supplies location state to the getters; terminate clears it, after which they return null or
     * false.
     */
    private LocationActivity locationSource;
    /**
     * Static, so one reverse geocode at a time covers every instance and caller.
     */
    private static boolean geocodingInProgress = false;

    public static String googleApiKey;
    /**
     * Runs retryRunnable on the constructing thread; its monitor also guards every read and write
     * of state.
     */
    private final Handler handler = new Handler();
    /**
     * READY means idle, WAITING means a flush is armed on the handler, BUSY means an upload is
     * running, PENDING means more data arrived during an upload.
     */
    private State state = State.READY;

    /**
     * Every delayed upload runs through this one runnable, so removeCallbacks cancels exactly the
     * armed flush.
     */
    private final Runnable retryRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            flush(null);
        }
    };

    /**
     * Holds the running upload; onPostExecute clears it on every path.
     */
    private SessionUploadTask uploadRequest = null;

    /**
     * Volatile so a published instance is visible to other threads.
     */
    private static volatile AnalyticsManager instance = null;

    // A session's flags are a bitmask;
    // 0x40 marks a session that has changes waiting to be uploaded.
    private ArrayList<Telemetry> sessions;
    /**
     * The live session that the recorders mutate; flush may swap it for a fresh copy that keeps
     * the same id.
     */
    private Telemetry currentSession;
    /**
     * Caller-supplied id from start, sent with each upload; separate from the random ids given to
     * Telemetry objects.
     */
    private UUID sessionId;

    private AnalyticsManager() {
    }

    /**
     * Splits off the finished part of the session list, uploads it and applies the response; the
     * callback runs after a successful or empty flush, not after an upload error.
     */
    private void flush(final Callback callback) {
        ArrayList<Telemetry> pending = null;
        synchronized (sessions) {
            synchronized (handler) {
                // READY or WAITING become BUSY; BUSY and PENDING stay as they are, because
                // terminate sets BUSY itself before calling here.
                switch (state) {
                    case READY:
                        state = State.BUSY;
                        break;
                    case WAITING:
                        state = State.BUSY;
                        handler.removeCallbacks(retryRunnable);
                        break;
                    default:
                        break;
                }
                Log.v("AnalyticsManager", "Status: " + state.name() + " -> Start");
            }
            // The second-to-last entry is an earlier split of the live session whose upload has
            // not yet been acknowledged.
            Telemetry before = null;
            if (sessions.size() > 1)
                before = sessions.get(sessions.size() - 2);

            // Same id means that split is still in the list, so new ad logs and events are moved
            // into it and sent with it rather than creating another split.
            if (before != null && before.getId().equals(currentSession.getId())) {
                // merge currentSession into before
                if (currentSession.getAdLogs() != null) {
                    if (before.getAdLogs() == null) {
                        before.setAdLogs(new ArrayList<Placement>(currentSession.getAdLogs()));
                    } else {
                        before.getAdLogs().addAll(currentSession.getAdLogs());
                    }
                    currentSession.setAdLogs(null);
                }

                if (currentSession.getEvents() != null) {
                    if (before.getEvents() == null) {
                        before.setEvents(new ArrayList<AppVersion>(currentSession.getEvents()));
                    } else {
                        before.getEvents().addAll(currentSession.getEvents());
                    }
                    currentSession.setEvents(null);
                }
            } else {
                // Otherwise the live object becomes an uploadable entry and a new trailing
                // Telemetry takes its place as the live session.
                Telemetry prev = currentSession;

                // create new currentSession
                currentSession = new Telemetry();
                // The copy keeps the id, end time and flags but not the 0x40 bit, because the
                // pending data now lives in the entry being sent.
                currentSession.setId(prev.getId());
                currentSession.setFlags(prev.getFlags() & ~0x40);
                currentSession.setEndTime(prev.getEndTime());
                sessions.add(currentSession);
            }

            // pending is every entry but the trailing live one; when the list held only the live
            // session, nothing is sent unless that session is still marked 0x40.
            if (sessions.size() > 1 || (currentSession.getFlags() & 0x40) != 0) {
                pending = new ArrayList<>(sessions.subList(0, sessions.size() - 1));
            }
        }

        // With nothing to send, the else branch below only closes the state cycle and reports
        // completion.
        if (pending != null && pending.size() > 0) {
            // Small ads are requested until an acknowledged upload sets bit 0x10 on the live
            // session.
            final boolean needSmall = (currentSession.getFlags() & 0x10) == 0;
            // Big ads need bit 8, which setCountryAndLocality sets, and stop once bit 0x20 is set;
            // with flags 0x09 needBig is true, with 0x29 it is false.
            final boolean needBig = (currentSession.getFlags() & 8) != 0 && (currentSession.getFlags() & 0x20) == 0;
            for (Telemetry s : pending) {
                // The list copy holds the same Telemetry objects, so clearing flags here also
                // clears them on the entries in sessions.
                s.setFlags(0);
            }
            // onPostExecute runs after the background upload; getError and getRequest expose the
            // failure and the SessionInfo that was sent.
            uploadRequest = new SessionUploadTask() {
                @Override
                public void onPostExecute(AdBundle response) {
                    // A failed upload leaves the sessions in place and retries the whole flush 20
                    // seconds later; the callback is not called, so terminate's timer covers that
                    // case.
                    if (getError() != null) {
                        synchronized (handler) {
                            state = State.WAITING;
                            handler.postDelayed(retryRunnable, 20000);
                            Log.v("AnalyticsManager", "Status: " + state.name() + " -> Retry");
                        }
                    } else if (response != null) {

                        // Status is a bit set; bit 2 disables the stored account and may replace
                        // its uuid.
                        if ((response.getStatus() & 2) != 0) {
                            Subscription subscription = Settings.getAccount();
                            if (response.getAppId() != null)
                                subscription.setUuid(response.getAppId());
                            subscription.setEnabled(false);
                            Settings.setAccount(subscription);
                        }

                        // Bit 4 deactivates the stored device and may replace its uuid.
                        if ((response.getStatus() & 4) != 0) {
                            DeviceInfo deviceInfo = Settings.getDevice();
                            if (response.getDeviceId() != null)
                                deviceInfo.setUuid(response.getDeviceId());
                            deviceInfo.setActive(false);
                            Settings.setDevice(deviceInfo);
                        }

                        // Bit 1 acknowledges the batch: the sent entries are removed from the
                        // list, the ad flags from the request are recorded, and the shorter list
                        // is persisted.
                        if ((response.getStatus() & 1) != 0) {
                            synchronized (sessions) {
                                // Removal matches the objects sent in this request, so entries
                                // added after the upload started stay in the list.
                                for (Telemetry s : getRequest().sessions) {
                                    sessions.remove(s);
                                }
                                if (needSmall)
                                    currentSession.setFlags(currentSession.getFlags() | 0x10);
                                if (needBig)
                                    currentSession.setFlags(currentSession.getFlags() | 0x20);
                                Settings.setSessions(sessions);
                            }
                        }

                        // Bit 8 carries a date range; its start goes to Settings.setNow and its
                        // end drives the stored info date and a version string.
                        if ((response.getStatus() & 8) != 0) {
                            DateRange range = response.getInfo();
                            if (range != null)
                            {
                                Settings.setNow(range.getStartDate());
                                if (range.getEndDate() != null)
                                {
                                    Date infoDate = Settings.getInfoDate();
                                    SimpleDateFormat sdf = DateRange.getDateFormat();
                                    String infoDateStr = sdf.format(range.getEndDate());
                                    // A later end date replaces the stored one; otherwise, if the
                                    // formatted end equals the literal compared here, the stored
                                    // date is cleared.
                                    if (infoDate == null || infoDate.before(range.getEndDate()))
                                        Settings.setInfoDate(range.getEndDate());
                                    else if (infoDateStr.equals("010101"))
                                        Settings.setInfoDate(null);
                                    // infoDate is the value read before the update, so with a
                                    // stored date formatting as P and an end date formatting as E
                                    // the version is "P-E"; with no stored date it is just "E".
                                    String prevPart = infoDate != null ? String.format("%s-", sdf.format(infoDate)) : "";
                                    String infoVer = prevPart + infoDateStr;
                                    // The live session gets a bare account carrying the stored
                                    // uuid if it has none yet.
                                    if (currentSession.getAccount() == null) {
                                        currentSession.setAccount(new Subscription(Settings.getAccount().getUuid()));
                                    }
                                    ClientInfo devInfo = new ClientInfo();
                                    devInfo.setPlatform(Platform.ANDROID);
                                    LocationInfo locationInfo = Settings.getLocationInfo();
                                    devInfo.setCountryCode(locationInfo != null ? locationInfo.getCountryCode() : null);
                                    devInfo.setVersion(infoVer);
                                    currentSession.setClientInfo(devInfo);

                                    // Sends the new client details in a follow-up flush about five
                                    // seconds later, or marks PENDING while still BUSY.
                                    schedule(5);
                                }
                            }
                        }

                        // needSmall and needBig were captured before the upload, so the ads
                        // handled here match what the request asked for.
                        if (needSmall) {
                            CacheStore.evictExpired();
                            List<Ad> smallAds = response.getSmallAds();
                            Settings.setSmallAds(smallAds);
                            AdCacheManager.cacheSmallAds(smallAds);
                        }
                        // Big and band ads are stored and cached together under the needBig
                        // request.
                        if (needBig) {
                            List<Ad> bigAds = response.getBigAds();
                            Settings.setBigAds(bigAds);
                            AdCacheManager.cacheBigAds(bigAds);

                            List<Ad> bandAds = response.getBandAds();
                            Settings.setBandAds(bandAds);
                            AdCacheManager.cacheBandAds(bandAds);
                        }

                        // BUSY returns to READY; PENDING means recorders called schedule during
                        // the upload, so another flush is armed to run immediately.
                        synchronized (handler) {
                            switch (state) {
                                case BUSY:
                                    state = State.READY;
                                    break;
                                case PENDING:
                                    state = State.WAITING;
                                    handler.postDelayed(retryRunnable, 0);
                                    break;
                                default:
                                    break;
                            }
                            Log.v("AnalyticsManager", "Status: " + state.name() + " -> End");
                        }

                        if (callback != null)
                            callback.onComplete();
                    }

                    // Cleared on error, success and null response alike.
                    uploadRequest = null;
                }
            };
            // The SessionInfo carries the session id from start, the pending entries and both ad
            // requests.
            SessionInfo session = new SessionInfo(getSessionId(), pending, needSmall, needBig);
            // THREAD_POOL_EXECUTOR lets this upload run in parallel with other AsyncTasks instead
            // of queuing behind them.
            uploadRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, session);
        } else {
            // Same state transition as after a successful upload, so a PENDING request still gets
            // its immediate flush.
            synchronized (handler) {
                switch (state) {
                    case BUSY:
                        state = State.READY;
                        break;
                    case PENDING:
                        state = State.WAITING;
                        handler.postDelayed(retryRunnable, 0);
                        break;
                    default:
                        break;
                }
                Log.v("AnalyticsManager", "Status: " + state.name() + " -> End");
            }
            if (callback != null)
                callback.onComplete();
        }
    }

    /**
     * delay is in seconds; arming from READY moves to WAITING, and later calls only shorten the
     * wait when they ask for zero.
     */
    private void schedule(int delay) {
        synchronized (handler) {
            // From READY, schedule(5) posts a flush 5000 ms later.
            switch (state) {
                case READY:
                    state = State.WAITING;
                    handler.postDelayed(retryRunnable, delay * 1000);
                    break;
                case WAITING:
                    // A zero delay replaces the armed flush with an immediate one, while a nonzero
                    // delay keeps the existing timer instead of pushing it back.
                    if (delay == 0) {
                        handler.removeCallbacks(retryRunnable);
                        handler.postDelayed(retryRunnable, 0);
                    }
                    break;
                // During an upload only the state changes; the end of the upload turns PENDING
                // into an immediate flush.
                case BUSY:
                    state = State.PENDING;
                    break;
                default:
                    break;
            }
            Log.v("AnalyticsManager", "Status: " + state.name() + " -> Schedule");
        }
    }

    /**
     * Callers always get a non-null UUID, even when no account is stored.
     */
    public static UUID getInstallId() {
        if (Settings.getAccount() != null)
            return Settings.getAccount().getUuid();
        return new UUID(0, 0);
    }

    /**
     * Lazy creation on first call; the constructor does no work, so start must follow before
     * recording.
     */
    public static AnalyticsManager getInstance() {
        if (instance == null) {
            instance = new AnalyticsManager();
        }
        return instance;
    }

    /**
     * Reopens the last stored session if it ended under 10 minutes ago; otherwise starts a new one
     * and fills in device and account details asynchronously.
     */
    private void startSession() {
        sessions = Settings.getSessions();
        // A session that ended seven minutes ago gives 7 < 10 and is reopened; one with no end
        // time is never reopened.
        if (sessions.size() > 0) {
            currentSession = sessions.get(sessions.size() - 1);
            // A reopened session reloads the stored ad lists into the caches and gets a fresh
            // account record, but does not refetch device details or bit 1.
            if (currentSession.getEndTime() != null && CommonUtils.minutesBetween(currentSession.getEndTime(), new Date()) < 10) {
                AdCacheManager.cacheSmallAds(Settings.getSmallAds());
                AdCacheManager.cacheBigAds(Settings.getBigAds());
                AdCacheManager.cacheBandAds(Settings.getBandAds());
                currentSession.setAccount(new Subscription(Settings.getAccount().getUuid()));
                return;
            }
            // An old session without bit 0x40 has nothing left to send and is dropped; one with
            // unsent changes stays for the next flush.
            if ((currentSession.getFlags() & 0x40) == 0) {
                sessions.remove(currentSession);
            }
        }

        // The new session is not added to sessions until fetchAdvertisingId's callback runs, so it
        // is not stored or uploaded before then.
        currentSession = new Telemetry();
        currentSession.setId(UUID.randomUUID());
        currentSession.setStartTime(new Date());

        // The callback runs on the thread that called startSession, after the account has been
        // attached to the live session.
        fetchAdvertisingId(new Callback() {
            @Override
            public void onComplete() {
                DeviceInfo oldDevice = Settings.getDevice();
                // For an active stored device the session gets a full device record; otherwise it
                // gets the uuid plus only the fields that changed since the stored copy.
                if (oldDevice.getActive()) {
                    oldDevice.setOsVersion(CommonUtils.getOsVersion());
                    oldDevice.setLanguage(CommonUtils.getLanguage());
                    oldDevice.setOperatorName(CommonUtils.getNetworkOperatorName());
                    DeviceInfo deviceInfo = new DeviceInfo();
                    deviceInfo.setUuid(oldDevice.getUuid());
                    deviceInfo.setActive(true);
                    deviceInfo.setPlatform(Platform.ANDROID);
                    deviceInfo.setDeviceId(CommonUtils.getDeviceId());
                    deviceInfo.setManufacturer(CommonUtils.getManufacturer());
                    deviceInfo.setModel(CommonUtils.getModel());
                    deviceInfo.setScreenSize(CommonUtils.getScreenSize());
                    deviceInfo.setOsVersion(oldDevice.getOsVersion());
                    deviceInfo.setLanguage(oldDevice.getLanguage());
                    deviceInfo.setOperatorName(oldDevice.getOperatorName());
                    currentSession.setInfo(deviceInfo);
                } else {
                    DeviceInfo deviceInfo = new DeviceInfo();
                    deviceInfo.setUuid(oldDevice.getUuid());

                    // Each differing field is written to the stored copy and to the session
                    // record, so unchanged fields stay null in the upload.
                    if (!CommonUtils.equalsNullSafe(oldDevice.getDeviceId(), CommonUtils.getDeviceId())) {
                        oldDevice.setDeviceId(CommonUtils.getDeviceId());
                        deviceInfo.setDeviceId(oldDevice.getDeviceId());
                    }
                    if (!CommonUtils.equalsNullSafe(oldDevice.getOsVersion(), CommonUtils.getOsVersion())) {
                        oldDevice.setOsVersion(CommonUtils.getOsVersion());
                        deviceInfo.setOsVersion(oldDevice.getOsVersion());
                    }
                    if (!CommonUtils.equalsNullSafe(oldDevice.getLanguage(), CommonUtils.getLanguage())) {
                        oldDevice.setLanguage(CommonUtils.getLanguage());
                        deviceInfo.setLanguage(oldDevice.getLanguage());
                    }
                    if (!CommonUtils.equalsNullSafe(oldDevice.getOperatorName(), CommonUtils.getNetworkOperatorName())) {
                        oldDevice.setOperatorName(CommonUtils.getNetworkOperatorName());
                        deviceInfo.setOperatorName(oldDevice.getOperatorName());
                    }

                    currentSession.setInfo(deviceInfo);
                }
                // Network type is recorded for both branches.
                currentSession.setNetworkType(CommonUtils.getNetworkType());

                // Bit 1 marks the session as complete enough to send; if the location has already
                // set bit 8, the held change is marked and sent at once.
                if ((currentSession.getFlags() & 8) != 0) {
                    currentSession.setFlags(currentSession.getFlags() | 1 | 0x40);
                    schedule(0);
                } else {
                    currentSession.setFlags(currentSession.getFlags() | 1);
                }

                // Adding to sessions here makes the new session the trailing entry that flush
                // treats as live.
                sessions.add(currentSession);
            }
        });
    }

    /**
     * Reads the advertising id off the calling thread, because the Play services call blocks, then
     * applies the account changes back on the calling thread.
     */
    private void fetchAdvertisingId(Callback callback) {
        // Created on the calling thread, so the posted runnable runs there; that thread needs a
        // Looper.
        final Handler uiHandler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // An interrupted or timed-out wait still goes on, but initLatch is cleared only
                // after await returns normally.
                if (initLatch != null) {
                    try {
                        Log.v("AnalyticsManager", "Start await...");
                        initLatch.await(30, TimeUnit.SECONDS);
                        Log.v("AnalyticsManager", "End await!");
                        initLatch = null;
                    } catch (InterruptedException ignored) {
                    }
                }

                final Subscription account = Settings.getAccount();
                AdvertisingIdClient.Info info = null;
                try {
                    // Any failure is printed and leaves the id null, so the steps below treat it
                    // as absent.
                    info = AdvertisingIdClient.getAdvertisingIdInfo(CommonUtils.getContext());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final String advId = info != null ? info.getId() : null;
                CommonUtils.setAppKey(advId);
                // account was read on the background thread; the session changes happen on the
                // calling thread.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // For an enabled account the session record copies uuid, email and a
                        // non-blank advertising id, and the enabled flag is set true.
                        if (account.getEnabled()) {
                            if (!CommonUtils.isBlank(advId))
                                account.setCode(advId);
                            Subscription subscription = new Subscription();
                            subscription.setUuid(account.getUuid());
                            subscription.setEnabled(true);
                            if (!CommonUtils.isBlank(advId))
                                subscription.setCode(advId);
                            subscription.setEmail(account.getEmail());
                            currentSession.setAccount(subscription);
                        } else {
                            Subscription subscription = new Subscription();
                            subscription.setUuid(account.getUuid());

                            // For a disabled account the code is sent only when the stored code is
                            // not the uuid string and a non-blank advertising id differs from it.
                            if (!CommonUtils.equalsNullSafe(account.getCode(), account.getUuid().toString())) {
                                if (!CommonUtils.isBlank(advId) && !CommonUtils.equalsNullSafe(account.getCode(), advId)) {
                                    account.setCode(advId);
                                    subscription.setCode(advId);
                                }
                            }

                            currentSession.setAccount(subscription);
                        }

                        if (callback != null)
                            callback.onComplete();
                    }
                });
            }
        }).start();
    }

    /**
     * Only the first call per session records a value, because bit 8 blocks later ones; before bit
     * 1 is set the change is held for startSession's callback to send.
     */
    public void setCountryAndLocality(String countryCode, String locality) {
        synchronized (sessions) {
            if ((currentSession.getFlags() & 8) == 0) {
                currentSession.setCountryCode(countryCode);
                currentSession.setCity(locality);
                if ((currentSession.getFlags() & 1) != 0) {
                    currentSession.setFlags(currentSession.getFlags() | 8 | 0x40);
                    schedule(0);
                } else {
                    currentSession.setFlags(currentSession.getFlags() | 8);
                }
            }
        }
    }

    /**
     * Stamps the end time and bit 2 only on a session that has reached bit 1, then persists the
     * whole list either way.
     */
    public void pause() {
        // A local copy lets the null check and the lock use the same list object.
        final ArrayList<Telemetry> sessions = this.sessions;
        if (sessions != null) {
            synchronized (sessions) {
                if (currentSession != null) {
                    if ((currentSession.getFlags() & 1) != 0) {
                        currentSession.setEndTime(new Date());
                        currentSession.setFlags(currentSession.getFlags() | 2 | 0x40);
                    }
                }
                Settings.setSessions(this.sessions);
            }
        }
    }

    /**
     * After a pause, startSession either reopens the same session, if under 10 minutes have
     * passed, or begins a new one; a flush is armed five seconds later.
     */
    public void resume() {
        final ArrayList<Telemetry> sessions = this.sessions;
        if (sessions != null) {
            synchronized (sessions) {
                if ((currentSession.getFlags() & 2) != 0) {
                    currentSession.setFlags(currentSession.getFlags() & ~2);
                    startSession();
                    schedule(5);
                }
            }
        }
    }

    /**
     * Stores the id as the account email and sends it with the live session; repeating the same
     * value does nothing.
     */
    public void setCustomId(final String customId) {
        final ArrayList<Telemetry> sessions = this.sessions;
        if (sessions == null) return;

        synchronized (sessions) {
            Subscription account = Settings.getAccount();
            if (!CommonUtils.equalsNullSafe(account.getEmail(), customId)) {
                account.setEmail(customId);

                // The account record built here carries the stored uuid and enabled flag; the
                // email is set on it below.
                if (currentSession.getAccount() == null) {
                    currentSession.setAccount(new Subscription(account.getUuid(), account.getEnabled()));
                }
                currentSession.getAccount().setEmail(customId);
                // Before bit 1 the change is only recorded in the session; it is not marked for
                // upload by this call.
                if ((currentSession.getFlags() & 1) != 0) {
                    currentSession.setFlags(currentSession.getFlags() | 0x40);
                    schedule(10);
                }
            }
        }
    }

    /**
     * Closes the live session, persists the list and tries a final upload; callback runs once,
     * when that flush completes or after timeout milliseconds, whichever is first.
     */
    public void terminate(final Callback callback, int timeout) {
        final ArrayList<Telemetry> sessions = this.sessions;
        if (sessions != null) {
            synchronized (sessions) {
                if (currentSession != null) {
                    // Unlike pause, this stamps bit 2 and 0x40 even before bit 1 is set.
                    currentSession.setEndTime(new Date());
                    currentSession.setFlags(currentSession.getFlags() | 2 | 0x40);
                }
                Settings.setSessions(this.sessions);
            }
        }

        // The callback runs once, when the timer fires or when the final flush completes,
        // whichever comes first. Both paths clear locationSource.
        final Handler timeoutHandler = new Handler();
        final Runnable timeoutRunnable = new Runnable() {
            private boolean done;

            @Override
            public void run() {
                if (done)
                    return;
                done = true;
                locationSource = null;
                if (callback != null)
                    callback.onComplete();
            }
        };

        // timeout is passed to postDelayed, so it is in milliseconds.
        timeoutHandler.postDelayed(timeoutRunnable, timeout);

        // Only READY or WAITING start a final flush; if an upload is already BUSY or PENDING, only
        // the timer fires the callback.
        synchronized (handler) {
            switch (state) {
                case READY:
                case WAITING:
                    state = State.BUSY;
                    handler.removeCallbacks(retryRunnable);
                    // The completion cancels the timer and runs the same runnable, so the done
                    // flag keeps the callback to a single call.
                    flush(new Callback() {
                        @Override
                        public void onComplete() {
                            timeoutHandler.removeCallbacks(timeoutRunnable);
                            timeoutRunnable.run();
                        }
                    });
                    break;
                default:
                    break;
            }
            Log.v("AnalyticsManager", "Status: " + state.name() + " -> Terminate");
        }
    }

    public String getCustomId() {
        return Settings.getAccount().getEmail();
    }

    public UUID getSessionId() {
        return sessionId;
    }

    /**
     * Returns null before start or after terminate has cleared locationSource.
     */
    public Location getLastLocation() {
        return locationSource != null ? locationSource.getLastLocation() : null;
    }

    /**
     * warmUp only triggers ApiUrls.warmUp; sessionId is stored after startSession, so its async
     * callback and later uploads see it.
     */
    public void start(LocationActivity activity, UUID sessionId, boolean warmUp) {
        locationSource = activity;
        if (warmUp) {
            ApiUrls.warmUp();
        }
        startSession();
        this.sessionId = sessionId;
    }

    /**
     * Records coordinates, then country and city from a nearby cached place or a reverse geocode;
     * callback.onError is called with null on every path, including a skipped update, as a
     * completion signal.
     */
    public void updateLocation(final Location location, final ErrorCallback callback) {
        // While a reverse geocode is running, further updates are not geocoded again; the caller
        // still gets its completion. The flag is static, so it covers every caller.
        if (geocodingInProgress) {
            if (callback != null) callback.onError(null);
            return;
        }

        // setCoordinates records only the first coordinates per session because of bit 4.
        if (location != null) {
            setCoordinates(location.getLatitude(), location.getLongitude());
            LocationInfo locationInfo = Settings.getLocationInfo();
            // A cached place within 100 m is reused without geocoding: a fix 80 m from it reuses
            // it, one 150 m away triggers a new lookup.
            if (locationInfo != null && locationInfo.getLocation() != null && !CommonUtils.isBlank(locationInfo.getCountryCode()) && !CommonUtils.isBlank(locationInfo.getCity())
                    && CommonUtils.distanceMeters(locationInfo.getLocation(), location) <= 100) {
                setCountryAndLocality(locationInfo.getCountryCode(), locationInfo.getCity());
                if (callback != null) callback.onError(null);
            } else {
                // Set before the task starts and cleared in onPostExecute, so updates arriving in
                // between return early.
                geocodingInProgress = true;
                new ReverseGeocodeTask() {
                    @Override
                    public void onPostExecute(Address address) {
                        Exception error = getError();
                        if (error == null && address != null) {
                            String countryCode = address.getCountryCode();
                            String locality = address.getLocality();
                            LocationInfo locationInfo = new LocationInfo();
                            locationInfo.setCountryCode(countryCode);
                            locationInfo.setCity(locality);
                            locationInfo.setLocation(location);
                            Settings.setLocationInfo(locationInfo);

                            // The place is cached with its raw values, but the session gets "--"
                            // for any part the geocoder left null.
                            setCountryAndLocality(countryCode != null ? countryCode : "--", locality != null ? locality : "--");
                        } else {
                            // A failed lookup caches nothing, so the next update tries again.
                            setCountryAndLocality("--", "--");
                        }
                        geocodingInProgress = false;
                        if (callback != null)
                            callback.onError(null);
                    }
                }.execute(location.getLatitude(), location.getLongitude());
            }
        } else {
            // A null location still sets bits 4 and 8, so later real fixes in this session are not
            // recorded.
            setCoordinates(0, 0);
            setCountryAndLocality(null, null);
            if (callback != null) callback.onError(null);
        }
    }

    public boolean isGpsEnabled() {
        return locationSource != null ? locationSource.isLocationEnabled() : false;
    }

    public boolean isLocationPermissionDenied() {
        return locationSource != null ? locationSource.isPermissionDenied() : false;
    }

    /**
     * Logs one ad interaction on the live session, extends its end time, and asks for an immediate
     * upload once bit 1 is set.
     */
    public void addEvent(Ad place, AdSize adSize, InteractionType interactionType) {
        synchronized (sessions) {
            if (currentSession.getAdLogs() == null) {
                currentSession.setAdLogs(new ArrayList<Placement>());
            }
            Placement placement = new Placement();
            // Only the ad's uuid and link are copied into the log entry.
            placement.setAd(new Ad(place.getUuid(), place.getLink()));
            placement.setInteractionType(interactionType);
            placement.setAdSize(adSize);
            placement.setDate(new Date());
            currentSession.getAdLogs().add(placement);
            currentSession.setEndTime(new Date());
            // Before bit 1 the entry stays in the session and goes out with the first upload after
            // startSession completes.
            if ((currentSession.getFlags() & 1) != 0) {
                currentSession.setFlags(currentSession.getFlags() | 0x40);
                schedule(0);
            }
        }
    }

    /**
     * Bit 4 makes this record once per session; a change before bit 1 is held, and one after it is
     * sent within ten seconds.
     */
    public void setCoordinates(double lat, double lon) {
        synchronized (sessions) {
            if ((currentSession.getFlags() & 4) == 0) {
                currentSession.setLat(lat);
                currentSession.setLon(lon);
                if ((currentSession.getFlags() & 1) != 0) {
                    currentSession.setFlags(currentSession.getFlags() | 4 | 0x40);
                    schedule(10);
                } else {
                    currentSession.setFlags(currentSession.getFlags() | 4);
                }
            }
        }
    }

    /**
     * Stores the name as the version field of an AppVersion entry, timestamped now, and extends
     * the session's end time.
     */
    public void addUserNote(String name) {
        synchronized (sessions) {
            if (currentSession.getEvents() == null) {
                currentSession.setEvents(new ArrayList<AppVersion>());
            }
            AppVersion version = new AppVersion();
            version.setDate(new Date());
            version.setVersion(name);
            currentSession.getEvents().add(version);
            currentSession.setEndTime(new Date());

            // Sent within five seconds once bit 1 is set; earlier notes wait for a later upload.
            if ((currentSession.getFlags() & 1) != 0) {
                currentSession.setFlags(currentSession.getFlags() | 0x40);
                schedule(5);
            }
        }
    }

    /**
     * Replaces the session's client details, adding a bare account record first if there is none,
     * and asks for an immediate upload once bit 1 is set.
     */
    public void addDeviceDetails(final ClientInfo clientInfo) {
        synchronized (sessions) {
            if (currentSession.getAccount() == null) {
                currentSession.setAccount(new Subscription(Settings.getAccount().getUuid()));
            }
            currentSession.setClientInfo(clientInfo);

            if ((currentSession.getFlags() & 1) != 0) {
                currentSession.setFlags(currentSession.getFlags() | 0x40);
                schedule(0);
            }
        }
    }

    /**
     * Completion hook for flush, terminate and fetchAdvertisingId; flush does not call it after an
     * upload error.
     */
    public interface Callback {
        void onComplete();
    }

    /**
     * updateLocation calls onError with null on every path, so it also signals plain completion.
     */
    public interface ErrorCallback {
        void onError(Exception e);
    }

    /**
     * Only READY, WAITING, BUSY and PENDING are assigned by the code here; flush and schedule
     * leave any other value unchanged.
     */
    enum State {
        NOT_DEFINED,
        READY,
        WAITING,
        BUSY,
        PENDING,
    }
}
