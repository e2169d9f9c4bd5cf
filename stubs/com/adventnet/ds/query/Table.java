// Stands in for the maker's persistence framework (query API); the SQL runs on H2 through JDBC.
package com.adventnet.ds.query;

import java.util.Locale;

/**
 * A table of a query, by name. Two tables are equal when their names are, ignoring case (H2 keeps
 * unquoted names in upper case), so a query's table list can be searched with Table.getTable(name).
 */
public class Table
{
	private final String tableName;

	public Table(String tableName)
	{
		if (tableName == null) {
			throw new IllegalArgumentException("table name is null");
		}
		this.tableName = tableName;
	}

	public static Table getTable(String tableName)
	{
		return new Table(tableName);
	}

	public String getTableName()
	{
		return tableName;
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof Table && ((Table) obj).tableName.equalsIgnoreCase(tableName);
	}

	@Override
	public int hashCode()
	{
		return tableName.toUpperCase(Locale.ROOT).hashCode();
	}

	@Override
	public String toString()
	{
		return tableName;
	}
}
