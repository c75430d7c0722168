// Stand-in for Google Play services' CameraUpdate: a camera change made by CameraUpdateFactory,
// worked out against the map's current camera and view size when it is applied.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {
    CameraUpdate() {
    }

    abstract CameraPosition apply(GoogleMap map);
}
