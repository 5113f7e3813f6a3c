package com.obrenia.antorchamovilusuario;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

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

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Receptor extends BroadcastReceiver {
    //Otorgar valor al idPasajero
    String idPasajero = "";
    Helper helper;
    Cursor rs;
    ContentValues values;
    SQLiteDatabase sqlDb;
    long lastId;
    Context contexto;
    private ArrayList<String> imagenesADescargar = new ArrayList<>();
    private int conteoDeImagenesADescargar = 0;
    DateFormat formatoFechaHora = new SimpleDateFormat("yyyyMMddHHmm");
    Calendar calendario = Calendar.getInstance();
    @Override
    public void onReceive(Context _context, Intent intent) {
        contexto = _context;
        try{
            helper = new Helper(_context);
            sqlDb = helper.getReadableDatabase();
            //Se realiza consulta del idPasajero
            rs = sqlDb.rawQuery("select idPasajero from pasajero  where activo = 1;",null);
            rs.moveToFirst();
            idPasajero = rs.getString(rs.getColumnIndexOrThrow("idPasajero"));
            rs.close();
            //Se realiza consulta de la última fecha y hora de los anuncios
            rs = sqlDb.rawQuery("SELECT MAX(fecha||' '||hora) as fecha FROM anuncios;",null);
            rs.moveToFirst();
            String fechaUltima = rs.getString(rs.getColumnIndexOrThrow("fecha"))==null?"2015-01-01 00:00:00":rs.getString(rs.getColumnIndexOrThrow("fecha"));
            rs.close();
            //Actualizar fecha y hora en variables

            //Se abre la escritura de la base de datos SQLite
            sqlDb = helper.getWritableDatabase();
            //Declaración inicial del ContentValues
            values = new ContentValues();
            //Se ponen los valores que se grabarán en la variable fecha
            values.put("fecha",formatoFechaHora.format(calendario.getTime()));
            //Se actualiza el registro, al dejar el argumento Where vacío se omite el parametro y se actualiza TODOS los registros
            sqlDb.update("variable",values,null,null);
            //Se cierra la conexión a la base de datos
            sqlDb.close();

            //Se ejecuta Tarea Asíncrona para que se conecte al WebService
            new TaskWebService().execute("http://servidor.example/ws_pasajero/anuncios.php?fecha="+URLEncoder.encode(fechaUltima, "UTF-8")+"&ha="+ Seguridad.md5());
        }catch(Exception e){
            e.printStackTrace();
            if (rs != null) rs.close();
            if (sqlDb != null && sqlDb.isOpen()) sqlDb.close();
        }
    }

    // Notifica que hay anuncios nuevos y se cancela al tocarla
    @SuppressWarnings("deprecation")
    private void enviarNotificacion(){
        // Construir la notificación
        //Creamos el Intent de la Notificación
        Intent notificationIntent = new Intent(contexto, Anuncios.class);//Intent a ejecutar cuando se da clic sobre la notificación
        // Construir el objeto TaskStackBuilder
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(contexto);
        // Añadir el intent desde la ruta del intent
        stackBuilder.addParentStack(Aplicacion.class);
        // Añadir el Intent que inicia la actividad
        stackBuilder.addNextIntent(notificationIntent);
        //Obtener el PendingIntent
        PendingIntent notificationPendingIntent = stackBuilder.getPendingIntent(200,PendingIntent.FLAG_UPDATE_CURRENT);
        //Se instancia el Builder de la Notificación
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(contexto);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        mBuilder.setSmallIcon(R.drawable.icono_mensajes)
                .setLargeIcon(BitmapFactory.decodeResource(contexto.getResources(), R.drawable.icono_mensajes))
                .setColor(Color.RED)
                .setContentTitle(contexto.getString(R.string.nombre_app))
                .setContentText(contexto.getString(R.string.anuncios_titulo))
                .setContentIntent(notificationPendingIntent) //Al hacer clic sobre la notificación se ejecuta el Intent
                .setSound(defaultSoundUri); //Se indica en el Builder el uso del sonido por defecto del sistema para las notificaciones
        //Se cancela cuando se ingresa a la aplicación directamente
        mBuilder.setAutoCancel(true);
        //Para poder enviar una segunda notificación se debe indicar un id
        final int MENSAJE_ID = 300;
        NotificationManager mNotificationManager =(NotificationManager)contexto.getSystemService(Context.NOTIFICATION_SERVICE);
        // Mediante el NotificationManager lanzar la notificación pasándole el id y el objeto Notification
        mNotificationManager.notify(MENSAJE_ID, mBuilder.build());
        //A parte de la notificación, hacemos vibrar el telefono durante 1 segundo
        Vibrator v = (Vibrator) contexto.getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(1000);
    }
    private class TaskImagenWebService extends AsyncTask<String, String, String> {
        String containerFolder;
        String name;
        String extension;
        public TaskImagenWebService(String containerFolder, String name) {
            this.containerFolder = containerFolder;
            this.name = name;
            extension = name.substring(name.lastIndexOf("."));
        }
        @Override
        protected String doInBackground(String... urls) {
            String resultado;
            try {
                urlDownload(urls[0]);
                resultado = "";
            } catch (Exception e) {
                resultado = "2131099753\n"+e.getMessage();
            }
            return resultado;
        }
        @Override
        protected void onPostExecute(String result) {
            conteoDeImagenesADescargar++;
            if(conteoDeImagenesADescargar == imagenesADescargar.size())
                enviarNotificacion();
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
                // Starts the query
                conector.connect();
                input = conector.getInputStream();
                saveImage(input, 100);
            }finally {
                if (input != null)
                    input.close();
            }
        }
        private boolean saveImage(InputStream data, int quality){
            ContextWrapper cw = new ContextWrapper(contexto);
            // path to /data/data/yourapp/app_data/imageDir
            File directory = cw.getDir(containerFolder, Context.MODE_PRIVATE);
            File destFile = new File(directory, name);
            if (!estaDentroDe(directory, destFile))
                return false;
            Bitmap bitmap = BitmapFactory.decodeStream(data);
            FileOutputStream fos = null;
            try{
                try {
                    fos = new FileOutputStream(destFile);
                    switch (extension){
                        case ".gif":
                        case ".png":
                            bitmap.compress(Bitmap.CompressFormat.PNG, quality, fos);
                            break;
                        case ".jpg":
                            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
                            break;
                    }
                    fos.close();
                }catch(Exception e) {
                    return false;
                }
                return true;
            }
            finally{
                try { if (fos != null) fos.close(); } catch (IOException e) { }
            }
        }
        private boolean estaDentroDe(File directory, File file) {
            try {
                String base = directory.getCanonicalPath() + File.separator;
                return file.getCanonicalPath().startsWith(base);
            } catch (IOException e) {
                return false;
            }
        }
    }
    private class TaskWebService extends AsyncTask<String, String, String>{
        @Override
        protected String doInBackground(String... urls) {
            String resultado;
            try{
                resultado = urlDownload(urls[0]);
            }catch (Exception e) {
                resultado = "2131099753\n"+e.getMessage();
            }
            return resultado;
        }
        @Override
        protected void onPostExecute(String result){
            try{
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                // Se evita la resolución de entidades externas en la respuesta del WS
                try {
                    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (ParserConfigurationException e) {
                    // El parser de la plataforma no admite estas opciones
                }
                dbf.setExpandEntityReferences(false);
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document doc = db.parse(new ByteArrayInputStream(result.getBytes()));
                Element elemento;
                /* Primero evaluamos que el WS no haya dado algún error */
                elemento = (Element) doc.getElementsByTagName("exito").item(0);
                //Se limpia la lista de imágenes a descargar
                imagenesADescargar.clear();

                if(Integer.parseInt(elemento.getAttribute("valor")) > 0) {// Si hay registros a cargar
                    NodeList nodes = doc.getElementsByTagName("anuncio");
                    for(int i=0; i < nodes.getLength();i++) {
                        elemento = (Element) nodes.item(i);
                        //Aquí agregamos los valores a la BD SQLite
                        sqlDb = helper.getReadableDatabase();
                        rs = sqlDb.rawQuery("SELECT idAnuncio FROM anuncios WHERE idAnuncio = ?;", new String[]{elemento.getAttribute("idAnuncio")});
                        if(rs.moveToFirst()) {//Si ya hay alguna actualización con dicho idAnuncio
                            //Cerramos la consulta para poder abrir la transacción
                            rs.close();
                            sqlDb = helper.getWritableDatabase();
                            values = new ContentValues();
                            values.put("fecha", elemento.getAttribute("fecha"));
                            values.put("hora", elemento.getAttribute("hora"));
                            values.put("titulo", elemento.getAttribute("titulo"));
                            values.put("contenido", elemento.getAttribute("contenido"));
                            values.put("extension", elemento.getAttribute("extension"));
                            values.put("leido", 0);
                            String[] conditions = {elemento.getAttribute("idAnuncio")};
                            String where = "idAnuncio = ? ";
                            //Se actualiza el registro
                            lastId = sqlDb.update("anuncios", values, where, conditions);
                        }else {
                            //Cerramos la consulta para poder abrir la transacción
                            rs.close();
                            sqlDb = helper.getWritableDatabase();
                            values = new ContentValues();
                            values.put("idAnuncio", elemento.getAttribute("idAnuncio"));
                            values.put("fecha", elemento.getAttribute("fecha"));
                            values.put("hora", elemento.getAttribute("hora"));
                            values.put("titulo", elemento.getAttribute("titulo"));
                            values.put("contenido", elemento.getAttribute("contenido"));
                            values.put("extension", elemento.getAttribute("extension"));
                            values.put("leido", 0);
                            lastId = sqlDb.insert("anuncios", null, values);
                        }
                        //Se agrega a la lista de imágenes que se deben descargar
                        imagenesADescargar.add(elemento.getAttribute("idAnuncio")+"."+elemento.getAttribute("extension"));
                        //Luego se cierra la actualización/inserción
                        sqlDb.close();
                    }
                    for(String image:imagenesADescargar) {
                        new TaskImagenWebService("anuncios", image).execute("http://servidor.example/control_panel_/anuncios_img/" + image);
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        private String urlDownload(String urlString) throws IOException{
            InputStream input = null;
            URL url = new URL(urlString);
            HttpURLConnection conector = (HttpURLConnection) url.openConnection();
            BufferedReader br;
            Reader reader;
            String s;
            StringBuilder resultSB = new StringBuilder();
            String result = "";
            try {
                // Starts the query
                conector.connect();
                input = conector.getInputStream();
                reader = new InputStreamReader(input,"UTF-8");
                br = new BufferedReader(reader);
                while((s = br.readLine())!= null){
                    resultSB.append(s);
                }
                result = resultSB.toString();
            }catch(Throwable t) {
                // Ante cualquier error se devuelve la cadena vacía
            }
            if (input != null)
                input.close();
            conector.disconnect();
            return result;
        }
    }
}
