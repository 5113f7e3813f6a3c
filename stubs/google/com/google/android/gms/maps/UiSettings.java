// Stand-in for Google Maps' UiSettings (stubs/google): the plain map view has no zoom controls.
package com.google.android.gms.maps;

public class UiSettings {

    public void setZoomControlsEnabled(boolean habilitado) {
    }
}
