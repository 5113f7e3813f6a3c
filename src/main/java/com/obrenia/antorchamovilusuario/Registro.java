/*
 * Registers a passenger from either the typed form or a Facebook profile plus the typed phone
 * number, sending the data as query parameters to a web service in a background task. While the
 * request runs, both buttons are disabled and a wait dialog is shown; cancelling the dialog
 * cancels the task and re-enables the buttons. The XML reply carries a passenger id: -1 and 0 are
 * error answers. Any other id becomes the single active passenger row in the local SQLite store
 * and is copied into the shared Valores fields. The base messages are then reloaded, a repeating
 * receiver alarm is restarted and Aplicacion is opened.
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

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Registro extends Activity {

    Button botonCrearCuenta;
    Button botonIngresar;
    AlertDialog dialogo;
    EditText nombre, apellidos, email, contrasena, telefono;
    /**
     * Set to true when a Facebook login succeeds or a profile arrives, and never set back to false
     * here. onPostExecute reads it to decide whether a new local row is filled from the profile or
     * from the form fields.
     */
    private boolean facebook = false;
    /**
     * True from the start of a request until the wait dialog is cancelled.
     */
    private boolean ingresando = false;
    private boolean recordando = false;
    /**
     * The running registration task, kept so the wait dialog's cancel paths can call cancel(true)
     * on it.
     */
    private AsyncTask<String, String, String> tarea;
    private Intent intentoPrincipal;
    private GoogleApiClient client;
    private CallbackManager callbackManager;
    private ProfileTracker profileTracker;
    LoginButton loginButton;
    /**
     * Gives twelve digits with no separators: year, month, day, hour and minute. The calendar
     * below is captured once when the activity is built, so the stamp written to a new variable
     * row is that moment, not the insert time.
     */
    DateFormat formatoFechaHoraVariable = new SimpleDateFormat("yyyyMMddHHmm");
    Calendar calendarioVariable = Calendar.getInstance();
    /**
     * Keeps the profile that started the Facebook path, so onPostExecute can copy its names and id
     * after the reply arrives.
     */
    private Profile currentProfileGlobal;

    /**
     * The Facebook SDK is initialised before setContentView so the layout's LoginButton can be
     * created, then the phone check, login callback and profile tracker are wired up.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FacebookSdk.sdkInitialize(getApplicationContext());
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_registro);

        nombre = (EditText) findViewById(R.id.nombre);
        apellidos = (EditText) findViewById(R.id.apellidos);
        telefono = (EditText) findViewById(R.id.telefono);
        email = (EditText) findViewById(R.id.email);
        contrasena = (EditText) findViewById(R.id.contrasena);
        botonCrearCuenta = (Button) findViewById(R.id.botonCrearCuenta);
        botonIngresar = (Button) findViewById(R.id.botonIngresar);
        resetearControles(true);
        callbackManager = CallbackManager.Factory.create();
        loginButton = (LoginButton) findViewById(R.id.login_button);

        // The phone is checked when the field loses focus. Exactly 10 characters enable the
        // Facebook button; any other length only shows the error toast and leaves the button as it
        // was.
        telefono.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if(telefono.getText().toString().length()==10) {
                        loginButton.setEnabled(true);
                        Toast.makeText(getApplicationContext(), getString(R.string.facebook_ok_telefono), Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(getApplicationContext(), getString(R.string.facebook_error_telefono), Toast.LENGTH_LONG).show();
                }
            }
        });
        // A successful login only sets the flag. The request itself is started by the profile
        // tracker below once a profile is available.
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            public void onSuccess(LoginResult loginResult) {
                facebook=true;
            }

            public void onCancel() {
            }

            public void onError(FacebookException exception) {
                Toast.makeText(getApplicationContext(), "Error de FaceBook:\n" + exception.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
        // The tracker starts tracking when constructed and is stopped in onDestroy. A non-null
        // profile starts the Facebook path: the same wait dialog as crearCuenta, then a request
        // with the first and last names, the typed phone, the profile id in the email slot and an
        // empty password.
        profileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
                if (currentProfile != null) {
                    facebook = true;
                    resetearControles(false);
                    ingresando = true;
                    AlertDialog.Builder builderRequests = new AlertDialog.Builder(Registro.this);
                    builderRequests.setMessage(R.string.login_espera);
                    builderRequests.setIcon(android.R.drawable.ic_dialog_info);
                    builderRequests.setNeutralButton(R.string.login_espera_cancelar, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            dialogo = null;
                            tarea.cancel(true);
                            ingresando = false;
                            resetearControles(true);
                        }
                    });
                    // The dialog is only built when none exists, so a second trigger reuses it.
                    // The cancel paths set dialogo to null so the next request can build a new
                    // one.
                    if (dialogo == null) {
                        dialogo = builderRequests.create();
                        dialogo.setTitle(R.string.nombre_app);
                        dialogo.setCanceledOnTouchOutside(true);
                        dialogo.show();
                        dialogo.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                dialogo = null;
                                tarea.cancel(true);
                                ingresando = false;
                                resetearControles(true);
                            }
                        });
                    }
                    // Stored before the request so onPostExecute can still reach the profile after
                    // this callback has returned.
                    currentProfileGlobal = currentProfile;
                    try {
                        // Any exception while building the URL, for example a null profile name
                        // passed to URLEncoder, re-enables the buttons and drops the dialog.
                        tarea = new TaskCrearCuentaWebService().execute("http://pasajeros.example/ws_pasajero/crear_cuenta.php?n=" + URLEncoder.encode(currentProfile.getFirstName(), "UTF-8") + "&a=" + URLEncoder.encode(currentProfile.getLastName(), "UTF-8") + "&t=" + URLEncoder.encode(telefono.getText().toString(), "UTF-8") + "&e=" + URLEncoder.encode(currentProfile.getId(), "UTF-8") + "&c=&ha=" + Seguridad.md5());
                    } catch (Exception ex) {
                        Toast.makeText(getApplicationContext(), "Error de FaceBook:\n" + ex.getMessage(), Toast.LENGTH_LONG).show();
                        resetearControles(true);
                        dialogo.dismiss();
                        dialogo = null;
                    }
                }
            }
        };
        // App Indexing client; it is connected in onStart and disconnected in onStop.
        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
    }
    /**
     * Results from the Facebook login screen are passed to the callback manager so the LoginButton
     * callback above can fire.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Stops the tracker so profile changes no longer call back into this destroyed activity.
     */
    public void onDestroy() {
        super.onDestroy();
        profileTracker.stopTracking();
    }
    /**
     * Click handler for the create button. Fields are checked in order: name, last names, phone,
     * email, password. The first empty one gets its hint toast and focus, so only one problem is
     * reported per click. Whitespace counts as filled. Only when all five are non-empty are the
     * buttons disabled, the keyboard hidden and the request sent.
     */
    public void crearCuenta(final View v) {
        if (nombre.getText().toString().equals("")) {
            Toast.makeText(getApplicationContext(), getString(R.string.registro_nombre_hint), Toast.LENGTH_SHORT).show();
            nombre.requestFocus();
        } else if (apellidos.getText().toString().equals("")) {
            Toast.makeText(getApplicationContext(), getString(R.string.registro_apellidos_hint), Toast.LENGTH_SHORT).show();
            apellidos.requestFocus();
        } else if (telefono.getText().toString().equals("")) {
            Toast.makeText(getApplicationContext(), getString(R.string.registro_telefono_hint), Toast.LENGTH_SHORT).show();
            telefono.requestFocus();
        } else if (email.getText().toString().equals("")) {
            Toast.makeText(getApplicationContext(), getString(R.string.registro_email_hint), Toast.LENGTH_SHORT).show();
            email.requestFocus();
        } else if (contrasena.getText().toString().equals("")) {
            Toast.makeText(getApplicationContext(), getString(R.string.registro_contrasena_hint), Toast.LENGTH_SHORT).show();
            contrasena.requestFocus();
        } else {
            resetearControles(false);
            ingresando = true;
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            AlertDialog.Builder builderRequests = new AlertDialog.Builder(this);
            builderRequests.setMessage(R.string.login_espera);
            builderRequests.setIcon(android.R.drawable.ic_dialog_info);
            builderRequests.setNeutralButton(R.string.login_espera_cancelar, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    dialogo = null;
                    tarea.cancel(true);
                    ingresando = false;
                    resetearControles(true);
                }
            });
            if (dialogo == null) {
                dialogo = builderRequests.create();
                dialogo.setTitle(R.string.nombre_app);
                dialogo.setCanceledOnTouchOutside(true);
                dialogo.show();
                dialogo.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        dialogo = null;
                        tarea.cancel(true);
                        ingresando = false;
                        resetearControles(true);
                    }
                });
            }
            // All five values are URL-encoded as UTF-8, so "Ana Ruiz" becomes Ana+Ruiz and an @
            // becomes %40. The ha parameter carries the value of Seguridad.md5().
            try {
                tarea = new TaskCrearCuentaWebService().execute("http://pasajeros.example/ws_pasajero/crear_cuenta.php?n=" + URLEncoder.encode(nombre.getText().toString(), "UTF-8") + "&a=" + URLEncoder.encode(apellidos.getText().toString(), "UTF-8") + "&t=" + URLEncoder.encode(telefono.getText().toString(), "UTF-8") + "&e=" + URLEncoder.encode(email.getText().toString(), "UTF-8") + "&c=" + URLEncoder.encode(contrasena.getText().toString(), "UTF-8") + "&ha=" + Seguridad.md5());
            } catch (Exception ex) {
            }
        }
    }
    /**
     * Opens Login without animation and finishes this activity, so Back does not return here.
     */
    public void abrirLogin(final View v) {
        Intent mainIntent = new Intent().setClass(this, Login.class);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(mainIntent);
        finish();
    }
    /**
     * true enables both buttons and false disables them. false is used while a request runs; true
     * on each failure and cancel path.
     */
    private void resetearControles(boolean resetear) {
        botonCrearCuenta.setEnabled(resetear);
        botonIngresar.setEnabled(resetear);
    }
    /**
     * The client is connected before the view action starts; onStop builds an equal action to end
     * it before disconnecting.
     */
    public void onStart() {
        super.onStart();
        client.connect();
        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "Registro Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://com.obrenia.antorchamovilusuario/http/host/path")
        );
        AppIndex.AppIndexApi.start(client, viewAction);
    }
    public void onStop() {
        super.onStop();
        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "Registro Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://com.obrenia.antorchamovilusuario/http/host/path")
        );
        AppIndex.AppIndexApi.end(client, viewAction);
        client.disconnect();
    }

    /**
     * Downloads the reply off the main thread, then handles it in onPostExecute on the main
     * thread, where views, the dialog and the database are touched.
     */
    private class TaskCrearCuentaWebService extends AsyncTask<String, String, String> {
        Helper helper;
        Cursor rs;
        SQLiteDatabase sqlDb;
        ContentValues values;
        long lastId;

        /**
         * Only the first URL is used. On failure the result is a fixed numeric line followed by
         * the message. That text is not XML, so parsing in onPostExecute throws and the
         * connection-error path runs.
         */
        protected String doInBackground(String... urls) {
            String result;
            try {
                result = urlDownload(urls[0]);
            } catch (Exception e) {
                result = "2131099753\n" + e.getMessage();
            }
            return result;
        }

        /**
         * Reads idPasajero from the first pasajero element. A reply without that element makes
         * element null, and the resulting exception lands in the catch below.
         */
        protected void onPostExecute(String result) {
            helper = new Helper(getApplicationContext());
            try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                // Entity references in the server's reply are not expanded while parsing.
                dbf.setExpandEntityReferences(false);
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document doc = db.parse(new ByteArrayInputStream(result.getBytes()));
                NodeList nodes = doc.getElementsByTagName("pasajero");
                Element element = (Element) nodes.item(0);
                // -1 shows the hash error and 0 shows the email error; both restore the buttons
                // and drop the dialog. Any other value must parse as an int, otherwise the catch
                // runs.
                if (element.getAttribute("idPasajero").equals("-1")) {
                    Toast.makeText(getApplicationContext(), getString(R.string.error_hash), Toast.LENGTH_SHORT).show();
                    resetearControles(true);
                    dialogo.dismiss();
                    dialogo = null;
                } else if (element.getAttribute("idPasajero").equals("0")) {
                    Toast.makeText(getApplicationContext(), getString(R.string.registro_error_correo), Toast.LENGTH_SHORT).show();
                    resetearControles(true);
                    dialogo.dismiss();
                    dialogo = null;
                } else {
                    // When the id already has a local row, its stored details are loaded into
                    // Valores rather than the typed ones, and that row is reactivated.
                    Valores.idPasajero = Integer.parseInt(element.getAttribute("idPasajero"));
                    sqlDb = helper.getReadableDatabase();
                    rs = sqlDb.rawQuery("select nombre, apellidos, email, telefono, fechahora  from pasajero where idPasajero = " + Valores.idPasajero + "", null);
                    if (rs.getCount() != 0) {
                        rs.moveToFirst();
                        Valores.nombre = rs.getString(rs.getColumnIndexOrThrow("nombre"));
                        Valores.apellidos = rs.getString(rs.getColumnIndexOrThrow("apellidos"));
                        Valores.email = rs.getString(rs.getColumnIndexOrThrow("email"));
                        Valores.telefono = rs.getString(rs.getColumnIndexOrThrow("telefono"));
                        Valores.fechahora = rs.getString(rs.getColumnIndexOrThrow("fechahora"));
                        rs.close();
                        sqlDb = helper.getWritableDatabase();
                        // Two updates keep exactly one active passenger: all rows are cleared
                        // first, then the matching id is set.
                        sqlDb.execSQL("update pasajero set activo = 0;");
                        sqlDb.execSQL("update pasajero set activo = 1 where idPasajero = " + Valores.idPasajero + "");
                        values = new ContentValues();
                        values.put("idServicio", 0);
                        values.put("abierta", 0);
                        sqlDb.update("variable", values, null, null);
                        sqlDb.close();
                    } else {
                        // With no local row yet, details come from the Facebook profile when the
                        // flag is set, otherwise from the form. fechahora is the current time in
                        // yyyy-MM-dd- HH:mm:ss form.
                        rs.close();
                        Calendar calendar = Calendar.getInstance();
                        DateFormat formatoFechaHora = new SimpleDateFormat("yyyy-MM-dd- HH:mm:ss");
                        if(facebook) {
                            Valores.nombre = currentProfileGlobal.getFirstName();
                            Valores.apellidos = currentProfileGlobal.getLastName();
                            Valores.email = currentProfileGlobal.getId();
                            Valores.telefono = telefono.getText().toString();
                            Valores.fechahora = formatoFechaHora.format(calendar.getTime());
                        }
                        else {
                            Valores.nombre = nombre.getText().toString();
                            Valores.apellidos = apellidos.getText().toString();
                            Valores.email = email.getText().toString();
                            Valores.telefono = telefono.getText().toString();
                            Valores.fechahora = formatoFechaHora.format(calendar.getTime());
                        }
                        sqlDb = helper.getWritableDatabase();
                        // All rows are deactivated before the new row is inserted with activo 1,
                        // which keeps a single active passenger.
                        sqlDb.execSQL("update pasajero set activo = 0;");
                        values = new ContentValues();
                        values.put("idPasajero", Valores.idPasajero);
                        values.put("nombre", Valores.nombre);
                        values.put("apellidos", Valores.apellidos);
                        values.put("email", Valores.email);
                        values.put("telefono", Valores.telefono);
                        values.put("activo", 1);
                        values.put("fechahora", Valores.fechahora);
                        lastId = sqlDb.insert("pasajero", null, values);
                        sqlDb = helper.getReadableDatabase();
                        // The variable table is counted. Existing rows are reset to idServicio 0
                        // and abierta 0; an empty table gets one such row plus the date stamp.
                        rs = sqlDb.rawQuery("select abierta from variable", null);
                        int numero = rs.getCount();
                        rs.close();
                        sqlDb = helper.getWritableDatabase();
                        values = new ContentValues();
                        if (numero != 0) {
                            values.put("idServicio", 0);
                            values.put("abierta", 0);
                            sqlDb.update("variable", values, null, null);
                        } else {
                            values.put("idServicio", 0);
                            values.put("abierta", 0);
                            values.put("fecha", formatoFechaHoraVariable.format(calendarioVariable.getTime()));
                            sqlDb.insert("variable", null, values);
                        }
                        sqlDb.close();
                    }
                    // The base messages are replaced as a whole: the table is emptied, then each
                    // mensajesBase element's mensajeBase attribute becomes one row. A reply with
                    // no such elements leaves the table empty.
                    sqlDb = helper.getWritableDatabase();
                    sqlDb.delete("mensajebase", null, null);
                    NodeList nodosMensajes = doc.getElementsByTagName("mensajesBase");
                    for (int i = 0; i < nodosMensajes.getLength(); i++) {
                        Element elementoMensaje = (Element) nodosMensajes.item(i);
                        values = new ContentValues();
                        values.put("mensajebase", elementoMensaje.getAttribute("mensajeBase"));
                        lastId = sqlDb.insert("mensajebase", null, values);
                    }
                    sqlDb.close();
                    // Restart the receiver alarm, firing about every 15 seconds
                    Valores.alarmManagerReceptor = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                    Valores.intentReceptor = new Intent(getApplicationContext(), Receptor.class);
                    // The same request code 101 and intent match any earlier alarm's
                    // PendingIntent, so cancel removes that alarm before the new one is set.
                    Valores.pendingIntentReceptor = PendingIntent.getBroadcast(getApplicationContext(), 101, Valores.intentReceptor, PendingIntent.FLAG_CANCEL_CURRENT);
                    Valores.alarmManagerReceptor.cancel(Valores.pendingIntentReceptor);
                    Valores.pendingIntentReceptor = PendingIntent.getBroadcast(getApplicationContext(), 101, Valores.intentReceptor, PendingIntent.FLAG_CANCEL_CURRENT);
                    // The first firing is due now. Being inexact, later firings may be shifted or
                    // batched by the system.
                    Valores.alarmManagerReceptor.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 15 * 1000, Valores.pendingIntentReceptor);
                    intentoPrincipal = new Intent().setClass(Registro.this, Aplicacion.class);
                    // CLEAR_TOP removes activities above an existing Aplicacion; finish takes this
                    // screen off the back stack.
                    intentoPrincipal.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intentoPrincipal.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intentoPrincipal);
                    finish();
                }
            } catch (Exception e) {
                // Parse, number-format, database and missing-element failures all end here: a
                // connection-error toast, the buttons restored and the dialog dropped.
                e.printStackTrace();
                Log.e("Error: ", e.getMessage());
                Toast.makeText(getApplicationContext(), getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                resetearControles(true);
                dialogo.dismiss();
                dialogo = null;
            }
        }

        /**
         * Reads the whole response as UTF-8, line by line, joining the lines with no separator.
         * Read failures return the same marker text as doInBackground; failures from URL or
         * openConnection are thrown to the caller.
         */
        private String urlDownload(String urlString) throws IOException {
            InputStream input = null;
            URL url = new URL(urlString);
            HttpURLConnection conector = (HttpURLConnection) url.openConnection();
            StringBuilder resultSB = new StringBuilder();
            String line;
            String result = "";
            try {
                conector.connect();
                input = conector.getInputStream();
                Reader reader = new InputStreamReader(input, "UTF-8");
                BufferedReader br = new BufferedReader(reader);
                while ((line = br.readLine()) != null)
                    resultSB.append(line);
                result = resultSB.toString();
            } catch (IOException e) {
                // Download errors give the error mark, as in doInBackground
                result = "2131099753\n" + e.getMessage();
            }
            // The stream and connection are released after both the success path and the error
            // path.
            if (input != null) input.close();
            conector.disconnect();
            return result;
        }
    }
}
