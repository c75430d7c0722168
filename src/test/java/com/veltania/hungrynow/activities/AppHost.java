/*
 * A test helper that drives the app under Robolectric the way a device host would. launch prepares
 * the environment and starts the launcher activity the manifest names. start adds a GPS fix, runs
 * the clock through the splash and closes the welcome message. run and settle advance the paused
 * main looper while waiting for AsyncTask work on real threads, so the results those tasks post
 * back get handled. The touch, menu and map helpers build on run and settle, and map and shown
 * read the GoogleMap that the MapView holds.
 */
package com.veltania.hungrynow.activities;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.android.vending.billing.BillingStandInService;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.veltania.core.views.MessageNotificationView;
import com.veltania.hungrynow.R;
import com.veltania.hungrynow.views.MenuView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * Plays the host's part for the start command and the main-screen tests: the stand-in servers and
 * billing service up, the location permission granted, the manifest's launcher activity started, a
 * position on the shadowed LocationManager, and the main looper run with the clock.
 */
final class AppHost {

    private AppHost() {
    }

    /**
     * The billing binding and the location grant must be in place before the activity is built,
     * because setup() runs onCreate through onResume at once. The launcher class is read from the
     * package manager, so the helper follows whichever activity the manifest names.
     */
    static Activity launch() throws ClassNotFoundException {
        StandInServer.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BillingStandInService.class), BillingStandInService.newBinder(app));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, launcher).setup().get();
    }

    /**
     * Starts the app at a position and runs it through the splash and the welcome message (closed
     * as a user would) to the first search's pins.
     */
    static MainActivity start(double latitude, double longitude) throws ClassNotFoundException {
        MainActivity activity = (MainActivity) launch();
        fix(latitude, longitude);
        // Six seconds carries the app past the splash. The welcome message then sits as a child of
        // contentLayout.
        run(6000);
        ViewGroup content = (ViewGroup) activity.findViewById(R.id.contentLayout);
        // Walks the children backwards, so that a child removed when it is closed does not shift
        // the indexes still to be visited.
        for (int i = content.getChildCount() - 1; i >= 0; i--) {
            if (content.getChildAt(i) instanceof MessageNotificationView) {
                content.getChildAt(i).findViewById(R.id.closeButton).performClick();
            }
        }
        // Three more seconds give the search that starts after the message time to return its
        // pins.
        run(3000);
        return activity;
    }

    /** A GPS fix, as the device reports it now; fixes less than 5 s apart are dropped. */
    static void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Both timestamps come from the current clocks, so each fix is as fresh as the moment of
        // the call. Its 5 m accuracy makes it a precise GPS reading.
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        settle();
    }

    /** Runs the main looper for the given time, letting background tasks finish at each step. */
    static void run(long millis) {
        // Advances in 100 ms steps and settles before each one, so run(1000) is ten steps. A value
        // that is not a multiple of 100 rounds up: run(150) advances 200 ms.
        for (long t = 0; t < millis; t += 100) {
            settle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // A last settle handles whatever the final step posted.
        settle();
    }

    /**
     * Waits (up to 20 s) until the AsyncTask pool has looked idle three times in a row, running
     * what it posts to the main looper meanwhile.
     */
    static void settle() {
        // AsyncTask work runs on real pool threads outside the paused looper, so the pool is
        // polled for activity rather than idled.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        int quiet = 0;
        // It needs three idle readings in a row, 5 ms apart, because a task may queue a follow-up
        // between readings; any busy reading resets the count. The cap of 4000 × 5 ms gives the 20
        // s limit, after which it returns without failing.
        for (int i = 0; i < 4000 && quiet < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet + 1 : 0;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // One more idle runs what the last task posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap (down, then up) at (x, y) of the view. */
    static void tap(View view, float x, float y) {
        press(view, x, y);
        settle();
    }

    /** A tap's touches alone; what they start is left running. */
    static void press(View view, float x, float y) {
        // Both events share the down time. The up event is stamped 50 ms later, which keeps the
        // gesture a short tap.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A drag by (dx, dy) from the middle of the view. */
    static void drag(View view, float dx, float dy) {
        long now = SystemClock.uptimeMillis();
        // The drag starts at the view's centre, so the view must be laid out; with a width and
        // height of 0 it starts at (0, 0).
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        run(1000);
    }

    /** Opens the menu from the bottom bar's menu button, as a tap would. */
    static MenuView openMenu(Activity activity) {
        tap(activity.findViewById(R.id.bottomWidget).findViewById(R.id.menuButton), 1, 1);
        run(1000);
        ViewGroup mapLayout = (ViewGroup) activity.findViewById(R.id.mapLayout);
        // The menu is taken to be the last child of mapLayout, the one the tap added most
        // recently.
        return (MenuView) mapLayout.getChildAt(mapLayout.getChildCount() - 1);
    }

    static GoogleMap map(Activity activity) {
        MapView mapView = (MapView) activity.findViewById(R.id.mapView);
        // The callback stores the map in a one-element array. Idling the main looper delivers
        // onMapReady, and null is returned if it has not run.
        final GoogleMap[] map = new GoogleMap[1];
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    /** The shown markers or polylines the map stand-in holds (Play services has no getter). */
    @SuppressWarnings("unchecked")
    static <T> List<T> shown(GoogleMap map, String kind) throws ReflectiveOperationException {
        // Reads the private list field of GoogleMap named by kind ("markers" from markerAt).
        // Markers are kept only while they are visible; other items are always kept.
        Field field = GoogleMap.class.getDeclaredField(kind);
        field.setAccessible(true);
        List<T> shown = new ArrayList<>();
        for (T item : (List<T>) field.get(map)) {
            if (!(item instanceof Marker) || ((Marker) item).isVisible()) {
                shown.add(item);
            }
        }
        return shown;
    }

    /** Whether a shown marker stands at the position (to 1e-6 degrees). */
    static boolean markerAt(GoogleMap map, double latitude, double longitude) throws ReflectiveOperationException {
        for (Marker marker : AppHost.<Marker>shown(map, "markers")) {
            LatLng position = marker.getPosition();
            // A tolerance of 1e-6 degrees, about 0.1 m, lets positions that went through
            // floating-point arithmetic still match. For example, 48.85715 matches a marker at
            // 48.8571504.
            if (Math.abs(position.latitude - latitude) < 1e-6 && Math.abs(position.longitude - longitude) < 1e-6) {
                return true;
            }
        }
        return false;
    }
}
