/*
 * Helpers shared by the screen tests, built on Robolectric's main looper and activity controllers.
 * startApp and startMain bring the app up at a fixed position, with StandInServer running and
 * location permission granted. The other helpers move between screens, find views and drive time.
 * idle runs only what is due now, and advance moves the looper clock in 50 ms slices. waitFor and
 * runUntil repeat idling or AppHost.run until a condition holds or a bound is reached, then assert
 * it.
 */
package com.veltania.hungrynow.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.analytics.AnalyticsManager;
import app.location.LocationActivity;
import app.model2.SelectionState;
import app.model2.SettingsRow;
import app.places.Ids;

import com.android.vending.billing.BillingStandInService;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.veltania.core.views.MessageNotificationView;
import com.veltania.core.views.MessageView;
import com.veltania.hungrynow.AppConfig;
import com.veltania.hungrynow.R;
import com.veltania.hungrynow.views.PopupView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

/**
 * What the screen tests share: the stand-in servers, a position in Paris, the analytics session
 * and the configuration that MainActivity starts before any of these screens opens.
 */
final class Screens {

    /**
     * The default position used by startApp and startMain().
     */
    static final double LAT = 48.8570;
    static final double LNG = 2.3500;

    private Screens() {
    }

    /** Starts the app's session from a location host the way MainActivity does, with a fix. */
    static LocationActivity startApp() {
        StandInServer.start();
        StandInServer.reset();
        // Granted before the host is built, so its location requests are allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationActivity host = Robolectric.buildActivity(LocationActivity.class).setup().get();
        // Status start, then enable, sent in that order before any fix is simulated.
        for (String status : new String[] {"start", "enable"}) {
            LocalBroadcastManager.getInstance(host).sendBroadcast(new Intent("location").putExtra("status", status));
        }
        // Local broadcasts are delivered through the main looper, so idle hands them over before
        // the fix.
        idle();
        Location fix = fix(LAT, LNG);
        shadowOf((LocationManager) host.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle();
        // The analytics session starts only after the fix has been processed, with a fresh random
        // uuid each run.
        AnalyticsManager.getInstance().start(host, UUID.randomUUID(), false);
        final boolean[] done = {false};
        // done is set whether or not an error is passed, so the wait ends on success and on error
        // alike.
        AppConfig.refreshWithLocation(fix, error -> done[0] = true);
        waitFor(() -> done[0]);
        return host;
    }

    private static Location fix(double latitude, double longitude) {
        // Stamped with the current wall-clock time and elapsed realtime.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return fix;
    }

    /**
     * Starts the app from its launcher activity as AppHost does, at a position near the Paris
     * places, through the splash and the welcome message to the first search; the controller lets
     * the map screen go behind the screens it opens and come back.
     */
    static ActivityController<MainActivity> startMain() {
        return startMain(LAT, LNG);
    }

    static ActivityController<MainActivity> startMain(double latitude, double longitude) {
        StandInServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // Binding to that component returns the binder from BillingStandInService.newBinder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BillingStandInService.class), BillingStandInService.newBinder(app));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Built from the package's launch intent and taken through setup to a resumed, visible
        // activity.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        // Six seconds after the fix let the splash finish. The welcome notification is then
        // closed, and three more seconds pass before the controller is returned.
        AppHost.fix(latitude, longitude);
        AppHost.run(6000);
        MessageNotificationView welcome = find(main.get().getWindow().getDecorView(), MessageNotificationView.class);
        welcome.findViewById(R.id.closeButton).performClick();
        AppHost.run(3000);
        return main;
    }

    /** Opens the settings from the map's navigation bar and taps the row with this label. */
    static ActivityController<SettingsActivity> openSettingsRow(ActivityController<MainActivity> main, int label) {
        AppHost.tap(main.get().findViewById(R.id.bottomWidget).findViewById(R.id.settingsButton), 1, 1);
        AppHost.run(1000);
        ActivityController<SettingsActivity> settings = follow(main, SettingsActivity.class);
        ListView rows = settings.get().findViewById(R.id.settingsListView);
        // Every row whose label matches is clicked. If none matches, the settings screen is
        // returned with no row tapped.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (((SettingsRow) rows.getAdapter().getItem(i)).getValue() == label) {
                // A null view, with the position passed as both position and id.
                rows.performItemClick(null, i, i);
            }
        }
        AppHost.run(1000);
        return settings;
    }

    /** The brands a brand grid offers, by id, in its order. */
    static List<String> brands(GridView grid) {
        // Cells without a holder are skipped, so the list can be shorter than the adapter. Each id
        // is the holder's snippet.
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            SelectionState cell = (SelectionState) grid.getAdapter().getItem(i);
            if (cell.getHolder() != null) {
                ids.add(cell.getHolder().getSnippet());
            }
        }
        return ids;
    }

    /** Taps the cell of this brand in a brand grid. */
    static void tapBrand(GridView grid, String brand) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            SelectionState cell = (SelectionState) grid.getAdapter().getItem(i);
            if (cell.getHolder() != null && brand.equals(cell.getHolder().getSnippet())) {
                // A new cell view is built from the adapter and clicked, then the looper is idled.
                // Only the first match is tapped.
                grid.getAdapter().getView(i, null, grid).performClick();
                idle();
                return;
            }
        }
        // Reached only when no cell's snippet equals the brand.
        throw new AssertionError("no brand " + brand);
    }

    /** Opens the screen the activity started last, which goes behind it. */
    static <T extends Activity> ActivityController<T> follow(ActivityController<?> from, Class<T> screen) {
        // getNextStartedActivity removes the intent from the queue, so each started screen can be
        // followed only once.
        Intent next = shadowOf(from.get()).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        // The caller is paused and stopped, as when another activity covers it. Only then is the
        // new screen built from the very intent it sent.
        from.pause().stop();
        ActivityController<T> opened = Robolectric.buildActivity(screen, next).setup();
        AppHost.run(1000);
        return opened;
    }

    /** Taps the pin of the place at this position on the map and waits for its popup. */
    static PopupView openPopup(MainActivity main, double latitude, double longitude) throws ReflectiveOperationException {
        GoogleMap map = AppHost.map(main);
        LatLng position = new LatLng(latitude, longitude);
        // Asserts a marker is there before tapping, so a missing pin fails here rather than in the
        // wait below.
        assertTrue("no pin at " + position, AppHost.markerAt(map, latitude, longitude));
        // The map's projection turns the position into the pixel point that is tapped.
        Point point = map.getProjection().toScreenLocation(position);
        AppHost.tap(main.findViewById(R.id.mapView), point.x, point.y);
        // The popup must both exist and be visible. runUntil gives it up to 300 × 100 ms, which is
        // 30 s of app time.
        runUntil(() -> find(main.getWindow().getDecorView(), PopupView.class) != null
                && find(main.getWindow().getDecorView(), PopupView.class).getVisibility() == View.VISIBLE);
        return find(main.getWindow().getDecorView(), PopupView.class);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static <T extends Activity> T open(Class<T> screen) {
        return open(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    /** The screen the activity asked for last, or null. */
    static String nextScreen(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Also null when the intent has no component, as with an implicit intent.
        return next == null || next.getComponent() == null ? null : next.getComponent().getClassName();
    }

    static void idle() {
        // Runs only what is already due on the main looper; the clock does not move.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper for this much of the app's time (animations, delayed posts). */
    static void advance(long millis) {
        // Slices of 50 ms let work posted in one slice run in the next. 1000 ms is 20 slices, and
        // a value that is not a multiple of 50 rounds up: 120 runs 150.
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Runs the main looper until the condition holds, while background tasks answer. */
    static void waitFor(BooleanSupplier condition) {
        // Up to 1000 rounds of idle plus a 10 ms real sleep, about 10 s of wall time. This gives
        // other threads time to post their results while the looper clock stays still.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // Checked once more, so an unmet condition fails the test instead of returning quietly.
        assertTrue(condition.getAsBoolean());
    }

    /** Runs the app's time on until the condition holds. */
    static void runUntil(BooleanSupplier condition) {
        // Up to 300 steps of AppHost.run(100), about 30 s of app time. The condition is tested
        // before each step, so one that is already true runs nothing.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            AppHost.run(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** The message view of the screen. */
    static MessageView message(Activity activity) {
        // The first MessageView found depth-first in the window, or null.
        return find(activity.getWindow().getDecorView(), MessageView.class);
    }

    /**
     * Depth-first, pre-order search: the view itself first, then each child subtree in index
     * order. The first match wins, and the result is null when nothing matches.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Closes the message shown, then lets its hide animation end. */
    static void dismiss(Activity activity) {
        message(activity).findViewById(Ids.closeButton).performClick();
        // 1000 ms is 20 slices of 50 ms, enough for the hide animation to end before the next
        // step.
        advance(1000);
    }

    /** Taps the YES or NO option of the message shown, then lets its hide animation end. */
    static void answer(View messageView, boolean yes) {
        // yes picks Ids.yesButton and no picks Ids.noButton. Either way a second of clock follows.
        messageView.findViewById(yes ? Ids.yesButton : Ids.noButton).performClick();
        advance(1000);
    }
}
