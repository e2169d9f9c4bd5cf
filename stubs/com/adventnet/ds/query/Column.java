// Stands in for the maker's persistence framework (query API); the SQL runs on H2 through JDBC.
package com.adventnet.ds.query;

/**
 * A column of a query: table alias (the table's name), column name, the alias it is selected as,
 * and an optional function (MAX, COUNT, DISTINCT). Column name "*" means every column of the table.
 */
public class Column
{
	private String tableAlias;
	private String columnName;
	private String columnAlias;
	private String function;

	public Column(String tableAlias, String columnName)
	{
		this(tableAlias, columnName, columnName);
	}

	private Column(String tableAlias, String columnName, String columnAlias)
	{
		this.tableAlias = tableAlias;
		this.columnName = columnName;
		this.columnAlias = columnAlias;
	}

	public static Column getColumn(String tableAlias, String columnName)
	{
		return new Column(tableAlias, columnName);
	}

	public static Column getColumn(String tableAlias, String columnName, String columnAlias)
	{
		return new Column(tableAlias, columnName, columnAlias);
	}

	/**
	 * MAX of this column, as a new Column.
	 */
	public Column maximum()
	{
		return withFunction("MAX");
	}

	/**
	 * COUNT of this column (COUNT(*) for "*"), as a new Column.
	 */
	public Column count()
	{
		return withFunction("COUNT");
	}

	/**
	 * This column selected with DISTINCT, as a new Column.
	 */
	public Column distinct()
	{
		return withFunction("DISTINCT");
	}

	private Column withFunction(String fn)
	{
		Column col = new Column(tableAlias, columnName, columnAlias);
		col.function = fn;
		return col;
	}

	public String getTableAlias()
	{
		return tableAlias;
	}

	public void setTableAlias(String tableAlias)
	{
		this.tableAlias = tableAlias;
	}

	public String getColumnName()
	{
		return columnName;
	}

	public void setColumnName(String columnName)
	{
		this.columnName = columnName;
	}

	public String getColumnAlias()
	{
		return columnAlias;
	}

	public void setColumnAlias(String columnAlias)
	{
		this.columnAlias = columnAlias;
	}

	/**
	 * "MAX", "COUNT", "DISTINCT", or null for a plain column.
	 */
	public String getFunction()
	{
		return function;
	}

	@Override
	public String toString()
	{
		String name = tableAlias + "." + columnName;
		return function == null ? name : function + "(" + name + ")";
	}
}
