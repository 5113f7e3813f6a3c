package com.obrenia.antorchamovilusuario;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class Funciones {

    //Regresa la imagen de un archivo que la aplicación guardó
    public static Bitmap encode(File archivo) {
        return BitmapFactory.decodeFile(archivo.getAbsolutePath());
    }
}
