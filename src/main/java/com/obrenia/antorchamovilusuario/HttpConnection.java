/*
 * Opens an HttpURLConnection to the given address and returns the response body as one string,
 * decoding it as UTF-8.
 */
package com.obrenia.antorchamovilusuario;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpConnection {

    //Regresa el cuerpo de la respuesta de la URL
    public String readUrl(String direccion) throws IOException {
        InputStream input = null;
        HttpURLConnection conector = (HttpURLConnection) new URL(direccion).openConnection();
        StringBuilder resultSB = new StringBuilder();
        try {
            conector.connect();
            input = conector.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(input, "UTF-8"));
            String linea;
            // readLine drops line terminators, so a body "a\nb" comes back as "ab".
            while ((linea = br.readLine()) != null) {
                resultSB.append(linea);
            }
        } finally {
            if (input != null) {
                input.close();
            }
            conector.disconnect();
        }
        return resultSB.toString();
    }
}
