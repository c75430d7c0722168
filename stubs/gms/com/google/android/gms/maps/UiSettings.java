// Stand-in for Google Play services' UiSettings: whether the map view follows drag gestures.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean gesturesEnabled = true;

    UiSettings() {
    }

    public void setAllGesturesEnabled(boolean enabled) {
        gesturesEnabled = enabled;
    }

    public boolean isScrollGesturesEnabled() {
        return gesturesEnabled;
    }
}
