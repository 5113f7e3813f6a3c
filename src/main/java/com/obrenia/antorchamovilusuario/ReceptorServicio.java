/*
 * When a broadcast arrives, reads the stored service state from the local variable table and, if
 * the app is closed while a service is in progress, loads that service record from DynamoDB in a
 * background task. onReceive calls goAsync before starting the task so the broadcast stays alive,
 * and onPostExecute ends it with finish. The fetched record is compared with the stored operator
 * and arrival values to decide whether abrirAplicacion rings, vibrates and brings the main
 * activity forward.
 */
package com.obrenia.antorchamovilusuario;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Vibrator;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;

public class ReceptorServicio extends BroadcastReceiver {
    Helper helper;
    Cursor rs;
    SQLiteDatabase sqlDb;
    AWSServicio servicio;
    /**
     * These fields hold the last read of the variable table; if it has no rows they keep their
     * prior values (0 on a new instance), so the check in onReceive skips the lookup.
     */
    int abierta = 0;
    int idServicio = 0;
    int idOperador = 0;
    int llegado = 0;
    Context contexto;
    /**
     * Set only when the task is started, which is the only path where onPostExecute reads it.
     */
    PendingResult pendiente;

    @Override
    public void onReceive(Context _context, Intent intent) {
        contexto = _context;
        helper = new Helper(_context);
        sqlDb = helper.getReadableDatabase();
        //Se consultan las variables del servicio en curso
        rs = sqlDb.rawQuery("select abierta, idServicio, idOperador, llegado from variable;",null);
        if(rs.moveToFirst()) {
            abierta = rs.getInt(rs.getColumnIndexOrThrow("abierta"));
            idServicio = rs.getInt(rs.getColumnIndexOrThrow("idServicio"));
            idOperador = rs.getInt(rs.getColumnIndexOrThrow("idOperador"));
            llegado = rs.getInt(rs.getColumnIndexOrThrow("llegado"));
        }
        rs.close();
        sqlDb.close();
        // The remote lookup runs only when the app is not open and a service id is stored.
        if(abierta == 0 && idServicio != 0) {
            // La consulta sigue después de onReceive: el sistema espera a que termine
            pendiente = goAsync();
            new TaskRecuperarServicio().execute();
        }

    }

    public void abrirAplicacion(){
        sqlDb = helper.getReadableDatabase();
        //Se consulta si la aplicación está abierta y el servicio en curso
        rs = sqlDb.rawQuery("select abierta, idServicio from variable;",null);
        if(rs.moveToFirst()) {
            abierta = rs.getInt(rs.getColumnIndexOrThrow("abierta"));
            idServicio = rs.getInt(rs.getColumnIndexOrThrow("idServicio"));
        }
        rs.close();
        sqlDb.close();
        // The same check is repeated on a fresh read, so if the app was opened meanwhile nothing
        // plays or opens.
        if(abierta == 0 && idServicio != 0) {
            // Hacemos sonar el tono por defecto de notificación
            Uri defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone toqueLlego = RingtoneManager.getRingtone(contexto, defaultSound);
            toqueLlego.play();
            //A parte de la notificación, hacemos vibrar el telefono durante 1 segundo
            Vibrator v = (Vibrator) contexto.getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(1000);
            //Posteriormente se abre la actividad principal para continuar con el servicio
            Intent dialogIntent = new Intent(contexto, Aplicacion.class);
            dialogIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // NEW_TASK is needed because the context comes from a receiver, not an activity;
            // CLEAR_TOP removes activities above an existing Aplicacion.
            dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            contexto.startActivity(dialogIntent);
        }
    }
    //Se prepara la tarea Asíncrona que recupera el servicio desde DynamoDB
    public class TaskRecuperarServicio extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... urls) {
            String resultado;
            try{
                CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(contexto,"us-east-1:IDENTITY_POOL_ID_PLACEHOLDER",Regions.US_EAST_1);
                AmazonDynamoDBClient ddbClient = new AmazonDynamoDBClient(credentialsProvider);
                DynamoDBMapper mapper = new DynamoDBMapper(ddbClient);
                // Loads by idServicio as key; null means no matching item, reported as "0".
                servicio = mapper.load(AWSServicio.class, idServicio);
                if(servicio == null)
                    resultado = "0";
                else
                    resultado = "1";
            }catch (Exception e) {
                e.printStackTrace();
                // A failure is treated like a missing record, so it also leads to abrirAplicacion.
                resultado = "0";
            }
            return resultado;
        }
        @Override
        protected void onPostExecute(String result) {
            helper = new Helper(contexto);
            // Example: stored idOperador 0 and fetched operator 7 opens the app; stored operator 7
            // with llegado 0 and fetched llegada 1 also opens it; other combinations do nothing.
            if(result.indexOf("1") != -1) {
                if(idOperador == 0) {
                    if(servicio.getIdOperador() != 0)
                        abrirAplicacion();
                }
                else if(llegado == 0 && servicio.getLlegada() == 1)
                    abrirAplicacion();
            }else if(result.indexOf("0") != -1) {
                abrirAplicacion();
            }
            pendiente.finish();
        }
    }
}
