// Stand-in for the AWS SDK's Condition: an operator and its values, for a query's range key.
package com.amazonaws.services.dynamodbv2.model;

import java.util.Arrays;
import java.util.List;

public class Condition {
    private String comparisonOperator;
    private List<AttributeValue> attributeValueList;

    public Condition withComparisonOperator(String comparisonOperator) {
        this.comparisonOperator = comparisonOperator;
        return this;
    }

    public Condition withAttributeValueList(AttributeValue... attributeValueList) {
        this.attributeValueList = Arrays.asList(attributeValueList);
        return this;
    }

    public String getComparisonOperator() {
        return comparisonOperator;
    }

    public List<AttributeValue> getAttributeValueList() {
        return attributeValueList;
    }
}
