/*
 * Its fields group into the active passenger, the service in progress, the assigned operator and
 * vehicle, fixed text tables and Android handles for sound, alarms and notifications. Nothing is
 * saved: values last only as long as the process and start at 0, 0.0, false, empty strings or
 * null. Because every field is public, static and not final, any class can change them, and each
 * read sees whatever the last write left.
 */
package com.obrenia.antorchamovilusuario;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaPlayer;

/**
 * Estado compartido de la aplicación: campos estáticos que las actividades leen y cambian.
 */
public class Valores {
    //Pasajero activo
    public static int idPasajero = 0;
    /**
     * Text fields start as empty strings rather than null, so they can be joined or compared
     * before anything has been set.
     */
    public static String nombre = "";
    public static String apellidos = "";
    public static String email = "";
    public static String telefono = "";
    public static String fechahora = "";
    public static boolean vieneDeSplashScreen = false;

    //Servicio en curso
    public static int idServicio = 0;
    public static int idServicioEncuesta = 0;
    public static int idTipoVehiculo = 0;
    public static String idTipoVehiculoTexto = "";
    public static int idTipoServicio = 0;
    public static String idTipoServicioTexto = "";
    public static double latitud = 0.0;
    public static double longitud = 0.0;
    public static int radio = 0;
    public static String direccion = "";
    public static String numero = "";
    public static String colonia = "";
    public static String referencia = "";
    public static String destino = "";
    public static String costo = "";
    public static String tiempo = "";
    public static int cronometroMinutos = 0;
    public static int cronometroSegundos = 0;

    //Operador y vehículo asignados
    public static int idOperador = 0;
    public static String operador = "";
    public static String operadorFoto = "";
    public static String operadorTelefono = "";
    public static double latitudOperador = 0.0;
    public static double longitudOperador = 0.0;
    public static int idVehiculo = 0;
    public static String vehiculo = "";
    public static String placas = "";
    public static String vehiculoFoto = "";

    //Motivos de cancelación
    public static String[] mensajesCancelar = {
            "Ya no necesito el servicio",
            "El operador tarda demasiado",
            "Encontré otro transporte",
            "Me equivoqué de dirección"
    };
    /**
     * A separate cancel reason, kept apart from the four in mensajesCancelar.
     */
    public static String mensajeCancelarCronometro = "Sin operador disponible después de 2 minutos";

    //Meses, del 1 al 12
    public static String[] meses = {"", "Enero", "Febrero", "Marzo", "Abril", "Mayo", "Junio", "Julio",
            "Agosto", "Septiembre", "Octubre", "Noviembre", "Diciembre"};
    /**
     * Index 0 is empty so a month number 1 to 12 indexes the array directly: Calendar.MONTH 7 plus
     * 1 gives 8, which is "Ago", as MenuTest does.
     */
    public static String[] mesesCortos = {"", "Ene", "Feb", "Mar", "Abr", "May", "Jun", "Jul", "Ago",
            "Sep", "Oct", "Nov", "Dic"};

    //Sonidos, alarmas y notificaciones
    public static MediaPlayer mp = new MediaPlayer();
    /**
     * Two sets of AlarmManager, Intent and PendingIntent are kept; all of these handles stay null
     * until some code assigns them.
     */
    public static AlarmManager alarmManagerReceptor;
    public static Intent intentReceptor;
    public static PendingIntent pendingIntentReceptor;
    public static AlarmManager manager;
    public static Intent intent;
    public static PendingIntent pendingIntent;
    public static NotificationManager notificationManager;
}
