package com.obrenia.antorchamovilusuario;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Seguridad {
    private static final String CLAVE = "antorcha-movil-pasajero";

    //Hash ha de cada llamada al web service: md5 de la clave y la fecha del día
    public static String md5() {
        try {
            String texto = CLAVE + new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime());
            StringBuilder hash = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(texto.getBytes("UTF-8"))) {
                hash.append(String.format("%02x", b));
            }
            return hash.toString();
        } catch (Exception e) {
            return "";
        }
    }

    //MAC de la red inalámbrica del dispositivo
    public static String obtenerMac(Context contexto) {
        WifiManager wifi = (WifiManager) contexto.getSystemService(Context.WIFI_SERVICE);
        return wifi.getConnectionInfo().getMacAddress();
    }
}
