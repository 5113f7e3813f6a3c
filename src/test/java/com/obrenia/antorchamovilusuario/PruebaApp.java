package com.obrenia.antorchamovilusuario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.EditText;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import servicioweb.ServidorPasajero;

/** Lo común de las pruebas: el reemplazo del web service, la parte del dispositivo y la navegación. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocodificadorPrueba.class)
public abstract class PruebaApp {
    protected ServidorPasajero servidor;
    protected Application app;
    /** El de la última actividad que abrió siguiente(), para cerrarla o volver a ella. */
    protected ActivityController<? extends Activity> controlador;

    @Before
    public void prepararDispositivo() throws Exception {
        servidor = ServidorPasajero.iniciar();
        app = RuntimeEnvironment.getApplication();
        // Las tareas asíncronas corren al ejecutarse; su onPostExecute, al vaciar el hilo principal
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.setMediaInfoProvider(fuente -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        // Valores es estado estático del proceso: cada prueba empieza como la app recién abierta
        for (Field campo : Valores.class.getFields()) {
            if (Modifier.isStatic(campo.getModifiers()) && campo.getType() == String.class
                    && !campo.getName().equals("mensajeCancelarCronometro")) campo.set(null, "");
            if (campo.getType() == int.class) campo.setInt(null, 0);
            if (campo.getType() == double.class) campo.setDouble(null, 0);
        }
    }

    /** Se cae la red: el proxy apunta a un puerto cerrado, hasta que ServidorPasajero.iniciar() lo regrese. */
    protected static void sinRed() {
        System.setProperty("http.proxyPort", "1");
    }

    /** Las tareas asíncronas esperan, como una respuesta que tarda; respuestas() las deja correr. */
    protected static List<Runnable> respuestasLentas() {
        List<Runnable> lentas = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(lentas::add);
        return lentas;
    }

    protected static void respuestas(List<Runnable> lentas) {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        lentas.forEach(Runnable::run);
        vaciarHilo();
    }

    protected static void vaciarHilo() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String ultimoToast() {
        vaciarHilo();
        return ShadowToast.getTextOfLatestToast();
    }

    protected String texto(int id) {
        return app.getString(id);
    }

    protected static void escribir(View raiz, int id, String texto) {
        ((EditText) raiz.findViewById(id)).setText(texto);
    }

    /** La actividad que abrió la anterior (espera hasta 5 s, para los temporizadores), ya creada y visible. */
    @SuppressWarnings("unchecked")
    protected Activity siguiente(Activity anterior) throws Exception {
        Intent intento = null;
        for (int i = 0; i < 50 && intento == null; i++) {
            vaciarHilo();
            intento = shadowOf(anterior).getNextStartedActivity();
            if (intento == null) Thread.sleep(100);
        }
        assertNotNull("No se abrió ninguna actividad", intento);
        Class<? extends Activity> clase = (Class<? extends Activity>) Class.forName(intento.getComponent().getClassName());
        controlador = Robolectric.buildActivity(clase, intento).setup();
        Activity actividad = controlador.get();
        vaciarHilo();
        return actividad;
    }

    @SuppressWarnings("unchecked")
    protected <T extends Activity> T siguiente(Activity anterior, Class<T> clase) throws Exception {
        Activity actividad = siguiente(anterior);
        assertEquals(clase, actividad.getClass());
        return (T) actividad;
    }

    /** Pulsa la vista (botón, fila, contenedor) que muestra ese texto, como lo haría el pasajero. */
    protected void pulsar(View raiz, int idTexto) {
        View vista = buscar(raiz, texto(idTexto));
        assertNotNull("No hay nada que diga " + texto(idTexto), vista);
        vista.performClick();
        vaciarHilo();
    }

    /** Si algo en la vista dice ese texto. */
    protected boolean muestra(View raiz, int idTexto) {
        return buscar(raiz, texto(idTexto)) != null;
    }

    private static View buscar(View vista, String texto) {
        if (vista instanceof TextView && texto.equalsIgnoreCase(((TextView) vista).getText().toString())) return vista;
        if (vista instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) {
                View encontrada = buscar(((ViewGroup) vista).getChildAt(i), texto);
                if (encontrada != null) return encontrada;
            }
        }
        return null;
    }

    /** La vista del diálogo que se mostró al último. */
    protected static View dialogo() {
        vaciarHilo();
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Una cuenta nueva en el web service, con la contraseña "secreta"; regresa su correo. */
    protected String cuentaNueva(String nombre) {
        String email = nombre.toLowerCase() + System.nanoTime() + "@example.com";
        servidor.crearPasajero(nombre, "Prueba", "2225550000", email, "secreta");
        return email;
    }

    /** Ingresa por la pantalla Login y regresa la Aplicacion que abre. */
    protected Aplicacion ingresar(String email, String contrasena) throws Exception {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        escribir(login.getWindow().getDecorView(), R.id.email, email);
        escribir(login.getWindow().getDecorView(), R.id.contrasena, contrasena);
        login.findViewById(R.id.botonIngresar).performClick();
        return siguiente(login, Aplicacion.class);
    }

    /** La dirección que da el geocodificador del dispositivo: calle y número en la línea 0, colonia aparte. */
    protected static void direccionDelDispositivo(String calleYNumero, String colonia) {
        Address direccion = new Address(Locale.getDefault());
        direccion.setAddressLine(0, calleYNumero);
        direccion.setAddressLine(1, colonia + ", Puebla");
        direccion.setSubLocality(colonia);
        direccion.setLocality("Puebla");
        GeocodificadorPrueba.direcciones = new ArrayList<>(Collections.singletonList(direccion));
    }

    /** El GPS del dispositivo da esa ubicación. */
    protected void ubicacionDelDispositivo(double latitud, double longitud) {
        Location ubicacion = new Location(LocationManager.GPS_PROVIDER);
        ubicacion.setLatitude(latitud);
        ubicacion.setLongitude(longitud);
        ubicacion.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).simulateLocation(ubicacion);
    }

    /** Un pasajero nuevo que ya ingresó, con el GPS y la dirección puestos: Solicitar queda habilitado. */
    protected Aplicacion pasajeroUbicado() throws Exception {
        ubicacionDelDispositivo(19.0433, -98.1981);
        direccionDelDispositivo("Avenida Juárez 123", "Centro");
        return ingresar(cuentaNueva("Sofia"), "secreta");
    }

    /** Pide un servicio por los diálogos de Aplicacion (vehículo ejecutivo, servicio foráneo); da su id. */
    protected int pedirServicio(Aplicacion aplicacion) throws Exception {
        aplicacion.findViewById(R.id.botonSolicitar).performClick();
        dialogo().findViewById(R.id.contenedorTipoVehiculo).performClick();
        pulsar(dialogo(), R.string.servicio_vehiculo_ejecutivo);
        dialogo().findViewById(R.id.contenedorTipoServicio).performClick();
        pulsar(dialogo(), R.string.servicio_servicio_foraneo);
        dialogo().findViewById(R.id.botonLlenarDireccion).performClick();
        escribir(dialogo(), R.id.referencia, "Portón verde");
        escribir(dialogo(), R.id.destino, "Central de autobuses");
        dialogo().findViewById(R.id.botonSolicitarServicio).performClick();
        vaciarHilo();
        return Valores.idServicio;
    }

    /** Pide otro servicio sin elegir los tipos: el diálogo dice Normal y servicio.php recibe 1 y 1. */
    protected void otroServicioNormal(Aplicacion aplicacion) {
        aplicacion.findViewById(R.id.botonSolicitar).performClick();
        assertEquals("Tipo de vehículo: Normal", ((TextView) dialogo().findViewById(R.id.etiquetaTipoVehiculo)).getText().toString());
        assertEquals("Tipo de servicio: Normal", ((TextView) dialogo().findViewById(R.id.etiquetaTipoServicio)).getText().toString());
        dialogo().findViewById(R.id.botonLlenarDireccion).performClick();
        escribir(dialogo(), R.id.direccion, "Avenida Juárez");
        escribir(dialogo(), R.id.numero, "123");
        escribir(dialogo(), R.id.colonia, "Centro");
        dialogo().findViewById(R.id.botonSolicitarServicio).performClick();
        vaciarHilo();
        assertEquals(1, servidor.servicio(Valores.idServicio).idTipoVehiculo);
        assertEquals(1, servidor.servicio(Valores.idServicio).idTipoServicio);
    }

    /** Guarda un pasajero activo como lo deja un ingreso: la fila del pasajero y la de variable. */
    protected void guardarPasajeroActivo(int idPasajero, String nombre, String apellidos) {
        SQLiteDatabase db = new Helper(app).getWritableDatabase();
        ContentValues pasajero = new ContentValues();
        pasajero.put("idPasajero", idPasajero);
        pasajero.put("nombre", nombre);
        pasajero.put("apellidos", apellidos);
        pasajero.put("email", "ana@example.com");
        pasajero.put("telefono", "2225550123");
        pasajero.put("activo", 1);
        pasajero.put("fechahora", "2026-12-01 10:00:00");
        db.insert("pasajero", null, pasajero);
        ContentValues variable = new ContentValues();
        variable.put("idServicio", 0);
        variable.put("abierta", 0);
        variable.put("fecha", "202612011000");
        db.insert("variable", null, variable);
        db.close();
    }
}
