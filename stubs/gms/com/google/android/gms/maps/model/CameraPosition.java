// Stand-in for Google Play services' CameraPosition: where the map camera looks (target), its
// zoom level and its bearing (degrees clockwise from north).
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;
    public final float bearing;

    public CameraPosition(LatLng target, float zoom, float bearing) {
        this.target = target;
        this.zoom = zoom;
        // Kept as given, whereas Play services wraps bearing into [0, 360), turning -90 into 270.
        this.bearing = bearing;
    }
}
