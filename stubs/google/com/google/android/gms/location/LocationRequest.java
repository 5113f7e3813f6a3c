// Stand-in for Google Play services' LocationRequest (stubs/google): the interval is handed on to
// the platform's LocationManager.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long intervalo;

    public LocationRequest setInterval(long intervalo) {
        this.intervalo = intervalo;
        return this;
    }

    public LocationRequest setFastestInterval(long intervalo) {
        return this;
    }

    public LocationRequest setPriority(int prioridad) {
        return this;
    }

    public long getInterval() {
        return intervalo;
    }
}
