package com.obrenia.antorchamovilusuario;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.List;

/**
 * La parte del dispositivo en la geocodificación: la app crea su propio Geocoder dentro de su tarea,
 * así que la dirección que da se fija aquí para todos, como ShadowGeocoder la fija para uno.
 */
@Implements(Geocoder.class)
public class GeocodificadorPrueba {
    static List<Address> direcciones = new ArrayList<>();

    @Implementation
    protected List<Address> getFromLocation(double latitud, double longitud, int maximo) {
        return direcciones;
    }

    @Resetter
    public static void reset() {
        direcciones = new ArrayList<>();
    }
}
