// Stand-in for the AWS SDK's AttributeValue: a number, as DynamoDB carries it, in text.
package com.amazonaws.services.dynamodbv2.model;

public class AttributeValue {
    private String n;

    public AttributeValue withN(String n) {
        this.n = n;
        return this;
    }

    public String getN() {
        return n;
    }
}
