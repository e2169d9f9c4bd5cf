// Stands in for the maker's persistence framework (query API); the SQL runs on H2 through JDBC.
package com.adventnet.ds.query;

/**
 * A join of two tables on pairs of columns: baseColumns[i] of the base table equals
 * referencedColumns[i] of the referenced table.
 */
public class Join
{
	public static final int LEFT_JOIN = 1;
	public static final int INNER_JOIN = 2;

	private final String baseTableName;
	private final String referencedTableName;
	private final String[] baseTableColumns;
	private final String[] referencedTableColumns;
	private final int joinType;

	public Join(String baseTableName, String referencedTableName, String[] baseTableColumns, String[] referencedTableColumns, int joinType)
	{
		if (baseTableColumns == null || referencedTableColumns == null || baseTableColumns.length == 0
				|| baseTableColumns.length != referencedTableColumns.length) {
			throw new IllegalArgumentException("join columns of " + baseTableName + " and " + referencedTableName + " do not pair up");
		}
		if (joinType != LEFT_JOIN && joinType != INNER_JOIN) {
			throw new IllegalArgumentException("unknown join type " + joinType);
		}
		this.baseTableName = baseTableName;
		this.referencedTableName = referencedTableName;
		this.baseTableColumns = baseTableColumns.clone();
		this.referencedTableColumns = referencedTableColumns.clone();
		this.joinType = joinType;
	}

	public String getBaseTableName()
	{
		return baseTableName;
	}

	public String getReferencedTableName()
	{
		return referencedTableName;
	}

	public String[] getBaseTableColumns()
	{
		return baseTableColumns.clone();
	}

	public String[] getReferencedTableColumns()
	{
		return referencedTableColumns.clone();
	}

	public int getJoinType()
	{
		return joinType;
	}

	@Override
	public String toString()
	{
		return (joinType == LEFT_JOIN ? "LEFT JOIN " : "INNER JOIN ") + baseTableName + "-" + referencedTableName;
	}
}
