/*
 * Draws a map marker for a PlaceCluster whose pin shows the cluster's size and, when enlarged, a
 * distance label taken from the cluster's tail. Each "stateChanged" event from the cluster is
 * reduced to the highest-priority marker state and handed to setState. setState creates the marker
 * lazily through ensureMarker, rebuilds its icon through createIcon and drawCount, and fades it in
 * or hides it. The markers map passed in is shared: each created marker's id is put there pointing
 * at the cluster, and destroy removes it again. Subclasses supply the fonts, the text colour and
 * whether time is shown.
 */
package com.veltania.core.widgets;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import app.model2.MarkerState;
import app.model2.PlaceBase;
import app.model2.PlaceCluster;

import c.c.b.event.Event;
import c.c.b.event.Listener;

import app.animation.MarkerFader;
import app.billing.MapUtils;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Map;

/**
 * Map marker for a PlaceCluster that shows the cluster size on a pin. It follows the
 * cluster's marker states through the "stateChanged" listener and must be destroyed to detach that
 * listener.
 */
public abstract class ClusterMarkerWidget {

    /**
     * Both pins are loaded once per class load and shared by every instance; drawCount draws on a
     * copy, so the shared originals stay unmarked.
     */
    private static Bitmap clusterPin = MapUtils.getBitmapByName("cluster_pin");
    private static Bitmap bigClusterPin = MapUtils.getBitmapByName("big_cluster_pin");

    /**
     * The event itself is not read: the state is recomputed from all of the cluster's marker
     * states, so the widget tracks only the highest-priority one.
     */
    private final Listener stateListener = new Listener() {
        @Override
        public void onEvent(Event event) {
            setState(MarkerState.highestPriorityState(cluster.getMarkerStates()));
        };
    };
    private final PlaceCluster cluster;
    private final GoogleMap map;
    private final Map<String, PlaceBase> markers;

    private boolean enlarged = false;
    private MarkerState state = MarkerState.NOT_DEFINED;
    private Marker marker = null;

    public ClusterMarkerWidget(PlaceCluster cluster, GoogleMap map, Map<String, PlaceBase> markers) {
        this.cluster = cluster;
        this.map = map;
        this.markers = markers;

        cluster.addListener("stateChanged", stateListener);
    }

    private BitmapDescriptor createIcon() {
        if (isEnlarged()) {
            return BitmapDescriptorFactory.fromBitmap(drawCount(bigClusterPin));
        } else {
            return BitmapDescriptorFactory.fromBitmap(drawCount(clusterPin));
        }
    }

    /**
     * On first use the marker is created fully transparent (alpha 0) so the fade-in can raise it,
     * and its id is registered in the shared map; later calls only replace the icon so a new size
     * or count shows.
     */
    private Marker ensureMarker() {
        if (marker == null) {
            marker = map.addMarker(new MarkerOptions()
                    .position(MapUtils.toLatLng(cluster.getDisplayLocation()))
                    .icon(createIcon())
                    .anchor(0.5f, 0.83f)
                    .alpha(0.0f)
            );
            markers.put(marker.getId(), cluster);
        } else {
            marker.setIcon(createIcon());
        }
        return marker;
    }

    private void setState(MarkerState state) {
        // Repeating the current state is a no-op, so duplicate events do not restart fade-ins.
        if (this.state == state) {
            return;
        }
        switch (state) {
            // LOCKED leaves the marker untouched but is still recorded as the current state below.
            case LOCKED:
                break;
            case CLOSEST:
                // The large pin is used only when the cluster has a tail, because drawCount reads
                // the tail's distance for it; this is set before ensureMarker because the icon is
                // built from it.
                enlarged = cluster.getTail() != null;
                ensureMarker();
                MarkerFader.fadeIn(marker, getScale());
                marker.setVisible(true);
                break;
            case VISIBLE:
                enlarged = false;
                ensureMarker();
                MarkerFader.fadeIn(marker, getScale());
                marker.setVisible(true);
                break;
            // Any other state hides an existing marker without removing it, so a later VISIBLE or
            // CLOSEST reuses it.
            default:
                if (marker != null) {
                    marker.setVisible(false);
                }
                break;
        }
        this.state = state;
    }

    protected Bitmap drawCount(Bitmap pin) {
        Bitmap bitmap = pin.copy(pin.getConfig(), true);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        paint.setTypeface(MapUtils.loadTypeface(getFontName()));
        paint.setFakeBoldText(true);
        // Text size is a fraction of the pin width: for a 90px pin it is 18px when enlarged and
        // 30px otherwise.
        paint.setTextSize(width / (isEnlarged() ? 5.0f : 3.0f));

        Rect tb = new Rect();
        String text = Integer.toString(cluster.size());
        paint.getTextBounds(text, 0, text.length(), tb);

        if (isEnlarged()) {
            // The count sits right of centre: for width 100, max is about 52.6, so a 20px-wide
            // count starts at 50 + (52.6 - 20) / 2 ≈ 66.3, while one wider than max starts at 50.
            float max = width / 1.9f;
            canvas.drawText(text, (width / 2.0f) + ((max - Math.min(tb.width(), max)) / 2.0f), height * 0.19f, paint);

            // The count above uses the paint's default colour; the colour and font change only for
            // the distance label.
            paint.setColor(getTextColor());
            paint.setTypeface(MapUtils.loadTypeface(getBigFontName()));

            // With the base isEnlarged, enlarged is true only when setState found a tail, so
            // getTail() is non-null here.
            long distance = cluster.getTail().getDistance();
            paint.setFakeBoldText(false);
            MapUtils.drawDistanceText(distance, isTimeShown(), canvas, paint, canvas.getWidth() * getLabelRatio());
        } else {
            float max = width / 1.9f;
            // The small pin centres the count from width / 1.8 with its baseline at 20% of the
            // height.
            canvas.drawText(text, (width / 1.8f) + ((max - Math.min(tb.width(), max)) / 2.0f), height * 0.2f, paint);
        }

        return bitmap;
    }

    protected boolean isEnlarged() {
        return enlarged;
    }

    /**
     * Detaches from the cluster and, if a marker exists, removes it from the map and from the
     * shared id map.
     */
    public void destroy() {
        if (stateListener != null) {
            cluster.removeListener("stateChanged", stateListener);
        }
        if (marker != null) {
            markers.remove(marker.getId());
            marker.remove();
            marker = null;
        }
    }

    /**
     * Scale passed to the fader; subclasses may override it.
     */
    protected float getScale() {
        return 1;
    }

    protected abstract String getBigFontName();
    protected abstract String getFontName();
    protected abstract int getTextColor();
    protected abstract boolean isTimeShown();

    /**
     * Fraction of the canvas width given to drawDistanceText for the label.
     */
    protected float getLabelRatio() {
        return 0.2f;
    }

}
