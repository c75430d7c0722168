// Stand-in for Google Play services' GoogleMap: keeps the markers, polylines and camera of one
// MapView, which draws them. Camera changes take effect at once; the CancelableCallback's onFinish
// and then the camera-idle listener run on the main looper when the move is over (after the
// animation's duration). A move started before that cancels the one under way (onCancel).
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    static final float MIN_ZOOM = 2;
    static final float MAX_ZOOM = 21;
    private static final int DEFAULT_ANIMATION_MS = 300;

    final MapView view;
    final List<Marker> markers = new ArrayList<>();
    final List<Polyline> polylines = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0);
    private Runnable moveEnd;
    private CancelableCallback moveCallback;
    private OnCameraIdleListener cameraIdleListener;
    private OnMarkerClickListener markerClickListener;
    private OnMapClickListener mapClickListener;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers, view);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylines, view);
        polylines.add(polyline);
        view.invalidate();
        return polyline;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight(), view.getResources().getDisplayMetrics().density);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void moveCamera(CameraUpdate update) {
        move(update.apply(this), 0, null);
    }

    public void animateCamera(CameraUpdate update) {
        move(update.apply(this), DEFAULT_ANIMATION_MS, null);
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        // A durationMs of zero or less is accepted here, where the real map throws
        // IllegalArgumentException; a negative one ends the move with neither onFinish nor camera
        // idle.
        move(update.apply(this), durationMs, callback);
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    /**
     * Sets the camera now and schedules the end of the move after durationMs; a negative duration
     * (a drag still going on, or a restored camera) schedules nothing.
     */
    void move(CameraPosition next, int durationMs, final CancelableCallback callback) {
        if (moveEnd != null) {
            handler.removeCallbacks(moveEnd);
            moveEnd = null;
            CancelableCallback cancelled = moveCallback;
            moveCallback = null;
            if (cancelled != null) {
                cancelled.onCancel();
            }
        }
        camera = new CameraPosition(next.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom)), next.bearing);
        view.invalidate();
        if (durationMs < 0) {
            return;
        }
        moveCallback = callback;
        moveEnd = new Runnable() {
            @Override
            public void run() {
                moveEnd = null;
                moveCallback = null;
                if (callback != null) {
                    callback.onFinish();
                }
                if (cameraIdleListener != null) {
                    cameraIdleListener.onCameraIdle();
                }
            }
        };
        handler.postDelayed(moveEnd, durationMs);
    }

    /**
     * A tap on the view at (x, y): the top-most visible marker under it, else the map.
     */
    void click(float x, float y) {
        Projection projection = getProjection();
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            if (marker.isVisible() && marker.isHit(projection.toScreenLocation(marker.getPosition()), x, y)) {
                if (markerClickListener != null) {
                    // The returned boolean is ignored: nothing follows a false, where the real map
                    // would move the camera to the marker and open its info window.
                    markerClickListener.onMarkerClick(marker);
                }
                return;
            }
        }
        if (mapClickListener != null) {
            mapClickListener.onMapClick(projection.fromScreen(x, y));
        }
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }
}
