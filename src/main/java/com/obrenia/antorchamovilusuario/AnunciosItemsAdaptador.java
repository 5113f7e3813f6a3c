/*
 * Draws one announcement row per entry of five parallel string lists filled by Anuncios, showing
 * date, time, title, content and a read label in the activity_anuncios_registros_item layout.
 */
package com.obrenia.antorchamovilusuario;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class AnunciosItemsAdaptador extends ArrayAdapter<String> {
    private final Activity activity;
    private final ArrayList<String> fechas;
    private final ArrayList<String> horas;
    private final ArrayList<String> titulos;
    private final ArrayList<String> contenidos;
    private final ArrayList<String> leidos;

    /**
     * Only fechas is handed to ArrayAdapter, so the row count comes from it; horas, titulos,
     * contenidos and leidos must be at least as long and line up index for index.
     */
    public AnunciosItemsAdaptador(Activity activity, ArrayList<String> fechas, ArrayList<String> horas, ArrayList<String> titulos, ArrayList<String> contenidos, ArrayList<String> leidos) {
        super(activity, R.layout.activity_anuncios_registros_item, fechas);
        this.activity = activity;
        this.fechas = fechas;
        this.horas = horas;
        this.titulos = titulos;
        this.contenidos = contenidos;
        this.leidos = leidos;
    }

    @Override
    public View getView(int posicion, View convertView, ViewGroup parent) {
        LayoutInflater inflater = activity.getLayoutInflater();
        // Each call inflates a new row and fills all five text views from the same index.
        View vistaFila = inflater.inflate(R.layout.activity_anuncios_registros_item, null, true);

        TextView fecha = (TextView) vistaFila.findViewById(R.id.fecha);
        fecha.setText(fechas.get(posicion));

        TextView hora = (TextView) vistaFila.findViewById(R.id.hora);
        hora.setText(horas.get(posicion));

        TextView titulo = (TextView) vistaFila.findViewById(R.id.titulo);
        titulo.setText(titulos.get(posicion));

        TextView contenido = (TextView) vistaFila.findViewById(R.id.contenido);
        contenido.setText(contenidos.get(posicion));

        TextView leido = (TextView) vistaFila.findViewById(R.id.leido);
        // Only the exact string "0" shows "No leído"; any other value, such as the 1 written by
        // mostrarAnuncio, shows "Leído".
        leido.setText((leidos.get(posicion).equals("0") ? "No leído" : "Leído"));

        return vistaFila;
    }
}
