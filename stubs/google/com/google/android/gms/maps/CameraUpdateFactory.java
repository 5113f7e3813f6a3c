// Stand-in for Google Maps' CameraUpdateFactory (stubs/google).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * Offers only two of the real factory's updates.
 */
public class CameraUpdateFactory {

    public static CameraUpdate newLatLngZoom(LatLng centro, float zoom) {
        return new CameraUpdate(centro, zoom);
    }

    public static CameraUpdate newLatLng(LatLng centro) {
        return new CameraUpdate(centro, null);
    }
}
