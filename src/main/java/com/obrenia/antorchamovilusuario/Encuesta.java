/*
 * Collects a rating from 1 to 3 for fare, driver and vehicle, plus an optional comment, for the
 * service in Valores.idServicioEncuesta, and sends them in one GET request. Each image-button
 * handler stores its number in tarifa, conductor or vehiculo and redraws its group so that only
 * the chosen button shows the pressed image. enviar refuses to send until all three ratings are
 * set, then disables both buttons and starts TaskEncuestaWebService, whose background download
 * returns the response body or an error marker. onPostExecute re-enables the buttons on failure,
 * or clears the service id and closes the activity on success.
 */
package com.obrenia.antorchamovilusuario;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class Encuesta extends Activity {

    ImageButton botonTarifaUno;
    ImageButton botonTarifaDos;
    ImageButton botonTarifaTres;
    ImageButton botonConductorUno;
    ImageButton botonConductorDos;
    ImageButton botonConductorTres;
    ImageButton botonVehiculoUno;
    ImageButton botonVehiculoDos;
    ImageButton botonVehiculoTres;
    EditText comentario;
    Button botonOmitir;
    Button botonEnviar;

    /**
     * 0 means not chosen; the handlers below set 1, 2 or 3, and enviar rejects any rating that is
     * still 0.
     */
    int tarifa = 0;
    int conductor = 0;
    int vehiculo = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_encuesta);

        botonTarifaUno = (ImageButton) findViewById(R.id.botonTarifaUno);
        botonTarifaDos = (ImageButton) findViewById(R.id.botonTarifaDos);
        botonTarifaTres = (ImageButton) findViewById(R.id.botonTarifaTres);
        botonConductorUno = (ImageButton) findViewById(R.id.botonConductorUno);
        botonConductorDos = (ImageButton) findViewById(R.id.botonConductorDos);
        botonConductorTres = (ImageButton) findViewById(R.id.botonConductorTres);
        botonVehiculoUno = (ImageButton) findViewById(R.id.botonVehiculoUno);
        botonVehiculoDos = (ImageButton) findViewById(R.id.botonVehiculoDos);
        botonVehiculoTres = (ImageButton) findViewById(R.id.botonVehiculoTres);
        comentario = (EditText) findViewById(R.id.comentario);
        botonOmitir = (Button) findViewById(R.id.botonOmitir);
        botonEnviar = (Button) findViewById(R.id.botonEnviar);
    }

    /**
     * All nine handlers share this pattern: store the value, then show the pressed image on the
     * chosen button and the plain image on the other two buttons of its group.
     */
    public void ponerTarifaUno(View v) {
        tarifa = 1;
        botonTarifaUno.setImageResource(R.drawable.uno_presionado);
        botonTarifaDos.setImageResource(R.drawable.dos);
        botonTarifaTres.setImageResource(R.drawable.tres);
    }

    public void ponerTarifaDos(View v) {
        tarifa = 2;
        botonTarifaUno.setImageResource(R.drawable.uno);
        botonTarifaDos.setImageResource(R.drawable.dos_presionado);
        botonTarifaTres.setImageResource(R.drawable.tres);
    }

    public void ponerTarifaTres(View v) {
        tarifa = 3;
        botonTarifaUno.setImageResource(R.drawable.uno);
        botonTarifaDos.setImageResource(R.drawable.dos);
        botonTarifaTres.setImageResource(R.drawable.tres_presionado);
    }

    public void ponerConductorUno(View v) {
        conductor = 1;
        botonConductorUno.setImageResource(R.drawable.uno_presionado);
        botonConductorDos.setImageResource(R.drawable.dos);
        botonConductorTres.setImageResource(R.drawable.tres);
    }

    public void ponerConductorDos(View v) {
        conductor = 2;
        botonConductorUno.setImageResource(R.drawable.uno);
        botonConductorDos.setImageResource(R.drawable.dos_presionado);
        botonConductorTres.setImageResource(R.drawable.tres);
    }

    public void ponerConductorTres(View v) {
        conductor = 3;
        botonConductorUno.setImageResource(R.drawable.uno);
        botonConductorDos.setImageResource(R.drawable.dos);
        botonConductorTres.setImageResource(R.drawable.tres_presionado);
    }

    public void ponerVehiculoUno(View v) {
        vehiculo = 1;
        botonVehiculoUno.setImageResource(R.drawable.uno_presionado);
        botonVehiculoDos.setImageResource(R.drawable.dos);
        botonVehiculoTres.setImageResource(R.drawable.tres);
    }

    public void ponerVehiculoDos(View v) {
        vehiculo = 2;
        botonVehiculoUno.setImageResource(R.drawable.uno);
        botonVehiculoDos.setImageResource(R.drawable.dos_presionado);
        botonVehiculoTres.setImageResource(R.drawable.tres);
    }

    public void ponerVehiculoTres(View v) {
        vehiculo = 3;
        botonVehiculoUno.setImageResource(R.drawable.uno);
        botonVehiculoDos.setImageResource(R.drawable.dos);
        botonVehiculoTres.setImageResource(R.drawable.tres_presionado);
    }

    public void omitir(View v) {
        finish();
    }

    /**
     * The checks run fare, driver, vehicle in that order, and only the first missing rating is
     * reported.
     */
    public void enviar(View v) {
        if (tarifa == 0) {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.encuesta_tarifa_error), Toast.LENGTH_LONG).show();
        } else if (conductor == 0) {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.encuesta_conductor_error), Toast.LENGTH_LONG).show();
        } else if (vehiculo == 0) {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.encuesta_vehiculo_error), Toast.LENGTH_LONG).show();
        } else {
            try {
                // Disabling both buttons keeps a second tap from sending the survey twice or
                // leaving mid-request; only a failed reply turns them back on.
                botonEnviar.setText(getString(R.string.encuesta_boton_enviar_espera));
                botonEnviar.setEnabled(false);
                botonOmitir.setText(getString(R.string.encuesta_boton_enviar_espera));
                botonOmitir.setEnabled(false);

                // The comment is URL-encoded as UTF-8 so spaces, accents, & and = cannot break the
                // query; for example, "muy bien" becomes muy+bien. The ratings go as plain digits.
                String url =
                        "http://pasajeros.example/ws_pasajero/encuesta.php?" +
                                "idS=" + Valores.idServicioEncuesta +
                                "&t=" + tarifa +
                                "&c=" + conductor +
                                "&v=" + vehiculo +
                                "&m=" + URLEncoder.encode(comentario.getText().toString(), "UTF-8") +
                                "&ha=" + Seguridad.md5();

                new TaskEncuestaWebService().execute(url);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Downloads on a background thread and handles the reply on the main thread; only the first
     * URL argument is used.
     */
    private class TaskEncuestaWebService extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... urls) {
            try {
                return urlDownload(urls[0]);
            } catch (Exception ex) {
                // A failure becomes the same marker prefix that urlDownload uses, plus the
                // exception message, so onPostExecute checks one failure form.
                return "2131099753\n" + ex.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // Any "-1" inside the body counts as failure, as does the marker prefix, so "-1" and
            // "ok-1" both fail; every other reply is a success.
            if (result.indexOf("-1") != -1 || result.startsWith("2131099753")) {
                Toast.makeText(getApplicationContext(),
                        getString(R.string.encuesta_enviar_error), Toast.LENGTH_LONG).show();
                botonOmitir.setText(getString(R.string.encuesta_boton_omitir));
                botonOmitir.setEnabled(true);
                botonEnviar.setText(getString(R.string.encuesta_boton_enviar));
                botonEnviar.setEnabled(true);
            } else {
                // The service id is cleared to 0 only on success; after a failure it stays, so a
                // retry sends the same id.
                Valores.idServicioEncuesta = 0;
                Toast.makeText(getApplicationContext(),
                        getString(R.string.encuesta_enviar_ok), Toast.LENGTH_LONG).show();
                finish();
            }
        }

        /**
         * Returns the whole body with line breaks dropped, since readLine strips them: "1" and
         * "OK" on two lines come back as "1OK".
         */
        private String urlDownload(String myurl) throws IOException {
            InputStream input = null;
            String result = "";
            URL url = new URL(myurl);
            HttpURLConnection conector = (HttpURLConnection) url.openConnection();
            // Failures in connect or reading become the marker here. A malformed URL or a failure
            // opening the connection is thrown to doInBackground, which builds the same marker.
            try {
                conector.connect();
                input = conector.getInputStream();
                StringBuilder resultSB = new StringBuilder();
                Reader reader = null;
                reader = new InputStreamReader(input, "UTF-8");
                BufferedReader br = new BufferedReader(reader);
                String linea;
                while ((linea = br.readLine()) != null) {
                    resultSB.append(linea);
                }
                result = resultSB.toString();
            } catch (IOException e) {
                // Si la lectura falla se devuelve la marca de error, como en doInBackground
                result = "2131099753\n" + e.getMessage();
            }
            // input is still null when getInputStream failed, so it is closed only if it was
            // opened; the connection is released in both cases.
            if (input != null) {
                input.close();
            }
            conector.disconnect();
            return result;
        }
    }
}
