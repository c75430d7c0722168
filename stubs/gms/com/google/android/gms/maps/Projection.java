// Stand-in for Google Play services' Projection: converts between map positions and view pixels
// with Web Mercator maths for the camera it was taken with (a snapshot; later moves don't change it).
// The world is TILE_SIZE dp wide at zoom 0 and doubles with each zoom level; the camera target sits
// at the view centre and the bearing turns the map clockwise.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    static final double TILE_SIZE = 256;
    private static final double MAX_LATITUDE = 85.05112878;

    private final int width;
    private final int height;
    private final double worldSize;
    private final double targetX;
    private final double targetY;
    private final double cos;
    private final double sin;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.width = width;
        this.height = height;
        worldSize = TILE_SIZE * density * Math.pow(2, camera.zoom);
        targetX = worldX(camera.target.longitude);
        targetY = worldY(camera.target.latitude);
        cos = Math.cos(Math.toRadians(camera.bearing));
        sin = Math.sin(Math.toRadians(camera.bearing));
    }

    /**
     * Web Mercator x of a longitude, as a fraction of the world width (0 at -180, 1 at 180).
     */
    static double worldX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /**
     * Web Mercator y of a latitude, as a fraction of the world height (0 at the top).
     */
    static double worldY(double latitude) {
        double sinLat = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
        return 0.5 - Math.log((1 + sinLat) / (1 - sinLat)) / (4 * Math.PI);
    }

    static double latitudeOf(double worldY) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY))));
    }

    public Point toScreenLocation(LatLng location) {
        double dx = worldX(location.longitude) - targetX;
        dx = (dx - Math.rint(dx)) * worldSize;  // the shorter way round the world
        double dy = (worldY(location.latitude) - targetY) * worldSize;
        return new Point((int) Math.round(width / 2.0 + dx * cos + dy * sin),
                (int) Math.round(height / 2.0 - dx * sin + dy * cos));
    }

    public LatLng fromScreenLocation(Point point) {
        return fromScreen(point.x, point.y);
    }

    LatLng fromScreen(double x, double y) {
        double sx = x - width / 2.0;
        double sy = y - height / 2.0;
        double wx = targetX + (sx * cos - sy * sin) / worldSize;
        double wy = targetY + (sx * sin + sy * cos) / worldSize;
        return new LatLng(latitudeOf(Math.max(0, Math.min(1, wy))), wx * 360.0 - 180.0);
    }

    public VisibleRegion getVisibleRegion() {
        LatLngBounds bounds = new LatLngBounds.Builder()
                .include(fromScreen(0, 0))
                .include(fromScreen(width, 0))
                .include(fromScreen(0, height))
                .include(fromScreen(width, height))
                .build();
        return new VisibleRegion(bounds);
    }
}
