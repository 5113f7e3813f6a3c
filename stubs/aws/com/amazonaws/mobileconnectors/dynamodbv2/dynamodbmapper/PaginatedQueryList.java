// Stand-in for the AWS SDK's PaginatedQueryList: all the items a query found, in one page.
package com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper;

import java.util.ArrayList;

public class PaginatedQueryList<T> extends ArrayList<T> {
}
