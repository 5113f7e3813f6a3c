/*
 * Binds a list of strings to a list view, showing each one in the titulo text view of the
 * item_spinner row layout; Anuncios uses it for its month list.
 */
package com.obrenia.antorchamovilusuario;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class AdaptadorSpinner extends ArrayAdapter<String> {
    private final Activity contexto;
    private final ArrayList<String> titulos;

    /**
     * The same list is handed to ArrayAdapter, which takes its row count from it, so positions
     * passed to getView fall inside titulos.
     */
    public AdaptadorSpinner(Activity contexto, ArrayList<String> titulos) {
        super(contexto, R.layout.item_spinner, titulos);
        this.contexto = contexto;
        this.titulos = titulos;
    }

    @Override
    public View getView(int posicion, View convertView, ViewGroup parent) {
        LayoutInflater inflater = contexto.getLayoutInflater();
        View vistaFila = inflater.inflate(R.layout.item_spinner, null, true);

        TextView titulo = (TextView) vistaFila.findViewById(R.id.titulo);
        titulo.setText(titulos.get(posicion));

        return vistaFila;
    }
}
