/*
 * Shows the signed-in passenger's name, phone and email from Valores and lets them change their
 * password in a dialog. irCambiarContrasena must run first, because it creates the dialog that
 * cerrarCambiarContrasena and cambiarContrasena use. cambiarContrasena checks that the two new
 * entries match, disables the dialog's button and sends the old and new passwords in an AsyncTask.
 * The reply, handled on the UI thread, gives either an error toast with the button enabled again
 * or a success toast that closes the dialog.
 */
package com.obrenia.antorchamovilusuario;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class MiCuenta extends AppCompatActivity {

    TextView nombre;
    TextView telefono;
    TextView email;
    /**
     * Replaced by a new Dialog on each irCambiarContrasena call; the other password methods act on
     * the latest one.
     */
    Dialog dialog;
    EditText anterior;
    EditText nueva;
    EditText nuevaConfirmar;
    Button botonCambiarContrasena;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mi_cuenta);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        nombre = (TextView)findViewById(R.id.nombre);
        telefono = (TextView)findViewById(R.id.telefono);
        email = (TextView)findViewById(R.id.email);

        // String concatenation turns a null nombre or apellidos into the text "null".
        nombre.setText(Valores.nombre + " " + Valores.apellidos);
        telefono.setText(Valores.telefono);
        email.setText(Valores.email);
    }

    public void regresar(View v){
        finish();
    }

    public void irCambiarContrasena(View view){
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.activity_mi_cuenta_cambiar_contrasena);
        // The window background is made transparent, so only the layout's own background shows.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }

    public void cerrarCambiarContrasena(View view){
        dialog.dismiss();
    }

    public void cambiarContrasena(View view){
        // The fields are found in the dialog's layout, not the activity's, so the dialog must be
        // open.
        anterior = (EditText) dialog.findViewById(R.id.anterior);
        nueva = (EditText) dialog.findViewById(R.id.nueva);
        nuevaConfirmar = (EditText) dialog.findViewById(R.id.nuevaConfirmar);

        // Only the two new entries are compared; two empty entries match, and the old password is
        // not checked here.
        if (!nueva.getText().toString().equals(nuevaConfirmar.getText().toString()))
        {
            Toast.makeText(getApplicationContext(), getString(R.string.mi_cuenta_cambiar_contrasena_error_coincidencia), Toast.LENGTH_LONG).show();
        }
        else
        {
            botonCambiarContrasena = (Button) dialog.findViewById(R.id.botonCambiarContrasena);
            // Disabled so the request is not sent twice; only the error branches enable it again,
            // while success closes the dialog.
            botonCambiarContrasena.setEnabled(false);

            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

            // Passenger id, old password (c) and new password (n), the two passwords
            // percent-encoded, plus the Seguridad.md5() value in ha.
            new TaskCambiarContrasena().execute("http://servidor.example/ws_pasajero/cambiar_contrasena.php?i=" + Valores.idPasajero + "&c=" + Uri.encode(anterior.getText().toString()) + "&n=" + Uri.encode(nueva.getText().toString()) + "&ha=" + Seguridad.md5());
        }
    }

    private class TaskCambiarContrasena extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... urls) {
            String resultado;
            try {
                resultado = urlDownload(urls[0]);
            } catch (Exception e) {
                // Failures become the same marker-prefixed string used in Login.
                resultado =  "2131099753\n" + e.getMessage();
            }
            return resultado;
        }

        @Override
        protected void onPostExecute(String result) {
            // Branch order matters. The marker 2131099753 itself contains a 0, so it is excluded
            // from the first test. Traces: "0" gives the change error, "-1" has no 0 and gives the
            // connection error, the marker gives the connection error, and "1" or an empty body
            // means success.
            if (result.indexOf("0") != -1 && !result.startsWith("2131099753"))
            {
                Toast.makeText(getApplicationContext(), getString(R.string.mi_cuenta_cambiar_contrasena_error), Toast.LENGTH_LONG).show();
                botonCambiarContrasena.setEnabled(true);
            }
            else if (result.indexOf("-1") != -1 || result.startsWith("2131099753"))
            {
                Toast.makeText(getApplicationContext(), getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                botonCambiarContrasena.setEnabled(true);
            }
            else
            {
                Toast.makeText(getApplicationContext(), getString(R.string.mi_cuenta_cambiar_contrasena_exito), Toast.LENGTH_LONG).show();
                dialog.dismiss();
            }
        }

        /**
         * Reads the body as UTF-8 with lines joined without separators; an IOException returns the
         * marker, and the stream and connection are released either way.
         */
        private String urlDownload(String document) throws IOException {
            InputStream inputStream = null;
            URL url = new URL(document);
            HttpURLConnection conector = (HttpURLConnection)url.openConnection();
            StringBuilder resultSB = new StringBuilder();
            String result = "";

            try {
                conector.connect();
                inputStream = conector.getInputStream();

                InputStreamReader in = new InputStreamReader(inputStream, "UTF-8");
                BufferedReader br = new BufferedReader(in);
                String linea = null;

                while((linea = br.readLine()) != null){
                    resultSB.append(linea);
                }

                result = resultSB.toString();
            }
            catch (IOException e) {
                // Un error de conexión o lectura devuelve la marca de error, como doInBackground
                return "2131099753\n" + e.getMessage();
            }
            finally {
                if (inputStream != null){
                    inputStream.close();
                }
                conector.disconnect();
            }

            return result;
        }
    }
}
