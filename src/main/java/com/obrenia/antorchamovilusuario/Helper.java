/*
 * Defines the app's local SQLite schema of five tables and leaves the file's lifecycle to
 * Android's SQLiteOpenHelper. The first time a readable or writable database is requested and the
 * file does not exist, onCreate runs the five CREATE statements. When the stored version differs
 * from DATABASE_VERSION, onUpgrade or onDowngrade drops every table and rebuilds the empty schema,
 * so local rows do not survive a version change.
 */
package com.obrenia.antorchamovilusuario;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class Helper extends SQLiteOpenHelper {
    /**
     * Changing this number makes the framework call onUpgrade or onDowngrade on the next open,
     * which wipes and recreates all tables.
     */
    public static final int DATABASE_VERSION = 2;
    public static final String DATABASE_NAME = "antorchamovil.db";

    /**
     * Every column except _id has a default, so a row can be inserted with any subset of values.
     */
    private static final String SQL_CREATE_ENTRIES_VARIABLE = "CREATE table variable (" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "idServicio INTEGER NOT NULL DEFAULT 0," +
            "minutos INTEGER NOT NULL DEFAULT 0," +
            "segundos INTEGER NOT NULL DEFAULT 0," +
            "idOperador INTEGER NOT NULL DEFAULT 0," +
            "llegado INTEGER NOT NULL DEFAULT 0," +
            "abordado INTEGER NOT NULL DEFAULT 0," +
            "abierta INTEGER NOT NULL DEFAULT 0," +
            "fecha TEXT NOT NULL DEFAULT '' " +
            ");";

    private static final String SQL_DELETE_ENTRIES_VARIABLE =
            "DROP TABLE IF EXISTS variable;";

    /**
     * activo is the only column here that accepts null; every other value must be supplied on
     * insert.
     */
    private static final String SQL_CREATE_ENTRIES_PASAJERO = "CREATE table pasajero (" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "idPasajero INTEGER NOT NULL, " +
            "nombre TEXT NOT NULL, " +
            "apellidos TEXT NOT NULL, " +
            "email TEXT NOT NULL, " +
            "telefono TEXT NOT NULL, " +
            "activo INTEGER NULL, " +
            "fechahora TEXT NOT NULL " +
            " );";

    private static final String SQL_DELETE_ENTRIES_PASAJERO =
            "DROP TABLE IF EXISTS pasajero;";

    /**
     * fecha and hora are stored as text, but Historial groups, filters and formats rows through
     * strftime. They must therefore be in a form SQLite parses, such as 'YYYY-MM-DD' and 'HH:MM',
     * or strftime yields null for them.
     */
    private static final String SQL_CREATE_ENTRIES_SERVICIO = "CREATE table servicios (" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "idServicio INTEGER NOT NULL, " +
            "idPasajero INTEGER NOT NULL, " +
            "fecha TEXT NOT NULL, " +
            "hora TEXT NOT NULL, " +
            "costo TEXT NOT NULL, " +
            "colonia TEXT NOT NULL, " +
            "direccion TEXT NOT NULL, " +
            "numero TEXT NOT NULL, " +
            "referencia TEXT NOT NULL, " +
            "destino TEXT NOT NULL, " +
            "latitud REAL NOT NULL, " +
            "longitud REAL NOT NULL, " +
            "radio INTEGER NOT NULL, " +
            "estatus TEXT NOT NULL, " +
            "operador TEXT NOT NULL, " +
            "vehiculo TEXT NOT NULL, " +
            "placas TEXT NOT NULL, " +
            "idTipoVehiculo INTEGER NOT NULL, " +
            "idTipoServicio INTEGER NOT NULL, " +
            "idEstado INTEGER NOT NULL DEFAULT 21, " +
            "idMunicipio INTEGER NOT NULL DEFAULT 114" +
            ");";

    private static final String SQL_DELETE_ENTRIES_SERVICIO =
            "DROP TABLE IF EXISTS servicios;";

    private static final String SQL_CREATE_ENTRIES_ANUNCIO = "CREATE table anuncios (" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "idAnuncio INTEGER NOT NULL, " +
            "fecha TEXT NOT NULL, " +
            "hora TEXT NOT NULL, " +
            "titulo TEXT NOT NULL, " +
            "contenido TEXT NOT NULL, " +
            "extension TEXT NOT NULL, " +
            "leido INTEGER NOT NULL DEFAULT 0 " +
            ");";

    private static final String SQL_DELETE_ENTRIES_ANUNCIO =
            "DROP TABLE IF EXISTS anuncios;";

    private static final String SQL_CREATE_ENTRIES_MENSAJE_BASE = "CREATE table mensajebase (" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "mensajebase TEXT NOT NULL " +
            ");";

    private static final String SQL_DELETE_ENTRIES_MENSAJE_BASE =
            "DROP TABLE IF EXISTS mensajebase;";
    /**
     * The null cursor factory selects the default cursor. The database file is not opened until
     * the first getReadableDatabase or getWritableDatabase call.
     */
    public Helper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ENTRIES_VARIABLE);
        db.execSQL(SQL_CREATE_ENTRIES_PASAJERO);
        db.execSQL(SQL_CREATE_ENTRIES_SERVICIO);
        db.execSQL(SQL_CREATE_ENTRIES_ANUNCIO);
        db.execSQL(SQL_CREATE_ENTRIES_MENSAJE_BASE);
    }

    /**
     * Drops the tables in reverse creation order, then reuses onCreate, so the rebuilt schema
     * always matches the current CREATE strings whatever oldVersion was.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(SQL_DELETE_ENTRIES_MENSAJE_BASE);
        db.execSQL(SQL_DELETE_ENTRIES_ANUNCIO);
        db.execSQL(SQL_DELETE_ENTRIES_SERVICIO);
        db.execSQL(SQL_DELETE_ENTRIES_PASAJERO);
        db.execSQL(SQL_DELETE_ENTRIES_VARIABLE);
        onCreate(db);
    }

    /**
     * SQLiteOpenHelper's own onDowngrade throws. Overriding it lets an older build open a newer
     * file by rebuilding the schema the same way as an upgrade.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }
}
