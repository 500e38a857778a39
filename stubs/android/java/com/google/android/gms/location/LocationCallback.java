/*
 * Stand-in for com.google.android.gms.location.LocationCallback (Google Play services fused
 * location, not on these machines). Only the member the app overrides.
 */
package com.google.android.gms.location;

/**
 * Unlike Play services, there is no onLocationAvailability here, so availability changes are never
 * reported.
 */
public abstract class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }
}
