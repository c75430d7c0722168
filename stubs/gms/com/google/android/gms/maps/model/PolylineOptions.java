// Stand-in for Google Play services' PolylineOptions: the points, width (pixels), colour and
// geodesic flag of a new polyline.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class PolylineOptions {
    final List<LatLng> points = new ArrayList<>();
    float width = 10.0f;
    int color = 0xff000000;
    boolean geodesic;

    public PolylineOptions add(LatLng... points) {
        this.points.addAll(Arrays.asList(points));
        return this;
    }

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions geodesic(boolean geodesic) {
        // Polyline never copies this flag, whereas Play services draws geodesic segments as
        // great-circle arcs.
        this.geodesic = geodesic;
        return this;
    }
}
