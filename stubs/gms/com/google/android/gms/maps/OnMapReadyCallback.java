// Stand-in for Google Play services' OnMapReadyCallback: told when MapView.getMapAsync's map is ready.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
