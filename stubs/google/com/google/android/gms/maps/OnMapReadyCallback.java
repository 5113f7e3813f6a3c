// Stand-in for Google Maps' OnMapReadyCallback (stubs/google).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
