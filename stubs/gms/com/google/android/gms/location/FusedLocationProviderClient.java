// Stand-in for Google Play services' FusedLocationProviderClient: hands on to Android's
// LocationManager (which Robolectric shadows). Each callback gets a listener on the GPS and network
// providers (network only below high accuracy) with the request's interval, fastest interval and
// priority; fixes come back as LocationResults on the given looper (the calling thread's, else the
// main one, when none is given).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class FusedLocationProviderClient {
    private final LocationManager manager;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Asking again with the same callback replaces its earlier request. The caller must hold a
     * location permission.
     */
    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            }
        };
        final Handler handler = new Handler(looper != null ? looper : Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
        Executor executor = new Executor() {
            @Override
            public void execute(Runnable command) {
                handler.post(command);
            }
        };
        // The priority values 100, 102 and 104 are the same as Android's quality values.
        android.location.LocationRequest androidRequest = new android.location.LocationRequest.Builder(request.interval)
                .setMinUpdateIntervalMillis(Math.min(request.fastestInterval, request.interval))
                .setQuality(request.priority)
                .build();
        List<String> providers = manager.getAllProviders();
        // With high accuracy, GPS and network fixes reach the callback as separate results, unlike
        // the fused provider, which gives one merged stream.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            boolean wanted = request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY || provider.equals(LocationManager.NETWORK_PROVIDER);
            if (wanted && providers.contains(provider)) {
                manager.requestLocationUpdates(provider, androidRequest, executor, listener);
            }
        }
        listeners.put(callback, listener);
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) {
            manager.removeUpdates(listener);
        }
        return Tasks.forResult(null);
    }
}
