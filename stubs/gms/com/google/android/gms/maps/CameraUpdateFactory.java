// Stand-in for Google Play services' CameraUpdateFactory: the camera changes the app asks for.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    /**
     * Centres the bounds with bearing 0 at the largest zoom that fits them inside the view less
     * padding on each side. Like the real map, it throws while the view has no size.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                int width = map.view.getWidth();
                int height = map.view.getHeight();
                if (width == 0 || height == 0) {
                    throw new IllegalStateException("The map view has not been laid out yet, so it has no size to fit the bounds in");
                }
                double tile = Projection.TILE_SIZE * map.view.getResources().getDisplayMetrics().density;
                double east = bounds.northeast.longitude < bounds.southwest.longitude ? bounds.northeast.longitude + 360.0 : bounds.northeast.longitude;
                double spanX = (east - bounds.southwest.longitude) / 360.0;
                double north = Projection.worldY(bounds.northeast.latitude);
                double south = Projection.worldY(bounds.southwest.latitude);
                double zoomX = log2(Math.max(1, width - 2 * padding) / (spanX * tile));
                double zoomY = log2(Math.max(1, height - 2 * padding) / ((south - north) * tile));
                LatLng target = new LatLng(Projection.latitudeOf((north + south) / 2), bounds.getCenter().longitude);
                return new CameraPosition(target, (float) Math.min(zoomX, zoomY), 0);
            }
        };
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                return new CameraPosition(latLng, zoom, map.getCameraPosition().bearing);
            }
        };
    }

    /**
     * Moves the camera by a screen distance in pixels: what was at (x, y) from the view centre
     * comes to the centre.
     */
    public static CameraUpdate scrollBy(final float xPixel, final float yPixel) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                CameraPosition camera = map.getCameraPosition();
                LatLng target = map.getProjection().fromScreen(map.view.getWidth() / 2.0 + xPixel, map.view.getHeight() / 2.0 + yPixel);
                return new CameraPosition(target, camera.zoom, camera.bearing);
            }
        };
    }

    public static CameraUpdate zoomIn() {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                CameraPosition camera = map.getCameraPosition();
                return new CameraPosition(camera.target, camera.zoom + 1, camera.bearing);
            }
        };
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
