// Stand-in for the Google Maps Android API (a map renderer that can't be had here): a plain
// view; the camera and marker calls are kept and do nothing visible.
package com.google.android.gms.maps.model;

public class BitmapDescriptor {

    final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }
}
