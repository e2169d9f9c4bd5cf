// Stands in for the maker's persistence framework (query API); the SQL runs on H2 through JDBC.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

/**
 * The GROUP BY columns of a query.
 */
public class GroupByClause
{
	private final List<Column> groupByColumns;

	public GroupByClause(List groupByColumns)
	{
		this.groupByColumns = new ArrayList<Column>(groupByColumns);
	}

	public List<Column> getGroupByColumns()
	{
		return groupByColumns;
	}
}
