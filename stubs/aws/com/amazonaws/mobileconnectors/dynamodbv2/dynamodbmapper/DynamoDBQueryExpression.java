// Stand-in for the AWS SDK's DynamoDBQueryExpression: the hash key object, the index and the range
// key condition that DynamoDBMapper.query (stubs/aws) applies.
package com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper;

import com.amazonaws.services.dynamodbv2.model.Condition;

public class DynamoDBQueryExpression<T> {
    T hashKeyValues;
    String indexName;
    String rangeKeyAttribute;
    Condition rangeKeyCondition;

    public DynamoDBQueryExpression<T> withHashKeyValues(T hashKeyValues) {
        this.hashKeyValues = hashKeyValues;
        return this;
    }

    public DynamoDBQueryExpression<T> withIndexName(String indexName) {
        this.indexName = indexName;
        return this;
    }

    public DynamoDBQueryExpression<T> withRangeKeyCondition(String rangeKeyAttribute, Condition rangeKeyCondition) {
        this.rangeKeyAttribute = rangeKeyAttribute;
        this.rangeKeyCondition = rangeKeyCondition;
        return this;
    }

    public DynamoDBQueryExpression<T> withConsistentRead(boolean consistentRead) {
        return this;
    }
}
