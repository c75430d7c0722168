// Stand-in for Google Play services' LatLngBounds: a latitude/longitude box that may cross the
// 180th meridian (then southwest.longitude > northeast.longitude).
package com.google.android.gms.maps.model;

public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    /**
     * Takes the corners unchecked, whereas Play services throws IllegalArgumentException when the
     * southwest latitude is above the northeast one.
     */
    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public boolean contains(LatLng point) {
        return southwest.latitude <= point.latitude && point.latitude <= northeast.latitude
                && containsLongitude(southwest.longitude, northeast.longitude, point.longitude);
    }

    public LatLng getCenter() {
        double east = northeast.longitude < southwest.longitude ? northeast.longitude + 360.0 : northeast.longitude;
        return new LatLng((southwest.latitude + northeast.latitude) / 2, (southwest.longitude + east) / 2);
    }

    static boolean containsLongitude(double west, double east, double longitude) {
        return west <= east ? west <= longitude && longitude <= east : longitude >= west || longitude <= east;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LatLngBounds && southwest.equals(((LatLngBounds) o).southwest)
                && northeast.equals(((LatLngBounds) o).northeast);
    }

    @Override
    public int hashCode() {
        return southwest.hashCode() * 31 + northeast.hashCode();
    }

    public static final class Builder {
        private double south = Double.NaN;
        private double north;
        private double west;
        private double east;

        /**
         * Widens the box to take the point in, growing towards whichever side (east or west)
         * needs the smaller step.
         */
        public Builder include(LatLng point) {
            if (Double.isNaN(south)) {
                south = north = point.latitude;
                west = east = point.longitude;
                return this;
            }
            south = Math.min(south, point.latitude);
            north = Math.max(north, point.latitude);
            if (!containsLongitude(west, east, point.longitude)) {
                double westward = ((west - point.longitude) % 360.0 + 360.0) % 360.0;
                double eastward = ((point.longitude - east) % 360.0 + 360.0) % 360.0;
                if (westward < eastward) {
                    west = point.longitude;
                } else {
                    east = point.longitude;
                }
            }
            return this;
        }

        public LatLngBounds build() {
            if (Double.isNaN(south)) {
                throw new IllegalStateException("No points included");
            }
            return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
        }
    }
}
