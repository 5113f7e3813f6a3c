// Stand-in for the AWS SDK's DynamoDB client: the tables live in memory for the process, kept here
// as items (attribute name to value) by table name and hash key.
package com.amazonaws.services.dynamodbv2;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class AmazonDynamoDBClient {
    private static final Map<String, Map<Object, Map<String, Object>>> tablas = new HashMap<>();

    public AmazonDynamoDBClient(CognitoCachingCredentialsProvider credentialsProvider) {
    }

    public Map<Object, Map<String, Object>> tabla(String nombre) {
        synchronized (tablas) {
            Map<Object, Map<String, Object>> tabla = tablas.get(nombre);
            if (tabla == null) {
                tabla = java.util.Collections.synchronizedMap(new LinkedHashMap<Object, Map<String, Object>>());
                tablas.put(nombre, tabla);
            }
            return tabla;
        }
    }
}
