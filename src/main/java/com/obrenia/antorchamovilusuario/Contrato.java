package com.obrenia.antorchamovilusuario;

import android.provider.BaseColumns;

/**
 * Holds the SQLite table and column names as string constants, with one nested class per table, so
 * queries and updates can refer to them instead of typing literals. Each nested class implements
 * BaseColumns and so also inherits its _ID and _COUNT column names. Anuncios uses Contrato.Anuncio
 * for its update, but its raw select queries spell the same names as literals, so changing a value
 * here also means changing those queries.
 */
public final class Contrato {

    //Tabla pasajero
    public static abstract class Pasajero
            implements BaseColumns {
        //Tabla pasajero
        public static final String tabla = "pasajero";

        //Campos de la tabla pasajero
        public static final String idPasajero = "idPasajero";
        public static final String nombre = "nombre";
        public static final String apellidos = "apellidos";
        public static final String telefono = "telefono";
        public static final String email = "email";
        public static final String fechahora = "fechahora";
        public static final String activo = "activo";
    }

    //Tabla servicios
    public static abstract class Servicio
            implements BaseColumns {
        //Tabla servicio
        public static final String tabla = "servicios";

        //Campos de la tabla servicios
        public static final String idServicio = "idServicio";
        /**
         * Same column name as Pasajero.idPasajero.
         */
        public static final String idPasajero = "idPasajero";
        public static final String idTipoServicio = "idTipoServicio";
        public static final String idTipoVehiculo = "idTipoVehiculo";
        public static final String fecha = "fecha";
        public static final String hora = "hora";
        public static final String estatus = "estatus";
        public static final String operador = "operador";
        public static final String vehiculo = "vehiculo";
        public static final String radio = "radio";
        public static final String placas = "placas";
        public static final String numero = "numero";
        public static final String direccion = "direccion";
        public static final String colonia = "colonia";
        public static final String referencia = "referencia";
        public static final String idEstado = "idEstado";
        public static final String idMunicipio = "idMunicipio";
        public static final String latitud = "latitud";
        public static final String longitud = "longitud";
        public static final String destino = "destino";
        public static final String costo = "costo";
    }

    //Tabla variable
    public static abstract class Variable
            implements BaseColumns {

        //Tabla variable
        public static final String tabla = "variable";

        //Campos de la tabla variable
        public static final String idOperador = "idOperador";
        public static final String llegado = "llegado";
        public static final String abordado = "abordado";
        /**
         * Same column name as Servicio.idServicio.
         */
        public static final String idServicio = "idServicio";
        public static final String segundos = "segundos";
        public static final String minutos = "minutos";
        public static final String fecha = "fecha";
        public static final String abierta = "abierta";
    }

    //Tabla anuncios
    public static abstract class Anuncio
            implements BaseColumns {

        //Tabla anuncios
        public static final String tabla = "anuncios";

        //Campos de la tabla anuncios
        public static final String idAnuncio = "idAnuncio";
        /**
         * Anuncios reads this column through strftime('%m'), strftime('%Y') and
         * strftime('%d/%m/%Y'), so it has to hold a date SQLite can parse; a value SQLite cannot
         * parse yields NULL, and the row then matches no month.
         */
        public static final String fecha = "fecha";
        /**
         * Formatted with strftime('%H:%M') for display and used as the second sort key after
         * fecha.
         */
        public static final String hora = "hora";
        public static final String titulo = "titulo";
        public static final String contenido = "contenido";
        /**
         * Empty means the announcement has no image. Otherwise it is the file suffix of the image
         * stored as idAnuncio.extension in the app's private anuncios directory.
         */
        public static final String extension = "extension";
        /**
         * Set to 1 by mostrarAnuncio when an announcement is opened; the list shows "No leído"
         * only when the value reads as "0".
         */
        public static final String leido = "leido";
    }

    //Table mensajebase
    public static abstract class MensajeBase
            implements BaseColumns{

        //Tabla mensajebase
        public static final String tabla = "mensajebase";

        //Campos de la tabla mensajebase
        public static final String mensajebase = "mensajebase";
    }
}
