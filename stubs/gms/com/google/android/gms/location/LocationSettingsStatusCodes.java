// Stand-in for Google Play services' LocationSettingsStatusCodes: why a settings check failed.
package com.google.android.gms.location;

public final class LocationSettingsStatusCodes {
    /** Location is off but the user can switch it on (a ResolvableApiException). */
    public static final int RESOLUTION_REQUIRED = 6;
    /** The device has no location provider that could be switched on. */
    public static final int SETTINGS_CHANGE_UNAVAILABLE = 8502;

    private LocationSettingsStatusCodes() {
    }
}
