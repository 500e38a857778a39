/*
 * Stand-in for com.google.android.gms.location.LocationServices (Google Play services fused
 * location, not on these machines). Only the member the app calls: the client it hands out is
 * backed by the platform LocationManager.
 */
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
