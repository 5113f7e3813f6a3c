// Stand-in for the AWS SDK's DynamoDBMapper: it maps the annotated getters and setters of a class
// (DynamoDBTable, DynamoDBHashKey, DynamoDBAttribute, DynamoDBIndexHashKey, DynamoDBIndexRangeKey)
// to items of the in-memory tables of AmazonDynamoDBClient (stubs/aws), and saves, loads, deletes
// and queries them. Every load and query gives new objects, as the real mapper does.
package com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper;

import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.ComparisonOperator;
import com.amazonaws.services.dynamodbv2.model.Condition;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps each table in memory, keyed by its hash key alone, so it cannot hold two items that share
 * a hash key. A query looks at every item in the table, and only an equality condition on a number
 * is accepted. The real mapper, by contrast, also supports range keys and other comparisons.
 */
public class DynamoDBMapper {
    private final AmazonDynamoDBClient cliente;

    public DynamoDBMapper(AmazonDynamoDBClient cliente) {
        this.cliente = cliente;
    }

    public <T> T load(Class<T> clase, Object hashKey) {
        Map<String, Object> item = tabla(clase).get(llave(hashKey));
        return item == null ? null : objeto(clase, item);
    }

    public void save(Object objeto) {
        Map<String, Object> item = new LinkedHashMap<>();
        for (Method getter : getters(objeto.getClass())) {
            item.put(atributo(getter), invocar(getter, objeto));
        }
        // A second save with the same hash key replaces the whole item. With the real mapper, a
        // table that has a range key would keep both items.
        tabla(objeto.getClass()).put(llave(item.get(atributo(getterDe(objeto.getClass(), null)))), item);
    }

    public void delete(Object objeto) {
        tabla(objeto.getClass()).remove(llave(invocar(getterDe(objeto.getClass(), null), objeto)));
    }

    public <T> PaginatedQueryList<T> query(Class<T> clase, DynamoDBQueryExpression queryExpression) {
        Method getterHash = getterDe(clase, queryExpression.indexName);
        Object hash = llave(invocar(getterHash, queryExpression.hashKeyValues));
        PaginatedQueryList<T> resultado = new PaginatedQueryList<>();
        Map<Object, Map<String, Object>> tabla = tabla(clase);
        synchronized (tabla) {
            for (Map<String, Object> item : tabla.values()) {
                if (hash.equals(llave(item.get(atributo(getterHash))))
                        && cumple(item.get(queryExpression.rangeKeyAttribute), queryExpression.rangeKeyCondition)) {
                    resultado.add(objeto(clase, item));
                }
            }
        }
        return resultado;
    }

    private static boolean cumple(Object valor, Condition condicion) {
        if (condicion == null) {
            return true;
        }
        // Any operator other than EQ throws here, and the value is compared as a number. The real
        // mapper also accepts operators such as BETWEEN, LT and BEGINS_WITH.
        if (!ComparisonOperator.EQ.toString().equals(condicion.getComparisonOperator())) {
            throw new IllegalArgumentException("Operador no soportado: " + condicion.getComparisonOperator());
        }
        AttributeValue esperado = condicion.getAttributeValueList().get(0);
        return valor != null && llave(Double.parseDouble(esperado.getN())).equals(llave(valor));
    }

    private Map<Object, Map<String, Object>> tabla(Class<?> clase) {
        DynamoDBTable tabla = clase.getAnnotation(DynamoDBTable.class);
        if (tabla == null) {
            throw new IllegalArgumentException(clase.getName() + " no tiene @DynamoDBTable");
        }
        return cliente.tabla(tabla.tableName());
    }

    // Los números se comparan por su valor, sea cual sea su tipo
    private static Object llave(Object valor) {
        return valor instanceof Number ? (Object) ((Number) valor).doubleValue() : valor;
    }

    private static List<Method> getters(Class<?> clase) {
        List<Method> getters = new ArrayList<>();
        for (Method metodo : clase.getMethods()) {
            if (metodo.getParameterTypes().length == 0 && atributo(metodo) != null) {
                getters.add(metodo);
            }
        }
        return getters;
    }

    // El getter de la llave hash de la tabla (indice null) o de un índice global
    private static Method getterDe(Class<?> clase, String indice) {
        for (Method getter : getters(clase)) {
            DynamoDBIndexHashKey llaveIndice = getter.getAnnotation(DynamoDBIndexHashKey.class);
            if (indice == null ? getter.isAnnotationPresent(DynamoDBHashKey.class)
                    : llaveIndice != null && indice.equals(llaveIndice.globalSecondaryIndexName())) {
                return getter;
            }
        }
        throw new IllegalArgumentException(clase.getName() + " no tiene llave hash" + (indice == null ? "" : " en " + indice));
    }

    private static String atributo(Method getter) {
        if (getter.isAnnotationPresent(DynamoDBHashKey.class)) return getter.getAnnotation(DynamoDBHashKey.class).attributeName();
        if (getter.isAnnotationPresent(DynamoDBAttribute.class)) return getter.getAnnotation(DynamoDBAttribute.class).attributeName();
        if (getter.isAnnotationPresent(DynamoDBIndexHashKey.class)) return getter.getAnnotation(DynamoDBIndexHashKey.class).attributeName();
        if (getter.isAnnotationPresent(DynamoDBIndexRangeKey.class)) return getter.getAnnotation(DynamoDBIndexRangeKey.class).attributeName();
        return null;
    }

    private static <T> T objeto(Class<T> clase, Map<String, Object> item) {
        try {
            T objeto = clase.newInstance();
            for (Method getter : getters(clase)) {
                Object valor = item.get(atributo(getter));
                if (valor != null) {
                    clase.getMethod("s" + getter.getName().substring(1), getter.getReturnType()).invoke(objeto, valor);
                }
            }
            return objeto;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object invocar(Method getter, Object objeto) {
        try {
            return getter.invoke(objeto);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
