// Stand-in for Google Play services' fused location (stubs/google): it hands on to the platform's
// LocationManager, GPS provider first. Like the real one, it refuses an app without location permission.
package com.google.android.gms.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Wraps the platform's LocationManager rather than a fused provider. The request's fastest
 * interval and priority have no effect here.
 */
public class LocationServices {
    public static final Api API = new Api();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static class FusedLocationProviderApi {
        private final Map<LocationListener, android.location.LocationListener> escuchas = new HashMap<>();

        private static LocationManager manager(GoogleApiClient cliente) {
            return (LocationManager) cliente.getContext().getSystemService(Context.LOCATION_SERVICE);
        }

        private static void exigirPermiso(GoogleApiClient cliente) {
            Context contexto = cliente.getContext();
            if (contexto.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && contexto.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("Sin permiso de ubicación");
            }
        }

        public Location getLastLocation(GoogleApiClient cliente) {
            exigirPermiso(cliente);
            Location ubicacion = manager(cliente).getLastKnownLocation(LocationManager.GPS_PROVIDER);
            return ubicacion != null ? ubicacion : manager(cliente).getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }

        public void requestLocationUpdates(GoogleApiClient cliente, LocationRequest solicitud, final LocationListener listener) {
            exigirPermiso(cliente);
            android.location.LocationListener escucha = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }
            };
            escuchas.put(listener, escucha);
            // Updates come only from GPS, with no minimum distance, and always arrive on the main
            // thread. The real API delivers them on the calling thread's looper.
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
