// Stands in for the maker's persistence framework (query API); the SQL runs on H2 through JDBC.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

/**
 * The SelectQuery of one base table.
 */
public class SelectQueryImpl implements SelectQuery
{
	private final ArrayList<Table> tables = new ArrayList<Table>();
	private final List<Column> selectColumns = new ArrayList<Column>();
	private final List<Join> joins = new ArrayList<Join>();
	private final List<SortColumn> sortColumns = new ArrayList<SortColumn>();
	private GroupByClause groupByClause;
	private Criteria criteria;

	public SelectQueryImpl(Table baseTable)
	{
		tables.add(baseTable);
	}

	public void addSelectColumn(Column column)
	{
		selectColumns.add(column);
	}

	public List<Column> getSelectColumns()
	{
		return selectColumns;
	}

	/**
	 * Adds the join; the table of the join that the query does not hold yet joins the table list.
	 */
	public void addJoin(Join join)
	{
		joins.add(join);
		Table base = Table.getTable(join.getBaseTableName());
		Table ref = Table.getTable(join.getReferencedTableName());
		if (!tables.contains(base)) {
			tables.add(base);
		}
		if (!tables.contains(ref)) {
			tables.add(ref);
		}
	}

	public List<Join> getJoins()
	{
		return joins;
	}

	public List<Table> getTableList()
	{
		return tables;
	}

	public Criteria getCriteria()
	{
		return criteria;
	}

	public void setCriteria(Criteria criteria)
	{
		this.criteria = criteria;
	}

	public void addSortColumn(SortColumn sortColumn)
	{
		sortColumns.add(sortColumn);
	}

	public List<SortColumn> getSortColumns()
	{
		return sortColumns;
	}

	public void addGroupByColumn(Column column)
	{
		List<Column> cols = new ArrayList<Column>();
		if (groupByClause != null) {
			cols.addAll(groupByClause.getGroupByColumns());
		}
		cols.add(column);
		groupByClause = new GroupByClause(cols);
	}

	public void setGroupByClause(GroupByClause groupByClause)
	{
		this.groupByClause = groupByClause;
	}

	public GroupByClause getGroupByClause()
	{
		return groupByClause;
	}

	@Override
	public String toString()
	{
		return "SELECT " + selectColumns + " FROM " + tables + " JOINS " + joins + " WHERE " + criteria
				+ (groupByClause == null ? "" : " GROUP BY " + groupByClause.getGroupByColumns());
	}
}
