// Stands in for the maker's persistence framework (query API); the SQL runs on H2 through JDBC.
package com.adventnet.ds.query;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The open result of RelationalAPI.executeQuery. Column indexes are 1-based, in select order.
 * close() releases the result and its statement and may be called more than once; the connection
 * stays with the caller.
 */
public class DataSet
{
	private final ResultSet resultSet;
	private boolean closed;

	public DataSet(ResultSet resultSet)
	{
		this.resultSet = resultSet;
	}

	public boolean next() throws SQLException
	{
		return resultSet.next();
	}

	public int getInt(int columnIndex) throws SQLException
	{
		return resultSet.getInt(columnIndex);
	}

	public long getLong(int columnIndex) throws SQLException
	{
		return resultSet.getLong(columnIndex);
	}

	public Date getDate(int columnIndex) throws SQLException
	{
		return resultSet.getDate(columnIndex);
	}

	public void close() throws SQLException
	{
		if (closed) {
			return;
		}
		closed = true;
		Statement statement = resultSet.getStatement();
		try {
			resultSet.close();
		} finally {
			statement.close();
		}
	}
}
