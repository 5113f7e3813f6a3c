/*
 * Robolectric tests of the passenger's pickup point, the service request with its wait dialog, and
 * cancellation, run against the local ServidorPasajero server that PruebaApp starts. Each test
 * gets a logged-in, located passenger from pasajeroUbicado and drives the dialogs by clicking
 * their views. It then checks up to three copies of the service: the server record through
 * servidor.servicio, the DynamoDB item through mapper, and the local SQLite servicios row through
 * ultimoEstatus. Time moves by idling the paused main looper, so the stopwatch and the two-minute
 * limit run without real waiting. PruebaApp resets Valores before each test, so its fields start
 * at empty strings and zeros.
 */
package com.obrenia.antorchamovilusuario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Address;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import servicioweb.ServidorPasajero;

/** J6, J7 y J9: el punto de recogida, pedir el servicio y esperarlo, y cancelarlo. */
public class PedidoTest extends PruebaApp {
    /**
     * Reads the DynamoDB item the app writes for each service, so a test can see what the app
     * stored there and whether it was deleted.
     */
    private final DynamoDBMapper mapper = new DynamoDBMapper(new AmazonDynamoDBClient(null));

    /**
     * Taps the map fragment at an offset from its centre with a DOWN and an UP at the same point
     * 50 ms apart. vaciarHilo then runs whatever the tap posted, such as the geocoding toast. For
     * example, dx = 80 taps 80 px right of centre, and the test then expects the longitude to rise
     * above -98.1981.
     */
    private static void tocarMapa(Aplicacion aplicacion, float dx, float dy) {
        View mapa = aplicacion.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        float x = mapa.getWidth() / 2f + dx, y = mapa.getHeight() / 2f + dy;
        long ahora = SystemClock.uptimeMillis();
        mapa.dispatchTouchEvent(MotionEvent.obtain(ahora, ahora, MotionEvent.ACTION_DOWN, x, y, 0));
        mapa.dispatchTouchEvent(MotionEvent.obtain(ahora, ahora + 50, MotionEvent.ACTION_UP, x, y, 0));
        vaciarHilo();
    }

    /**
     * Reads the stopwatch in the last dialog shown. dialogo() flushes the main looper first, so
     * the text reflects every tick already due.
     */
    private static String cronometro() {
        return ((TextView) dialogo().findViewById(R.id.cronometro)).getText().toString();
    }

    /**
     * Advances the main looper's clock by that many seconds and runs each delayed message that
     * falls due in that span. This is how the stopwatch ticks and the timeouts fire in these
     * tests.
     */
    private static void esperar(int segundos) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(segundos));
    }

    /**
     * Returns the estatus of the local servicios row for that id, or null when no row exists.
     * cancelarServicio relies on the null to show that a failed cancellation left no history
     * entry.
     */
    private String ultimoEstatus(int idServicio) {
        Cursor rs = new Helper(app).getReadableDatabase().rawQuery(
                "select estatus from servicios where idServicio = ?", new String[]{String.valueOf(idServicio)});
        String estatus = rs.moveToFirst() ? rs.getString(0) : null;
        rs.close();
        return estatus;
    }

    @Test
    public void elegirPuntoDeRecogida() throws Exception {
        // Sin el permiso de ubicación la app lo pide, y con él toma la ubicación
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        // With location permission denied, the login still completes, but Solicitar stays disabled
        // because no location has been obtained yet.
        Aplicacion aplicacion = pasajeroUbicado();
        assertFalse(aplicacion.findViewById(R.id.botonSolicitar).isEnabled());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Hands the activity its own last request code together with a granted result, so its
        // permission handler runs as it would after the user accepts.
        aplicacion.onRequestPermissionsResult(shadowOf(aplicacion).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        vaciarHilo();
        // The toast joins the street-and-number line with the colony. The colony keeps a leading
        // space (pedirServicio later finds " Centro" in DynamoDB), which gives the two spaces
        // after the comma.
        assertEquals("Avenida Juárez 123,  Centro", ultimoToast());
        assertEquals(19.0433, Valores.latitud, 1e-9);
        assertTrue(aplicacion.findViewById(R.id.botonSolicitar).isEnabled());

        direccionDelDispositivo("5 de Mayo 40", "San Francisco");
        tocarMapa(aplicacion, 80, 0);
        assertEquals("5 de Mayo 40,  San Francisco", ultimoToast());
        // A horizontal tap changes only the longitude: the latitude stays at 19.0433 within 1e-6,
        // and the longitude moves east of the starting -98.1981.
        assertEquals(19.0433, Valores.latitud, 1e-6);
        assertTrue(Valores.longitud > -98.1981);
        // "5 de Mayo 40" is split into the street "5 de Mayo ", which keeps its trailing space,
        // and the number "40".
        assertEquals("5 de Mayo ", Valores.direccion);
        assertEquals("40", Valores.numero);

        // Un geocodificador que da toda la dirección en una sola línea
        Address unaLinea = new Address(Locale.getDefault());
        unaLinea.setAddressLine(0, "Reforma 7, Centro, Puebla");
        unaLinea.setSubLocality("Centro");
        unaLinea.setLocality("Puebla");
        GeocodificadorPrueba.direcciones = new ArrayList<>(Collections.singletonList(unaLinea));
        tocarMapa(aplicacion, -80, 0);
        assertEquals("Reforma 7,  Centro", ultimoToast());
        assertTrue(aplicacion.findViewById(R.id.botonSolicitar).isEnabled());

        // With the test geocoder reset, the tap ends in the error_hash toast and Solicitar becomes
        // disabled, so a failed lookup blocks requesting.
        GeocodificadorPrueba.reset();
        tocarMapa(aplicacion, 0, 80);
        assertEquals(texto(R.string.error_hash), ultimoToast());
        assertFalse(aplicacion.findViewById(R.id.botonSolicitar).isEnabled());
    }

    @Test
    public void pedirServicio() throws Exception {
        Aplicacion aplicacion = pasajeroUbicado();
        aplicacion.findViewById(R.id.botonSolicitar).performClick();
        // Filling in the address stays disabled until both types are chosen. Choosing only
        // Canastilla still leaves it disabled.
        assertFalse(dialogo().findViewById(R.id.botonLlenarDireccion).isEnabled());
        dialogo().findViewById(R.id.contenedorTipoVehiculo).performClick();
        pulsar(dialogo(), R.string.servicio_vehiculo_canastilla);
        assertEquals("Tipo de vehículo: Canastilla", ((TextView) dialogo().findViewById(R.id.etiquetaTipoVehiculo)).getText().toString());
        assertFalse(dialogo().findViewById(R.id.botonLlenarDireccion).isEnabled());
        dialogo().findViewById(R.id.contenedorTipoServicio).performClick();
        pulsar(dialogo(), R.string.servicio_servicio_paqueteria);
        assertEquals("Tipo de servicio: Paquetería", ((TextView) dialogo().findViewById(R.id.etiquetaTipoServicio)).getText().toString());
        dialogo().findViewById(R.id.botonLlenarDireccion).performClick();
        View datos = dialogo();
        // The address form is prefilled from the geocoded pickup point, with the street (trailing
        // space kept) and the number in separate fields.
        assertEquals("Avenida Juárez ", ((TextView) datos.findViewById(R.id.direccion)).getText().toString());
        assertEquals("123", ((TextView) datos.findViewById(R.id.numero)).getText().toString());
        // Each pair links a required field to the toast its emptiness causes. The loop blanks one
        // field, submits, checks the toast, then restores the value, so each pass fails on its own
        // field only.
        int[][] campos = {{R.id.direccion, R.string.servicio_direccion_error}, {R.id.numero, R.string.servicio_numero_error},
                {R.id.colonia, R.string.servicio_colonia_error}};
        for (int[] campo : campos) {
            String valor = ((TextView) datos.findViewById(campo[0])).getText().toString();
            escribir(datos, campo[0], "");
            datos.findViewById(R.id.botonSolicitarServicio).performClick();
            assertEquals(texto(campo[1]), ultimoToast());
            escribir(datos, campo[0], valor);
        }
        // The number is changed to 125 before sending, so the server record proves the typed
        // value, not the prefilled 123, was sent. vaciarHilo runs onPostExecute of the request
        // task, which PruebaApp's executor has already run.
        escribir(datos, R.id.numero, "125");
        escribir(datos, R.id.destino, "Zócalo");
        datos.findViewById(R.id.botonSolicitarServicio).performClick();
        vaciarHilo();

        // Canastilla reaches the server as idTipoVehiculo 3, and Paquetería reaches DynamoDB as
        // idTipoServicio 3. The item starts with payment type 1 and operator 0, since no operator
        // has been assigned yet.
        int id = Valores.idServicio;
        assertEquals("abierto", servidor.servicio(id).estado);
        assertEquals("125", servidor.servicio(id).numero);
        assertEquals(3, servidor.servicio(id).idTipoVehiculo);
        AWSServicio item = mapper.load(AWSServicio.class, id);
        assertEquals("Zócalo", item.getDestino());
        assertEquals(" Centro", item.getColonia());
        assertEquals(3, item.getIdTipoServicio());
        assertEquals(1, item.getIdTipoPago());
        assertEquals(0, item.getIdOperador());
        // A successful request leaves notification 2 and an alarm whose PendingIntent targets
        // ReceptorServicio. ServicioTest.alarmaDelServicio later fires that same alarm.
        assertNotNull(shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getNotification(2));
        assertTrue(shadowOf((AlarmManager) app.getSystemService(AlarmManager.class)).getScheduledAlarms().stream()
                .anyMatch(a -> a.operation != null && ReceptorServicio.class.getName()
                        .equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())));

        // Records which waiting line is visible before any time passes. After 10 s linea_uno is
        // GONE, so the dialog changes what it shows while waiting.
        String lineaVisible = dialogo().findViewById(R.id.linea_uno).getVisibility() == View.VISIBLE ? "uno" : "otra";
        esperar(5);
        assertEquals("00:05", cronometro());
        esperar(5);
        assertEquals("00:10", cronometro());
        assertEquals("uno", lineaVisible);
        assertEquals(View.GONE, dialogo().findViewById(R.id.linea_uno).getVisibility());
    }

    @Test
    public void rechazosDelServicio() throws Exception {
        Aplicacion aplicacion = pasajeroUbicado();
        // ponerClave swaps the server's key and returns the old one. A request signed with the
        // wrong key gets error_hash. The finally restores the key so the later requests in this
        // test are refused only for their own reason.
        String clave = servidor.ponerClave("clave-vieja");
        try {
            pedirServicio(aplicacion);
            assertEquals(texto(R.string.error_hash), ultimoToast());
        } finally {
            servidor.ponerClave(clave);
        }
        assertFalse(aplicacion.findViewById(R.id.botonSolicitar).isEnabled());

        // A wifi MAC of 0A:0B:0C:0D:0E:0F gets error_mac_bloqueada, and no id is kept:
        // Valores.idServicio stays 0.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setMacAddress("0A:0B:0C:0D:0E:0F");
        shadowOf((WifiManager) app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        aplicacion = pasajeroUbicado();
        pedirServicio(aplicacion);
        assertEquals(texto(R.string.error_mac_bloqueada), ultimoToast());
        assertFalse(aplicacion.findViewById(R.id.botonSolicitar).isEnabled());
        assertEquals(0, Valores.idServicio);

        // The MAC returns to 02:00:00:00:00:00, so the third refusal comes only from the blocked
        // account.
        shadowOf(wifi).setMacAddress("02:00:00:00:00:00");
        shadowOf((WifiManager) app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        aplicacion = ingresar("bloqueado@example.com", "secreta");
        pedirServicio(aplicacion);
        assertEquals(texto(R.string.error_pasajero_bloqueado), ultimoToast());
        assertFalse(aplicacion.findViewById(R.id.botonSolicitar).isEnabled());
    }

    @Test
    public void cancelarServicio() throws Exception {
        Aplicacion aplicacion = pasajeroUbicado();
        int id = pedirServicio(aplicacion);
        // With the cost set to "$ 0.00", the server refuses the cancellation. The error toast
        // shows, the DynamoDB item remains, and the wait dialog's stopwatch is still shown 5 s
        // later.
        servidor.ponerCosto(id, "$ 0.00");
        dialogo().findViewById(R.id.botonCancelarServicio).performClick();
        ListView motivos = dialogo().findViewById(R.id.registros);
        // The reasons list has one row per entry of Valores.mensajesCancelar. Row 1 is the one
        // chosen, and its text later appears on the server as motivoCancelacion.
        assertEquals(Valores.mensajesCancelar.length, motivos.getAdapter().getCount());
        shadowOf(motivos).performItemClick(1);
        assertEquals(texto(R.string.servicio_nuevo_solicitar_esperando_cancelar_error), ultimoToast());
        assertNotNull(mapper.load(AWSServicio.class, id));
        esperar(5);
        assertTrue(dialogo().findViewById(R.id.cronometro).isShown());

        aplicacion = pasajeroUbicado();
        id = pedirServicio(aplicacion);
        // sinRed points the HTTP proxy at port 1, so the cancel call fails. The item still exists
        // and no local row was written. ServidorPasajero.iniciar() restores the network before the
        // retry.
        sinRed();
        dialogo().findViewById(R.id.botonCancelarServicio).performClick();
        shadowOf((ListView) dialogo().findViewById(R.id.registros)).performItemClick(1);
        assertEquals(texto(R.string.servicio_nuevo_solicitar_esperando_cancelar_error), ultimoToast());
        assertNotNull(mapper.load(AWSServicio.class, id));
        assertNull(ultimoEstatus(id));
        ServidorPasajero.iniciar();
        esperar(5);
        dialogo().findViewById(R.id.botonCancelarServicio).performClick();
        shadowOf((ListView) dialogo().findViewById(R.id.registros)).performItemClick(1);
        vaciarHilo();
        // The cancellation succeeds. The reason reaches the server, the DynamoDB item is deleted,
        // the local row reads "Cancelado", and Valores.idServicio returns to 0, ready for a new
        // request.
        assertTrue(ShadowToast.showedToast(texto(R.string.servicio_nuevo_solicitar_esperando_cancelar_realizado)));
        assertEquals(Valores.mensajesCancelar[1], servidor.servicio(id).motivoCancelacion);
        assertNull(mapper.load(AWSServicio.class, id));
        assertEquals("Cancelado", ultimoEstatus(id));
        assertEquals(0, Valores.idServicio);

        // Otro servicio en la misma pantalla: "Cerrar" en los motivos regresa a la espera
        otroServicioNormal(aplicacion);
        // Pressing Cerrar on the reasons list cancels nothing. Five seconds later the wait
        // dialog's cancel button is showing again.
        dialogo().findViewById(R.id.botonCancelarServicio).performClick();
        pulsar(dialogo(), R.string.cerrar);
        esperar(5);
        assertTrue(dialogo().findViewById(R.id.botonCancelarServicio).isShown());
    }

    @Test
    public void cancelarSoloADosMinutos() throws Exception {
        Aplicacion aplicacion = pasajeroUbicado();
        int id = pedirServicio(aplicacion);
        // Steps five seconds at a time until the stopwatch reads 01:55, capped at 30 steps (150
        // s). At that point the service is still open; the next 5 s, reaching 02:00, cancels it
        // automatically.
        for (int i = 0; i < 30 && !cronometro().equals("01:55"); i++) esperar(5);
        assertEquals("abierto", servidor.servicio(id).estado);
        esperar(5);
        assertEquals("cancelado", servidor.servicio(id).estado);
        // The automatic cancellation sends Valores.mensajeCancelarCronometro as its reason. This
        // is why PruebaApp leaves that one String field unreset.
        assertEquals(Valores.mensajeCancelarCronometro, servidor.servicio(id).motivoCancelacion);
        assertEquals("Cancelado", ultimoEstatus(id));
        // After the automatic cancellation the main buttons return and Solicitar is enabled again,
        // so the passenger can request anew.
        assertEquals(View.VISIBLE, aplicacion.findViewById(R.id.contenedorBotones).getVisibility());
        assertTrue(aplicacion.findViewById(R.id.botonSolicitar).isEnabled());
    }
}
