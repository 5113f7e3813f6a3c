/*
 * Robolectric tests of background announcements, the announcements and history screens, and the
 * side menu. Announcements are fetched by finding the Receptor alarm that login scheduled and
 * calling Receptor.onReceive directly, then checking the anuncios table, the saved images and the
 * notification. Rows are inserted straight into SQLite to add months and passengers the server
 * does not supply. List cells are read by building each adapter row, and menu items are fired
 * through the NavigationView menu with the main thread flushed afterwards.
 */
package com.obrenia.antorchamovilusuario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContentValues;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.util.Calendar;

/** J17 a J21: los anuncios en segundo plano y en su pantalla, el historial y el menú lateral. */
public class MenuTest extends PruebaApp {

    /**
     * performIdentifierAction runs the item's handler as a tap would; flushing the thread lets the
     * work it posts run before any assertion.
     */
    private void menu(Aplicacion aplicacion, int opcion) {
        ((NavigationView) aplicacion.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(opcion, 0);
        vaciarHilo();
    }

    /** Dispara la alarma de Receptor que dejó el ingreso, como lo hace el sistema. */
    private void alarmaDeAnuncios() {
        for (ShadowAlarmManager.ScheduledAlarm alarma : shadowOf((AlarmManager) app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent intento = alarma.operation == null ? null : shadowOf(alarma.operation).getSavedIntent();
            if (intento != null && Receptor.class.getName().equals(intento.getComponent().getClassName())) {
                // The Receptor alarm must repeat every 15000 ms; the first matching alarm is fired
                // once and the loop stops, so repeated Receptor alarms are not run twice.
                assertEquals(15000, alarma.interval);
                new Receptor().onReceive(app, intento);
                vaciarHilo();
                return;
            }
        }
        // Reached only when no scheduled alarm targets Receptor.
        throw new AssertionError("No hay alarma de Receptor");
    }

    private static String celda(ListView lista, int fila, int id) {
        // A null convertView makes the adapter build a new row, so a cell can be read whether or
        // not that row is on screen.
        return ((TextView) lista.getAdapter().getView(fila, null, lista).findViewById(id)).getText().toString();
    }

    /**
     * Clicks the first row whose titulo equals the text; fails if no row matches.
     */
    private static void elegir(ListView lista, String texto) {
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            if (celda(lista, i, R.id.titulo).equals(texto)) {
                shadowOf(lista).performItemClick(i);
                vaciarHilo();
                return;
            }
        }
        throw new AssertionError("No está " + texto);
    }

    @Test
    public void anunciosEnSegundoPlano() throws Exception {
        ingresar(cuentaNueva("Lupe"), "secreta");
        alarmaDeAnuncios();
        SQLiteDatabase db = new Helper(app).getReadableDatabase();
        // The first run must store two unread announcements and write a non-empty image file for
        // each, named by its id.
        assertEquals(2, db.rawQuery("select * from anuncios where leido = 0", null).getCount());
        File carpeta = new ContextWrapper(app).getDir("anuncios", Context.MODE_PRIVATE);
        assertTrue(new File(carpeta, "1.png").length() > 0);
        assertTrue(new File(carpeta, "2.png").length() > 0);
        // Notification id 300 must exist, and the last intent in its back stack, the one that
        // opens, must target Anuncios.
        Notification aviso = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getNotification(300);
        assertNotNull(aviso);
        Intent[] pila = shadowOf(aviso.contentIntent).getSavedIntents();
        assertEquals(Anuncios.class.getName(), pila[pila.length - 1].getComponent().getClassName());

        // The server now serves announcement 2 with a new title; after every row is marked read, a
        // second run must replace row 2's title and set leido back to 0 while the table keeps 2
        // rows, so a known id is updated and not inserted again.
        servidor.ponerAnuncio("2", "2026-12-06", "08:00:00", "Nuevas unidades ejecutivas", "Ya son doce.", "png");
        db.execSQL("update anuncios set leido = 1");
        alarmaDeAnuncios();
        Cursor rs = db.rawQuery("select titulo, leido from anuncios where idAnuncio = 2", null);
        assertTrue(rs.moveToFirst());
        assertEquals("Nuevas unidades ejecutivas", rs.getString(0));
        assertEquals(0, rs.getInt(1));
        assertEquals(2, db.rawQuery("select * from anuncios", null).getCount());
        rs.close();
    }

    @Test
    public void pantallaDeAnuncios() throws Exception {
        Aplicacion aplicacion = ingresar(cuentaNueva("Memo"), "secreta");
        alarmaDeAnuncios();
        // Un anuncio de agosto ya guardado ("08" en strftime)
        ContentValues agosto = new ContentValues();
        agosto.put("idAnuncio", 3);
        agosto.put("fecha", "2026-08-14");
        agosto.put("hora", "10:00:00");
        agosto.put("titulo", "Horario de verano");
        agosto.put("contenido", "-");
        agosto.put("extension", "png");
        agosto.put("leido", 1);
        new Helper(app).getWritableDatabase().insert("anuncios", null, agosto);
        menu(aplicacion, R.id.drawerAnuncios);
        Anuncios anuncios = siguiente(aplicacion, Anuncios.class);
        ListView meses = anuncios.findViewById(R.id.meses);
        // The months list must hold 3 entries, the two server months plus the inserted one, with
        // the newest first.
        assertEquals(3, meses.getAdapter().getCount());
        assertEquals("Dic 2026", celda(meses, 0, R.id.titulo));
        elegir(meses, "Ago 2026");
        // The title is "Anuncios-" plus the full month name and the year.
        assertEquals("Anuncios-Agosto 2026", ((TextView) anuncios.findViewById(R.id.anunciosTitulo)).getText().toString());
        assertEquals("Horario de verano", celda((ListView) anuncios.findViewById(R.id.registros), 0, R.id.titulo));
        elegir(meses, "Nov 2026");
        assertEquals("Anuncios-Noviembre 2026", ((TextView) anuncios.findViewById(R.id.anunciosTitulo)).getText().toString());
        ListView registros = anuncios.findViewById(R.id.registros);
        assertEquals(1, registros.getAdapter().getCount());
        assertEquals("Tarifa nocturna", celda(registros, 0, R.id.titulo));
        // A stored yyyy-MM-dd date is shown as dd/MM/yyyy, and a stored time such as 09:30:00 as
        // "09:30 Hrs.".
        assertEquals("20/11/2026", celda(registros, 0, R.id.fecha));
        assertEquals("09:30 Hrs.", celda(registros, 0, R.id.hora));
        assertEquals("No leído", celda(registros, 0, R.id.leido));

        shadowOf(registros).performItemClick(0);
        View anuncio = dialogo();
        assertEquals("20/11/2026 09:30 Hrs.", ((TextView) anuncio.findViewById(R.id.fechaHora)).getText().toString());
        assertEquals("Desde las 22:00 aplica la tarifa nocturna.", ((TextView) anuncio.findViewById(R.id.contenido)).getText().toString());
        assertNotNull(((ImageView) anuncio.findViewById(R.id.imagen)).getDrawable());
        pulsar(anuncio, R.string.cerrar);
        // Closing the announcement dialog marks it read, and the rebuilt list shows "Leído".
        assertEquals("Leído", celda((ListView) anuncios.findViewById(R.id.registros), 0, R.id.leido));
    }

    @Test
    public void historial() throws Exception {
        Aplicacion aplicacion = pasajeroUbicado();
        // Requesting a service and cancelling it with the first reason leaves one cancelled
        // service in the current month.
        pedirServicio(aplicacion);
        dialogo().findViewById(R.id.botonCancelarServicio).performClick();
        shadowOf((ListView) dialogo().findViewById(R.id.registros)).performItemClick(0);
        // Un servicio terminado de agosto ("08" en strftime), y uno de otro pasajero que no debe verse
        SQLiteDatabase db = new Helper(app).getWritableDatabase();
        // The same idServicio 90 is inserted for this passenger and for another, so the list must
        // filter by passenger and not by service id.
        for (int pasajero : new int[]{Valores.idPasajero, Valores.idPasajero + 1000}) {
            ContentValues fila = new ContentValues();
            // Text columns default to "-"; the later put for estatus replaces that value with
            // "Finalizado".
            for (String campo : new String[]{"colonia", "referencia", "estatus", "operador", "vehiculo", "placas"}) fila.put(campo, "-");
            fila.put("idServicio", 90);
            fila.put("idPasajero", pasajero);
            fila.put("fecha", "2026-08-05");
            fila.put("hora", "18:40:00");
            fila.put("costo", "$ 62.00");
            fila.put("direccion", "Reforma");
            fila.put("numero", "10");
            fila.put("destino", "Zócalo");
            fila.put("latitud", 19.0);
            fila.put("longitud", -98.2);
            fila.put("radio", 0);
            fila.put("estatus", "Finalizado");
            fila.put("idTipoVehiculo", 1);
            fila.put("idTipoServicio", 1);
            db.insert("servicios", null, fila);
        }
        menu(aplicacion, R.id.drawerHistorial);
        Historial historial = siguiente(aplicacion, Historial.class);
        ListView meses = historial.findViewById(R.id.meses);
        Calendar hoy = Calendar.getInstance();
        // Calendar.MONTH runs from 0, so adding 1 indexes mesesCortos, whose slot 0 is empty.
        String mesActual = Valores.mesesCortos[hoy.get(Calendar.MONTH) + 1] + " " + hoy.get(Calendar.YEAR);
        assertEquals(2, meses.getAdapter().getCount());
        assertEquals(mesActual, celda(meses, 0, R.id.titulo));
        ListView registros = historial.findViewById(R.id.registros);
        assertEquals(1, registros.getAdapter().getCount());
        // The direccion cell joins address, number, colonia, status and destination on separate
        // lines.
        assertEquals("Avenida Juárez , 123\n Centro\nEstatus: Cancelado\nDestino: Central de autobuses", celda(registros, 0, R.id.direccion));

        elegir(meses, "Ago 2026");
        assertEquals("Historial-Agosto 2026", ((TextView) historial.findViewById(R.id.historialTitulo)).getText().toString());
        registros = historial.findViewById(R.id.registros);
        // Only one row must appear for the inserted month, so the other passenger's service is
        // left out.
        assertEquals(1, registros.getAdapter().getCount());
        assertEquals("05/08/2026", celda(registros, 0, R.id.fecha));
        assertEquals("18:40 Hrs.", celda(registros, 0, R.id.hora));
        assertEquals("Reforma, 10\n-\nEstatus: Finalizado\nDestino: Zócalo", celda(registros, 0, R.id.direccion));
        // The estatus cell shows operator, vehicle and plates.
        assertEquals("Operador: -\nVehículo: - PLACAS: -", celda(registros, 0, R.id.estatus));
        assertEquals("$ 62.00", celda(registros, 0, R.id.costo));
    }

    @Test
    public void menuLateral() throws Exception {
        Aplicacion aplicacion = pasajeroUbicado();
        menu(aplicacion, R.id.drawerAcercaDe);
        // The about dialog must show aplicacion_acerca_de and close when cerrar is pressed.
        assertTrue(muestra(dialogo(), R.string.aplicacion_acerca_de));
        pulsar(dialogo(), R.string.cerrar);
        assertTrue(!org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());

        menu(aplicacion, R.id.drawerTaximetro);
        siguiente(aplicacion, Taximetro.class);
        // Calling the central must start an activity with a tel: URI, and the emergency item an
        // ACTION_DIAL intent.
        menu(aplicacion, R.id.drawerLlamarACentral);
        assertEquals("tel:5550100", shadowOf(aplicacion).getNextStartedActivity().getData().toString());
        menu(aplicacion, R.id.drawerEmergencia);
        Intent emergencia = shadowOf(aplicacion).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, emergencia.getAction());
        assertEquals("tel:066", emergencia.getData().toString());

        pedirServicio(aplicacion);
        // With a service in progress, leaving must show drawer_salir_error and start nothing; once
        // the service is cancelled, leaving returns to Registro.
        menu(aplicacion, R.id.drawerSalir);
        assertEquals(texto(R.string.drawer_salir_error), ultimoToast());
        assertEquals(null, shadowOf(aplicacion).getNextStartedActivity());
        dialogo().findViewById(R.id.botonCancelarServicio).performClick();
        shadowOf((ListView) dialogo().findViewById(R.id.registros)).performItemClick(0);
        vaciarHilo();
        menu(aplicacion, R.id.drawerSalir);
        siguiente(aplicacion, Registro.class);
    }
}
