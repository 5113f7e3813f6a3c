/*
 * Maps one record of the DynamoDB table "servicio" to a plain bean, so the AWS mobile
 * DynamoDBMapper can load it into objects and save it back. The mapper reads the annotations on
 * the getters, not on the fields, and pairs each getter with its setter to copy values. It builds
 * objects through the implicit no-argument constructor. Each attribute name matches its field
 * name, so the item keys read the same as the Java properties. Fields are primitives or Strings,
 * so any value never set stays 0, 0.0 or null.
 */
package com.obrenia.antorchamovilusuario;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable;

/**
 * The mapper takes the table name from this annotation, so renaming the class does not change
 * which table is used.
 */
@DynamoDBTable(tableName = "servicio")
public class AWSServicio {
    /**
     * The numeric ids are int rather than Integer, so an object can never hold "no value": an
     * unset id is 0.
     */
    private int idServicio;
    private int idOperador;
    private int idVehiculo;
    private int idTipoPago;
    private int idTipoServicio;
    private int idTipoVehiculo;
    /**
     * Coordinates are kept as double so the mapper stores them as DynamoDB numbers without losing
     * precision.
     */
    private double latitud;
    private double longitud;
    private int radio;
    /**
     * String attributes start as null rather than empty, unlike the matching fields in Valores.
     */
    private String direccion;
    private String numero;
    private String colonia;
    private String referencia;
    private String destino;
    private String telefono;
    private int llegada;
    private int abordado;

    /**
     * idServicio alone forms the primary key, since no range key is declared, so two objects with
     * the same idServicio address the same item.
     */
    @DynamoDBHashKey(attributeName = "idServicio")
    public int getIdServicio() {
        return idServicio;
    }
    public void setIdServicio(int idServicio) {
        this.idServicio = idServicio;
    }

    @DynamoDBAttribute(attributeName = "idOperador")
    public int getIdOperador() {
        return idOperador;
    }
    public void setIdOperador(int idOperador) {
        this.idOperador = idOperador;
    }

    @DynamoDBAttribute(attributeName = "idVehiculo")
    public int getIdVehiculo() {
        return idVehiculo;
    }
    public void setIdVehiculo(int idVehiculo) {
        this.idVehiculo = idVehiculo;
    }

    @DynamoDBAttribute(attributeName = "idTipoPago")
    public int getIdTipoPago() {
        return idTipoPago;
    }
    public void setIdTipoPago(int idTipoPago) {
        this.idTipoPago = idTipoPago;
    }

    @DynamoDBAttribute(attributeName = "idTipoServicio")
    public int getIdTipoServicio() {
        return idTipoServicio;
    }
    public void setIdTipoServicio(int idTipoServicio) {
        this.idTipoServicio = idTipoServicio;
    }

    @DynamoDBAttribute(attributeName = "idTipoVehiculo")
    public int getIdTipoVehiculo() {
        return idTipoVehiculo;
    }
    public void setIdTipoVehiculo(int idTipoVehiculo) {
        this.idTipoVehiculo = idTipoVehiculo;
    }

    @DynamoDBAttribute(attributeName = "latitud")
    public double getLatitud() {
        return latitud;
    }
    public void setLatitud(double latitud) {
        this.latitud = latitud;
    }

    @DynamoDBAttribute(attributeName = "longitud")
    public double getLongitud() {
        return longitud;
    }
    public void setLongitud(double longitud) {
        this.longitud = longitud;
    }

    @DynamoDBAttribute(attributeName = "radio")
    public int getRadio() {
        return radio;
    }
    public void setRadio(int radio) {
        this.radio = radio;
    }

    @DynamoDBAttribute(attributeName = "direccion")
    public String getDireccion() {
        return direccion;
    }
    public void setDireccion(String direccion) {
        this.direccion = direccion;
    }

    @DynamoDBAttribute(attributeName = "numero")
    public String getNumero() {
        return numero;
    }
    public void setNumero(String numero) {
        this.numero = numero;
    }

    @DynamoDBAttribute(attributeName = "colonia")
    public String getColonia() {
        return colonia;
    }
    public void setColonia(String colonia) {
        this.colonia = colonia;
    }

    @DynamoDBAttribute(attributeName = "referencia")
    public String getReferencia() {
        return referencia;
    }
    public void setReferencia(String referencia) {
        this.referencia = referencia;
    }

    @DynamoDBAttribute(attributeName = "destino")
    public String getDestino() {
        return destino;
    }
    public void setDestino(String destino) {
        this.destino = destino;
    }

    @DynamoDBAttribute(attributeName = "telefono")
    public String getTelefono() {
        return telefono;
    }
    public void setTelefono(String telefono) {
        this.telefono = telefono;
    }

    @DynamoDBAttribute(attributeName = "llegada")
    public int getLlegada() {
        return llegada;
    }
    public void setLlegada(int llegada) {
        this.llegada = llegada;
    }

    @DynamoDBAttribute(attributeName = "abordado")
    public int getAbordado() {
        return abordado;
    }
    public void setAbordado(int abordado) {
        this.abordado = abordado;
    }
}
