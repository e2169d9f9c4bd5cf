// Stands in for the maker's persistence framework (query API); the SQL runs on H2 through JDBC.
package com.adventnet.ds.query;

/**
 * A sub-query used as a Criteria value: column IN (SELECT ...).
 */
public class DerivedColumn
{
	private final String columnName;
	private final SelectQuery subQuery;

	public DerivedColumn(String columnName, SelectQuery subQuery)
	{
		this.columnName = columnName;
		this.subQuery = subQuery;
	}

	public SelectQuery getSubQuery()
	{
		return subQuery;
	}

	@Override
	public String toString()
	{
		return "(sub-query " + columnName + " " + subQuery + ")";
	}
}
