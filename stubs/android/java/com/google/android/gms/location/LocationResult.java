/*
 * Stand-in for com.google.android.gms.location.LocationResult (Google Play services fused
 * location, not on these machines). Only the member the app calls.
 */
package com.google.android.gms.location;

import android.location.Location;

import java.util.List;

public final class LocationResult {

    private final List<Location> locations;

    /**
     * Package-private here; Play services builds these with the static LocationResult.create.
     */
    LocationResult(List<Location> locations) {
        this.locations = locations;
    }

    /** The newest location of the result, or null when it holds none. */
    public Location getLastLocation() {
        return locations.isEmpty() ? null : locations.get(locations.size() - 1);
    }
}
