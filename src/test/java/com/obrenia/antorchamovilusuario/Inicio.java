package com.obrenia.antorchamovilusuario;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * El arranque de la app en Robolectric (README): abre SplashScreen, deja que su temporizador
 * dispare, dice qué actividad se abrió y guarda su pantalla en target/inicio.png. Con
 * -Dinicio.pasajero=si guarda antes un pasajero activo, como lo deja un ingreso.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Inicio extends PruebaApp {

    @Test
    public void iniciar() throws Exception {
        if ("si".equals(System.getProperty("inicio.pasajero"))) {
            guardarPasajeroActivo(1, "Ana", "López");
        }
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Activity abierta = siguiente(splash);
        System.out.println("Se abrió: " + abierta.getClass().getSimpleName());

        View pantalla = abierta.getWindow().getDecorView();
        Bitmap imagen = Bitmap.createBitmap(pantalla.getWidth(), pantalla.getHeight(), Bitmap.Config.ARGB_8888);
        pantalla.draw(new Canvas(imagen));
        File archivo = new File("target/inicio.png");
        try (FileOutputStream salida = new FileOutputStream(archivo)) {
            imagen.compress(Bitmap.CompressFormat.PNG, 100, salida);
        }
        System.out.println("Pantalla guardada en " + archivo.getPath());
    }
}
