// Stands in for the maker's persistence framework (query API); the SQL runs on H2 through JDBC.
package com.adventnet.ds.query;

import java.util.List;

/**
 * A SELECT built from tables, joins, columns, a criteria, sorting and grouping. The database layer
 * (RelationalAPI, DataAccess) turns it into SQL with ? parameters.
 */
public interface SelectQuery
{
	void addSelectColumn(Column column);

	List<Column> getSelectColumns();

	void addJoin(Join join);

	List<Join> getJoins();

	/**
	 * The query's tables: the base table, then each joined table in join order (an ArrayList).
	 */
	List<Table> getTableList();

	Criteria getCriteria();

	void setCriteria(Criteria criteria);

	void addSortColumn(SortColumn sortColumn);

	List<SortColumn> getSortColumns();

	void setGroupByClause(GroupByClause groupByClause);

	GroupByClause getGroupByClause();
}
