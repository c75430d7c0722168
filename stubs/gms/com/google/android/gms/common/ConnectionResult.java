// Stand-in for Google Play services' ConnectionResult: the status code for a working services app.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
