// Part of the Google Maps stand-in (stubs/google): a plain view of the map's camera and markers, in
// Web Mercator at the camera's zoom. A tap gives the LatLng under the finger to the click listener.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

class VistaMapa extends View {
    private final GoogleMap mapa;
    private final Paint pintura = new Paint(Paint.ANTI_ALIAS_FLAG);

    VistaMapa(Context contexto, GoogleMap mapa) {
        super(contexto);
        this.mapa = mapa;
        mapa.vista = this;
        setBackgroundColor(Color.rgb(232, 240, 224));
    }

    private double escala() {
        return 256 * Math.pow(2, mapa.zoom) / getResources().getDisplayMetrics().density;
    }

    private static double x(LatLng punto) {
        return (punto.longitude + 180) / 360;
    }

    private static double y(LatLng punto) {
        double seno = Math.sin(Math.toRadians(punto.latitude));
        return 0.5 - Math.log((1 + seno) / (1 - seno)) / (4 * Math.PI);
    }

    LatLng puntoEn(float px, float py) {
        double mx = x(mapa.centro) + (px - getWidth() / 2.0) / escala();
        double my = y(mapa.centro) + (py - getHeight() / 2.0) / escala();
        double latitud = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * my))));
        return new LatLng(latitud, mx * 360 - 180);
    }

    @Override
    public boolean onTouchEvent(MotionEvent evento) {
        // Every finger lift is reported as a map click, even at the end of a drag. Unlike Google
        // Maps, the map never pans or zooms by touch.
        if (evento.getAction() == MotionEvent.ACTION_UP && mapa.clickListener != null) {
            mapa.clickListener.onMapClick(puntoEn(evento.getX(), evento.getY()));
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Marker marcador : mapa.marcadores) {
            float px = (float) (getWidth() / 2.0 + (x(marcador.getPosition()) - x(mapa.centro)) * escala());
            float py = (float) (getHeight() / 2.0 + (y(marcador.getPosition()) - y(mapa.centro)) * escala());
            Bitmap icono = marcador.getIcon() == null ? null
                    : BitmapFactory.decodeResource(getResources(), marcador.getIcon().getResourceId());
            if (icono != null) {
                canvas.drawBitmap(icono, px - icono.getWidth() / 2f, py - icono.getHeight(), pintura);
            } else {
                pintura.setColor(Color.RED);
                // A marker without an icon is a plain red dot with a radius of 12 pixels, where
                // Google Maps draws its default pin.
                canvas.drawCircle(px, py, 12, pintura);
            }
        }
    }
}
