/*
 * Reads a position once, in the constructor. If permission allows, it asks each enabled provider,
 * GPS and network, for its last known fix and keeps the one with the later timestamp. The getters
 * then return the stored coordinates and never query again.
 */
package com.quasatec.cooee.android;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

/**
 * The device position when the tracker is made: the newest last-known fix of the GPS and network
 * providers. Without a fix, or without the location permission, both coordinates are 0.
 */
public class GPSTracker {

    private double latitude;
    private double longitude;

    public GPSTracker(Activity activity) {
        try {
            // Either fine or coarse permission is enough. Only when both are missing on API 23 or
            // later does it return early, leaving 0 and 0.
            if (Build.VERSION.SDK_INT >= 23
                    && activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            Location best = null;
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (!manager.isProviderEnabled(provider)) {
                    continue;
                }
                Location location = manager.getLastKnownLocation(provider);
                // The newer getTime wins. On a tie the GPS fix stays, because it is seen first.
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
            if (best != null) {
                latitude = best.getLatitude();
                longitude = best.getLongitude();
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
