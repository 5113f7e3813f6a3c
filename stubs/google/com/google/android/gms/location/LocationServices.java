// Stand-in for Google Play services' fused location (stubs/google): it hands on to the platform's
// LocationManager, GPS provider first.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class LocationServices {
    public static final Api API = new Api();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static class FusedLocationProviderApi {
        private final Map<LocationListener, android.location.LocationListener> escuchas = new HashMap<>();

        private static LocationManager manager(GoogleApiClient cliente) {
            return (LocationManager) cliente.getContext().getSystemService(Context.LOCATION_SERVICE);
        }

        public Location getLastLocation(GoogleApiClient cliente) {
            Location ubicacion = manager(cliente).getLastKnownLocation(LocationManager.GPS_PROVIDER);
            return ubicacion != null ? ubicacion : manager(cliente).getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }

        public void requestLocationUpdates(GoogleApiClient cliente, LocationRequest solicitud, final LocationListener listener) {
            android.location.LocationListener escucha = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }
            };
            escuchas.put(listener, escucha);
            manager(cliente).requestLocationUpdates(LocationManager.GPS_PROVIDER, solicitud.getInterval(), 0f, escucha, Looper.getMainLooper());
        }

        public void removeLocationUpdates(GoogleApiClient cliente, LocationListener listener) {
            android.location.LocationListener escucha = escuchas.remove(listener);
            if (escucha != null) {
                manager(cliente).removeUpdates(escucha);
            }
        }
    }
}
