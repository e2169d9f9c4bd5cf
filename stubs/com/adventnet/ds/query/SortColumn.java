// Stands in for the maker's persistence framework (query API); the SQL runs on H2 through JDBC.
package com.adventnet.ds.query;

/**
 * An ORDER BY entry.
 */
public class SortColumn
{
	private final Column column;
	private final boolean ascending;

	public SortColumn(Column column, boolean ascending)
	{
		this.column = column;
		this.ascending = ascending;
	}

	public Column getColumn()
	{
		return column;
	}

	public boolean isAscending()
	{
		return ascending;
	}
}
