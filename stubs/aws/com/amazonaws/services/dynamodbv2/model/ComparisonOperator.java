// Stand-in for the AWS SDK's key-condition operators: the one the app builds.
package com.amazonaws.services.dynamodbv2.model;

public enum ComparisonOperator {
    EQ
}
