// Stand-in for Google Play services' Api (stubs/google): the name of an API a client asks for.
package com.google.android.gms.common.api;

public class Api {
    private final String nombre;

    public Api(String nombre) {
        this.nombre = nombre;
    }
}
