// Stand-in for the Google Maps Android API (a map renderer that can't be had here): a plain
// view; the camera and marker calls are kept and do nothing visible.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public class CameraUpdateFactory {

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate(position);
    }
}
