/*
 * Signs a passenger in, or asks the server to reset a password, from a portrait screen with an
 * email and a password field. Each button handler checks its fields, disables both buttons, shows
 * a waiting dialog whose cancel paths stop the running request, and starts an AsyncTask that
 * fetches a URL on a background thread. The reply comes back on the UI thread. For a sign-in the
 * reply is parsed as XML, the passenger is loaded from or stored in the local SQLite database and
 * copied into static fields of Valores, the base messages are replaced, a repeating alarm to
 * Receptor is scheduled and Aplicacion is opened. The handlers, the dialog listeners and the tasks
 * all share dialogo and tarea.
 */
package com.obrenia.antorchamovilusuario;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Login extends Activity {

    /**
     * Waiting dialog shared by both requests; every end path sets it back to null, so the next
     * request builds a fresh one with listeners for that request.
     */
    AlertDialog dialogo;
    EditText email;
    EditText contrasena;
    Button botonIngresar;
    Button botonRecordarContrasena;
    private Intent intentoPrincipal;
    /**
     * ingresando and recordando are set when a request starts and cleared when the user cancels
     * it.
     */
    private boolean ingresando = false;
    private boolean recordando = false;
    /**
     * The request now running, kept so the dialog's button and cancel listener can call
     * cancel(true) on it.
     */
    private AsyncTask<String, String, String> tarea;
    /**
     * Gives 12 digits: year, month, day, hour and minute with no separators.
     */
    DateFormat formatoFechaHora = new SimpleDateFormat("yyyyMMddHHmm");
    /**
     * Fixed when the activity object is created, so the fecha written to variable is that moment,
     * not the moment of sign-in.
     */
    Calendar calendario = Calendar.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // requestWindowFeature must come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_login);

        email = (EditText)findViewById(R.id.email);
        contrasena = (EditText)findViewById(R.id.contrasena);
        botonIngresar = (Button)findViewById(R.id.botonIngresar);
        botonRecordarContrasena = (Button)findViewById(R.id.botonRecordarContrasena);

        // Both buttons start enabled.
        resetearControles(true);
    }

    /**
     * Takes the clicked View; its window token is used to hide the keyboard. Email is checked
     * before password, so only one hint toast shows at a time.
     */
    public void ingresar(View v)
    {
        if (email.getText().toString().equals("")) {
            Toast.makeText(getApplicationContext(), getString(R.string.registro_email_hint), Toast.LENGTH_SHORT).show();
            email.requestFocus();
        }
        else if (contrasena.getText().toString().equals(""))
        {
            Toast.makeText(getApplicationContext(), getString(R.string.registro_contrasena_hint), Toast.LENGTH_SHORT).show();
            contrasena.requestFocus();
        }
        else
        {
            // Both buttons are disabled so no second request can start while this one runs.
            resetearControles(false);

            ingresando = true;

            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

            AlertDialog.Builder builderRequests = new AlertDialog.Builder(this);
            builderRequests.setMessage(R.string.login_espera);
            builderRequests.setIcon(android.R.drawable.ic_dialog_info);
            // tarea is assigned a few lines below, before this method returns, and clicks are
            // handled on the UI thread only after that, so tarea is set by the time this runs.
            builderRequests.setNeutralButton(R.string.login_espera_cancelar,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            dialogo = null;
                            tarea.cancel(true);
                            ingresando = false;
                            resetearControles(true);
                    }
                }
            );

            // Normally null here, because every finish and cancel path clears it; a leftover
            // dialog would be reused with its old listeners.
            if (dialogo == null)
            {
                dialogo = builderRequests.create();
                dialogo.setTitle(R.string.nombre_app);
                // Touching outside the dialog cancels it, which fires the cancel listener below
                // and does the same cleanup as the button.
                dialogo.setCanceledOnTouchOutside(true);
                dialogo.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        dialogo = null;
                        tarea.cancel(true);
                        ingresando = false;
                        resetearControles(true);
                    }
                });
            }
            dialogo.show();

            // Uri.encode percent-encodes the email and password so characters such as & or spaces
            // cannot break the query; the value from Seguridad.md5() goes in ha.
            tarea = new TaskIngresarWebService().execute("http://servidor.example/ws_pasajero/ingresar.php?e=" + Uri.encode(email.getText().toString()) + "&c=" + Uri.encode(contrasena.getText().toString()) + "&ha=" + Seguridad.md5());
        }
    }

    /**
     * Needs only the email. The waiting dialog gets the same cancel handling as in ingresar.
     */
    public void recordarContrasena(View v)
    {
        if (email.getText().toString().equals(""))
        {
            Toast.makeText(getApplicationContext(), getString(R.string.registro_email_hint), Toast.LENGTH_SHORT).show();
            email.requestFocus();
        }
        else
        {
            resetearControles(false);

            recordando = true;

            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

            AlertDialog.Builder builderRequests = new AlertDialog.Builder(this);
            builderRequests.setMessage(R.string.login_espera_recordar_contrasena);
            builderRequests.setIcon(android.R.drawable.ic_dialog_info);
            builderRequests.setNeutralButton(R.string.login_espera_cancelar,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            dialogo = null;
                            tarea.cancel(true);
                            recordando = false;
                            resetearControles(true);
                        }
                    }
            );

            if (dialogo == null)
            {
                dialogo = builderRequests.create();
                dialogo.setTitle(R.string.nombre_app);
                dialogo.setCanceledOnTouchOutside(true);
                // Here the dialog is shown only when it is newly built, and before its cancel
                // listener is attached.
                dialogo.show();
                dialogo.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        dialogo = null;
                        tarea.cancel(true);
                        recordando = false;
                        resetearControles(true);
                    }
                });
            }

            // Same query layout as sign-in, without the password.
            tarea = new TaskRecordarContrasenaWebService().execute("http://servidor.example/ws_pasajero/recordar_contrasena.php?e=" + Uri.encode(email.getText().toString()) + "&ha=" + Seguridad.md5());
        }
    }

    /**
     * true enables both buttons and false disables them; there is no way to toggle just one.
     */
    private void resetearControles(boolean valor)
    {
        botonIngresar.setEnabled(valor);
        botonRecordarContrasena.setEnabled(valor);
    }

    private class TaskRecordarContrasenaWebService extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... urls) {
            String resultado;
            try {
                resultado = urlDownload(urls[0]);
            } catch (Exception e) {
                // Any failure becomes the marker string 2131099753, a newline and the message, so
                // onPostExecute never sees an exception and can tell failures apart by this
                // prefix.
                resultado =  "2131099753\n" + e.getMessage();
            }
            return resultado;
        }

        @Override
        protected void onPostExecute(String result) {
            // Body trimmed "0" means email not found, "-1" gives the error_hash toast, the marker
            // prefix means a connection error, and any other body, including an empty one, counts
            // as a reset password. Every branch re-enables the buttons and clears the dialog.
            if (result.trim().equals("0"))
            {
                Toast.makeText(getApplicationContext(), getString(R.string.login_correo_no_encontrado), Toast.LENGTH_LONG).show();
                resetearControles(true);
                dialogo.dismiss();
                dialogo = null;
                email.requestFocus();
            }
            else if (result.trim().equals("-1"))
            {
                Toast.makeText(getApplicationContext(), getString(R.string.error_hash), Toast.LENGTH_SHORT).show();
                resetearControles(true);
                dialogo.dismiss();
                dialogo = null;
            }
            else if (result.startsWith("2131099753"))
            {
                Toast.makeText(getApplicationContext(), getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                resetearControles(true);
                dialogo.dismiss();
                dialogo = null;
            }
            else
            {
                Toast.makeText(getApplicationContext(), getString(R.string.login_contrasena_restablecida), Toast.LENGTH_SHORT).show();
                resetearControles(true);
                dialogo.dismiss();
                dialogo = null;
            }
        }

        /**
         * Reads the whole body as UTF-8 and joins its lines with no separator, so a reply of 1,
         * newline, 2 becomes "12". An HTTP error status makes getInputStream throw, which leads to
         * the marker. The finally block closes the stream and disconnects on both success and
         * error.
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

    /**
     * Same download as the password task, but the reply is XML describing the passenger and the
     * rest of the work happens on the UI thread.
     */
    private class TaskIngresarWebService extends AsyncTask<String, String, String> {

        Helper helper;
        SQLiteDatabase sqlDb;
        Cursor rs;
        ContentValues values;
        long lastId;

        @Override
        protected String doInBackground(String... urls) {
            String resultado;
            try {
                resultado = urlDownload(urls[0]);
            } catch (Exception e) {
                resultado =  "2131099753\n" + e.getMessage();
            }
            return resultado;
        }

        @Override
        protected void onPostExecute(String result) {
            helper = new Helper(getApplicationContext());
            DocumentBuilderFactory dbf;
            DocumentBuilder db;
            Document doc;

            try {
                dbf = DocumentBuilderFactory.newInstance();
                // Se rechazan DOCTYPE para evitar entidades externas, si el analizador lo admite
                try {
                    dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                } catch (ParserConfigurationException ignorada) {
                }
                db = dbf.newDocumentBuilder();

                // getBytes uses the platform's default charset. A marker string or any non-XML
                // body makes parse throw, which ends in the catch at the bottom and shows the
                // connection error.
                doc = db.parse(new ByteArrayInputStream(result.getBytes()));

                // With no pasajero element, item(0) is null and getAttribute throws
                // NullPointerException, which the final catch handles.
                Element element = (Element)doc.getElementsByTagName("pasajero").item(0);

                // idPasajero "-1" gives the hash error and "0" a login error. Any other value is
                // taken as the passenger id; a non-numeric one throws NumberFormatException into
                // the catch.
                if (element.getAttribute("idPasajero").equals("-1")) {
                    Toast.makeText(getApplicationContext(), getString(R.string.error_hash), Toast.LENGTH_SHORT).show();
                    resetearControles(true);
                    dialogo.dismiss();
                    dialogo = null;
                }
                else if (element.getAttribute("idPasajero").equals("0")){
                    Toast.makeText(getApplicationContext(), getString(R.string.login_error), Toast.LENGTH_SHORT).show();
                    resetearControles(true);
                    dialogo.dismiss();
                    dialogo = null;
                }
                else
                {
                    Valores.idPasajero = Integer.parseInt(element.getAttribute("idPasajero"));

                    sqlDb = helper.getReadableDatabase();
                    // Looks up a local copy of this passenger by id.
                    rs = sqlDb.rawQuery("select nombre, apellidos, email, telefono, fechahora  from pasajero where idPasajero = " + Valores.idPasajero, null);
                    // Known passenger: Valores is filled from the stored row, not from the
                    // server's attributes.
                    if (rs.getCount() != 0)
                    {
                        rs.moveToFirst();
                        Valores.nombre = rs.getString(rs.getColumnIndexOrThrow("nombre"));
                        Valores.apellidos = rs.getString(rs.getColumnIndexOrThrow("apellidos"));
                        Valores.email = rs.getString(rs.getColumnIndexOrThrow("email"));
                        Valores.telefono = rs.getString(rs.getColumnIndexOrThrow("telefono"));
                        Valores.fechahora = rs.getString(rs.getColumnIndexOrThrow("fechahora"));
                        rs.close();

                        sqlDb = helper.getWritableDatabase();
                        // Clears activo on every row, then sets it on this passenger, so
                        // afterwards only this row has activo = 1.
                        sqlDb.execSQL("update pasajero set activo = 0;");
                        sqlDb.execSQL("update pasajero set activo = 1 where idPasajero = " + Valores.idPasajero);

                        values = new ContentValues();
                        values.put("idServicio", 0);
                        values.put("abierta", 0);
                        // A null where clause updates every row of variable, resetting idServicio
                        // and abierta to 0.
                        sqlDb.update("variable", values, null, null);
                        sqlDb.close();
                    }
                    else
                    {
                        // New passenger: a row is inserted from the XML attributes, and the same
                        // attributes fill Valores.
                        rs.close();
                        sqlDb = helper.getWritableDatabase();

                        Element elementoPasajero = (Element) doc.getElementsByTagName("pasajero").item(0);
                        values = new ContentValues();
                        values.put("idPasajero", elementoPasajero.getAttribute("idPasajero"));
                        values.put("nombre", elementoPasajero.getAttribute("nombre"));
                        values.put("apellidos", elementoPasajero.getAttribute("apellidos"));
                        values.put("email", elementoPasajero.getAttribute("email"));
                        values.put("telefono", elementoPasajero.getAttribute("telefono"));
                        values.put("fechahora", elementoPasajero.getAttribute("fechahora"));

                        lastId = sqlDb.insert("pasajero", null, values);

                        Valores.idPasajero = Integer.parseInt(elementoPasajero.getAttribute("idPasajero"));
                        Valores.nombre = elementoPasajero.getAttribute("nombre");
                        Valores.apellidos = elementoPasajero.getAttribute("apellidos");
                        Valores.email = elementoPasajero.getAttribute("email");
                        Valores.telefono = elementoPasajero.getAttribute("telefono");
                        Valores.fechahora = elementoPasajero.getAttribute("fechahora");

                        sqlDb = helper.getWritableDatabase();
                        sqlDb.execSQL("update pasajero set activo = 0;");
                        sqlDb.execSQL("update pasajero set activo = 1 where idPasajero = " + Valores.idPasajero);

                        // Rows in variable are counted to choose between updating the existing
                        // rows and inserting the first one.
                        sqlDb = helper.getReadableDatabase();
                        rs = sqlDb.rawQuery("select abierta from variable", null);

                        int numero = rs.getCount();
                        rs.close();

                        sqlDb = helper.getWritableDatabase();
                        values = new ContentValues();
                        if (numero != 0)
                        {
                            values.put("idServicio", 0);
                            values.put("abierta", 0);
                            sqlDb.update("variable", values, null, null);
                        }
                        else
                        {
                            values.put("idServicio", 0);
                            values.put("abierta", 0);
                            // Only a newly inserted variable row gets fecha, in the 12-digit form
                            // of formatoFechaHora.
                            values.put("fecha", formatoFechaHora.format(calendario.getTime()));
                            sqlDb.insert("variable", null, values);
                        }
                        sqlDb.close();
                    }

                    sqlDb = helper.getWritableDatabase();
                    // Replaces the whole table with the mensajeBase attribute of each mensajesBase
                    // element; with no such elements the table is left empty.
                    sqlDb.delete("mensajebase", null, null);
                    NodeList nodes = doc.getElementsByTagName("mensajesBase");
                    for (int i = 0; i < nodes.getLength(); i++)
                    {
                        Element elemento = (Element) nodes.item(i);
                        values = new ContentValues();
                        values.put("mensajebase", elemento.getAttribute("mensajeBase"));
                        lastId = sqlDb.insert("mensajebase", null, values);
                    }
                    sqlDb.close();

                    //Al ingresar, se arranca el primer servicio del receptor
                    Valores.alarmManagerReceptor = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
                    Valores.intentReceptor = new Intent(getApplicationContext(), Receptor.class);
                    // Request code 101 and FLAG_CANCEL_CURRENT identify the receiver's
                    // PendingIntent; any alarm already set with it is cancelled first, so repeated
                    // sign-ins never stack alarms.
                    Valores.pendingIntentReceptor = PendingIntent.getBroadcast(getApplicationContext(), 101, Valores.intentReceptor, PendingIntent.FLAG_CANCEL_CURRENT);
                    Valores.alarmManagerReceptor.cancel(Valores.pendingIntentReceptor);
                    Valores.pendingIntentReceptor = PendingIntent.getBroadcast(getApplicationContext(),  101, Valores.intentReceptor, PendingIntent.FLAG_CANCEL_CURRENT);
                    // The first broadcast is due now, then about every 15 * 1000 = 15000 ms. The
                    // interval is inexact, so the system may shift it, and RTC_WAKEUP wakes the
                    // device.
                    Valores.alarmManagerReceptor.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 15 * 1000, Valores.pendingIntentReceptor);

                    intentoPrincipal = new Intent().setClass( Login.this, Aplicacion.class );
                    // After startActivity, finish removes Login, so Back from Aplicacion does not
                    // return to this screen.
                    intentoPrincipal.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intentoPrincipal.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity( intentoPrincipal );
                    finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("Error: " , e.getMessage());
                Toast.makeText(getApplicationContext(), getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                resetearControles(true);
                dialogo.dismiss();
                dialogo = null;
            }
        }

        /**
         * Same reading as the password task: lines joined without separators, the marker string on
         * IOException, and the stream and connection always released.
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
