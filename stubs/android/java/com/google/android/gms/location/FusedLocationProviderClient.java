/*
 * Stand-in for com.google.android.gms.location.FusedLocationProviderClient (Google Play services
 * fused location, not on these machines). Only the members the app calls, backed by the platform
 * android.location.LocationManager over its GPS and network providers, so a location set on the
 * device reaches the app.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    /** What each callback's request registered, so that any client can remove it. */
    private static final Map<LocationCallback, Runnable> REMOVALS = new HashMap<>();

    private final LocationManager locationManager;

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newest last known location of the GPS and network providers, or null when none is known. */
    public Task<Location> getLastLocation() {
        try {
            Location last = null;
            // Picks the newer of the platform's cached GPS and network fixes by getTime and
            // returns a task that is already complete, whereas Play services delivers its own
            // fused fix in a task that completes asynchronously.
            for (String provider : PROVIDERS) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (last == null || location.getTime() > last.getTime())) {
                    last = location;
                }
            }
            return Tasks.forResult(last);
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
    }

    /**
     * Delivers each fix of the enabled providers to the callback on the looper, until the request's
     * number of updates has been delivered.
     */
    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        final int numUpdates = request.getNumUpdates();
        LocationListener listener = new LocationListener() {
            private int delivered = 0;

            @Override
            public void onLocationChanged(Location location) {
                if (delivered >= numUpdates) {
                    return;
                }
                delivered++;
                if (delivered >= numUpdates) {
                    locationManager.removeUpdates(this);
                }
                // Each fix is sent alone in its own result, and fixes from GPS and from network
                // both count toward numUpdates.
                callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
            }
        };
        try {
            for (String provider : PROVIDERS) {
                if (locationManager.isProviderEnabled(provider)) {
                    // Only providers enabled at this moment are asked, with zero minimum distance.
                    // Priority and fastest interval have no effect here, unlike Play services,
                    // which uses them to choose its sources and cap the delivery rate.
                    locationManager.requestLocationUpdates(provider, request.getInterval(), 0f, listener, looper);
                }
            }
            REMOVALS.put(callback, () -> locationManager.removeUpdates(listener));
            return Tasks.forResult(null);
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
    }

    /** Stops the updates that were requested for this callback; without any, nothing happens. */
    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        Runnable removal = REMOVALS.remove(callback);
        if (removal != null) {
            removal.run();
        }
        return Tasks.forResult(null);
    }
}
