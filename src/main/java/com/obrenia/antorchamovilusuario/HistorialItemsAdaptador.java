/*
 * Binds Historial's ride data into rows of activity_historial_registros_item. It takes five
 * parallel string lists, where index i of each describes the same ride.
 */
package com.obrenia.antorchamovilusuario;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class HistorialItemsAdaptador extends ArrayAdapter<String> {
    private final Activity activity;
    private final ArrayList<String> fechas;
    private final ArrayList<String> horas;
    private final ArrayList<String> direcciones;
    private final ArrayList<String> estatuses;
    private final ArrayList<String> costos;

    public HistorialItemsAdaptador(Activity activity, ArrayList<String> fechas, ArrayList<String> horas, ArrayList<String> direcciones, ArrayList<String> estatuses, ArrayList<String> costos) {
        // fechas goes to the base adapter, so the row count is its size, and the other four lists
        // must have at least as many entries.
        super(activity, R.layout.activity_historial_registros_item, fechas);
        this.activity = activity;
        this.fechas = fechas;
        this.horas = horas;
        this.direcciones = direcciones;
        this.estatuses = estatuses;
        this.costos = costos;
    }

    @Override
    public View getView(int posicion, View view, ViewGroup viewGroup) {
        // A fresh row is inflated on each call rather than reusing the passed-in view. Each of the
        // five TextViews then gets the entry at posicion from its list.
        View rowView = activity.getLayoutInflater().inflate(R.layout.activity_historial_registros_item, null, true);
        TextView fecha = (TextView) rowView.findViewById(R.id.fecha);
        fecha.setText(fechas.get(posicion));
        TextView hora = (TextView) rowView.findViewById(R.id.hora);
        hora.setText(horas.get(posicion));
        TextView direccion = (TextView) rowView.findViewById(R.id.direccion);
        direccion.setText(direcciones.get(posicion));
        TextView estatus = (TextView) rowView.findViewById(R.id.estatus);
        estatus.setText(estatuses.get(posicion));
        TextView costo = (TextView) rowView.findViewById(R.id.costo);
        costo.setText(costos.get(posicion));
        return rowView;
    }
}
