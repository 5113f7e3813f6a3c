/*
 * Lists base message strings one per row, inflating activity_aplicacion_mensajes_item and putting
 * the string at that position in its mensajeBase text view.
 */
package com.obrenia.antorchamovilusuario;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class AplicacionMensajesAdaptador extends ArrayAdapter<String> {
    private final Activity activity;
    private final ArrayList<String> mensajesBase;

    /**
     * ArrayAdapter takes its row count from mensajesBase. The layout id given here is not the one
     * getView inflates, since getView builds each row itself.
     */
    public AplicacionMensajesAdaptador(Activity activity, ArrayList<String> mensajesBase) {
        super(activity, R.layout.activity_aplicacion_mensajes, mensajesBase);
        this.activity = activity;
        this.mensajesBase = mensajesBase;
    }

    @Override
    public View getView(int posicion, View convertView, ViewGroup parent) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View vistaFila = inflater.inflate(R.layout.activity_aplicacion_mensajes_item, null, true);

        TextView mensajeBase = (TextView) vistaFila.findViewById(R.id.mensajeBase);
        mensajeBase.setText(mensajesBase.get(posicion));

        return vistaFila;
    }
}
