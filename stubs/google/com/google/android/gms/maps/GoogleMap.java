// Stand-in for Google Maps' GoogleMap (stubs/google): it keeps the markers and the camera, and its
// plain view (VistaMapa) draws them and turns a tap into a LatLng for the click listener.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    final List<Marker> marcadores = new ArrayList<>();
    LatLng centro = new LatLng(0, 0);
    float zoom = 2f;
    OnMapClickListener clickListener;
    VistaMapa vista;
    private final UiSettings uiSettings = new UiSettings();

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public Marker addMarker(MarkerOptions opciones) {
        Marker marcador = new Marker(opciones, marcadores);
        marcadores.add(marcador);
        redibujar();
        return marcador;
    }

    public void clear() {
        marcadores.clear();
        redibujar();
    }

    public void moveCamera(CameraUpdate actualizacion) {
        centro = actualizacion.centro;
        if (actualizacion.zoom != null) {
            zoom = actualizacion.zoom;
        }
        redibujar();
    }

    public void animateCamera(CameraUpdate actualizacion) {
        // Jumps at once, unlike Google Maps, which animates the camera.
        moveCamera(actualizacion);
    }

    /**
     * Does nothing, unlike Google Maps, which shows the my-location layer and throws
     * SecurityException without location permission.
     */
    public void setMyLocationEnabled(boolean habilitado) {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        clickListener = listener;
    }

    private void redibujar() {
        if (vista != null) {
            vista.invalidate();
        }
    }
}
