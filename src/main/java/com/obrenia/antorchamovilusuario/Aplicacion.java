/*
 * Runs a passenger's ride request from the first map tap to the end of the trip. The passenger's
 * position is reverse-geocoded into an editable address, and dialogs collect vehicle type, service
 * type and address. A web service then returns a service id, which is saved as a DynamoDB record.
 * A 5-second Handler loop, mStatusChecker, reads four phase flags (esperando, vieneOperador,
 * reportarAbordaje, enRuta) to choose which polling task to start. State is shared through static
 * Valores fields, the SQLite table variable and the field servicio. A stored non-zero idServicio
 * makes onCreate restore the phase through TaskRecuperarServicio. Finished and cancelled rides are
 * archived in the local servicios table.
 */
package com.obrenia.antorchamovilusuario;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBQueryExpression;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.PaginatedQueryList;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.ComparisonOperator;
import com.amazonaws.services.dynamodbv2.model.Condition;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * One activity holds the map, the navigation drawer and every dialog of the request flow. It is
 * also its own map, location-client and location-update callback. Its inner AsyncTask classes do
 * network and DynamoDB work in doInBackground and write their results back into this activity's
 * fields and views in onPostExecute.
 */
public class Aplicacion extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,OnMapReadyCallback,GoogleApiClient.ConnectionCallbacks,GoogleApiClient.OnConnectionFailedListener,
        LocationListener {
    /**
     * Fused-location client created and connected in buildGoogleApiClient. onPause checks
     * isConnected before removing updates, because removing them from a client that is not
     * connected would fail.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Latest fix, set by onConnected and onLocationChanged. restablecer uses it to recentre the
     * map after a service ends; while it is still null, that recentring is skipped.
     */
    private Location mLastLocation;

    /**
     * Filled either by the synchronous getMap call in setUpMapIfNeeded or later by onMapReady. The
     * click listener is installed only on the first of those paths.
     */
    public GoogleMap mMap;
    /**
     * Pickup point currently marked on the map. It comes from the last fix, a map tap or a
     * recovered service record.
     */
    LatLng latLng;

    /**
     * List view inside whichever messages dialog is open; it is rebound every time that dialog is
     * rebuilt.
     */
    ListView registros;

    /**
     * True while the mStatusChecker loop is scheduled. lanzarTask sets it and detenerTask clears
     * it, so a resume never starts a second loop.
     */
    boolean fondoCorriendo=false;
    /**
     * Waiting-for-operator phase. While it is true, every tick re-shows the waiting dialog, polls
     * for an assigned operator, animates the dialog and advances the stopwatch.
     */
    boolean esperando=false;
    /**
     * Set when a cancel reason is picked, so the dismiss listener of the reasons dialog does not
     * turn waiting back on.
     */
    boolean cancelando=false;
    /**
     * Operator-assigned-and-coming phase. On every other tick it makes the loop poll for arrival
     * and for incoming messages.
     */
    boolean vieneOperador=false;
    /**
     * Operator-has-arrived phase. On every tick it makes the loop poll whether boarding was
     * recorded.
     */
    boolean reportarAbordaje=false;
    /**
     * Passenger-aboard phase. On every other tick it makes the loop poll whether the service
     * record is gone, which is how the end of the trip is detected.
     */
    boolean enRuta=false;
    /**
     * Cleared while TaskMensajeLeido deletes a read message, so no new message query starts until
     * that deletion has finished.
     */
    boolean mostrarMensaje=true;
    /**
     * One-shot guard that lets the arrival notice run once per service; restablecer sets it back
     * to true.
     */
    boolean avisarLlegada=true;
    /**
     * One-shot guard for the finish dialog; solicitarServicio sets it back to true when a new
     * request is sent.
     */
    boolean avisarFinalizar=true;
    int avance=0;
    /**
     * Counts completed TaskImagenWebService downloads. When it reaches 2 (operator photo and
     * vehicle photo), the assigned-operator dialog is shown and the counter goes back to 0.
     */
    int imagenesBajadas=0;
    /**
     * Animation step for the three waiting lines, cycling 1, 2, 3, 1 on each tick.
     */
    int patronLineas=1;
    /**
     * Animation step for the waiting vehicle picture, alternating between 1 and 2 on each tick.
     */
    int patronImagenVehiculo=1;
    /**
     * Key (idFechahora) of the last unread message put on screen. A value of 0 means none is
     * pending, so cerrarMensaje then skips TaskMensajeLeido.
     */
    double idMensaje=0;

    private int idServicio=0;

    /**
     * Reassigned whenever the helper opens a database. Each method closes it again after its query
     * or update.
     */
    SQLiteDatabase sqlDb;
    Helper helper;
    Cursor rs;
    ContentValues values;
    /**
     * DynamoDB record of the current service. It is created by TaskLanzarServicio or loaded by
     * TaskRecuperarServicio, and set to null after finish or cancel. Every polling task loads the
     * record by this object's id, and onStop stores its llegada and abordado values.
     */
    AWSServicio servicio;

    /**
     * About dialog, created on each drawer selection and closed by cerrarAcercaDe.
     */
    Dialog dialog;
    Button botonSolicitar,botonLlenarDireccion,botonSolicitarServicio,botonCancelarServicio,botonServicio;

    TextView drawerNombre,tiempo,cronometro;

    /**
     * Id of the ongoing in-service notification posted by lanzarProcesoBackground.
     */
    static final private int AGREGAR_NOTIFICACION = 2;
    /**
     * Request code of the PendingIntent for ReceptorServicio. The same code is used to cancel it,
     * because a PendingIntent is matched by its request code and intent.
     */
    static final private int AGREGAR_RECEPTOR = 1;

    /**
     * Options object reused for each pickup marker. ReverseGeocodingTask sets its title from the
     * geocoded text.
     */
    MarkerOptions markerOptions;
    /**
     * Pickup marker that actualizarUbicacion moves while no service is active.
     */
    Marker marcador;
    /**
     * Operator marker; restablecer removes it when it is non-null.
     */
    Marker marcadorOperador=null;

    EditText direccion,numero,colonia,referencia,destino;

    LinearLayout contenedorTipoVehiculo,contenedorTipoServicio,contenedorBotones,contenedorBotonesServicio,contenedorBotonesEnRuta,lineaUno,lineaDos,lineaTres;
    ImageView imagenVehiculo;

    /**
     * Backing list of whichever messages dialog is open, holding either the fixed cancel reasons
     * or the stored canned messages. A clicked list position indexes into it.
     */
    ArrayList<String> mensajesBase=new ArrayList<String>();

    /**
     * The activity itself, kept so that anonymous listeners can pass it to the adapter as a
     * context.
     */
    Activity activity;

    protected LocationRequest mLocationRequest;
    /**
     * Normal location update interval of 10 s; the fastest interval below is half of it, 5 s.
     */
    public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000;
    public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = UPDATE_INTERVAL_IN_MILLISECONDS / 2;

    /**
     * Tick counter used to run some polls on alternate ticks only. Starting from 0, tick 1 runs
     * them and the counter ends at 1, tick 2 skips them and ends at 2, tick 3 runs them again, so
     * they run every 10 s.
     */
    private int contadorTareasRepetitivas=0;

    /**
     * Created in onResume only when null. detenerTask sets it back to null in onPause, so each
     * return to the foreground restarts the loop exactly once.
     */
    private Handler mHandler;

    /**
     * Makes the looping waiting sound start on the first waiting tick. The tick then clears it,
     * and nothing in this class sets it back to true.
     */
    boolean mandarSonido=true;

    /**
     * Minute-resolution stamp with 12 digits. As a long it compares in time order, which onResume
     * relies on.
     */
    DateFormat formatoFechaHora = new SimpleDateFormat("yyyyMMddHHmm");
    Calendar calendario = Calendar.getInstance();

    /**
     * Request code passed with every coarse-location permission request made here.
     */
    private static final int MY_PERMISSION_ACCESS_COARSE_LOCATION = 11;

    /**
     * Dialog reused through the whole request flow by swapping its content view: type choice,
     * address form, waiting screen, assigned operator.
     */
    Dialog dialogoNuevoServicio=null;
    Dialog dialogoMensajes=null;
    /**
     * Shared by arrival and boarding notices and by incoming operator messages, so a newer notice
     * replaces the content of an older one on screen.
     */
    Dialog dialogoMostrarMensaje=null;
    Dialog dialogoMostrarOpciones=null;
    /**
     * Finish dialog showing the fare. It is null whenever no finish dialog exists, which
     * TaskRevisarFinalizarWebService checks before building one.
     */
    Dialog dialogoFinalizar=null;

    /**
     * Builds the UI, starts the map and the location client, and offers the location settings when
     * location is off. It then reads the stored service id: a non-zero id restarts the background
     * alarm and notification and reloads the service, while zero stops them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Locked to portrait, so a rotation does not recreate the activity and drop the dialogs
        // held in fields.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.activity_aplicacion);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        botonSolicitar=(Button)findViewById(R.id.botonSolicitar);
        contenedorBotones=(LinearLayout)findViewById(R.id.contenedorBotones);
        contenedorBotonesServicio=(LinearLayout)findViewById(R.id.contenedorBotonesServicio);
        contenedorBotonesEnRuta=(LinearLayout)findViewById(R.id.contenedorBotonesEnRuta);
        botonServicio=(Button)findViewById(R.id.botonServicio);

        helper = new Helper(getApplicationContext());

        // Get a handle to the Map Fragment
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // The asynchronous path only stores the map in onMapReady; the synchronous call in
        // setUpMapIfNeeded installs the tap listener.
        mapFragment.getMapAsync(this);

        buildGoogleApiClient();

        setUpMapIfNeeded();

        // When location is off, the Yes button opens the system settings and finishes this
        // activity through turnGPSOn; the No button just closes the prompt.
        if(!isLocationEnabled(this)){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.aplicacion_pregunta_gps)
                    .setPositiveButton(R.string.aplicacion_pregunta_gps_si, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            turnGPSOn();
                        }
                    })
                    .setNegativeButton(R.string.aplicacion_pregunta_gps_no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog dialogoGPS=builder.create();
            dialogoGPS.show();
        }

        activity=this;

        // The variable table is expected to hold one row; only the first row is read here. If the
        // table were empty, getInt on the cursor would throw.
        sqlDb = helper.getReadableDatabase();
        rs=sqlDb.rawQuery("select idServicio from variable;", null);
        rs.moveToFirst();
        Valores.idServicio=rs.getInt(rs.getColumnIndexOrThrow("idServicio"));
        rs.close();
        // A non-zero id means a service was still open when the app last closed. The alarm and
        // notification are restarted and the record is reloaded to rebuild the matching phase.
        if(Valores.idServicio!=0){
            lanzarProcesoBackground(true);
            new TaskRecuperarServicio().execute();
        }
        else{
            lanzarProcesoBackground(false);
        }
        sqlDb.close();
    }

    /**
     * Runs on every return to the foreground. It rebinds views, marks the app as open in the
     * variable row, restarts the Receptor alarm when its stored stamp is older than two minutes,
     * and starts the polling loop when it is not already running.
     */
    @Override
    protected void onResume() {
        super.onResume();

        botonSolicitar=(Button)findViewById(R.id.botonSolicitar);
        contenedorBotones=(LinearLayout)findViewById(R.id.contenedorBotones);
        contenedorBotonesServicio=(LinearLayout)findViewById(R.id.contenedorBotonesServicio);
        contenedorBotonesEnRuta=(LinearLayout)findViewById(R.id.contenedorBotonesEnRuta);

        // The request button stays disabled until ReverseGeocodingTask produces a non-empty
        // street.
        botonSolicitar.setEnabled(false);

        avance=0;
        helper = new Helper(getApplicationContext());
        sqlDb = helper.getWritableDatabase();
        sqlDb.execSQL("update variable set abierta = 1;");

        sqlDb = helper.getReadableDatabase();
        // Threshold is now minus two minutes in the same 12-digit stamp format. At 10:05 it is the
        // stamp for 10:03 of the same day, so a stored stamp for 10:02 counts as stale and
        // restarts the alarm.
        calendario = Calendar.getInstance();
        calendario.add(Calendar.MINUTE, -2);
        String anterior=formatoFechaHora.format(calendario.getTime());
        rs=sqlDb.rawQuery("select fecha from variable",null);
        rs.moveToFirst();
        if(rs.getLong(rs.getColumnIndexOrThrow("fecha")) < Long.parseLong(anterior)){
            Valores.alarmManagerReceptor= (AlarmManager) getSystemService(ALARM_SERVICE);
            Valores.intentReceptor=new Intent(getApplicationContext(),Receptor.class);
            // The matching PendingIntent (same request code 101) is fetched and cancelled first,
            // then recreated and scheduled. This leaves one repeating alarm instead of adding a
            // second one.
            Valores.pendingIntentReceptor=PendingIntent.getBroadcast(getApplicationContext(),101,Valores.intentReceptor,PendingIntent.FLAG_CANCEL_CURRENT);
            Valores.alarmManagerReceptor.cancel(Valores.pendingIntentReceptor);
            Valores.pendingIntentReceptor=PendingIntent.getBroadcast(getApplicationContext(),101,Valores.intentReceptor,PendingIntent.FLAG_CANCEL_CURRENT);
            // Inexact repeating broadcast to Receptor, starting now at a nominal 15 s interval;
            // the system may batch and delay deliveries.
            Valores.alarmManagerReceptor.setInexactRepeating(AlarmManager.RTC_WAKEUP,System.currentTimeMillis(),15000,Valores.pendingIntentReceptor);

        }
        rs.close();
        sqlDb.close();

        // mHandler is null on the first resume and after onPause, so lanzarTask runs once per
        // visible period.
        if (mHandler == null){
            mHandler = new Handler();
            lanzarTask();
        }
    }

    /**
     * Stops location updates and the Handler loop while the activity is hidden. The alarms
     * scheduled through AlarmManager keep firing.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mGoogleApiClient.isConnected()) {
            stopLocationUpdates();
        }
        detenerTask();
    }

    /**
     * Writes abierta = 0 and the operator id to the variable row. It also writes the arrival and
     * boarding stage: zeros when no service record is held, otherwise the record's llegada and
     * abordado values.
     */
    @Override
    public void onStop(){
        super.onStop();
        sqlDb = helper.getWritableDatabase();
        if(servicio==null){
            sqlDb.execSQL("update variable set abierta = 0, idOperador = "+Valores.idOperador+",  llegado = 0, abordado = 0;");
        }
        else{
            sqlDb.execSQL("update variable set abierta = 0, idOperador = "+Valores.idOperador+",  llegado = "+servicio.getLlegada()+", abordado = "+servicio.getAbordado()+";");
        }
        sqlDb.close();
    }

    /**
     * Stores the map only. The tap listener and zoom controls come from setUpMap, which runs only
     * when the synchronous getMap succeeded.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
    }

    /**
     * Called once the location client connects. Without coarse permission it requests it and
     * returns; onRequestPermissionsResult calls back into this method after a grant. With no
     * active service, it centres the map at zoom 16 on the last fix, places the pickup marker,
     * stores the coordinates and starts geocoding. Updates are requested in both cases.
     */
    @Override
    public void onConnected(Bundle bundle) {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    MY_PERMISSION_ACCESS_COARSE_LOCATION);
            return;
        }
        mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        if (mLastLocation != null) {
            // During an active service the pickup stays where the request placed it, so the last
            // fix does not move it.
            if(Valores.idServicio==0){
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude()),16.0f));
                latLng=new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude());
                markerOptions = new MarkerOptions();
                markerOptions.position(latLng);
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ubicacion_mapa));
                marcador=mMap.addMarker(markerOptions);
                Valores.latitud=latLng.latitude;
                Valores.longitud=latLng.longitude;
                new ReverseGeocodingTask(getBaseContext()).execute(latLng);
            }
        }
        startLocationUpdates();
    }
    /**
     * Only the first result is checked, because only one permission is requested with this code.
     * The null bundle passed to onConnected is not read there.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Con el permiso concedido se hace lo que se omitió sin él
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && mGoogleApiClient.isConnected()) {
            mMap.setMyLocationEnabled(true);
            onConnected(null);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    /**
     * An open drawer is closed first; only a second back press leaves the activity.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Fills the drawer header with the passenger's name from Valores; no menu items are inflated.
     * Returning true lets the options menu show.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        drawerNombre=(TextView)findViewById(R.id.drawerNombre);
        drawerNombre.setText(Valores.nombre+" "+Valores.apellidos);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return true;
    }

    /**
     * Each fused update replaces the last fix and may move the pickup marker.
     */
    @Override
    public void onLocationChanged(Location location) {
        mLastLocation=location;
        actualizarUbicacion();
    }

    /**
     * Dispatches drawer items: the about dialog, other screens without transition animation, or
     * the dialer. The drawer is closed after any item.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.drawerAcercaDe) {
            dialog=new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.activity_aplicacion_acerca_de);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.show();
        }
        else{
            if (id == R.id.drawerTaximetro) {
                Intent intento=new Intent().setClass(this, Taximetro.class);
                intento.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intento);
            }
            else{
                if (id == R.id.drawerMiCuenta) {
                    Intent intento=new Intent().setClass(this, MiCuenta.class);
                    intento.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intento);
                }
                else{
                    if (id == R.id.drawerHistorial) {
                        Intent intento=new Intent().setClass(this, Historial.class);
                        intento.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intento);
                    }
                    else{
                        if (id == R.id.drawerAnuncios) {
                            Intent intento=new Intent().setClass(this, Anuncios.class);
                            intento.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            startActivity(intento);
                        }
                        else{
                            if (id == R.id.drawerLlamarACentral) {
                                // ACTION_DIAL only pre-fills the dialer, so no call permission is
                                // needed and the user must press call.
                                Uri number = Uri.parse("tel:5550100");
                                Intent callIntent = new Intent(Intent.ACTION_DIAL, number);
                                startActivity(callIntent);
                            }
                            else{
                                if (id == R.id.drawerEmergencia) {
                                    Uri number = Uri.parse("tel:066");
                                    Intent callIntent = new Intent(Intent.ACTION_DIAL, number);
                                    startActivity(callIntent);
                                }
                                else{
                                    if (id == R.id.drawerSalir) {
                                        // Leaving for the registration screen is refused while a
                                        // service id is set, so an open service cannot be left
                                        // behind this way.
                                        if(Valores.idServicio!=0){
                                            Toast.makeText(getApplicationContext(),getString(R.string.drawer_salir_error), Toast.LENGTH_LONG).show();
                                        }
                                        else{
                                            Intent intento=new Intent().setClass(this, Registro.class);
                                            intento.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                            startActivity(intento);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }
    /**
     * The synchronous getMap can return null when the map is not ready yet; setUpMap is then
     * skipped.
     */
    private void setUpMapIfNeeded() {
        if (mMap == null) {
            mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
            if (mMap != null) {
                setUpMap();
            }
        }
    }

    /**
     * Enables the my-location layer when permission is held, otherwise asks for it. Zoom controls
     * and the tap listener are installed in either case.
     */
    private void setUpMap() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    MY_PERMISSION_ACCESS_COARSE_LOCATION);
        }
        else {
            mMap.setMyLocationEnabled(true);
        }
        mMap.getUiSettings().setZoomControlsEnabled(true);
        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng punto) {
                // Taps move the pickup only while no service is active.
                if(Valores.idServicio==0) {
                    // Disabled until the new point is geocoded, so a request cannot be sent with
                    // the previous point's address.
                    botonSolicitar.setEnabled(false);
                    latLng = punto;
                    // clear removes every marker and line on the map, including the previous
                    // pickup marker and any operator marker.
                    mMap.clear();
                    mMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
                    markerOptions = new MarkerOptions();
                    markerOptions.position(latLng);
                    markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ubicacion_mapa));
                    mMap.addMarker(markerOptions);
                    Valores.latitud=latLng.latitude;
                    Valores.longitud=latLng.longitude;
                    new ReverseGeocodingTask(getBaseContext()).execute(latLng);
                }
            }
        });
    }

    /**
     * Builds the fused-location client with this activity as both callbacks. connect returns at
     * once and onConnected follows later; the location request is prepared here so that it exists
     * by then.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        if(mGoogleApiClient != null){
            mGoogleApiClient.connect();
        }
        createLocationRequest();
    }

    /**
     * From KitKat on, reads LOCATION_MODE. When that setting is not found, locationMode stays 0,
     * which equals LOCATION_MODE_OFF, so the result is false. On older versions any non-empty
     * providers list counts as enabled.
     */
    public static boolean isLocationEnabled(Context context) {
        int locationMode = 0;
        String locationProviders;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);

            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }

            return locationMode != Settings.Secure.LOCATION_MODE_OFF;

        }else{
            locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }
    /**
     * Opens the location settings and finishes this activity, so the passenger must start it again
     * after enabling location.
     */
    public void turnGPSOn(){
        Intent gps = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(gps);
        finish();
    }
    /**
     * Registers this activity for updates using the request built in createLocationRequest; fixes
     * arrive in onLocationChanged.
     */
    protected void startLocationUpdates() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    MY_PERMISSION_ACCESS_COARSE_LOCATION);
        }
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient,mLocationRequest,this);
    }
    protected void stopLocationUpdates() {
        LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient,this);
    }
    /**
     * Moves the pickup marker to the newest fix only when a fix and a marker exist and no service
     * is active.
     */
    private  void actualizarUbicacion() {
        if(mLastLocation!=null){
            if(marcador!=null){
                if(Valores.idServicio==0){
                    marcador.setPosition(new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude()));
                }
            }
        }

    }
    /**
     * High-accuracy fixes, nominally every 10 s, and accepted no more often than every 5 s.
     */
    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Layout click handler. The null check covers a press before the dialog was ever created.
     */
    public void cerrarAcercaDe(View v){
        if(dialog!=null){
            dialog.dismiss();
        }
    }
    public void cerrarMensajes(View v){
        if(dialogoMensajes!=null){
            dialogoMensajes.dismiss();
        }
    }
    public void cerrarFinalizar(View v){
        if(dialogoFinalizar!=null){
            dialogoFinalizar.dismiss();
        }
    }
    public void cerrarMostrarOpciones(View v){
        if(dialogoMostrarOpciones!=null){
            dialogoMostrarOpciones.dismiss();
        }
    }
    /**
     * Clearing esperando stops the loop from re-showing the waiting dialog before it is dismissed.
     */
    public void aceptarOperador(View v) {
        esperando=false;
        if(dialogoNuevoServicio!=null){
            dialogoNuevoServicio.dismiss();
        }
    }
    /**
     * A new dialog is built for each request; solicitarFuncion fills and shows the first step.
     */
    public void solicitar(View v){
        dialogoNuevoServicio=new Dialog(this);
        dialogoNuevoServicio.requestWindowFeature(Window.FEATURE_NO_TITLE);
        solicitarFuncion();
    }

    /**
     * First step of the request. Chosen types are shown as labels, and the address button is
     * enabled only when both ids are non-zero. After a finish or cancel both ids are reset to 1,
     * so later requests start with Normal preselected.
     */
    public void solicitarFuncion(){

        dialogoNuevoServicio.setContentView(R.layout.activity_aplicacion_nuevo_servicio);
        dialogoNuevoServicio.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        contenedorTipoVehiculo=(LinearLayout)dialogoNuevoServicio.findViewById(R.id.contenedorTipoVehiculo);
        contenedorTipoServicio=(LinearLayout)dialogoNuevoServicio.findViewById(R.id.contenedorTipoServicio);
        botonLlenarDireccion=(Button)dialogoNuevoServicio.findViewById(R.id.botonLlenarDireccion);

        if(Valores.idTipoVehiculo!=0) {
            TextView etiquetaTipoVehiculo = (TextView) dialogoNuevoServicio.findViewById(R.id.etiquetaTipoVehiculo);
            etiquetaTipoVehiculo.setText(Valores.idTipoVehiculoTexto);
        }

        if(Valores.idTipoServicio!=0) {
            TextView etiquetaTipoServicio = (TextView) dialogoNuevoServicio.findViewById(R.id.etiquetaTipoServicio);
            etiquetaTipoServicio.setText(Valores.idTipoServicioTexto);
        }

        if(Valores.idTipoVehiculo!=0 && Valores.idTipoServicio!=0) {
            botonLlenarDireccion.setEnabled(true);
        }

        dialogoNuevoServicio.show();

    }

    /**
     * Second step, the address form. It is pre-filled from Valores, which ReverseGeocodingTask
     * fills from the map point; focus goes to the reference field.
     */
    public void llenarDireccion(View v){

        dialogoNuevoServicio.setContentView(R.layout.activity_aplicacion_nuevo_servicio_datos);
        dialogoNuevoServicio.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        direccion=(EditText)dialogoNuevoServicio.findViewById(R.id.direccion);
        numero=(EditText)dialogoNuevoServicio.findViewById(R.id.numero);
        colonia=(EditText)dialogoNuevoServicio.findViewById(R.id.colonia);
        referencia=(EditText)dialogoNuevoServicio.findViewById(R.id.referencia);
        destino=(EditText)dialogoNuevoServicio.findViewById(R.id.destino);
        botonSolicitarServicio=(Button)dialogoNuevoServicio.findViewById(R.id.botonSolicitarServicio);

        direccion.setText(Valores.direccion);
        numero.setText(Valores.numero);
        colonia.setText(Valores.colonia);
        referencia.setText(Valores.referencia);
        destino.setText(Valores.destino);
        referencia.requestFocus();

    }
    public void cerrarNuevoServicio(View v){
        if(dialogoNuevoServicio!=null){
            dialogoNuevoServicio.dismiss();
        }
    }
    /**
     * Returns to the first-step layout inside the same dialog.
     */
    public void regresarNuevoServicio(View v){
        dialogoNuevoServicio.setContentView(R.layout.activity_aplicacion_nuevo_servicio);
    }
    /**
     * Shows the vehicle-type list. Each option below stores a numeric id from 1 to 5 and its
     * label, then rebuilds the first step.
     */
    public void establecerTipoVehiculo(View v){
        dialogoNuevoServicio.setContentView(R.layout.activity_aplicacion_nuevo_tipo_vehiculo);
    }

    public void establecerTipoVehiculoNormal(View v){
        // The id is sent as idTV in the request and saved in the DynamoDB record.
        Valores.idTipoVehiculo=1;
        Valores.idTipoVehiculoTexto="Tipo de veh\u00edculo: Normal";
        solicitarFuncion();
    }
    public void establecerTipoVehiculoEjecutivo(View v){
        Valores.idTipoVehiculo=2;
        Valores.idTipoVehiculoTexto="Tipo de veh\u00edculo: Ejecutivo";
        solicitarFuncion();
    }
    public void establecerTipoVehiculoCanastilla(View v){
        Valores.idTipoVehiculo=3;
        Valores.idTipoVehiculoTexto="Tipo de veh\u00edculo: Canastilla";
        solicitarFuncion();
    }
    public void establecerTipoVehiculoVagoneta(View v){
        Valores.idTipoVehiculo=4;
        Valores.idTipoVehiculoTexto="Tipo de veh\u00edculo: Vagoneta";
        solicitarFuncion();
    }
    public void establecerTipoVehiculoPickup(View v){
        Valores.idTipoVehiculo=5;
        Valores.idTipoVehiculoTexto="Tipo de veh\u00edculo: Pick Up";
        solicitarFuncion();
    }

    /**
     * Shows the service-type list. Each option below stores a numeric id from 1 to 4 and its
     * label, then rebuilds the first step.
     */
    public void establecerTipoServicio(View v){
        dialogoNuevoServicio.setContentView(R.layout.activity_aplicacion_nuevo_tipo_servicio);
    }
    public void establecerTipoServicioNormal(View v){
        // The id is sent as idTS in the request and saved in the DynamoDB record.
        Valores.idTipoServicio=1;
        Valores.idTipoServicioTexto="Tipo de servicio: Normal";
        solicitarFuncion();
    }
    public void establecerTipoServicioForaneo(View v){
        Valores.idTipoServicio=2;
        Valores.idTipoServicioTexto="Tipo de servicio: For\u00e1neo";
        solicitarFuncion();
    }
    public void establecerTipoServicioPaqueteria(View v){
        Valores.idTipoServicio=3;
        Valores.idTipoServicioTexto="Tipo de servicio: Paqueter\u00eda";
        solicitarFuncion();
    }
    public void establecerTipoServicioPorhora(View v){
        Valores.idTipoServicio=4;
        Valores.idTipoServicioTexto="Tipo de servicio: Por Hora";
        solicitarFuncion();
    }
    /**
     * Street, number and neighbourhood are required and checked in that order; the first empty one
     * gets a toast and focus. Reference and destination may be empty. Text values are URL-encoded
     * as UTF-8, while numbers and coordinates are appended as they are. An exception while
     * building the URL ends the method with no message.
     */
    public void solicitarServicio(View v) {
        try {
            if (direccion.getText().toString().equals("")) {
                Toast.makeText(getApplicationContext(), getString(R.string.servicio_direccion_error), Toast.LENGTH_LONG).show();
                direccion.requestFocus();
            } else if (numero.getText().toString().equals("")) {
                Toast.makeText(getApplicationContext(), getString(R.string.servicio_numero_error), Toast.LENGTH_LONG).show();
                numero.requestFocus();
            } else if (colonia.getText().toString().equals("")) {
                Toast.makeText(getApplicationContext(), getString(R.string.servicio_colonia_error), Toast.LENGTH_LONG).show();
                colonia.requestFocus();
            } else {
                // Re-arms the one-shot finish dialog for the new service.
                avisarFinalizar=true;
                // Disabled with a waiting label, so a second tap cannot send a duplicate request;
                // TaskLanzarServicio restores the button.
                botonSolicitarServicio.setEnabled(false);
                botonSolicitarServicio.setText(getString(R.string.servicio_nuevo_solicitar_espera));
                Valores.direccion = direccion.getText().toString();
                Valores.numero = numero.getText().toString();
                Valores.colonia = colonia.getText().toString();
                Valores.referencia = referencia.getText().toString();
                Valores.destino = destino.getText().toString();
                // The XML reply is handled in TaskServicioWebService, which either rejects the
                // request or creates the DynamoDB record.
                new TaskServicioWebService().execute("http://taxi-pasajero.example/ws_pasajero/servicio.php?" +
                        "idP=" + Valores.idPasajero +
                        "&dir=" + URLEncoder.encode(Valores.direccion, "UTF-8") +
                        "&num=" + URLEncoder.encode(Valores.numero, "UTF-8") +
                        "&col=" + URLEncoder.encode(Valores.colonia, "UTF-8") +
                        "&ref=" + URLEncoder.encode(Valores.referencia, "UTF-8") +
                        "&lat=" + Valores.latitud +
                        "&lon=" + Valores.longitud +
                        "&des=" + URLEncoder.encode(Valores.destino, "UTF-8") +
                        "&idTV=" + Valores.idTipoVehiculo +
                        "&idTS=" + Valores.idTipoServicio +
                        "&mac=" + Seguridad.obtenerMac(getApplicationContext()) +
                        "&ha=" + Seguridad.md5()
                );
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * Switches the request dialog to the waiting screen and binds the views that mStatusChecker
     * animates. Setting esperando makes the next ticks poll for an operator.
     */
    public void mostrarDialogoEsperando(){
        esperando=true;
        dialogoNuevoServicio.setContentView(R.layout.activity_aplicacion_nuevo_servicio_esperando);
        lineaUno=(LinearLayout)dialogoNuevoServicio.findViewById(R.id.linea_uno);
        lineaDos=(LinearLayout)dialogoNuevoServicio.findViewById(R.id.linea_dos);
        lineaTres=(LinearLayout)dialogoNuevoServicio.findViewById(R.id.linea_tres);
        imagenVehiculo=(ImageView)dialogoNuevoServicio.findViewById(R.id.imagenVehiculo);
        cronometro=(TextView)dialogoNuevoServicio.findViewById(R.id.cronometro);
        botonCancelarServicio=(Button)dialogoNuevoServicio.findViewById(R.id.botonCancelarServicio);
    }

    /**
     * Recovery variant of the waiting screen. It needs a new dialog because none exists after a
     * restart. It restores the stopwatch from the minutes and seconds that each tick saved to the
     * variable row.
     */
    public void mostrarDialogoEsperandoRecuperar(){

        esperando=true;

        dialogoNuevoServicio=new Dialog(this);
        dialogoNuevoServicio.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialogoNuevoServicio.setContentView(R.layout.activity_aplicacion_nuevo_servicio_esperando);
        lineaUno=(LinearLayout)dialogoNuevoServicio.findViewById(R.id.linea_uno);
        lineaDos=(LinearLayout)dialogoNuevoServicio.findViewById(R.id.linea_dos);
        lineaTres=(LinearLayout)dialogoNuevoServicio.findViewById(R.id.linea_tres);
        imagenVehiculo=(ImageView)dialogoNuevoServicio.findViewById(R.id.imagenVehiculo);
        cronometro=(TextView)dialogoNuevoServicio.findViewById(R.id.cronometro);
        botonCancelarServicio=(Button)dialogoNuevoServicio.findViewById(R.id.botonCancelarServicio);

        sqlDb = helper.getReadableDatabase();
        rs=sqlDb.rawQuery("select minutos, segundos from variable;", null);
        rs.moveToFirst();

        Valores.cronometroMinutos=rs.getInt(rs.getColumnIndexOrThrow("minutos"));
        Valores.cronometroSegundos=rs.getInt(rs.getColumnIndexOrThrow("segundos"));

        rs.close();
        sqlDb.close();

        // Zero-pads both parts, so 1 minute and 5 seconds displays as 01:05.
        cronometro.setText((Valores.cronometroMinutos<10?"0"+Valores.cronometroMinutos:Valores.cronometroMinutos)+":"+(Valores.cronometroSegundos<10?"0"+Valores.cronometroSegundos:Valores.cronometroSegundos));
    }

    /**
     * Pauses waiting while the passenger picks a cancel reason from the fixed list in Valores.
     * Picking a reason sends it; dismissing without a pick turns waiting back on through the
     * dismiss listener.
     */
    public void cancelarServicio(View v){
        esperando=false;
        cancelando=false;
        if(dialogoNuevoServicio!=null){
            if(dialogoNuevoServicio.isShowing()) {
                dialogoNuevoServicio.dismiss();
            }
        }
        dialogoMensajes=new Dialog(this);
        dialogoMensajes.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogoMensajes.setContentView(R.layout.activity_aplicacion_mensajes);
        dialogoMensajes.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mensajesBase.clear();

        TextView titulo=(TextView)dialogoMensajes.findViewById(R.id.titulo);
        titulo.setText(getString(R.string.servicio_nuevo_solicitar_esperando_cancelar_titulo));
        registros=(ListView)dialogoMensajes.findViewById(R.id.registros);

        for(int i=0; i<Valores.mensajesCancelar.length; i++){
            mensajesBase.add(Valores.mensajesCancelar[i]);
        }

        AplicacionMensajesAdaptador adaptador = new AplicacionMensajesAdaptador(activity,mensajesBase);
        registros.setAdapter(adaptador);
        registros.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
                cancelando=true;
                mandarMensajeCancelar(position);
            }
        });
        // This listener also runs when mandarMensajeCancelar dismisses the dialog, but cancelando
        // was set just before, so waiting stays off.
        dialogoMensajes.setOnDismissListener(new DialogInterface.OnDismissListener(){
            @Override
            public void onDismiss(DialogInterface dialog) {
                if(!cancelando){
                    esperando=true;
                }
            }
        });
        dialogoMensajes.show();
    }
    /**
     * Sends the chosen reason to the cancel web service; TaskCancelarServicioWebService decides
     * whether the local record is deleted.
     */
    public void mandarMensajeCancelar(int indice){
        try {
            if(dialogoMensajes!=null){
                dialogoMensajes.dismiss();
            }
            new TaskCancelarServicioWebService().execute("http://taxi-pasajero.example/ws_pasajero/cancelar_servicio.php?" +
                    "idS=" + Valores.idServicio +
                    "&com=" + URLEncoder.encode(mensajesBase.get(indice), "UTF-8") +
                    "&ha=" + Seguridad.md5()
            );
        }
        catch (Exception e) {
        }
    }
    /**
     * Automatic cancellation sent by the loop when the stopwatch reaches two minutes, using the
     * fixed message in Valores.
     */
    public void mandarMensajeCancelarCronometro(){
        try {
            if(dialogoNuevoServicio!=null){
                dialogoNuevoServicio.dismiss();
            }
            new TaskCancelarServicioWebService().execute("http://taxi-pasajero.example/ws_pasajero/cancelar_servicio.php?" +
                    "idS=" + Valores.idServicio +
                    "&com=" + URLEncoder.encode(Valores.mensajeCancelarCronometro, "UTF-8") +
                    "&ha=" + Seguridad.md5()
            );
        }
        catch (Exception e) {
        }
    }

    /**
     * Click handler that shows the assigned-operator dialog again, with vibration and the operator
     * sound. It rebuilds the dialog from scratch and leaves the phase flags unchanged.
     */
    public void mostrarDialogoOperadorAsignadoBoton(View v){

        Vibrator vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        vib.vibrate(1000);

        try {
            // reset returns the shared player to its idle state, which setDataSource requires
            // before a new source can be loaded.
            Valores.mp.reset();
            if(Valores.mp.isLooping() || Valores.mp.isPlaying()) {
                Valores.mp.stop();
            }
            AssetFileDescriptor afd;
            afd = getAssets().openFd("operador.mp3");
            Valores.mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            Valores.mp.prepare();
            Valores.mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    if(!Valores.mp.isLooping() || !Valores.mp.isPlaying()) {
                        if(Valores.mp == mp){
                            Valores.mp.start();
                        }
                    }
                }
            });
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if(dialogoNuevoServicio!=null){
            dialogoNuevoServicio.dismiss();
            dialogoNuevoServicio=null;
        }
        dialogoNuevoServicio = new Dialog(this);
        dialogoNuevoServicio.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogoNuevoServicio.setContentView(R.layout.activity_aplicacion_nuevo_servicio);
        dialogoNuevoServicio.setContentView(R.layout.activity_aplicacion_servicio_operador_asignado);
        ImageView vehiculoImagen=(ImageView)dialogoNuevoServicio.findViewById(R.id.vehiculoImagen);
        ImageView operadorImagen=(ImageView)dialogoNuevoServicio.findViewById(R.id.operadorImagen);
        TextView nombre=(TextView)dialogoNuevoServicio.findViewById(R.id.nombre);
        TextView vehiculo=(TextView)dialogoNuevoServicio.findViewById(R.id.vehiculo);
        TextView placas=(TextView)dialogoNuevoServicio.findViewById(R.id.placas);
        tiempo=(TextView)dialogoNuevoServicio.findViewById(R.id.tiempo);
        nombre.setText(Valores.operador);
        vehiculo.setText(Valores.vehiculo);
        placas.setText(Valores.placas);
        tiempo.setText(Valores.tiempo);
        // Photos are read from the private folders that the image tasks wrote to. A failure leaves
        // the layout's default images, and the finally block still shows the dialog.
        try{
            ContextWrapper cw = new ContextWrapper(this);
            File carpetaVehiculo = cw.getDir("vehiculos", Context.MODE_PRIVATE);
            vehiculoImagen.setImageBitmap(Funciones.encode(new File(carpetaVehiculo,Valores.vehiculoFoto)));
            File carpetaOperador = cw.getDir("operadores", Context.MODE_PRIVATE);
            operadorImagen.setImageBitmap(Funciones.encode(new File(carpetaOperador,Valores.operadorFoto)));
        }
        catch (Exception e) {
        }
        finally {
            dialogoNuevoServicio.show();
        }
    }

    /**
     * Switches to the operator-coming phase and puts operator, vehicle, plate and time on the
     * request dialog, reusing the dialog when it exists. There is no show call here, so the
     * content appears at once only when that dialog is already on screen.
     */
    public void mostrarDialogoOperadorAsignado(){

        Vibrator vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        vib.vibrate(1000);

        try {
            Valores.mp.reset();
            if(Valores.mp.isLooping() || Valores.mp.isPlaying()) {
                Valores.mp.stop();
            }
            AssetFileDescriptor afd;
            afd = getAssets().openFd("operador.mp3");
            Valores.mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            Valores.mp.prepare();
            Valores.mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    if(!Valores.mp.isLooping() || !Valores.mp.isPlaying()) {
                        if(Valores.mp == mp){
                            Valores.mp.start();
                        }
                    }
                }
            });
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Clearing esperando ends the waiting ticks, including the stopwatch and the automatic
        // cancellation.
        esperando=false;
        vieneOperador=true;
        reportarAbordaje=false;
        enRuta=false;

        if(dialogoNuevoServicio==null) {
            dialogoNuevoServicio = new Dialog(this);
            dialogoNuevoServicio.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        dialogoNuevoServicio.setContentView(R.layout.activity_aplicacion_servicio_operador_asignado);
        ImageView vehiculoImagen=(ImageView)dialogoNuevoServicio.findViewById(R.id.vehiculoImagen);
        ImageView operadorImagen=(ImageView)dialogoNuevoServicio.findViewById(R.id.operadorImagen);
        TextView nombre=(TextView)dialogoNuevoServicio.findViewById(R.id.nombre);
        TextView vehiculo=(TextView)dialogoNuevoServicio.findViewById(R.id.vehiculo);
        TextView placas=(TextView)dialogoNuevoServicio.findViewById(R.id.placas);
        tiempo=(TextView)dialogoNuevoServicio.findViewById(R.id.tiempo);
        nombre.setText(Valores.operador);
        vehiculo.setText(Valores.vehiculo);
        placas.setText(Valores.placas);
        tiempo.setText(Valores.tiempo);
        try{
            ContextWrapper cw = new ContextWrapper(this);
            File carpetaVehiculo = cw.getDir("vehiculos", Context.MODE_PRIVATE);
            vehiculoImagen.setImageBitmap(Funciones.encode(new File(carpetaVehiculo,Valores.vehiculoFoto)));
            File carpetaOperador = cw.getDir("operadores", Context.MODE_PRIVATE);
            operadorImagen.setImageBitmap(Funciones.encode(new File(carpetaOperador,Valores.operadorFoto)));
        }
        catch (Exception e) {
        }
    }

    /**
     * Built once and reused on later calls.
     */
    public void mostrarOpciones(View v){
        if(dialogoMostrarOpciones==null) {
            dialogoMostrarOpciones = new Dialog(this);
            dialogoMostrarOpciones.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogoMostrarOpciones.setContentView(R.layout.activity_aplicacion_mostrar_opciones);
            dialogoMostrarOpciones.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialogoMostrarOpciones.show();
        }
        else{
            dialogoMostrarOpciones.show();
        }
    }
    /**
     * Pre-fills the dialer with the operator's phone number received from the web service.
     */
    public void llamar(View v){
        Uri number = Uri.parse("tel:"+Valores.operadorTelefono);
        Intent callIntent = new Intent(Intent.ACTION_DIAL, number);
        startActivity(callIntent);
    }

    /**
     * Shows the canned messages stored in the local mensajebase table. A tap sends the chosen one
     * through mandarMensajeEnviar.
     */
    public void mandarMensaje(View v){
        if(dialogoMostrarOpciones!=null){
            dialogoMostrarOpciones.dismiss();
        }
        dialogoMensajes=new Dialog(this);
        dialogoMensajes.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogoMensajes.setContentView(R.layout.activity_aplicacion_mensajes);
        dialogoMensajes.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        TextView titulo=(TextView)dialogoMensajes.findViewById(R.id.titulo);
        titulo.setText(getString(R.string.nombre_app));
        mensajesBase.clear();
        registros=(ListView)dialogoMensajes.findViewById(R.id.registros);
        sqlDb = helper.getReadableDatabase();
        rs=sqlDb.rawQuery( "SELECT mensajebase FROM mensajebase", null );
        while(rs.moveToNext()) {
            mensajesBase.add(rs.getString(rs.getColumnIndexOrThrow("mensajebase")));
        }
        rs.close();
        sqlDb.close();

        AplicacionMensajesAdaptador adaptador = new AplicacionMensajesAdaptador(activity,mensajesBase);
        registros.setAdapter(adaptador);
        registros.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
                mandarMensajeEnviar(position);
            }
        });
        dialogoMensajes.show();
    }
    /**
     * Uses the current time as a 14-digit number yyyyMMddHHmmss for the message key. Such numbers
     * stay below 2^53, so the double holds them exactly.
     */
    public void mandarMensajeEnviar(int indice){
        if(dialogoMensajes!=null){
            dialogoMensajes.dismiss();
        }
        dialogoMensajes=null;
        DateFormat formatoFechaHora = new SimpleDateFormat("yyyyMMddHHmmss");
        Calendar calendario = Calendar.getInstance();

        new TaskMandarMensaje(getApplicationContext(),Double.parseDouble(formatoFechaHora.format(calendario.getTime())),mensajesBase.get(indice)).execute();
    }
    /**
     * Besides closing the message, this clears reportarAbordaje, so boarding polling stops. When a
     * message key is pending, it is deleted through TaskMensajeLeido.
     */
    public void cerrarMensaje(View v){
        reportarAbordaje=false;
        if(dialogoMostrarMensaje!=null){
            dialogoMostrarMensaje.dismiss();
        }
        if(idMensaje!=0) {
            new TaskMensajeLeido().execute();
        }
    }
    /**
     * The passenger confirms boarding. TaskReportarAbordaje writes abordado = 1 and then moves to
     * the final phase. The flag is cleared right away so the loop stops polling boarding in the
     * meantime.
     */
    public void cerrarMensajeAbordaje(View v){
        if(dialogoMostrarMensaje!=null){
            dialogoMostrarMensaje.dismiss();
        }
        new TaskReportarAbordaje(this).execute();
        reportarAbordaje=false;
    }
    /**
     * Returns the screen to idle: stops the background alarm and notifications, shows the request
     * buttons, clears the phase flags, redraws the pickup at the last fix and stops the sound.
     * Valores is not reset here; callers do that before calling.
     */
    public void restablecer(){
        lanzarProcesoBackground(false);
        contenedorBotones.setVisibility(View.VISIBLE);
        contenedorBotonesServicio.setVisibility(View.GONE);
        contenedorBotonesEnRuta.setVisibility(View.GONE);
        botonServicio.setVisibility(View.GONE);
        esperando=false;
        vieneOperador=false;
        reportarAbordaje=false;
        enRuta=false;
        dialogoFinalizar=null;
        avisarLlegada=true;
        mMap.clear();
        if(mLastLocation!=null){
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude()),16.0f));
            latLng=new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude());
            markerOptions = new MarkerOptions();
            markerOptions.position(latLng);
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ubicacion_mapa));
            marcador=mMap.addMarker(markerOptions);
            Valores.latitud=latLng.latitude;
            Valores.longitud=latLng.longitude;
            // Geocoding re-enables the request button once a street is found.
            new ReverseGeocodingTask(getBaseContext()).execute(latLng);
        }
        if(marcadorOperador!=null){
            marcadorOperador.remove();
        }
        try {
            if(Valores.mp.isLooping() || Valores.mp.isPlaying()) {
                Valores.mp.stop();
            }
            Valores.mp.reset();
        }
        catch (Exception e){

        }

    }

    /**
     * Archives the finished service in the local servicios table and resets Valores to defaults,
     * with both types back to 1 and Normal. It then returns the screen to idle and opens the
     * survey screen.
     */
    public void mostrarEncuesta(){

        DateFormat formatoFecha = new SimpleDateFormat("yyyy-MM-dd");
        DateFormat formatoHora = new SimpleDateFormat("HH:mm:ss");
        Calendar calendario = Calendar.getInstance();

        sqlDb = helper.getWritableDatabase();
        values = new ContentValues();
        values.put("idServicio",Valores.idServicio);
        values.put("idPasajero",Valores.idPasajero);
        values.put("fecha",formatoFecha.format(calendario.getTime()));
        values.put("hora",formatoHora.format(calendario.getTime()));

        values.put("costo",Valores.costo);
        values.put("colonia",Valores.colonia);
        values.put("direccion",Valores.direccion);
        values.put("numero",Valores.numero);
        // Missing reference or destination is stored with a placeholder text instead of null.
        values.put("referencia",Valores.referencia == null ? "No definida" : Valores.referencia);
        values.put("destino",Valores.destino == null ? "No definido" : Valores.destino);
        values.put("latitud",Valores.latitud);
        values.put("longitud",Valores.longitud);
        values.put("radio",Valores.radio);

        values.put("estatus","Finalizado");
        values.put("operador",Valores.operador);
        values.put("vehiculo",Valores.vehiculo);
        values.put("placas",Valores.placas);

        values.put("idTipoVehiculo",Valores.idTipoVehiculo);
        values.put("idTipoServicio",Valores.idTipoServicio);

        sqlDb.insert("servicios", null, values);

        sqlDb.close();

        // With servicio null, onStop writes zero stages and the polling tasks have no record to
        // load.
        servicio=null;
        Valores.idServicio=0;
        Valores.latitud=0.0;
        Valores.idTipoVehiculo=1;
        Valores.idTipoServicio=1;
        Valores.idTipoVehiculoTexto="Tipo de veh\u00edculo: Normal";
        Valores.idTipoServicioTexto="Tipo de servicio: Normal";
        Valores.longitud=0.0;
        Valores.direccion="";
        Valores.numero="";
        Valores.colonia="";
        Valores.referencia="";
        Valores.destino="";
        Valores.idOperador=0;
        Valores.operador="";
        Valores.operadorFoto="";
        Valores.operadorTelefono="";
        Valores.idVehiculo=0;
        Valores.vehiculo="";
        Valores.placas="";
        Valores.vehiculoFoto="";
        Valores.cronometroSegundos=0;
        Valores.cronometroMinutos=0;

        esperando=false;
        botonSolicitar.setEnabled(true);
        restablecer();
        Intent intento=new Intent().setClass(this, Encuesta.class);
        intento.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intento);
    }

    /**
     * Operator-coming phase: the service buttons replace the request buttons.
     */
    private void ponerEnRuta(){
        esperando=false;
        vieneOperador=true;
        reportarAbordaje=false;
        enRuta=false;
        contenedorBotones.setVisibility(View.GONE);
        contenedorBotonesServicio.setVisibility(View.VISIBLE);
        contenedorBotonesEnRuta.setVisibility(View.GONE);
    }

    /**
     * Arrival phase: shows the in-route buttons and the arrival notice. The notice uses the shared
     * message dialog, so an incoming message shown at that moment is replaced.
     */
    private void ponerEnRutaLlegada(){
        esperando=false;
        vieneOperador=false;
        reportarAbordaje=true;
        enRuta=false;
        contenedorBotones.setVisibility(View.GONE);
        contenedorBotonesServicio.setVisibility(View.GONE);
        contenedorBotonesEnRuta.setVisibility(View.VISIBLE);
        if(dialogoMostrarMensaje==null) {
            dialogoMostrarMensaje = new Dialog(this);
            dialogoMostrarMensaje.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogoMostrarMensaje.setContentView(R.layout.activity_aplicacion_servicio_llegada);
            dialogoMostrarMensaje.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialogoMostrarMensaje.show();
        }
        else{
            if(dialogoMostrarMensaje.isShowing()){
                dialogoMostrarMensaje.setContentView(R.layout.activity_aplicacion_servicio_llegada);
                dialogoMostrarMensaje.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            else{
                dialogoMostrarMensaje.setContentView(R.layout.activity_aplicacion_servicio_llegada);
                dialogoMostrarMensaje.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialogoMostrarMensaje.show();
            }
        }
    }

    /**
     * Passenger-aboard phase. Only enRuta remains set, so the loop now polls for the end of the
     * trip.
     */
    private void ponerEnRutaFinal(){
        esperando=false;
        vieneOperador=false;
        reportarAbordaje=false;
        enRuta=true;
        contenedorBotones.setVisibility(View.GONE);
        contenedorBotonesServicio.setVisibility(View.GONE);
        contenedorBotonesEnRuta.setVisibility(View.VISIBLE);
    }

    /**
     * With true, posts the ongoing notification, which reopens this activity when tapped, and
     * schedules a repeating broadcast to ReceptorServicio every nominal 5 s. With false, cancels
     * that alarm and removes every notification of the app.
     */
    private void lanzarProcesoBackground(boolean lanzar){
        if(lanzar){
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.icono_en_servicio)
                            .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),R.drawable.icono_en_servicio))
                            .setContentTitle(getString(R.string.nombre_app))
                            .setContentText(getResources().getString(R.string.notificacion_persistente));

            mBuilder.setOngoing(true);
            // FLAG_UPDATE_CURRENT keeps one PendingIntent for the activity and refreshes its
            // extras instead of creating another.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, Aplicacion.class), PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(contentIntent);
            Valores.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Valores.notificationManager.notify(AGREGAR_NOTIFICACION,mBuilder.build());
            Valores.manager = (AlarmManager) getSystemService(ALARM_SERVICE);
            Valores.intent=new Intent(getApplicationContext(),ReceptorServicio.class);
            Valores.pendingIntent=PendingIntent.getBroadcast(getApplicationContext(),AGREGAR_RECEPTOR,Valores.intent,PendingIntent.FLAG_CANCEL_CURRENT);
            // The old alarm with the same request code is cancelled first, so repeated calls leave
            // a single alarm.
            Valores.manager.cancel(Valores.pendingIntent);
            Valores.manager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),5000,Valores.pendingIntent);
        }
        else{
            Valores.manager = (AlarmManager) getSystemService(ALARM_SERVICE);
            Valores.intent=new Intent(getApplicationContext(),ReceptorServicio.class);
            Valores.pendingIntent=PendingIntent.getBroadcast(getApplicationContext(),AGREGAR_RECEPTOR,Valores.intent,PendingIntent.FLAG_CANCEL_CURRENT);
            Valores.manager.cancel(Valores.pendingIntent);
            Valores.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // cancelAll removes every notification of this app, not only the in-service one.
            Valores.notificationManager.cancelAll();
        }
    }
    /**
     * Tick of the 5-second loop. The service id and stopwatch are saved to the variable row on
     * each tick, which is what recovery reads. In the waiting phase it polls for an operator,
     * animates, advances the stopwatch and auto-cancels at two minutes. In the arrival phase it
     * polls boarding; on alternate ticks it polls arrival, messages and finish. It reschedules
     * itself last.
     */
    Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {

            sqlDb = helper.getWritableDatabase();

            values = new ContentValues();
            values.put("idServicio",Valores.idServicio);
            values.put("minutos",Valores.cronometroMinutos);
            values.put("segundos",Valores.cronometroSegundos);
            // A null where clause updates every row of variable, which holds a single row.
            sqlDb.update("variable", values, null, null);
            sqlDb.close();

            if(esperando==true) {
                // The waiting dialog can be closed with back; it is shown again on the next tick
                // while waiting continues.
                if(dialogoNuevoServicio.isShowing() == false) {
                    dialogoNuevoServicio.show();
                }
                new TaskRevisarOperador(getApplicationContext()).execute();

                switch(patronLineas){
                    case 1:
                        lineaUno.setVisibility(View.GONE);
                        lineaDos.setVisibility(View.VISIBLE);
                        lineaTres.setVisibility(View.GONE);
                        patronLineas=2;
                        break;
                    case 2:
                        lineaUno.setVisibility(View.GONE);
                        lineaDos.setVisibility(View.GONE);
                        lineaTres.setVisibility(View.VISIBLE);
                        patronLineas=3;
                        break;
                    case 3:
                        lineaUno.setVisibility(View.VISIBLE);
                        lineaDos.setVisibility(View.GONE);
                        lineaTres.setVisibility(View.GONE);
                        patronLineas=1;
                        break;
                }

                switch(patronImagenVehiculo){
                    case 1:
                        imagenVehiculo.setImageResource(R.drawable.vehiculo_esperando_dos);
                        patronImagenVehiculo=2;
                        break;
                    case 2:
                        imagenVehiculo.setImageResource(R.drawable.vehiculo_esperando);
                        patronImagenVehiculo=1;
                        break;
                }

                // Seconds move in steps of 5 from 0, so they hit 60 exactly. For example, 01:55
                // becomes 02:00.
                Valores.cronometroSegundos=Valores.cronometroSegundos+5;
                if(Valores.cronometroSegundos==60){
                    Valores.cronometroSegundos=0;
                    Valores.cronometroMinutos++;
                }
                cronometro.setText((Valores.cronometroMinutos<10?"0"+Valores.cronometroMinutos:Valores.cronometroMinutos)+":"+(Valores.cronometroSegundos<10?"0"+Valores.cronometroSegundos:Valores.cronometroSegundos));
                // At 02:00 waiting ends before the cancellation is sent, so the next tick does not
                // send it again. If the service rejects the cancel, esperando returns to true and
                // the minute is still 2, so a later tick sends it again.
                if(Valores.cronometroMinutos==2){
                    esperando=false;
                    mandarMensajeCancelarCronometro();
                }
                // The looping waiting sound starts once; mandarSonido is cleared first.
                if(mandarSonido){
                    mandarSonido=false;
                    Vibrator vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                    vib.vibrate(1000);
                    try {
                        Valores.mp.reset();
                        if(Valores.mp.isLooping() || Valores.mp.isPlaying()) {
                            Valores.mp.stop();
                        }
                        AssetFileDescriptor afd;
                            // Looping is set in onPrepared, so this sound repeats until
                            // restablecer or the image task stops the player.
                            afd = getAssets().openFd("antorcha.mp3");
                            Valores.mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                            afd.close();
                        Valores.mp.prepare();
                        Valores.mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                if(!Valores.mp.isLooping() || !Valores.mp.isPlaying()) {
                                    if(Valores.mp == mp){
                                        Valores.mp.setLooping(true);
                                        Valores.mp.start();
                                    }
                                }
                            }
                        });
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Checked on every tick, unlike arrival and finish, which run on alternate ticks.
            if(reportarAbordaje==true){
                new TaskRevisarAbordaje(getApplicationContext()).execute();
            }
            // Resetting to 0 and then incrementing gives 0, 1, 0, 1 at the check, so this block
            // runs on ticks 1, 3, 5 and so on.
            if (contadorTareasRepetitivas % 2 == 0) {
                if (vieneOperador == true) {
                    new TaskRevisarLlegada(getApplicationContext()).execute();
                    if (mostrarMensaje == true) {
                        new TaskRecuperarMensajes().execute();
                    }
                }
                if (enRuta == true) {
                    new TaskRevisarFinalizar(getApplicationContext()).execute();
                }
                contadorTareasRepetitivas=0;
            }
            contadorTareasRepetitivas++;
            // Reposting after the work means detenerTask must remove this runnable to stop the
            // loop.
            mHandler.postDelayed(mStatusChecker, 5000);
        }
    };
    /**
     * Runs the first tick at once on the main thread; that tick posts the following ones.
     */
    private void lanzarTask(){
        if (fondoCorriendo==false){
            mStatusChecker.run();
            fondoCorriendo=true;
        }
    }

    /**
     * Removes pending ticks and sets the handler to null, so the next onResume builds a new one
     * and restarts the loop.
     */
    private final void detenerTask(){
        if (mHandler != null){
            mHandler.removeCallbacks(mStatusChecker);
            mHandler=null;
            fondoCorriendo=false;
        }
    }

    /**
     * Canonical paths resolve dot-dot segments and symbolic links, so a name such as ../x.png that
     * lands outside the folder returns false. The trailing separator stops a sibling such as
     * vehiculos2 from passing as inside vehiculos. An IOException also returns false.
     */
    private static boolean estaDentroDeCarpeta(File carpeta, File archivo) {
        try {
            String base = carpeta.getCanonicalPath() + File.separator;
            return archivo.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }
    /**
     * Detects the end of a trip by the absence of the DynamoDB record. When the load succeeds and
     * returns null, it zeroes the stored id in the variable row and asks the web service for the
     * finish details. A failed load, including a null servicio, returns 0 and does nothing.
     */
    public class TaskRevisarFinalizar extends AsyncTask<String, String, String> {
        Context context;
        AWSServicio servicioInterno;

        public TaskRevisarFinalizar(Context context) {
            this.context = context;
        }

        protected String doInBackground(String... urls) {
            String result="0";
            try {
                CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                        getApplicationContext(),
                        "us-east-1:00000000-0000-0000-0000-000000000000",
                        Regions.US_EAST_1
                );
                AmazonDynamoDBClient ddbClient = new AmazonDynamoDBClient(credentialsProvider);
                DynamoDBMapper mapper = new DynamoDBMapper(ddbClient);
                servicioInterno=mapper.load(AWSServicio.class, servicio.getIdServicio());
                if(servicioInterno==null){
                    SQLiteDatabase sqlDb = helper.getWritableDatabase();
                    ContentValues values = new ContentValues();
                    // Clears the stored id, so a restart does not try to recover this service.
                    values.put("idServicio",0);
                    sqlDb.update("variable", values, null, null);
                    sqlDb.close();
                    result="1";
                }
            } catch (Exception e) {
                e.printStackTrace();
                result="0";
            }
            return result;
        }

        protected void onPostExecute(String result) {
            // The result is either 0 or 1, so indexOf works as an equality test here.
            if(result.indexOf("1")!=-1){
                new TaskRevisarFinalizarWebService().execute("http://taxi-pasajero.example/ws_pasajero/revisar_finalizar.php?" +
                        "idS=" + Valores.idServicio +
                        "&ha=" + Seguridad.md5()
                );
            }
        }
    }
    /**
     * Queries revisar_finalizar and reads the servicio element. An exito of -1 shows the
     * error_hash toast. Otherwise the fare dialog is shown once, and dismissing it archives the
     * service through mostrarEncuesta.
     */
    private class TaskRevisarFinalizarWebService extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... urls) {

            String s = "";
            try {
                s = urlDownload(urls[0]);
            } catch (Exception e) {
                // On exception the result is a fixed numeric prefix plus the message. That is not
                // XML, so the parse in onPostExecute throws and is only logged.
                s = "2131099753\n" + e.getMessage();
            }
            return s;
        }

        @Override
        protected void onPostExecute(String result) {

            try {
                // The id is copied for the survey first, because mostrarEncuesta later sets
                // idServicio to 0.
                Valores.idServicioEncuesta=Valores.idServicio;
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document doc = db.parse(new ByteArrayInputStream(result.getBytes()));
                Element element = (Element) doc.getElementsByTagName("servicio").item(0);
                if(element.getAttribute("exito").equals("-1")) {
                    Toast.makeText(getApplicationContext(), getString(R.string.error_hash), Toast.LENGTH_SHORT).show();
                }
                else{
                    if(avisarFinalizar) {
                        if(dialogoFinalizar==null){
                            dialogoFinalizar=new Dialog(Aplicacion.this);
                            dialogoFinalizar.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialogoFinalizar.setContentView(R.layout.activity_aplicacion_finalizar);
                            dialogoFinalizar.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            TextView costo=(TextView)dialogoFinalizar.findViewById(R.id.costo);
                            Valores.costo=element.getAttribute("costo");
                            costo.setText(element.getAttribute("costo"));
                            dialogoFinalizar.setOnDismissListener(new DialogInterface.OnDismissListener(){
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    mostrarEncuesta();
                                    dialogoFinalizar=null;
                                }
                            });
                            // A fare of $ 0.00 builds the dialog but does not show it, so its
                            // dismiss listener never runs mostrarEncuesta. avisarFinalizar is
                            // still cleared, so the dialog is not offered again for this service.
                            if(!Valores.costo.equals("$ 0.00")) {
                                dialogoFinalizar.show();
                            }
                        }
                        avisarFinalizar=false;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Reads the whole body as UTF-8 and joins the lines without separators. The catch returns
         * result, which is still empty because it is assigned only after the loop ends. The
         * finally block closes the stream and disconnects in both cases.
         */
        private String urlDownload(String urlString) throws IOException {
            InputStream input = null;
            URL url = new URL(urlString);
            HttpURLConnection conector = (HttpURLConnection) url.openConnection();
            StringBuilder resultSB = new StringBuilder();
            String result="";
            try {
                // Starts the query
                conector.connect();
                input = conector.getInputStream();
                Reader reader=null;
                reader = new InputStreamReader(input, "UTF-8");
                BufferedReader br = new BufferedReader(reader);
                String line;
                while ((line = br.readLine()) != null) {
                    resultSB.append(line);
                }
                result=resultSB.toString();

            } catch (Throwable e) {
                // Un fallo de lectura devuelve una respuesta vacía
                return result;
            } finally {
                if (input != null) {
                    input.close();
                }
                conector.disconnect();
            }
            return result;
        }
    }
    /**
     * Loads the record and returns its llegada value as text, or 0 when the load fails. A value
     * containing 1 switches to the arrival phase once per service.
     */
    public class TaskRevisarLlegada extends AsyncTask<String, String, String> {
        Context context;
        AWSServicio servicioInterno;

        public TaskRevisarLlegada(Context context) {
            this.context = context;
        }

        protected String doInBackground(String... urls) {
            String result;
            try {
                CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                        getApplicationContext(),
                        "us-east-1:00000000-0000-0000-0000-000000000000",
                        Regions.US_EAST_1
                );
                AmazonDynamoDBClient ddbClient = new AmazonDynamoDBClient(credentialsProvider);
                DynamoDBMapper mapper = new DynamoDBMapper(ddbClient);
                servicioInterno=mapper.load(AWSServicio.class, servicio.getIdServicio());
                result = servicioInterno.getLlegada()+"";
            } catch (Exception e) {
                e.printStackTrace();
                result="0";
            }
            return result;
        }

        protected void onPostExecute(String result) {
            if(result.indexOf("1")!=-1){
                if(avisarLlegada) {
                    ponerEnRutaLlegada();
                    avisarLlegada=false;
                }
            }
        }
    }
    /**
     * Read-modify-write of the record with abordado set to 1. onPostExecute moves to the final
     * phase whatever the result, so the screen advances even if the save failed.
     */
    public class TaskReportarAbordaje extends AsyncTask<String, String, String> {
        Context context;
        AWSServicio servicioInterno;

        public TaskReportarAbordaje(Context context) {
            this.context = context;
        }

        protected String doInBackground(String... urls) {
            String result;
            try {
                CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                        getApplicationContext(),
                        "us-east-1:00000000-0000-0000-0000-000000000000",
                        Regions.US_EAST_1
                );
                AmazonDynamoDBClient ddbClient = new AmazonDynamoDBClient(credentialsProvider);
                DynamoDBMapper mapper = new DynamoDBMapper(ddbClient);
                servicioInterno=mapper.load(AWSServicio.class, servicio.getIdServicio());
                servicioInterno.setAbordado(1);
                mapper.save(servicioInterno);
                result="1";
            } catch (Exception e) {
                e.printStackTrace();
                result="0";
            }
            return result;
        }

        protected void onPostExecute(String result) {
            ponerEnRutaFinal();
        }
    }
    /**
     * Polls the record's abordado value. A load failure returns 2, which is different from 0 but
     * acts like it, because only 1 triggers the boarded notice. Boarding may be recorded by
     * someone other than this passenger, and this poll is how that is noticed.
     */
    public class TaskRevisarAbordaje extends AsyncTask<String, String, String> {
        Context context;
        AWSServicio servicioInterno;

        public TaskRevisarAbordaje(Context context) {
            this.context = context;
        }

        protected String doInBackground(String... urls) {
            String result;
            try {
                CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                        getApplicationContext(),
                        "us-east-1:00000000-0000-0000-0000-000000000000",
                        Regions.US_EAST_1
                );
                AmazonDynamoDBClient ddbClient = new AmazonDynamoDBClient(credentialsProvider);
                DynamoDBMapper mapper = new DynamoDBMapper(ddbClient);
                servicioInterno=mapper.load(AWSServicio.class, servicio.getIdServicio());
                result = servicioInterno.getAbordado()+"";
            } catch (Exception e) {
                e.printStackTrace();
                result="2";
            }
            return result;
        }

        /**
         * The arrival notice is dismissed and the boarded layout put into the same shared dialog;
         * without an existing dialog a new one is built. The dialog is then shown and the phase
         * becomes passenger-aboard.
         */
        protected void onPostExecute(String result) {
            if(result.equals("1")) {
                if (reportarAbordaje) {
                    if (dialogoMostrarMensaje != null) {
                        if (dialogoMostrarMensaje.isShowing()) {
                            dialogoMostrarMensaje.dismiss();
                        }
                    }
                    if (dialogoMostrarMensaje != null) {
                        if (dialogoMostrarMensaje.isShowing()) {
                            dialogoMostrarMensaje.setContentView(R.layout.activity_aplicacion_servicio_abordado);
                        }
                        else{
                            dialogoMostrarMensaje.setContentView(R.layout.activity_aplicacion_servicio_abordado);
                        }
                    }
                    else{
                        dialogoMostrarMensaje = new Dialog(Aplicacion.this);
                        dialogoMostrarMensaje.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialogoMostrarMensaje.setContentView(R.layout.activity_aplicacion_servicio_abordado);
                        dialogoMostrarMensaje.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    }

                } else {
                    dialogoMostrarMensaje = new Dialog(Aplicacion.this);
                    dialogoMostrarMensaje.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialogoMostrarMensaje.setContentView(R.layout.activity_aplicacion_servicio_abordado);
                    dialogoMostrarMensaje.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }
                dialogoMostrarMensaje.show();
                ponerEnRutaFinal();
            }
        }
    }
    /**
     * Fetches the operator's position from ubicacion_operador as a localizacion element with
     * latitude and longitude. It then chains to a Directions request, whose result leads to the
     * operator details and photos. Any parse failure shows the error_hash toast and ends the
     * chain.
     */
    public class TaskUbicacionOperador extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... urls) {

            String s = "";
            try {
                s = urlDownload(urls[0]);
            } catch (Exception e) {
                s = "2131099753\n" + e.getMessage();
            }
            return s;
        }

        @Override
        protected void onPostExecute(String result) {

            try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document doc = db.parse(new ByteArrayInputStream(result.getBytes()));
                Element element = (Element) doc.getElementsByTagName("localizacion").item(0);
                Valores.latitudOperador = Double.parseDouble(element.getAttribute("latitud"));
                Valores.longitudOperador = Double.parseDouble(element.getAttribute("longitud"));

                String url = getMapsApiDirectionsUrlOperador(); //obtener URL
                ReadTaskOperador downloadTask = new ReadTaskOperador(); //Comenzar descarga JSON con GoogleMaps API
                downloadTask.execute(url);
           } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), getString(R.string.error_hash), Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Same body reader as in TaskRevisarFinalizarWebService. A failure returns an empty
         * string, which makes the XML parse in onPostExecute throw.
         */
        private String urlDownload(String urlString) throws IOException {
            InputStream stream = null;
            URL url = new URL(urlString);
            HttpURLConnection conector = (HttpURLConnection) url.openConnection();
            StringBuilder resultSB = new StringBuilder();
            String result="";
            try {
                // Starts the query
                conector.connect();
                stream = conector.getInputStream();
                Reader reader=null;
                reader = new InputStreamReader(stream, "UTF-8");
                BufferedReader br = new BufferedReader(reader);
                String line;
                while ((line = br.readLine()) != null) {
                    resultSB.append(line);
                }
                result=resultSB.toString();

            } catch (Throwable e) {
                // Un fallo de lectura devuelve una respuesta vacía
                return result;
            } finally {
                if (stream != null) {
                    stream.close();
                }
                conector.disconnect();
            }
            return result;
        }
    }

    /**
     * Builds a Directions request from the pickup point to the operator, with both points repeated
     * as waypoints. The response then holds one leg per segment between these points, and
     * ReadTaskOperador adds them all up.
     */
    private String getMapsApiDirectionsUrlOperador() {
        String url="";
        try {
            String waypoints = "origin="+Valores.latitud+","+Valores.longitud+"&destination="+Valores.latitudOperador+","+Valores.longitudOperador+"&waypoints="+Valores.latitud+","+Valores.longitud+"|"+Valores.latitudOperador+","+Valores.longitudOperador;
            String output = "json";
            url = "https://maps.googleapis.com/maps/api/directions/" + output + "?" + waypoints + "&key=YOUR_GOOGLE_MAPS_API_KEY";
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return url;
    }
    /**
     * Downloads the Directions JSON through HttpConnection. An error leaves the data empty, which
     * makes the JSON parse fail and leaves the totals at zero.
     */
    private class ReadTaskOperador extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... url) {
            String data = "";
            try {
                HttpConnection http = new HttpConnection();
                data = http.readUrl(url[0]);
            } catch (Exception e) {
                Log.d("Background Task", e.toString());
            }
            return data;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Sums distance in metres and duration in seconds over every route and leg. Integer
            // division then gives whole units: 2500 m shows as 2 Km and 610 s as 10 min(Aprox.).
            // With no parsable JSON both show 0.
            long distanciaLocal=0;
            long tiempoLocal=0;

            try {
                JSONObject jsonObj = new JSONObject(result);
                JSONArray routes = jsonObj.getJSONArray("routes");

                for (int i = 0; i < routes.length(); i++) {
                    JSONObject route = routes.getJSONObject(i);
                    JSONArray legs = route.getJSONArray("legs");
                    for (int j = 0; j < legs.length(); j++) {
                        JSONObject leg = legs.getJSONObject(j);

                        // Agregar distancia en metros
                        JSONObject distance = leg.getJSONObject("distance");
                        distanciaLocal = distanciaLocal+distance.getInt("value");

                        JSONObject duration = leg.getJSONObject("duration");
                        tiempoLocal = tiempoLocal+duration.getInt("value");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String distanciaOperador=(distanciaLocal/1000)+" Km";
            String tiempoOperador=(tiempoLocal/60)+" min(Aprox.)";
            Valores.tiempo=distanciaOperador+"\n"+tiempoOperador;

            // The operator details request runs whether or not the route parse succeeded.
            new TaskRevisarOperadorWebService().execute("http://taxi-pasajero.example/ws_pasajero/revisar_operador.php?" +
                "idO=" + Valores.idOperador +
                "&idV=" + Valores.idVehiculo +
                "&ha=" + Seguridad.md5()
            );
        }
    }

    /**
     * Turns a map point into Valores.direccion, numero and colonia, and enables the request button
     * only when a street was found.
     */
    private class ReverseGeocodingTask extends AsyncTask<LatLng, Void, String> {
        Context mContext;
        public ReverseGeocodingTask(Context context) {
            super();
            mContext = context;
        }
        @Override
        protected String doInBackground(LatLng... params) {
            Geocoder geocoder = new Geocoder(mContext);
            double latitude = params[0].latitude;
            double longitude = params[0].longitude;
            List<Address> addresses = null;
            String addressText = "";
            try {
                // Asks for at most one address. An IOException leaves addresses null, so the
                // result is an empty string.
                addresses = geocoder.getFromLocation(latitude, longitude,1);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (addresses != null && addresses.size() > 0 ) {
                Address address = addresses.get(0);
                addressText = String.format("%s, %s, %s",
                        address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : "",
                        address.getSubLocality(),
                        address.getLocality(),
                        address.getCountryName());
            }
            return addressText;
        }
        /**
         * Splits the first comma part on spaces: the last word becomes the number and the rest the
         * street, with a trailing space. For example, A B 12, C gives street A B , number 12 and
         * neighbourhood  C with its leading space kept. Empty text gives an empty street, which
         * shows an error and disables the button.
         */
        @Override
        protected void onPostExecute(String addressText) {
            markerOptions.title(addressText);
            String[] arregloInicial=addressText.split(",");
            String[] arreglo=arregloInicial[0].split(" ");
            String direccion="";
            for(int i=0; i<arreglo.length-1; i++){
                direccion=direccion+arreglo[i]+" ";
            }
            Valores.direccion=direccion;
            Valores.numero=arreglo[arreglo.length-1];
            // Without a comma the neighbourhood keeps its previous value.
            if(arregloInicial.length >= 2){
                Valores.colonia=arregloInicial[1];
            }
            if(Valores.direccion.equals("")){
                Toast.makeText(getApplicationContext(),getString(R.string.error_hash),Toast.LENGTH_LONG).show();
                botonSolicitar.setEnabled(false);
            }
            else{
                Toast.makeText(getApplicationContext(),Valores.direccion+Valores.numero+", "+Valores.colonia,Toast.LENGTH_LONG).show();
                botonSolicitar.setEnabled(true);
            }
        }
    }
    /**
     * Marks the shown message as read by deleting its record by the key in idMensaje. Message
     * polling is paused during the delete and resumed in onPostExecute, which also clears the key
     * whatever the outcome.
     */
    public class TaskMensajeLeido extends AsyncTask<String, String, String> {
        AWSMensaje mensaje;

        protected String doInBackground(String... urls) {
            mostrarMensaje=false;
            CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                    getApplicationContext(),
                    "us-east-1:00000000-0000-0000-0000-000000000000",
                    Regions.US_EAST_1
            );
            AmazonDynamoDBClient ddbClient = new AmazonDynamoDBClient(credentialsProvider);
            DynamoDBMapper mapper = new DynamoDBMapper(ddbClient);

            try {
                mensaje = mapper.load(AWSMensaje.class, idMensaje);
                if(mensaje!=null){
                    mapper.delete(mensaje);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return "0";
            }
            return "1";
        }

        protected void onPostExecute(String result) {
            idMensaje=0;
            mostrarMensaje=true;
        }
    }
    /**
     * Queries the idServicio-direccion-index index for this service's messages with direccion 0;
     * messages sent from here use 1. Reads on an index like this one are eventually consistent,
     * hence withConsistentRead(false).
     */
    public class TaskRecuperarMensajes extends AsyncTask<String, String, String> {
        PaginatedQueryList<AWSMensaje> listado;

        protected String doInBackground(String... urls) {
            CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                    getApplicationContext(),
                    "us-east-1:00000000-0000-0000-0000-000000000000",
                    Regions.US_EAST_1
            );
            AmazonDynamoDBClient ddbClient = new AmazonDynamoDBClient(credentialsProvider);
            DynamoDBMapper mapper = new DynamoDBMapper(ddbClient);

            AWSMensaje mensaje=new AWSMensaje();
            mensaje.setIdServicio(Valores.idServicio);

            Condition rangeKeyCondition = new Condition()
                    .withComparisonOperator(ComparisonOperator.EQ.toString())
                    .withAttributeValueList(new AttributeValue().withN("0"));
            DynamoDBQueryExpression queryExpression = new DynamoDBQueryExpression()
                    .withHashKeyValues(mensaje)
                    .withIndexName("idServicio-direccion-index")
                    .withRangeKeyCondition("direccion", rangeKeyCondition)
                    .withConsistentRead(false);

            try {
                listado=mapper.query(AWSMensaje.class,queryExpression);
            } catch (Exception e) {
                e.printStackTrace();
                return "0";
            }
            return "1";
        }

        /**
         * A failed query leaves listado null. Each unread message is written into the shared
         * dialog in turn, so with several messages the last one stays on screen and idMensaje
         * holds its key.
         */
        protected void onPostExecute(String result) {
            if(listado==null){
                return;
            }
            for (AWSMensaje mensaje : listado) {
                if(mensaje.getLeido()==0){

                    idMensaje=mensaje.getIdFechahora();

                    if(dialogoMostrarMensaje!=null){

                        if(!dialogoMostrarMensaje.isShowing()) {
                            dialogoMostrarMensaje.setContentView(R.layout.activity_aplicacion_mensaje);
                            dialogoMostrarMensaje.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            TextView textoMensaje = (TextView) dialogoMostrarMensaje.findViewById(R.id.mensaje);
                            textoMensaje.setText(mensaje.getMensaje());
                            dialogoMostrarMensaje.show();
                        }
                        else{
                            dialogoMostrarMensaje.setContentView(R.layout.activity_aplicacion_mensaje);
                            dialogoMostrarMensaje.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            TextView textoMensaje = (TextView) dialogoMostrarMensaje.findViewById(R.id.mensaje);
                            textoMensaje.setText(mensaje.getMensaje());

                        }
                    }
                    else{
                        dialogoMostrarMensaje=new Dialog(Aplicacion.this);
                        dialogoMostrarMensaje.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialogoMostrarMensaje.setContentView(R.layout.activity_aplicacion_mensaje);
                        dialogoMostrarMensaje.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        TextView textoMensaje = (TextView) dialogoMostrarMensaje.findViewById(R.id.mensaje);
                        textoMensaje.setText(mensaje.getMensaje());
                        dialogoMostrarMensaje.show();
                    }

                }

            }
        }
    }
    /**
     * Saves an outgoing message keyed by its time stamp, with direccion 1 and leido 0, then shows
     * a success or error toast.
     */
    public class TaskMandarMensaje extends AsyncTask<String, String, String> {
        Context context;
        String mensaje;
        double fechahora;

        public TaskMandarMensaje(Context context,double fechahora,String mensaje) {
            this.context = context;
            this.fechahora=fechahora;
            this.mensaje=mensaje;
        }

        protected String doInBackground(String... urls) {
            String result;
            try {
                CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                        getApplicationContext(),
                        "us-east-1:00000000-0000-0000-0000-000000000000",
                        Regions.US_EAST_1
                );
                AmazonDynamoDBClient ddbClient = new AmazonDynamoDBClient(credentialsProvider);
                DynamoDBMapper mapper = new DynamoDBMapper(ddbClient);

                AWSMensaje awsMensaje=new AWSMensaje();
                awsMensaje.setIdFechahora(fechahora);
                awsMensaje.setIdServicio(Valores.idServicio);
                awsMensaje.setDireccion(1);
                awsMensaje.setLeido(0);
                awsMensaje.setMensaje(mensaje);
                mapper.save(awsMensaje);
                result="1";
            } catch (Exception e) {
                e.printStackTrace();
                result="0";
            }
            return result;
        }

        protected void onPostExecute(String result) {
            if(result.indexOf("1")!=-1){
                Toast.makeText(getApplicationContext(),getString(R.string.servicio_mensaje_enviado), Toast.LENGTH_LONG).show();
            }
            else if(result.indexOf("0")!=-1){
                Toast.makeText(getApplicationContext(),getString(R.string.servicio_mensaje_enviado_error), Toast.LENGTH_LONG).show();
            }
        }
    }
    /**
     * Recovery-path download of one photo into the private folder named carpetaContenedora. The
     * extension starts at the last dot; a name without a dot makes lastIndexOf return -1, and
     * substring then throws in the constructor.
     */
    private class TaskImagenRecuperarWebService extends AsyncTask<String, String, String> {
        String carpetaContenedora;
        String nombre;
        String extension;

        public TaskImagenRecuperarWebService(String carpetaContenedora,String nombre) {
            this.carpetaContenedora=carpetaContenedora;
            this.nombre=nombre;
            this.extension=nombre.substring(nombre.lastIndexOf("."));
        }

        @Override
        protected String doInBackground(String... urls) {

            String s = "";
            try {
                urlDownload(urls[0]);
            } catch (Exception e) {
                s = "2131099753\n" + e.getMessage();
            }
            return s;
        }

        /**
         * Nothing follows the download here; recovery shows the operator dialog itself.
         */
        @Override
        protected void onPostExecute(String result) {

        }

        private void urlDownload(String urlString) throws IOException {
            InputStream input = null;
            try {
                URL url = new URL(urlString);
                HttpURLConnection conector = (HttpURLConnection) url.openConnection();
                conector.setDoInput(true);
                conector.setRequestMethod("GET");
                conector.setReadTimeout(10000);
                conector.setConnectTimeout(15000);
                conector.connect();
                input = conector.getInputStream();
                guardarImagen(input,100);
            }
            finally {
                if (input != null) {
                    input.close();
                }
            }
        }

        /**
         * Refuses names that resolve outside the folder. The bitmap is decoded and re-encoded by
         * extension, with .gif written as PNG. Other extensions leave the opened file empty. An
         * undecodable stream gives a null bitmap, and compress then throws; the catch closes the
         * stream and deletes the file.
         */
        private boolean guardarImagen(InputStream data,int quality){
            ContextWrapper cw = new ContextWrapper(getApplicationContext());
            File carpeta = cw.getDir(carpetaContenedora, Context.MODE_PRIVATE);
            File archivo = new File(carpeta, nombre);
            if (!estaDentroDeCarpeta(carpeta, archivo)) {
                return true;
            }

            Bitmap imagen = BitmapFactory.decodeStream(data);
            FileOutputStream fos=null;
            try {
                fos = new FileOutputStream(archivo);
            }
            catch (Exception e){
                return true;
            }

            try {
                switch (extension) {
                    case ".gif":
                        imagen.compress(Bitmap.CompressFormat.PNG, quality, fos);
                        break;
                    case ".jpg":
                        imagen.compress(Bitmap.CompressFormat.JPEG, quality, fos);
                        break;
                    case ".png":
                        imagen.compress(Bitmap.CompressFormat.PNG, quality, fos);
                        break;
                }
                fos.close();
            }
            catch (Exception e){
                try { fos.close(); } catch (IOException ignorada) { }
                archivo.delete();
            }
            return true;
        }
    }
    /**
     * Live-path photo download, with the same saving rules as TaskImagenRecuperarWebService.
     * onPostExecute runs whether or not the download succeeded, so the second completion shows the
     * assigned-operator dialog even when a photo is missing.
     */
    private class TaskImagenWebService extends AsyncTask<String, String, String> {
        String carpetaContenedora;
        String nombre;
        String extension;

        public TaskImagenWebService(String carpetaContenedora,String nombre) {
            this.carpetaContenedora=carpetaContenedora;
            this.nombre=nombre;
            this.extension=nombre.substring(nombre.lastIndexOf("."));
        }

        @Override
        protected String doInBackground(String... urls) {

            String s = "";
            try {
                urlDownload(urls[0]);
            } catch (Exception e) {
                s = "2131099753\n" + e.getMessage();
            }
            return s;
        }

        /**
         * The first completion raises the count to 1. The second raises it to 2, which stops the
         * waiting sound, resets the count, shows the operator dialog and enters the
         * operator-coming phase.
         */
        @Override
        protected void onPostExecute(String result) {
            imagenesBajadas++;
            if(imagenesBajadas==2){
                try {
                    if(Valores.mp.isLooping() || Valores.mp.isPlaying()) {
                        Valores.mp.stop();
                    }
                    Valores.mp.reset();
                }
                catch (Exception e){

                }
                imagenesBajadas=0;
                mostrarDialogoOperadorAsignado();
                ponerEnRuta();
            }
        }

        private void urlDownload(String urlString) throws IOException {
            InputStream input = null;
            try {
                URL url = new URL(urlString);
                HttpURLConnection conector = (HttpURLConnection) url.openConnection();
                conector.setDoInput(true);
                conector.setRequestMethod("GET");
                conector.setReadTimeout(10000);
                conector.setConnectTimeout(15000);
                conector.connect();
                input = conector.getInputStream();
                guardarImagen(input,100);
            }
            finally {
                if (input != null) {
                    input.close();
                }
            }
        }

        private boolean guardarImagen(InputStream data,int quality){
            ContextWrapper cw = new ContextWrapper(getApplicationContext());
            File carpeta = cw.getDir(carpetaContenedora, Context.MODE_PRIVATE);
            File archivo = new File(carpeta, nombre);
            if (!estaDentroDeCarpeta(carpeta, archivo)) {
                return true;
            }

            Bitmap imagen = BitmapFactory.decodeStream(data);
            FileOutputStream fos=null;
            try {
                fos = new FileOutputStream(archivo);
            }
            catch (Exception e){
                return true;
            }

            try {
                switch (extension) {
                    case ".gif":
                        imagen.compress(Bitmap.CompressFormat.PNG, quality, fos);
                        break;
                    case ".jpg":
                        imagen.compress(Bitmap.CompressFormat.JPEG, quality, fos);
                        break;
                    case ".png":
                        imagen.compress(Bitmap.CompressFormat.PNG, quality, fos);
                        break;
                }
                fos.close();
            }
            catch (Exception e){
                try { fos.close(); } catch (IOException ignorada) { }
                archivo.delete();
            }
            return true;
        }
    }


    /**
     * Recovery variant of the operator details request. It fills the operator and vehicle fields
     * in Valores and downloads both photos, but shows no dialog and changes no phase.
     */
    private class TaskRevisarOperadorRecuperarWebService extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... urls) {

            String s = "";
            try {
                s = urlDownload(urls[0]);
            } catch (Exception e) {
                s = "2131099753\n" + e.getMessage();
            }
            return s;
        }

        @Override
        protected void onPostExecute(String result) {

            try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document doc = db.parse(new ByteArrayInputStream(result.getBytes()));
                Element element = (Element) doc.getElementsByTagName("operador").item(0);
                // A nombre of -1 means the service rejected the request and shows the error_hash
                // toast.
                if(element.getAttribute("nombre").equals("-1")) {
                    Toast.makeText(getApplicationContext(), getString(R.string.error_hash), Toast.LENGTH_SHORT).show();
                }
                else{
                    Valores.operador=element.getAttribute("nombre");
                    Valores.operadorFoto=element.getAttribute("foto");
                    Valores.operadorTelefono=element.getAttribute("telefono");

                    element = (Element) doc.getElementsByTagName("vehiculo").item(0);
                    Valores.vehiculo=element.getAttribute("vehiculo");
                    Valores.placas=element.getAttribute("placas");
                    Valores.vehiculoFoto=element.getAttribute("foto");

                    new TaskImagenRecuperarWebService("operadores",Valores.operadorFoto).execute("http://taxi-pasajero.example/control_panel_/operadores_vehiculos_img/"+Valores.operadorFoto);
                    new TaskImagenRecuperarWebService("vehiculos",Valores.vehiculoFoto).execute("http://taxi-pasajero.example/control_panel_/operadores_vehiculos_img/"+Valores.vehiculoFoto);

                    botonServicio.setText(Valores.operador);
                    botonServicio.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private String urlDownload(String urlString) throws IOException {
            InputStream input = null;
            URL url = new URL(urlString);
            HttpURLConnection conector = (HttpURLConnection) url.openConnection();
            StringBuilder resultSB = new StringBuilder();
            String result="";
            try {
                // Starts the query
                conector.connect();
                input = conector.getInputStream();
                Reader reader=null;
                reader = new InputStreamReader(input, "UTF-8");
                BufferedReader br = new BufferedReader(reader);
                String line;
                while ((line = br.readLine()) != null) {
                    resultSB.append(line);
                }
                result=resultSB.toString();

            } catch (Throwable e) {
                // Un fallo de lectura devuelve una respuesta vacía
                return result;
            } finally {
                if (input != null) {
                    input.close();
                }
                conector.disconnect();
            }
            return result;
        }
    }
    /**
     * Polled while waiting. It returns idOperador_idVehiculo, for example 7_3, or 0_0 when the
     * load fails. A vehicle id above 0 counts as assignment, stores both ids and starts the
     * operator location chain.
     */
    public class TaskRevisarOperador extends AsyncTask<String, String, String> {
        Context context;
        AWSServicio servicioInterno;

        public TaskRevisarOperador(Context context) {
            this.context = context;
        }

        protected String doInBackground(String... urls) {
            String result;
            try {
                CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                        getApplicationContext(),
                        "us-east-1:00000000-0000-0000-0000-000000000000",
                        Regions.US_EAST_1
                );
                AmazonDynamoDBClient ddbClient = new AmazonDynamoDBClient(credentialsProvider);
                DynamoDBMapper mapper = new DynamoDBMapper(ddbClient);
                servicioInterno=mapper.load(AWSServicio.class, servicio.getIdServicio());
                result = servicioInterno.getIdOperador()+"_"+servicioInterno.getIdVehiculo();
            } catch (Exception e) {
                e.printStackTrace();
                result="0_0";
            }
            return result;
        }

        protected void onPostExecute(String result) {
            if(!result.equals("0_0")){
                String arreglo[]=result.split("_");
                if(Integer.parseInt(arreglo[1])>0){
                    Valores.idOperador=Integer.parseInt(arreglo[0]);
                    Valores.idVehiculo=Integer.parseInt(arreglo[1]);
                    new TaskUbicacionOperador().execute(
                            "http://taxi-pasajero.example/ws_pasajero/ubicacion_operador.php?" +
                            "idS=" + Valores.idServicio +
                            "&ha=" + Seguridad.md5()
                    );
                }
            }
        }
    }

    /**
     * Final step of the assignment chain. It stores the operator and vehicle details, shows the
     * operator's name on the service button and starts both photo downloads. The second download
     * to finish shows the dialog.
     */
    private class TaskRevisarOperadorWebService extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... urls) {

            String s = "";
            try {
                s = urlDownload(urls[0]);
            } catch (Exception e) {
                s = "2131099753\n" + e.getMessage();
            }
            return s;
        }

        @Override
        protected void onPostExecute(String result) {

            try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document doc = db.parse(new ByteArrayInputStream(result.getBytes()));
                Element element = (Element) doc.getElementsByTagName("operador").item(0);
                if(element.getAttribute("nombre").equals("-1")) {
                    Toast.makeText(getApplicationContext(), getString(R.string.error_hash), Toast.LENGTH_SHORT).show();
                }
                else{
                    Valores.operador=element.getAttribute("nombre");
                    Valores.operadorFoto=element.getAttribute("foto");
                    Valores.operadorTelefono=element.getAttribute("telefono");

                    element = (Element) doc.getElementsByTagName("vehiculo").item(0);
                    Valores.vehiculo=element.getAttribute("vehiculo");
                    Valores.placas=element.getAttribute("placas");
                    Valores.vehiculoFoto=element.getAttribute("foto");

                    new TaskImagenWebService("operadores",Valores.operadorFoto).execute("http://taxi-pasajero.example/control_panel_/operadores_vehiculos_img/"+Valores.operadorFoto);
                    new TaskImagenWebService("vehiculos",Valores.vehiculoFoto).execute("http://taxi-pasajero.example/control_panel_/operadores_vehiculos_img/"+Valores.vehiculoFoto);

                    botonServicio.setText(Valores.operador);
                    botonServicio.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private String urlDownload(String urlString) throws IOException {
            InputStream input = null;
            URL url = new URL(urlString);
            HttpURLConnection conector = (HttpURLConnection) url.openConnection();
            StringBuilder resultSB = new StringBuilder();
            String result="";
            try {
                // Starts the query
                conector.connect();
                input = conector.getInputStream();
                Reader reader=null;
                reader = new InputStreamReader(input, "UTF-8");
                BufferedReader br = new BufferedReader(reader);
                String line;
                while ((line = br.readLine()) != null) {
                    resultSB.append(line);
                }
                result=resultSB.toString();

            } catch (Throwable e) {
                // Un fallo de lectura devuelve una respuesta vacía
                return result;
            } finally {
                if (input != null) {
                    input.close();
                }
                conector.disconnect();
            }
            return result;
        }
    }

    /**
     * Sends the cancel request and reads the reply by substring: a reply containing -1 shows
     * error_conexion, one containing 0 is a refusal that resumes waiting, and anything else
     * deletes the DynamoDB record.
     */
    private class TaskCancelarServicioWebService extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... urls) {
            String s = "";
            try {
                s = urlDownload(urls[0]);
            } catch (Exception e) {
                s = "2131099753\n" + e.getMessage();
            }
            return s;
        }

        @Override
        protected void onPostExecute(String result) {
            if(result.indexOf("-1")!=-1){
                Toast.makeText(getApplicationContext(), getString(R.string.error_conexion), Toast.LENGTH_LONG).show();
            }
            else{
                if(result.indexOf("0")!=-1){
                    Toast.makeText(getApplicationContext(),getString(R.string.servicio_nuevo_solicitar_esperando_cancelar_error), Toast.LENGTH_LONG).show();
                    // Waiting resumes after a refused cancel, so polling, the stopwatch and the
                    // sound loop carry on.
                    esperando=true;
                }
                else{
                    new TaskCancelarServicio().execute();
                }
            }
        }

        private String urlDownload(String urlString) throws IOException {
            InputStream input = null;
            URL url = new URL(urlString);
            HttpURLConnection conector = (HttpURLConnection) url.openConnection();
            StringBuilder resultSB = new StringBuilder();
            String result="";
            try {
                // Starts the query
                conector.connect();
                input = conector.getInputStream();
                Reader reader = new InputStreamReader(input, "UTF-8");
                BufferedReader br = new BufferedReader(reader);
                String line;
                while ((line = br.readLine()) != null) {
                    resultSB.append(line);
                }
                result=resultSB.toString();

            } catch (IOException e) {
                // Un fallo de conexión o lectura devuelve la marca de error, como doInBackground
                return "2131099753\n" + e.getMessage();
            } finally {
                if (input != null) {
                    input.close();
                }
                conector.disconnect();
            }
            return result;
        }
    }
    /**
     * Deletes the DynamoDB record; errors are only logged and the result is 1 in every case. It
     * then archives the service as Cancelado with cost 0, resets the request fields of Valores,
     * returns the screen to idle and confirms with a toast. Operator fields in Valores are not
     * reset here.
     */
    public class TaskCancelarServicio extends AsyncTask<String, String, String> {

        protected String doInBackground(String... urls) {
            CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                    getApplicationContext(),
                    "us-east-1:00000000-0000-0000-0000-000000000000",
                    Regions.US_EAST_1
            );
            AmazonDynamoDBClient ddbClient = new AmazonDynamoDBClient(credentialsProvider);
            DynamoDBMapper mapper = new DynamoDBMapper(ddbClient);
            try {
                mapper.delete(servicio);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "1";
        }

        protected void onPostExecute(String result) {
            DateFormat formatoFecha = new SimpleDateFormat("yyyy-MM-dd");
            DateFormat formatoHora = new SimpleDateFormat("HH:mm:ss");
            Calendar calendario = Calendar.getInstance();

            sqlDb = helper.getWritableDatabase();
            values = new ContentValues();
            values.put("idServicio",Valores.idServicio);
            values.put("idPasajero",Valores.idPasajero);
            values.put("fecha",formatoFecha.format(calendario.getTime()));
            values.put("hora",formatoHora.format(calendario.getTime()));
            values.put("costo",0);
            values.put("colonia",Valores.colonia);
            values.put("direccion",Valores.direccion);
            values.put("numero",Valores.numero);
            values.put("referencia",Valores.referencia);
            values.put("destino",Valores.destino);
            values.put("latitud",Valores.latitud);
            values.put("longitud",Valores.longitud);
            values.put("radio",Valores.radio);
            values.put("estatus","Cancelado");
            values.put("operador",Valores.operador);
            values.put("vehiculo",Valores.vehiculo);
            values.put("placas",Valores.placas);
            values.put("idTipoVehiculo",Valores.idTipoVehiculo);
            values.put("idTipoServicio",Valores.idTipoServicio);
            sqlDb.insert("servicios", null, values);
            sqlDb.close();

            servicio=null;
            Valores.idServicio=0;
            Valores.latitud=0.0;
            Valores.idTipoServicio=1;
            Valores.idTipoVehiculo=1;
            Valores.idTipoVehiculoTexto="Tipo de veh\u00edculo: Normal";
            Valores.idTipoServicioTexto="Tipo de servicio: Normal";
            Valores.longitud=0.0;
            Valores.direccion="";
            Valores.numero="";
            Valores.colonia="";
            Valores.referencia="";
            Valores.destino="";
            Valores.idServicio=0;
            Valores.cronometroSegundos=0;
            Valores.cronometroMinutos=0;

            esperando=false;
            botonSolicitar.setEnabled(true);
            restablecer();
            Toast.makeText(getApplicationContext(),getString(R.string.servicio_nuevo_solicitar_esperando_cancelar_realizado), Toast.LENGTH_LONG).show();
        }
    }

    /* ************************************ Rutinas comunes de nuevo servicio ************************************ */
    private class TaskServicioWebService extends AsyncTask<String, String, String> {

        /**
         * Sends the request URL built in solicitarServicio. A failed download leaves the body
         * empty or replaced by a non-XML error text.
         */
        @Override
        protected String doInBackground(String... urls) {

            String s = "";
            try {
                s = urlDownload(urls[0]);
            } catch (Exception e) {
                s = "2131099753\n" + e.getMessage();
            }
            return s;
        }

        /**
         * Reads idServicio from the servicio element. The values -3, -2 and -1 are refusals
         * (error_mac_bloqueada, error_pasajero_bloqueado, error_hash); each closes the request
         * dialog and disables the request button. Any other value becomes the service id and
         * creates the DynamoDB record.
         */
        @Override
        protected void onPostExecute(String result) {

            try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document doc = db.parse(new ByteArrayInputStream(result.getBytes()));
                Element element = (Element) doc.getElementsByTagName("servicio").item(0);
                switch (Integer.parseInt(element.getAttribute("idServicio"))){
                    case -3:
                        Toast.makeText(getApplicationContext(),getString(R.string.error_mac_bloqueada), Toast.LENGTH_LONG).show();
                        if(dialogoNuevoServicio!=null){
                            if(dialogoNuevoServicio.isShowing()) {
                                dialogoNuevoServicio.dismiss();
                            }
                        }
                        botonSolicitar.setEnabled(false);
                        break;
                    case -2:
                        Toast.makeText(getApplicationContext(),getString(R.string.error_pasajero_bloqueado), Toast.LENGTH_LONG).show();
                        if(dialogoNuevoServicio!=null){
                            if(dialogoNuevoServicio.isShowing()) {
                                dialogoNuevoServicio.dismiss();
                            }
                        }
                        botonSolicitar.setEnabled(false);
                        break;
                    case -1:
                        Toast.makeText(getApplicationContext(),getString(R.string.error_hash), Toast.LENGTH_LONG).show();
                        if(dialogoNuevoServicio!=null){
                            if(dialogoNuevoServicio.isShowing()) {
                                dialogoNuevoServicio.dismiss();
                            }
                        }
                        botonSolicitar.setEnabled(false);
                        break;
                    default:
                        Valores.idServicio=Integer.parseInt(element.getAttribute("idServicio"));
                        new TaskLanzarServicio().execute();
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(),getString(R.string.error_hash), Toast.LENGTH_LONG).show();
                botonSolicitar.setEnabled(false);
            }
        }

        /**
         * Same reader as the other web service tasks. The caught case returns the empty result,
         * which the XML parse rejects.
         */
        private String urlDownload(String urlString) throws IOException {
            InputStream input = null;
            URL url = new URL(urlString);
            HttpURLConnection conector = (HttpURLConnection) url.openConnection();
            StringBuilder resultSB = new StringBuilder();
            String result="";
            try {
                // Starts the query
                conector.connect();
                input = conector.getInputStream();
                Reader reader=null;
                reader = new InputStreamReader(input, "UTF-8");
                BufferedReader br = new BufferedReader(reader);
                String line;
                while ((line = br.readLine()) != null) {
                    resultSB.append(line);
                }
                result=resultSB.toString();

            } catch (Throwable e) {
                // Un fallo de lectura devuelve una respuesta vacía
                return result;
            } finally {
                if (input != null) {
                    input.close();
                }
                conector.disconnect();
            }
            return result;
        }
    }
    /**
     * Creates the initial DynamoDB record from Valores, with operator, vehicle, arrival and
     * boarding at 0 and payment type 1. It assigns the shared servicio field in the background,
     * and every later poll depends on it.
     */
    public class TaskLanzarServicio extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... urls) {
            CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                    getApplicationContext(),
                    "us-east-1:00000000-0000-0000-0000-000000000000",
                    Regions.US_EAST_1
            );
            AmazonDynamoDBClient ddbClient = new AmazonDynamoDBClient(credentialsProvider);
            DynamoDBMapper mapper = new DynamoDBMapper(ddbClient);
            servicio = new AWSServicio();
            servicio.setIdServicio(Valores.idServicio);
            servicio.setAbordado(0);
            servicio.setDireccion(Valores.direccion);
            servicio.setIdOperador(0);
            servicio.setIdTipoPago(1);
            servicio.setIdTipoServicio(Valores.idTipoServicio);
            servicio.setIdTipoVehiculo(Valores.idTipoVehiculo);
            servicio.setIdVehiculo(0);
            servicio.setLatitud(Valores.latitud);
            servicio.setLongitud(Valores.longitud);
            servicio.setLlegada(0);
            servicio.setNumero(Valores.numero);
            servicio.setRadio(Valores.radio);
            servicio.setReferencia(Valores.referencia);
            servicio.setColonia(Valores.colonia);
            servicio.setDestino(Valores.destino);
            servicio.setTelefono(Valores.telefono);

            try {
                mapper.save(servicio);
            } catch (Exception e) {
                e.printStackTrace();
                return "0";
            }

            return "1";
        }

        /**
         * The submit button is restored in both cases. The request button stays disabled on
         * success because a service is now active.
         */
        protected void onPostExecute(String result) {
            botonSolicitar.setEnabled(false);
            botonSolicitarServicio.setEnabled(true);
            botonSolicitarServicio.setText(getString(R.string.servicio_nuevo_solicitar));

            // On a failed save the service id goes back to 0 and a new request is allowed.
            if(result.indexOf("0")!=-1){
                Valores.idServicio=0;
                botonSolicitar.setEnabled(true);
                Toast.makeText(getApplicationContext(),getString(R.string.error_conexion), Toast.LENGTH_LONG).show();
                return;
            }
            // Waiting starts first; the background alarm and notification then keep polling
            // outside the activity.
            mostrarDialogoEsperando();
            lanzarProcesoBackground(true);
        }
    }
    /* ************************************ Rutinas de servicio ************************************ */
    public class TaskRecuperarServicio extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... urls) {
            String result;
            try {
                CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                        getApplicationContext(),
                        "us-east-1:00000000-0000-0000-0000-000000000000",
                        Regions.US_EAST_1
                );
                AmazonDynamoDBClient ddbClient = new AmazonDynamoDBClient(credentialsProvider);
                DynamoDBMapper mapper = new DynamoDBMapper(ddbClient);
                servicio=mapper.load(AWSServicio.class, Valores.idServicio);
                if(servicio==null){
                    result="0";
                }
                else{
                    result="1";
                }
            } catch (Exception e) {
                e.printStackTrace();
                result="0";
            }
            return result;
        }

        /**
         * Copies the record into Valores and redraws the pickup. It then rebuilds the phase: no
         * operator means waiting; an operator who has arrived and been boarded means passenger
         * aboard; arrived only means the arrival phase; otherwise operator coming. Operator
         * details and photos are fetched again for any assigned operator.
         */
        protected void onPostExecute(String result) {

            helper = new Helper(getApplicationContext());
            if(result.indexOf("1")!=-1){
                try{
                    Valores.colonia=servicio.getColonia();
                    Valores.direccion=servicio.getDireccion();
                    Valores.idTipoServicio=servicio.getIdTipoServicio();
                    Valores.idTipoVehiculo=servicio.getIdTipoVehiculo();
                    Valores.latitud=servicio.getLatitud();
                    Valores.longitud=servicio.getLongitud();
                    Valores.numero=servicio.getNumero();
                    Valores.radio=servicio.getRadio();
                    Valores.referencia=servicio.getReferencia();
                    Valores.destino=servicio.getDestino();
                    Valores.telefono=servicio.getTelefono();

                    mMap.clear();
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Valores.latitud, Valores.longitud),16.0f));
                    latLng=new LatLng(Valores.latitud, Valores.longitud);
                    markerOptions = new MarkerOptions();
                    markerOptions.position(latLng);
                    markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ubicacion_mapa));
                    marcador=mMap.addMarker(markerOptions);
                    if(servicio.getIdOperador()==0){
                        botonSolicitar.setEnabled(false);
                        mostrarDialogoEsperandoRecuperar();
                    }
                    else{
                        Valores.idOperador=servicio.getIdOperador();
                        Valores.idVehiculo=servicio.getIdVehiculo();
                        String wsIdServicioOperador = "http://taxi-pasajero.example/ws_pasajero/revisar_operador.php?" +
                                "idO=" + Valores.idOperador +
                                "&idV=" + Valores.idVehiculo +
                                "&ha=" + Seguridad.md5();
                        // Fills the operator and vehicle details in the background. The service
                        // button text is set again when that reply arrives.
                        new TaskRevisarOperadorRecuperarWebService().execute(wsIdServicioOperador);

                        if(servicio.getLlegada()==1){
                            if(servicio.getAbordado()==1){
                                vieneOperador=false;
                                reportarAbordaje=false;
                                enRuta=true;
                                ponerEnRutaFinal();
                            }
                            else{
                                vieneOperador=false;
                                reportarAbordaje=true;
                                enRuta=false;
                                ponerEnRutaLlegada();
                            }
                        }
                        else{
                            botonServicio.setText(Valores.operador);
                            botonServicio.setVisibility(View.VISIBLE);
                            // The count is reset so the photo tasks of a live assignment start
                            // from zero.
                            imagenesBajadas=0;
                            mostrarDialogoOperadorAsignado();
                            ponerEnRuta();
                        }
                    }
                }
                catch (Exception e){
                    new TaskRevisarFinalizarWebService().execute("http://taxi-pasajero.example/ws_pasajero/revisar_finalizar.php?" +
                            "idS=" + Valores.idServicio +
                            "&ha=" + Seguridad.md5()
                    );
                }
            }
            else{
                // A missing record or a failed load also asks the finish web service, which can
                // show the fare and archive the service.
                if(result.indexOf("0")!=-1){
                    new TaskRevisarFinalizarWebService().execute("http://taxi-pasajero.example/ws_pasajero/revisar_finalizar.php?" +
                            "idS=" + Valores.idServicio +
                            "&ha=" + Seguridad.md5()
                    );
                }
            }
        }
    }
}
