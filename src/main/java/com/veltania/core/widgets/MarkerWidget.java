/*
 * Draws a map marker for a single MapPlace, switching between a small cached icon and an enlarged
 * icon with a distance badge as the place's marker states change. Events from the place reduce to
 * the highest-priority state, which setState turns into creating, fading in, fading out or hiding
 * the marker. createIcon builds icons from named bitmap resources, with decorateIcon and drawBadge
 * as hooks for subclasses. The shared markers map links each created marker's id back to the place
 * until destroy, and refresh moves an existing marker and rebuilds its icon.
 */
package com.veltania.core.widgets;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;
import android.util.LruCache;

import app.animation.MarkerFader;
import app.billing.MapUtils;

import app.model2.MarkerState;
import app.model2.PlaceBase;
import app.model2.MapPlace;

import c.c.b.event.Event;
import c.c.b.event.Listener;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Map;

/**
 * Map marker for a single MapPlace. The enlarged icon carries a distance badge, and the small icon
 * is cached per key and name.
 */
public abstract class MarkerWidget {

    /**
     * Static caches of four entries each, shared by all instances: small icons are keyed by
     * getKey() plus getName() and stored as ready descriptors, while big bitmaps are keyed by name
     * only because each place's badge is drawn on a copy.
     */
    private static final LruCache<String, BitmapDescriptor> smallIcons = new LruCache<>(4);
    private static final LruCache<String, Bitmap> bigIcons = new LruCache<>(4);

    private final Listener stateListener = new Listener() {
        @Override
        public void onEvent(Event event) {
            setState(MarkerState.highestPriorityState(item.getMarkerStates()));
        };
    };
    private final MapPlace item;
    private final GoogleMap map;
    private final Map<String, PlaceBase> markers;

    private boolean enlarged = false;
    private MarkerState state = MarkerState.NOT_DEFINED;
    private String lastKey = null;
    private Marker marker = null;

    public MarkerWidget(MapPlace item, GoogleMap map, Map<String, PlaceBase> markers) {
        this.item = item;
        this.map = map;
        this.markers = markers;

        item.addListener("stateChanged", stateListener);
    }

    private BitmapDescriptor createIcon() {
        BitmapDescriptor icon;
        String name = getName();
        if (isEnlarged()) {
            // The base bitmap comes from the cache, but the badge is redrawn on every call from
            // the item's current distance.
            Bitmap bigIcon = bigIcons.get(name);
            if (bigIcon == null) {
                bigIcon = MapUtils.getBitmapByName("big_" + getName());
                if (bigIcon != null) {
                    bigIcons.put(name, bigIcon);
                } else {
                    // A missing resource is logged and not cached, so the next call tries to load
                    // it again.
                    Log.e("MarkerWidget", "Invalid resource: big_" + getName());
                }
            }
            bigIcon = drawBadge(bigIcon);
            decorateIcon(bigIcon);
            icon = BitmapDescriptorFactory.fromBitmap(bigIcon);
        } else {
            // Key "a" with name "pin" gives "apin"; decorateIcon runs before the descriptor is
            // made, so its changes are baked into the cached entry.
            String key = getKey() + name;
            BitmapDescriptor smallIcon = smallIcons.get(key);
            if (smallIcon == null) {
                Bitmap smallBitmap = MapUtils.getBitmapByName("small_" + getName());
                decorateIcon(smallBitmap);
                smallIcon = BitmapDescriptorFactory.fromBitmap(smallBitmap);
                smallIcons.put(key, smallIcon);
            }
            icon = smallIcon;
        }

        return icon;
    }

    private Marker ensureMarker() {
        if (marker == null) {
            marker = map.addMarker(new MarkerOptions()
                    .position(MapUtils.toLatLng(item.getDisplayLocation()))
                    .icon(createIcon())
                    .anchor(0.5f, 0.83f)
                    .alpha(0.0f)
            );
            markers.put(marker.getId(), item);
        } else if (getKey() == "" || !(getKey() + enlarged).equals(lastKey)) {
            marker.setIcon(createIcon());
        }
        // Records the key and size the current icon was built with, so the next call can tell
        // whether either changed.
        lastKey = getKey() + enlarged;
        return marker;
    }

    private void setState(MarkerState state) {
        if (this.state == state) {
            return;
        }
        switch (state) {
            case LOCKED:
                break;
            // POPUP fades the marker out and hides it, but keeps it so a later state can show it
            // again.
            case POPUP:
                if (marker != null) {
                    MarkerFader.fadeOut(marker, getScale());
                    marker.setVisible(false);
                }
                break;
            case CLOSEST:
                // Unlike a cluster, a place is always enlarged when CLOSEST; this is set before
                // ensureMarker because both the icon and the lastKey check read it.
                enlarged = true;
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
            // Any other state hides an existing marker without removing it.
            default:
                if (marker != null) {
                    marker.setVisible(false);
                }
                break;
        }
        this.state = state;
    }

    // ui -->

    protected Bitmap decorateIcon(Bitmap icon) {
        // The base hook returns the bitmap unchanged; createIcon ignores the return value, so an
        // override has to change the given bitmap in place.
        return icon;
    }

    protected Bitmap drawBadge(Bitmap icon) {
        // Works on a mutable copy so the cached big bitmap never carries one place's badge.
        Bitmap bitmap = icon.copy(icon.getConfig(), true);
        Canvas canvas = new Canvas(bitmap);
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        textPaint.setTypeface(MapUtils.loadTypeface(getFontName()));
        textPaint.setColor(getTextColor());

        MapUtils.drawDistanceText(item.getDistance(), isTimeShown(), canvas, textPaint, canvas.getWidth() * getLabelRatio());

        return bitmap;
    }

    protected boolean isEnlarged() {
        return enlarged;
    }

    public void destroy() {
        if (stateListener != null) {
            item.removeListener("stateChanged", stateListener);
        }
        if (marker != null) {
            markers.remove(marker.getId());
            marker.remove();
            marker = null;
        }
    }

    /**
     * Unlike ensureMarker, this always rebuilds the icon, picking up a new location or distance,
     * and does nothing before the marker exists.
     */
    public void refresh() {
        if (marker != null) {
            marker.setPosition(MapUtils.toLatLng(item.getDisplayLocation()));
            marker.setIcon(createIcon());
        }
    }

    protected abstract String getFontName();

    protected float getLabelRatio() {
        return 0.2f;
    }

    protected float getScale() {
        return 1;
    }

    protected abstract int getTextColor();

    protected abstract boolean isTimeShown();

    protected abstract String getName();

    /**
     * Forms part of the small-icon cache key and of the change check in ensureMarker.
     */
    protected abstract String getKey();

}
