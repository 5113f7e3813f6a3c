/*
 * Shows a splash layout for one second, then chooses the first screen from the local store. If a
 * passenger row is marked active, its id and details go into the shared Valores fields and
 * Aplicacion opens; otherwise Registro opens. The check runs on a Timer thread, and the activity
 * is then finished and the timer cancelled.
 */
package com.obrenia.antorchamovilusuario;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Window;

import java.util.Timer;
import java.util.TimerTask;

public class SplashScreen extends Activity {

    Helper helper;
    SQLiteDatabase sqlDb;
    Cursor rs;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_splash_screen);
        final Timer timer = new Timer();
        TimerTask task = new TimerTask() {public void run() {
                helper = new Helper(getApplicationContext());
                sqlDb = helper.getReadableDatabase();
                // Only the first active row is read, and fechahora is not loaded here.
                rs = sqlDb.rawQuery("select idPasajero, nombre, apellidos, email, telefono from pasajero where activo = 1", null);
                Intent mainIntent = new Intent().setClass(SplashScreen.this, Registro.class);
                if (rs.getCount() != 0) {
                    rs.moveToFirst();
                    Valores.idPasajero = rs.getInt(rs.getColumnIndexOrThrow("idPasajero"));
                    Valores.nombre = rs.getString(rs.getColumnIndexOrThrow("nombre"));
                    Valores.apellidos = rs.getString(rs.getColumnIndexOrThrow("apellidos"));
                    Valores.email = rs.getString(rs.getColumnIndexOrThrow("email"));
                    Valores.telefono = rs.getString(rs.getColumnIndexOrThrow("telefono"));
                    mainIntent = new Intent().setClass(SplashScreen.this, Aplicacion.class);
                }
                rs.close();
                sqlDb.close();
                // Set before either screen starts, so the next screen can tell it was opened from
                // the splash.
                Valores.vieneDeSplashScreen = true;
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(mainIntent);
                finish();
                timer.cancel();
            }
        };
        // Runs the task once, 1000 ms after onCreate.
        timer.schedule(task, 1000);
    }

}
