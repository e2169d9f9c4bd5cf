// Stands in for the maker's persistence framework (query API); the SQL runs on H2 through JDBC.
package com.adventnet.ds.query;

/**
 * Comparators of a Criteria.
 */
public interface QueryConstants
{
	int EQUAL = 0;
	int NOT_EQUAL = 1;
	int LIKE = 2;
	int NOT_LIKE = 3;
	int GREATER_EQUAL = 4;
	int GREATER_THAN = 5;
	int LESS_EQUAL = 6;
	int LESS_THAN = 7;
	int IN = 8;
	int NOT_IN = 9;
}
