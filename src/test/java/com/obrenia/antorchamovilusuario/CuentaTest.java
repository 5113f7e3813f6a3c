/*
 * Robolectric tests that drive the account screens by clicking their buttons, then check toasts,
 * dialogs, the local SQLite database and the scheduled alarms. Each flow climbs the same ladder:
 * validation errors first, then a try with the network off that must show the connection error and
 * leave the button enabled, then ServidorPasajero.iniciar(), a slowed reply whose wait is
 * cancelled and must open nothing, and finally the successful call. Emails and Facebook ids carry
 * System.nanoTime() so every run creates an account the server has not seen. Tests that change
 * shared state, such as Valores or the current Facebook Profile, put it back themselves.
 */
package com.obrenia.antorchamovilusuario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.Profile;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import servicioweb.ServidorPasajero;

/** J2 a J5 y J20: crear cuenta (también con Facebook), ingresar, recordar y cambiar la contraseña. */
public class CuentaTest extends PruebaApp {

    /**
     * Opens the drawer without animation and flushes the main thread so the header is laid out
     * before its name text is read.
     */
    private String nombreEnDrawer(Aplicacion aplicacion) {
        ((DrawerLayout) aplicacion.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        vaciarHilo();
        return ((TextView) aplicacion.findViewById(R.id.drawerNombre)).getText().toString();
    }

    /**
     * Checks that the passenger row exists with activo 1, and that mensajebase holds 4 rows and
     * variable 1 row. When it runs after a second login, these exact counts show that logging in
     * again did not insert the seed rows twice.
     */
    private void quedaActivo(String email) {
        SQLiteDatabase db = new Helper(app).getReadableDatabase();
        Cursor rs = db.rawQuery("select activo from pasajero where email = ?", new String[]{email});
        assertTrue(rs.moveToFirst());
        assertEquals(1, rs.getInt(0));
        rs.close();
        assertEquals(4, db.rawQuery("select * from mensajebase", null).getCount());
        assertEquals(1, db.rawQuery("select * from variable", null).getCount());
        db.close();
    }

    /** El botón Cancelar del diálogo de espera. */
    private static void cancelarEspera() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        vaciarHilo();
    }

    @Test
    public void crearCuenta() throws Exception {
        Registro registro = Robolectric.buildActivity(Registro.class).setup().get();
        View pantalla = registro.getWindow().getDecorView();
        int[][] campos = {{R.id.nombre, R.string.registro_nombre_hint}, {R.id.apellidos, R.string.registro_apellidos_hint},
                {R.id.telefono, R.string.registro_telefono_hint}, {R.id.email, R.string.registro_email_hint},
                {R.id.contrasena, R.string.registro_contrasena_hint}};
        String[] valores = {"Carla", "Núñez", "2225551111", "ana@example.com", "clave1"};
        // Each click with the next field empty must show that field's hint as a toast and move
        // focus to it, in the order nombre, apellidos, telefono, email, contrasena; the loop then
        // fills only that field, so the following click fails on the next one.
        for (int i = 0; i < campos.length; i++) {
            registro.findViewById(R.id.botonCrearCuenta).performClick();
            vaciarHilo();
            assertTrue(ShadowToast.showedToast(texto(campos[i][1])));
            assertTrue(registro.findViewById(campos[i][0]).isFocused());
            escribir(pantalla, campos[i][0], valores[i]);
        }
        // With every field filled but this fixed email, the click must give registro_error_correo
        // and leave the button enabled for another try.
        registro.findViewById(R.id.botonCrearCuenta).performClick();
        assertEquals(texto(R.string.registro_error_correo), ultimoToast());
        assertTrue(registro.findViewById(R.id.botonCrearCuenta).isEnabled());

        // A nanoTime suffix makes the email unique, so the signup below cannot collide with an
        // account from an earlier run.
        String email = "carla" + System.nanoTime() + "@example.com";
        escribir(pantalla, R.id.email, email);
        // With the network off the click must end in error_conexion, and the button must be
        // enabled again so the user can retry.
        sinRed();
        registro.findViewById(R.id.botonCrearCuenta).performClick();
        assertEquals(texto(R.string.error_conexion), ultimoToast());
        assertTrue(registro.findViewById(R.id.botonCrearCuenta).isEnabled());
        ServidorPasajero.iniciar();
        // Cancelada antes de la respuesta no abre nada, y la siguiente muestra su espera
        List<Runnable> lentas = respuestasLentas();
        registro.findViewById(R.id.botonCrearCuenta).performClick();
        cancelarEspera();
        respuestas(lentas);
        assertNull(shadowOf(registro).getNextStartedActivity());
        registro.findViewById(R.id.botonCrearCuenta).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Aplicacion aplicacion = siguiente(registro, Aplicacion.class);
        quedaActivo(email);
        // The successful signup must schedule at least one alarm whose PendingIntent targets
        // Receptor; alarms without a PendingIntent are skipped before their intent is read.
        List<ShadowAlarmManager.ScheduledAlarm> alarmas = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class)).getScheduledAlarms();
        assertTrue(alarmas.stream().anyMatch(a -> a.operation != null
                && Receptor.class.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())));
        // The drawer header joins nombre and apellidos with one space.
        assertEquals("Carla Núñez", nombreEnDrawer(aplicacion));
    }

    @Test
    public void crearCuentaConFacebook() throws Exception {
        Registro registro = Robolectric.buildActivity(Registro.class).setup().get();
        EditText telefono = registro.findViewById(R.id.telefono);
        telefono.setText("22255");
        telefono.requestFocus();
        // The phone is checked when focus leaves telefono, so moving focus to nombre triggers the
        // check: a 5-digit number shows facebook_error_telefono and disables login_button, a
        // 10-digit one shows facebook_ok_telefono and enables it.
        registro.findViewById(R.id.nombre).requestFocus();
        assertEquals(texto(R.string.facebook_error_telefono), ultimoToast());
        assertFalse(registro.findViewById(R.id.login_button).isEnabled());

        telefono.setText("2225552222");
        telefono.requestFocus();
        registro.findViewById(R.id.nombre).requestFocus();
        assertEquals(texto(R.string.facebook_ok_telefono), ultimoToast());
        assertTrue(registro.findViewById(R.id.login_button).isEnabled());

        String idFacebook = "10" + System.nanoTime();
        // Setting the current Profile stands in for a finished Facebook login; quedaActivo then
        // finds the passenger by the Facebook id in the email column.
        Profile.setCurrentProfile(new Profile(idFacebook, "Luis", null, "Martínez", "Luis Martínez", null));
        Aplicacion aplicacion = siguiente(registro, Aplicacion.class);
        quedaActivo(idFacebook);
        assertEquals("Luis Martínez", nombreEnDrawer(aplicacion));
        // Clearing the profile keeps this login from leaking into later tests.
        Profile.setCurrentProfile(null);
    }

    @Test
    public void ingresar() throws Exception {
        Registro registro = Robolectric.buildActivity(Registro.class).setup().get();
        registro.findViewById(R.id.botonIngresar).performClick();
        Login login = siguiente(registro, Login.class);
        View pantalla = login.getWindow().getDecorView();
        // Validation comes before any request: no email gives the email hint, no password the
        // password hint, and a wrong password login_error.
        login.findViewById(R.id.botonIngresar).performClick();
        assertEquals(texto(R.string.registro_email_hint), ultimoToast());
        String email = cuentaNueva("Rosa");
        escribir(pantalla, R.id.email, email);
        login.findViewById(R.id.botonIngresar).performClick();
        assertEquals(texto(R.string.registro_contrasena_hint), ultimoToast());
        escribir(pantalla, R.id.contrasena, "otra");
        login.findViewById(R.id.botonIngresar).performClick();
        assertEquals(texto(R.string.login_error), ultimoToast());
        escribir(pantalla, R.id.contrasena, "secreta");
        sinRed();
        login.findViewById(R.id.botonIngresar).performClick();
        assertEquals(texto(R.string.error_conexion), ultimoToast());
        assertTrue(login.findViewById(R.id.botonIngresar).isEnabled());
        ServidorPasajero.iniciar();
        List<Runnable> lentas = respuestasLentas();
        login.findViewById(R.id.botonIngresar).performClick();
        cancelarEspera();
        respuestas(lentas);
        assertNull(shadowOf(login).getNextStartedActivity());
        // The server key is swapped so the app's hash no longer matches, which must give
        // error_hash; the value ponerClave returned is put back in finally, so a failed assertion
        // cannot leave later steps or tests with the wrong key.
        String clave = servidor.ponerClave("clave-vieja");
        try {
            login.findViewById(R.id.botonIngresar).performClick();
            assertEquals(texto(R.string.error_hash), ultimoToast());
        } finally {
            servidor.ponerClave(clave);
        }
        // No guardado en el dispositivo, y luego ya guardado
        login.findViewById(R.id.botonIngresar).performClick();
        assertEquals("Rosa Prueba", nombreEnDrawer(siguiente(login, Aplicacion.class)));
        quedaActivo(email);
        // Clearing the stored name means the second login must load it again; a name left over
        // from the first login cannot satisfy the assertion.
        Valores.nombre = "";
        assertEquals("Rosa Prueba", nombreEnDrawer(ingresar(email, "secreta")));
        quedaActivo(email);
    }

    @Test
    public void recordarContrasena() throws Exception {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        escribir(login.getWindow().getDecorView(), R.id.email, "nadie@example.com");
        // An email with no account must give login_correo_no_encontrado.
        login.findViewById(R.id.botonRecordarContrasena).performClick();
        assertEquals(texto(R.string.login_correo_no_encontrado), ultimoToast());

        String email = cuentaNueva("Tere");
        escribir(login.getWindow().getDecorView(), R.id.email, email);
        sinRed();
        login.findViewById(R.id.botonRecordarContrasena).performClick();
        assertEquals(texto(R.string.error_conexion), ultimoToast());
        ServidorPasajero.iniciar();
        // La espera se quita tocando fuera antes de la respuesta
        List<Runnable> lentas = respuestasLentas();
        login.findViewById(R.id.botonRecordarContrasena).performClick();
        // cancel() closes the wait dialog as a tap outside it would; once the held replies are
        // released the button must be enabled again.
        ShadowDialog.getLatestDialog().cancel();
        respuestas(lentas);
        assertTrue(login.findViewById(R.id.botonRecordarContrasena).isEnabled());
        login.findViewById(R.id.botonRecordarContrasena).performClick();
        assertEquals(texto(R.string.login_contrasena_restablecida), ultimoToast());
        // The server logs the new password as the last word of its last log line; for a line
        // ending in ": k7p2" the substring after the last space is "k7p2", and logging in with it
        // proves the reset reached the server.
        List<String> bitacora = servidor.bitacora();
        String linea = bitacora.get(bitacora.size() - 1);
        assertTrue(linea, linea.startsWith("Contraseña nueva para " + email + ": "));
        ingresar(email, linea.substring(linea.lastIndexOf(' ') + 1));
    }

    @Test
    public void miCuentaYCambiarContrasena() throws Exception {
        String email = cuentaNueva("Beto");
        Aplicacion aplicacion = ingresar(email, "secreta");
        ((NavigationView) aplicacion.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.drawerMiCuenta, 0);
        MiCuenta miCuenta = siguiente(aplicacion, MiCuenta.class);
        // MiCuenta shows nombre and apellidos in one field, with the phone number and email that
        // cuentaNueva used.
        assertEquals("Beto Prueba", ((TextView) miCuenta.findViewById(R.id.nombre)).getText().toString());
        assertEquals("2225550000", ((TextView) miCuenta.findViewById(R.id.telefono)).getText().toString());
        assertEquals(email, ((TextView) miCuenta.findViewById(R.id.email)).getText().toString());

        pulsar(miCuenta.getWindow().getDecorView(), R.string.mi_cuenta_cambiar_contrasena);
        View cambio = dialogo();
        escribir(cambio, R.id.anterior, "secreta");
        escribir(cambio, R.id.nueva, "nueva1");
        // A mismatched confirmation is rejected with the coincidencia error even though the old
        // password is right, so this check runs first.
        escribir(cambio, R.id.nuevaConfirmar, "nueva2");
        cambio.findViewById(R.id.botonCambiarContrasena).performClick();
        assertEquals(texto(R.string.mi_cuenta_cambiar_contrasena_error_coincidencia), ultimoToast());
        // The confirmation is fixed while the old password is broken, which keeps the two error
        // cases apart.
        escribir(cambio, R.id.anterior, "equivocada");
        escribir(cambio, R.id.nuevaConfirmar, "nueva1");
        cambio.findViewById(R.id.botonCambiarContrasena).performClick();
        assertEquals(texto(R.string.mi_cuenta_cambiar_contrasena_error), ultimoToast());
        escribir(cambio, R.id.anterior, "secreta");
        sinRed();
        cambio.findViewById(R.id.botonCambiarContrasena).performClick();
        assertEquals(texto(R.string.error_conexion), ultimoToast());
        ServidorPasajero.iniciar();
        cambio.findViewById(R.id.botonCambiarContrasena).performClick();
        assertEquals(texto(R.string.mi_cuenta_cambiar_contrasena_exito), ultimoToast());
        // Logging in with the new password proves the server stored it.
        ingresar(email, "nueva1");
    }
}
