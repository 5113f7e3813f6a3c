// Stand-in for Google Maps' Marker (stubs/google): a marker on the stand-in GoogleMap's list.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> mapa;
    private final BitmapDescriptor icon;
    private LatLng position;

    public Marker(MarkerOptions opciones, List<Marker> mapa) {
        this.mapa = mapa;
        this.position = opciones.getPosition();
        this.icon = opciones.getIcon();
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public LatLng getPosition() {
        return position;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    /**
     * Only takes the marker off the list. Unlike Google Maps, the view keeps drawing it until its
     * next redraw.
     */
    public void remove() {
        mapa.remove(this);
    }
}
