// Stand-in for Google Maps' CameraUpdate (stubs/google): where the camera goes, and its zoom if given.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public class CameraUpdate {
    final LatLng centro;
    final Float zoom;

    CameraUpdate(LatLng centro, Float zoom) {
        this.centro = centro;
        this.zoom = zoom;
    }
}
