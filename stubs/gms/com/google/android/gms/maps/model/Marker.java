// Stand-in for Google Play services' Marker: an icon on the map at a position. It redraws its map
// view on every change; setAlpha/getAlpha are public so that ObjectAnimator can animate "alpha".
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.View;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class Marker {
    private static final AtomicInteger nextId = new AtomicInteger();

    private final String id = "m" + nextId.getAndIncrement();
    private final List<Marker> owner;
    private final View view;
    private final float anchorU;
    private final float anchorV;
    private LatLng position;
    private BitmapDescriptor icon;
    private float alpha;
    private float rotation;
    private boolean visible = true;

    /**
     * Made by GoogleMap.addMarker, which passes its marker list and the view that draws it.
     */
    public Marker(MarkerOptions options, List<Marker> owner, View view) {
        this.owner = owner;
        this.view = view;
        position = options.position;
        icon = options.icon;
        anchorU = options.anchorU;
        anchorV = options.anchorV;
        alpha = options.alpha;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        view.invalidate();
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        view.invalidate();
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
        view.invalidate();
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
        view.invalidate();
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        view.invalidate();
    }

    public void remove() {
        owner.remove(this);
        view.invalidate();
    }

    /**
     * Draws the icon with its anchor on the given screen point (used by the map view).
     */
    public void draw(Canvas canvas, Point point) {
        Bitmap bitmap = icon != null ? icon.bitmap : null;
        // A marker without an icon is neither drawn nor hit here, whereas Play services shows its
        // default marker when the icon is null.
        if (bitmap == null) {
            return;
        }
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setAlpha(Math.round(Math.max(0f, Math.min(1f, alpha)) * 255));
        canvas.save();
        canvas.translate(point.x, point.y);
        canvas.rotate(rotation);
        canvas.drawBitmap(bitmap, -anchorU * bitmap.getWidth(), -anchorV * bitmap.getHeight(), paint);
        canvas.restore();
    }

    /**
     * Whether a tap at (x, y) falls on the icon drawn at the given screen point.
     */
    public boolean isHit(Point point, float x, float y) {
        Bitmap bitmap = icon != null ? icon.bitmap : null;
        if (bitmap == null) {
            return false;
        }
        float left = point.x - anchorU * bitmap.getWidth();
        float top = point.y - anchorV * bitmap.getHeight();
        return x >= left && x < left + bitmap.getWidth() && y >= top && y < top + bitmap.getHeight();
    }
}
