// Stands in for the maker's persistence framework (query API); the SQL runs on H2 through JDBC.
package com.adventnet.ds.query;

import java.util.Map;

/**
 * An UPDATE of one table: new column values for the rows that match the criteria.
 */
public interface UpdateQuery
{
	String getTableName();

	void setUpdateColumn(String columnName, Object value);

	/**
	 * Column name to new value, in the order they were set.
	 */
	Map<String, Object> getUpdateColumns();

	Criteria getCriteria();

	void setCriteria(Criteria criteria);
}
