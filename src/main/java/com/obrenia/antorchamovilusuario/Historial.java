/*
 * Shows the ride history stored in the local servicios table for the passenger in
 * Valores.idPasajero, one month at a time. onCreate selects the current month and year, loads the
 * distinct month/year pairs that have rides into the month list, then fills the ride list for that
 * selection. Tapping a month stores its month and year in mesSeleccionado and ahoSeleccionado and
 * calls llenarListado again, which re-queries the table and binds a new adapter. Each query opens
 * a readable database through the shared helper and closes it together with its cursor before
 * returning.
 */
package com.obrenia.antorchamovilusuario;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class Historial extends AppCompatActivity {
    Helper helper;
    SQLiteDatabase sqlDb;
    Cursor rs;

    TextView historialTitulo;

    ListView meses;
    /**
     * mesesItems, mesesArreglo and ahosArreglo are parallel lists: index i of each describes the
     * same row of the month list, so a tap at position i reads its month and year by that index.
     */
    ArrayList<String> mesesItems = new ArrayList<>();
    ArrayList<Integer> mesesArreglo = new ArrayList<>();
    ArrayList<Integer> ahosArreglo = new ArrayList<>();

    ListView registros;
    /**
     * Five parallel lists with one entry per ride at the same index, cleared and refilled by
     * llenarListado and read by HistorialItemsAdaptador.
     */
    ArrayList<String> fechas = new ArrayList<>();
    ArrayList<String> horas = new ArrayList<>();
    ArrayList<String> direcciones = new ArrayList<>();
    ArrayList<String> estatuses = new ArrayList<>();
    ArrayList<String> costos = new ArrayList<>();

    /**
     * "M" gives the month without padding, e.g. 3 for March, matching the 1..12 values parsed from
     * the month query.
     */
    DateFormat formatoMes = new SimpleDateFormat("M");
    DateFormat formatoAho = new SimpleDateFormat("yyyy");
    Calendar calendario = Calendar.getInstance();
    int mesSeleccionado = 0;
    int ahoSeleccionado = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_historial);

        //Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        historialTitulo = (TextView) findViewById(R.id.historialTitulo);
        setSupportActionBar(toolbar);

        //Inicializar Lista Meses
        mesSeleccionado = Integer.parseInt(formatoMes.format(calendario.getTime()));
        ahoSeleccionado = Integer.parseInt(formatoAho.format(calendario.getTime()));
        helper = new Helper(getApplicationContext());
        sqlDb = helper.getReadableDatabase();
        mesesItems.clear();
        // strftime('%m') returns "01".."12". It is read as text and parsed in base 10 into 1..12
        // (getInt would read "08" and "09" as octal, 0), and that number indexes
        // Valores.mesesCortos directly.
        rs = sqlDb.rawQuery(
                "select distinct strftime('%m', fecha) as mes, strftime('%Y', fecha) as aho " +
                        " from servicios " +
                        " where idPasajero = " + Valores.idPasajero +
                        " order by fecha desc;"
                , null);
        // Only months with at least one ride appear. With none, the month list stays empty and the
        // ride list still opens on the current month.
        while (rs.moveToNext()){
            mesesItems.add(Valores.mesesCortos[Integer.parseInt(rs.getString(rs.getColumnIndexOrThrow("mes")), 10)] + " " + rs.getString(rs.getColumnIndexOrThrow("aho")));
            mesesArreglo.add(Integer.parseInt(rs.getString(rs.getColumnIndexOrThrow("mes")), 10));
            ahosArreglo.add(rs.getInt(rs.getColumnIndexOrThrow("aho")));
        }
        rs.close();
        sqlDb.close();
        meses = (ListView) findViewById(R.id.meses);
        AdaptadorSpinner mesesAdaptador = new AdaptadorSpinner(this, mesesItems);
        meses.setAdapter(mesesAdaptador);
        meses.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mesSeleccionado = mesesArreglo.get(position);
                ahoSeleccionado = ahosArreglo.get(position);
                llenarListado();
            }
        });

        llenarListado();
    }

    /**
     * Re-runs the ride query for mesSeleccionado and ahoSeleccionado and rebinds the list and the
     * title; it relies on helper having been set in onCreate.
     */
    private void llenarListado(){
        sqlDb = helper.getReadableDatabase();
        // Clearing first stops rows of a previously chosen month from staying in the lists.
        fechas.clear();
        horas.clear();
        direcciones.clear();
        estatuses.clear();
        costos.clear();
        // The month is padded to two digits to match strftime('%m'): 3 becomes '03' and 11 stays
        // '11'.
        rs = sqlDb.rawQuery(
                "select strftime('%d/%m/%Y', fecha) as fecha, " +
                        " strftime('%H:%M', hora) as hora, (direccion||', '||numero) as direccion, " +
                        " colonia, destino, estatus, costo, operador, (vehiculo||' PLACAS: '||placas) as vehiculo " +
                        " from servicios " +
                        " where idPasajero = " + Valores.idPasajero +
                        " and strftime('%m', fecha) = '" + (mesSeleccionado < 10 ? ("0" + mesSeleccionado) : mesSeleccionado) + "'" +
                        " and strftime('%Y', fecha) = '" + ahoSeleccionado + "'" +
                        " order by fecha desc, hora desc;"
                , null);
        while (rs.moveToNext()){
            fechas.add(rs.getString(rs.getColumnIndexOrThrow("fecha")));
            horas.add(rs.getString(rs.getColumnIndexOrThrow("hora")) + " Hrs.");
            // Address, colony, status and destination share one entry, split by newlines, which
            // the adapter shows in the row's direccion view.
            direcciones.add(rs.getString(rs.getColumnIndexOrThrow("direccion")) + "\n" +
                    rs.getString(rs.getColumnIndexOrThrow("colonia")) + "\n" +
                    "Estatus: " + rs.getString(rs.getColumnIndexOrThrow("estatus")) + "\n" +
                    "Destino: " + rs.getString(rs.getColumnIndexOrThrow("destino")));
            // This entry carries the operator and vehicle lines; the adapter places it in the
            // row's estatus view.
            estatuses.add("Operador: " + rs.getString(rs.getColumnIndexOrThrow("operador")) + "\n" +
                    "Vehículo: " + rs.getString(rs.getColumnIndexOrThrow("vehiculo")));
            costos.add(rs.getString(rs.getColumnIndexOrThrow("costo")));
        }
        rs.close();
        sqlDb.close();
        registros = (ListView) findViewById(R.id.registros);
        // A new adapter is bound on every call, so the list reflects the freshly filled lists.
        HistorialItemsAdaptador itemsAdaptador = new HistorialItemsAdaptador(Historial.this, fechas, horas, direcciones, estatuses, costos);
        registros.setAdapter(itemsAdaptador);

        // Valores.meses is indexed by the 1..12 month number, and a year of 0 is left out of the
        // title.
        historialTitulo.setText(getString(R.string.drawer_historial) + "-" + Valores.meses[mesSeleccionado] + " " + ((ahoSeleccionado == 0) ? "" : ahoSeleccionado));
    }

    /**
     * Closes this screen and returns to the previous one on the back stack.
     */
    public void regresar(View v){
        finish();
    }
}
