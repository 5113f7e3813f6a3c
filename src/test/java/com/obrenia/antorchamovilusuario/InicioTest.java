/*
 * Tests SplashScreen's choice of first screen, which depends on whether an active passenger was
 * saved before start, and check that every layout file inflates.
 */
package com.obrenia.antorchamovilusuario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.v4.widget.DrawerLayout;
import android.support.v4.view.GravityCompat;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** J1: SplashScreen abre Registro sin pasajero activo, y Aplicacion con uno. */
public class InicioTest extends PruebaApp {

    @Test
    public void sinPasajeroAbreRegistro() throws Exception {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        siguiente(splash, Registro.class);
    }

    @Test
    public void conPasajeroActivoAbreAplicacion() throws Exception {
        // The saved id 7 must reach Valores.idPasajero, so the splash screen loads the saved
        // passenger as well as choosing the screen.
        guardarPasajeroActivo(7, "Ana", "López");
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Aplicacion aplicacion = siguiente(splash, Aplicacion.class);
        assertEquals(7, Valores.idPasajero);
        DrawerLayout drawer = aplicacion.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        vaciarHilo();
        assertEquals("Ana López", ((TextView) aplicacion.findViewById(R.id.drawerNombre)).getText().toString());
        // Right after opening, the request button must be disabled.
        assertFalse(((Button) aplicacion.findViewById(R.id.botonSolicitar)).isEnabled());
    }

    @Test
    public void todasLasPantallasSeInflan() throws Exception {
        Taximetro actividad = Robolectric.buildActivity(Taximetro.class).setup().get();
        // The path is relative to the working directory; each file name minus ".xml" is looked up
        // by reflection in R.layout, so a file with no matching field makes getField throw
        // NoSuchFieldException.
        String[] archivos = new java.io.File("src/main/res/layout").list();
        for (String archivo : archivos) {
            String nombre = archivo.replace(".xml", "");
            android.widget.FrameLayout contenedor = new android.widget.FrameLayout(actividad);
            actividad.getLayoutInflater().inflate(R.layout.class.getField(nombre).getInt(null), contenedor, true);
            // Inflating into an empty container with attachToRoot true must add exactly one root
            // view; the layout name is the failure message.
            assertEquals(nombre, 1, contenedor.getChildCount());
        }
    }
}
