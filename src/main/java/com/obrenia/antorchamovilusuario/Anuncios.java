/*
 * Shows the announcements kept in the local SQLite table anuncios one month at a time, and marks
 * each one read when it is opened. onCreate lists the months that have announcements and starts on
 * the current month. Tapping a month stores its month and year in mesSeleccionado and
 * ahoSeleccionado and calls llenarListado, which refills the parallel lists and rebinds the
 * announcement list. Tapping a row calls mostrarAnuncio, which writes leido = 1 and opens a
 * dialog; cerrarMostrarAnuncio closes the dialog and reloads the list. The database is opened
 * through helper and closed again around each step.
 */
package com.obrenia.antorchamovilusuario;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class Anuncios extends AppCompatActivity {

    TextView anunciosTitulo;
    ListView meses;
    ListView registros;
    Helper helper;
    SQLiteDatabase sqlDb;
    ContentValues values;
    Cursor rs;
    Dialog dialog;

    /**
     * Holds the month label at each list position; the same index in mesesArreglo and ahosArreglo
     * holds the month number and year that a tap on that position selects.
     */
    ArrayList<String> mesesItems = new ArrayList<>();
    ArrayList<Integer> mesesArreglo = new ArrayList<>();
    ArrayList<Integer> ahosArreglo = new ArrayList<>();
    /**
     * Parallel lists with one entry per announcement at the same index, refilled by llenarListado
     * and read by mostrarAnuncio through the tapped position.
     */
    ArrayList<String> idAnuncios = new ArrayList<>();
    ArrayList<String> fechas = new ArrayList<>();
    ArrayList<String> horas = new ArrayList<>();
    ArrayList<String> titulos = new ArrayList<>();
    ArrayList<String> contenidos = new ArrayList<>();
    ArrayList<String> extensiones = new ArrayList<>();
    ArrayList<String> leidos = new ArrayList<>();

    /**
     * Pattern M has no leading zero, so March formats as "3" and parses to 3.
     */
    DateFormat formatoMes = new SimpleDateFormat("M");
    DateFormat formatoAho = new SimpleDateFormat("yyyy");

    Calendar calendario = Calendar.getInstance();

    int mesSeleccionado = 0;
    int ahoSeleccionado = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_anuncios);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        anunciosTitulo = (TextView) findViewById(R.id.anunciosTitulo);
        setSupportActionBar(toolbar);

        // Defaults to the current month and year, so the first listing shows the current month,
        // which is empty if it has no announcements.
        mesSeleccionado = Integer.parseInt(formatoMes.format(calendario.getTime()));
        ahoSeleccionado = Integer.parseInt(formatoAho.format(calendario.getTime()));

        helper = new Helper(getApplicationContext());
        sqlDb = helper.getReadableDatabase();

        mesesItems.clear();
        // strftime gives a zero-padded month such as "03", which parses with radix 10 to 3 and
        // indexes Valores.mesesCortos for the label; DISTINCT yields one entry per month and year
        // pair.
        rs = sqlDb.rawQuery("select distinct strftime('%m', fecha) as mes, strftime('%Y', fecha) as aho " +
                " from anuncios " +
                " order by fecha desc;", null);
        while (rs.moveToNext()){
            mesesItems.add(
                    Valores.mesesCortos[Integer.parseInt(rs.getString(rs.getColumnIndexOrThrow("mes")), 10)] + " " + rs.getString(rs.getColumnIndexOrThrow("aho")));
            mesesArreglo.add(Integer.parseInt(rs.getString(rs.getColumnIndexOrThrow("mes")), 10));
            ahosArreglo.add(rs.getInt(rs.getColumnIndexOrThrow("aho")));
        }
        rs.close();
        sqlDb.close();

        meses = (ListView) findViewById(R.id.meses);
        AdaptadorSpinner mesesAdaptador = new AdaptadorSpinner(Anuncios.this, mesesItems);
        meses.setAdapter(mesesAdaptador);
        meses.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                mesSeleccionado = mesesArreglo.get(position);
                ahoSeleccionado = ahosArreglo.get(position);
                llenarListado();
            }
        });
        llenarListado();
    }

    private void llenarListado(){
        sqlDb = helper.getReadableDatabase();
        idAnuncios.clear();
        fechas.clear();
        horas.clear();
        titulos.clear();
        contenidos.clear();
        extensiones.clear();
        leidos.clear();

        // The month is padded to two digits to match strftime('%m'), so 3 becomes '03' and 11
        // stays '11'; rows are sorted by date and then time, newest first.
        rs = sqlDb.rawQuery("select idAnuncio, strftime('%d/%m/%Y', fecha) as fecha, " +
                " strftime('%H:%M', hora) as hora, titulo, " +
                " contenido, extension, leido " +
                " from anuncios " +
                " where strftime('%m', fecha) = '" + ((mesSeleccionado < 10) ? ("0"+mesSeleccionado) : mesSeleccionado) + "'" +
                " and strftime('%Y', fecha) = '" + ahoSeleccionado + "'" +
                " order by fecha desc, hora desc;", null);
        while (rs.moveToNext()){
            idAnuncios.add(rs.getString(rs.getColumnIndexOrThrow("idAnuncio")));
            fechas.add(rs.getString(rs.getColumnIndexOrThrow("fecha")));
            // The time arrives as HH:MM, so 14:05 is shown as "14:05 Hrs.".
            horas.add(rs.getString(rs.getColumnIndexOrThrow("hora")) + " Hrs.");
            titulos.add(rs.getString(rs.getColumnIndexOrThrow("titulo")));
            contenidos.add(rs.getString(rs.getColumnIndexOrThrow("contenido")));
            extensiones.add(rs.getString(rs.getColumnIndexOrThrow("extension")));
            leidos.add(rs.getString(rs.getColumnIndexOrThrow("leido")));
        }
        rs.close();
        sqlDb.close();
        registros = (ListView) findViewById(R.id.registros);
        // A new adapter over the refilled lists is set on every call, which is how the list picks
        // up changed rows.
        AnunciosItemsAdaptador itemsAdaptador =
                new AnunciosItemsAdaptador(Anuncios.this, fechas, horas, titulos, contenidos, leidos);
        registros.setAdapter(itemsAdaptador);
        registros.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                mostrarAnuncio(position);
            }
        });
        // The month name comes from Valores.meses at index mesSeleccionado, and the year is left
        // out when ahoSeleccionado is 0.
        anunciosTitulo.setText(getString(R.string.drawer_anuncios) + "-" +
                Valores.meses[mesSeleccionado] + " " +
                ((ahoSeleccionado == 0) ? "" : ahoSeleccionado));
    }

    public void regresar(View v){
        finish();
    }

    /**
     * Needs the dialog created by an earlier mostrarAnuncio. The reload is what moves the opened
     * row to "Leído", because leidos in memory still holds the old value.
     */
    public void cerrarMostrarAnuncio(View v){
        dialog.dismiss();
        llenarListado();
    }

    /**
     * Writes leido = 1 for the tapped id, passing the id as a bound selection argument, before the
     * dialog is built from the cached lists.
     */
    private void mostrarAnuncio(int indice){
        sqlDb = helper.getWritableDatabase();
        values = new ContentValues();
        values.put(Contrato.Anuncio.leido, 1);
        String[] argumentosSeleccion = { idAnuncios.get(indice) };
        String seleccion = Contrato.Anuncio.idAnuncio + " = ? ";
        sqlDb.update(Contrato.Anuncio.tabla, values, seleccion, argumentosSeleccion);
        sqlDb.close();

        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.activity_anuncios_mostrar);
        // The transparent window background leaves visible only what the dialog layout itself
        // draws.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView fechaHora = (TextView) dialog.findViewById(R.id.fechaHora);
        TextView titulo = (TextView) dialog.findViewById(R.id.titulo);
        TextView contenido = (TextView) dialog.findViewById(R.id.contenido);
        ImageView imagen = (ImageView) dialog.findViewById(R.id.imagen);

        fechaHora.setText(fechas.get(indice) + " " + horas.get(indice));
        titulo.setText(titulos.get(indice));
        contenido.setText(contenidos.get(indice));

        // An empty extension means there is no image. Otherwise the file is idAnuncio plus
        // extension in the private anuncios directory, so id 15 with extension jpg loads 15.jpg.
        if(!extensiones.get(indice).equals("")) {
            ContextWrapper cw = new ContextWrapper(this);
            File carpetaAnuncios = cw.getDir("anuncios", Context.MODE_PRIVATE);
            imagen.setImageBitmap(Funciones.encode(new File(carpetaAnuncios, idAnuncios.get(indice) + "." + extensiones.get(indice))));
        }

        dialog.show();
    }
}
