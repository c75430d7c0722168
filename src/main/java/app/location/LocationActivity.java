/*
 * Tracks the device location with the fused location provider and passes each new fix to an
 * optional listener. Tracking is driven by local broadcasts with action "location", whose status
 * extra moves a small state machine through start, stop and enable. Starting updates first checks
 * the fine-location permission and then the location settings. A settings problem that can be
 * resolved opens a system dialog whose result comes back through onActivityResult, and the
 * permission answer comes back through onRequestPermissionsResult. The empty onFirstLocation,
 * onLocationUnavailable and setLocationAvailable methods let a subclass react.
 */
package app.location;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.analytics.AnalyticsManager;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

public class LocationActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

    private static final String TAG = LocationActivity.class.getSimpleName();
    private Location lastLocation;
    private LocationCallback locationCallback;
    private LocationListener listener;
    private LocationManager locationManager;
    /**
     * Set when the location settings cannot be met, and kept across recreation through saved
     * state. While it is true, settings failures are ignored.
     */
    private boolean locationUnavailable;
    private FusedLocationProviderClient fusedClient;
    /**
     * Once true, requestLocationUpdates stops asking for permission. It is cleared by the first
     * received fix and kept across recreation.
     */
    private boolean permissionDenied = false;
    /**
     * Updates begin only after both "start" and "enable" have arrived, in either order.
     */
    private TrackingState status = TrackingState.NOT_DEFINED;

    /**
     * Enable then start goes NOT_DEFINED to ENABLE to STARTED, and start then enable goes
     * NOT_DEFINED to PENDING to STARTED. "stop" acts only when STARTED, and a later start or
     * enable resumes from STOPPED.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String scope = intent.getStringExtra("status");
            if ("start".equals(scope)) {
                if (status == TrackingState.ENABLE || status == TrackingState.STOPPED) {
                    requestLocationUpdates();
                    status = TrackingState.STARTED;
                } else {
                    status = TrackingState.PENDING;
                }
            } else if ("stop".equals(scope)) {
                if (status == TrackingState.STARTED) {
                    stopLocationUpdates();
                    status = TrackingState.STOPPED;
                }
            } else if ("enable".equals(scope)) {
                if (status == TrackingState.STOPPED || status == TrackingState.PENDING) {
                    requestLocationUpdates();
                    status = TrackingState.STARTED;
                } else if (status == TrackingState.NOT_DEFINED) {
                    status = TrackingState.ENABLE;
                }
            }
            Log.v(TAG, "Status: " + status);
        }
    };

    public Location getLastLocation() {
        return lastLocation;
    }

    /**
     * True when either the GPS or the network provider is on. Needs locationManager, which is set
     * in onCreate.
     */
    public boolean isLocationEnabled() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public boolean isPermissionDenied() {
        return permissionDenied;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1000 is the request code passed to startResolutionForResult in requestLocationUpdates.
        // Other codes belong to subclasses.
        switch (requestCode) {
            case 1000:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        requestLocationUpdates();
                        break;
                    // The user declined the dialog, but if a provider is on anyway, updates are
                    // requested again. Otherwise location is marked unavailable.
                    case Activity.RESULT_CANCELED:
                        if (isLocationEnabled()) {
                            requestLocationUpdates();
                        } else {
                            locationUnavailable = true;
                            onLocationUnavailable();
                        }
                        break;
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            locationUnavailable = savedInstanceState.getBoolean("location_unavailable", false);
            permissionDenied = savedInstanceState.getBoolean("permission_denied", false);
        }
        // listen to broadcasts that start, stop or enable location tracking
        LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, new IntentFilter("location"));
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        fusedClient = LocationServices.getFusedLocationProviderClient(this);
        // Every location in a batch goes through updateLocation in order, so the last one becomes
        // lastLocation.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                for (Location location : locationResult.getLocations()) {
                    updateLocation(location);
                }
            }
        };
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
        statusReceiver = null;
        // Removes the callback so the fused client no longer delivers fixes to this activity.
        fusedClient.removeLocationUpdates(locationCallback);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AnalyticsManager.getInstance().pause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 1001 is the code used in requestLocationUpdates. Only a single granted result counts as
        // a grant, and any other outcome stops further prompts.
        if (requestCode == 1001) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestLocationUpdates();
            } else {
                permissionDenied = true;
                onLocationUnavailable();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsManager.getInstance().resume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("location_unavailable", locationUnavailable);
        outState.putBoolean("permission_denied", permissionDenied);
        super.onSaveInstanceState(outState);
    }

    public void onFirstLocation() {

    }

    public void onLocationUnavailable() {

    }

    public void setListener(LocationListener listener) {
        this.listener = listener;
        // The last fix is handed on directly, as updateLocation ignores the stored fix.
        if (listener != null && lastLocation != null)
            listener.onLocationUpdate(lastLocation);
    }

    public void setLocationAvailable(boolean available) {

    }

    /**
     * Ignores null and the very object already stored. The first fix calls
     * setLocationAvailable(false) and onFirstLocation and clears permissionDenied.
     */
    private void updateLocation(Location location) {
        if (lastLocation == location || location == null) {
            return;
        }
        if (lastLocation == null) {
            setLocationAvailable(false);
            onFirstLocation();
            permissionDenied = false;
        }
        lastLocation = location;
        if (listener != null) {
            listener.onLocationUpdate(location);
        }
    }

    /**
     * Without the permission, it asks unless the user already refused and then returns; a grant
     * comes back into this method. With the permission, it asks for 5-second, high-accuracy
     * updates only after the settings check succeeds.
     */
    public void requestLocationUpdates() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (!permissionDenied) {
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION}, 1001);
            }
            return;
        }
        final LocationRequest request = LocationRequest.create();
        request.setInterval(5000);
        request.setFastestInterval(5000);
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(request);
        Task<LocationSettingsResponse> result = LocationServices.getSettingsClient(this).checkLocationSettings(builder.build());
        result.addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                locationUnavailable = false;
                setLocationAvailable(true);
                // Checked again because the settings result arrives later and the grant may have
                // changed in the meantime.
                if (ContextCompat.checkSelfPermission(LocationActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    // A null looper delivers the callback on the calling thread.
                    fusedClient.requestLocationUpdates(request, locationCallback, null);
                }
            }
        });
        result.addOnFailureListener(this, new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // Once location is known to be unavailable, later failures return here, so the
                // resolution dialog is not shown again.
                if (locationUnavailable) {
                    return;
                }
                int r = ((ApiException) e).getStatusCode();
                // Status codes other than the two below are ignored.
                switch (r) {
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        try {
                            ResolvableApiException resolvable = (ResolvableApiException) e;
                            // The dialog's result comes back to onActivityResult with request code
                            // 1000.
                            resolvable.startResolutionForResult(LocationActivity.this, 1000);
                        } catch (IntentSender.SendIntentException sendEx) {
                            // Ignore the error.
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        locationUnavailable = true;
                        onLocationUnavailable();
                        break;
                }
            }
        });
    }

    /**
     * Leaves status unchanged; the receiver keeps it up to date.
     */
    public void stopLocationUpdates() {
        setLocationAvailable(false);
        fusedClient.removeLocationUpdates(locationCallback);
    }

    /**
     * ENABLE means enabled but not yet started, and PENDING means start arrived before enable.
     */
    public enum TrackingState {
        NOT_DEFINED,
        STARTED,
        STOPPED,
        PENDING,
        ENABLE
    }

    public interface LocationListener {
        void onLocationUpdate(Location location);
    }
}
