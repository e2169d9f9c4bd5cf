// Stands in for the maker's persistence framework (query API); the SQL runs on H2 through JDBC.
package com.adventnet.ds.query;

import java.lang.reflect.Array;
import java.util.Collection;

/**
 * A condition tree. A leaf compares a column with a value using a QueryConstants comparator; a
 * node joins two criteria with AND or OR. A Criteria never changes once built: and() and or()
 * return a new node. The same tree is turned into SQL (with ? parameters) by the database layer and
 * evaluated in memory by DataObject.
 *
 * Values: null with EQUAL / NOT_EQUAL means IS NULL / IS NOT NULL; IN / NOT_IN take an array, a
 * Collection or a DerivedColumn (a sub-query); an empty IN matches nothing and an empty NOT_IN
 * matches everything; LIKE values use * as the wildcard. Values are converted to the column's type.
 */
public class Criteria
{
	private final Column column;
	private final Object value;
	private final int comparator;
	private final boolean caseSensitive;

	private final String operator;
	private final Criteria leftCriteria;
	private final Criteria rightCriteria;

	public Criteria(Column column, Object value, int comparator)
	{
		this(column, value, comparator, true);
	}

	public Criteria(Column column, Object value, int comparator, boolean caseSensitive)
	{
		if (column == null) {
			throw new IllegalArgumentException("criteria column is null");
		}
		if (comparator < QueryConstants.EQUAL || comparator > QueryConstants.NOT_IN) {
			throw new IllegalArgumentException("unknown comparator " + comparator);
		}
		this.column = column;
		this.value = value;
		this.comparator = comparator;
		this.caseSensitive = caseSensitive;
		this.operator = null;
		this.leftCriteria = null;
		this.rightCriteria = null;
	}

	private Criteria(Criteria left, String operator, Criteria right)
	{
		this.column = null;
		this.value = null;
		this.comparator = -1;
		this.caseSensitive = true;
		this.operator = operator;
		this.leftCriteria = left;
		this.rightCriteria = right;
	}

	/**
	 * This AND other, as a new Criteria; a null other gives this.
	 */
	public Criteria and(Criteria other)
	{
		return other == null ? this : new Criteria(this, " AND ", other);
	}

	/**
	 * This OR other, as a new Criteria; a null other gives this.
	 */
	public Criteria or(Criteria other)
	{
		return other == null ? this : new Criteria(this, " OR ", other);
	}

	/**
	 * " AND " or " OR " for a node, null for a leaf.
	 */
	public String getOperator()
	{
		return operator;
	}

	public Criteria getLeftCriteria()
	{
		return leftCriteria;
	}

	public Criteria getRightCriteria()
	{
		return rightCriteria;
	}

	/**
	 * The leaf's column, null for a node.
	 */
	public Column getColumn()
	{
		return column;
	}

	/**
	 * The leaf's value as given, null for a node.
	 */
	public Object getValue()
	{
		return value;
	}

	/**
	 * The leaf's QueryConstants comparator, -1 for a node.
	 */
	public int getComparator()
	{
		return comparator;
	}

	public boolean isCaseSensitive()
	{
		return caseSensitive;
	}

	private static final String[] SYMBOLS = {"=", "!=", "LIKE", "NOT LIKE", ">=", ">", "<=", "<", "IN", "NOT IN"};

	@Override
	public String toString()
	{
		if (operator != null) {
			return "(" + leftCriteria + operator + rightCriteria + ")";
		}
		StringBuilder sb = new StringBuilder("(").append(column).append(' ');
		if (value == null && comparator == QueryConstants.EQUAL) {
			sb.append("IS NULL");
		} else if (value == null && comparator == QueryConstants.NOT_EQUAL) {
			sb.append("IS NOT NULL");
		} else {
			sb.append(SYMBOLS[comparator]).append(' ').append(describe(value));
		}
		if (!caseSensitive) {
			sb.append(" [case-insensitive]");
		}
		return sb.append(')').toString();
	}

	private static String describe(Object val)
	{
		if (val != null && val.getClass().isArray()) {
			StringBuilder sb = new StringBuilder("(");
			for (int i = 0; i < Array.getLength(val); i++) {
				sb.append(i == 0 ? "" : ", ").append(describe(Array.get(val, i)));
			}
			return sb.append(')').toString();
		}
		if (val instanceof Collection) {
			return describe(((Collection) val).toArray());
		}
		if (val instanceof String) {
			return "'" + val + "'";
		}
		return String.valueOf(val);
	}
}
