/*
 * Maps one message record to the DynamoDB table "mensaje" through the mobile DynamoDB mapper,
 * which reads the annotations on the getters to match each property with a stored attribute. The
 * numeric fechahora value is the table's partition key. idServicio and direccion are the partition
 * and sort key of the global secondary index idServicio-direccion-index, which allows messages to
 * be queried per service and narrowed by direccion.
 */
package com.obrenia.antorchamovilusuario;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBIndexHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBIndexRangeKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable;

@DynamoDBTable(tableName = "mensaje")
public class AWSMensaje {
    private double fechahora;
    private int idServicio;
    private int direccion;
    private int leido;
    private String mensaje;

    /**
     * The getter is named getIdFechahora, but the annotation fixes the stored attribute name as
     * fechahora, so renaming the method does not change the key name in the table.
     */
    @DynamoDBHashKey(attributeName = "fechahora")
    public double getIdFechahora() {
        return fechahora;
    }
    public void setIdFechahora(double fechahora) {
        this.fechahora = fechahora;
    }

    @DynamoDBIndexHashKey(attributeName = "idServicio", globalSecondaryIndexName = "idServicio-direccion-index")
    public int getIdServicio() {
        return idServicio;
    }
    public void setIdServicio(int idServicio) {
        this.idServicio = idServicio;
    }

    @DynamoDBIndexRangeKey(attributeName = "direccion", globalSecondaryIndexName = "idServicio-direccion-index")
    public int getDireccion() {
        return direccion;
    }
    public void setDireccion(int direccion) {
        this.direccion = direccion;
    }

    @DynamoDBAttribute(attributeName = "leido")
    public int getLeido() {
        return leido;
    }
    public void setLeido(int leido) {
        this.leido = leido;
    }

    @DynamoDBAttribute(attributeName = "mensaje")
    public String getMensaje() {
        return mensaje;
    }
    public void setMensaje(String mensaje) {
        this.mensaje = mensaje;
    }
}
