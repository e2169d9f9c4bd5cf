// Stands in for the maker's persistence framework (a set of rows of several tables); written through RelationalAPI.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Rows of several tables, each table's rows in the order they were read or added. Criteria are
 * evaluated in memory with the same rules as in SQL.
 */
public class DataObject
{
	private final Map<String, List<Row>> rows = new LinkedHashMap<String, List<Row>>();
	private final List<Row> deletedRows = new ArrayList<Row>();

	private List<Row> list(String table)
	{
		List<Row> l = rows.get(table.toUpperCase(Locale.ROOT));
		return l == null ? new ArrayList<Row>() : l;
	}

	/**
	 * Adds a new row; a row of a table the database does not have is refused.
	 */
	public void addRow(Row row) throws DataAccessException
	{
		if (RelationalAPI.getInstance().getColumnNames(row.getTableName()).isEmpty()) {
			throw new DataAccessException(new IllegalArgumentException("no table " + row.getTableName()));
		}
		rows.computeIfAbsent(row.getTableName().toUpperCase(Locale.ROOT), t -> new ArrayList<Row>()).add(row);
	}

	/**
	 * Adds a row read from the database (used by RelationalAPI).
	 */
	public void addLoadedRow(Row row)
	{
		rows.computeIfAbsent(row.getTableName().toUpperCase(Locale.ROOT), t -> new ArrayList<Row>()).add(row);
	}

	/**
	 * Marks a changed row for writing; rows set through Row.set are written anyway.
	 */
	public void updateRow(Row row)
	{
		if (!list(row.getTableName()).contains(row)) {
			addLoadedRow(row);
		}
	}

	public boolean containsTable(String table)
	{
		return !list(table).isEmpty();
	}

	public boolean isEmpty()
	{
		for (List<Row> l : rows.values()) {
			if (!l.isEmpty()) {
				return false;
			}
		}
		return true;
	}

	public int size(String table)
	{
		return list(table).size();
	}

	public Iterator getRows(String table)
	{
		return new ArrayList<Row>(list(table)).iterator();
	}

	public Iterator getRows(String table, Criteria criteria)
	{
		List<Row> found = new ArrayList<Row>();
		Map<DerivedColumn, Object[]> subQueries = new HashMap<DerivedColumn, Object[]>();
		for (Row row : list(table)) {
			if (criteria == null || matches(row, criteria, subQueries)) {
				found.add(row);
			}
		}
		return found.iterator();
	}

	public Row getRow(String table)
	{
		return getFirstRow(table);
	}

	public Row getFirstRow(String table)
	{
		List<Row> l = list(table);
		return l.isEmpty() ? null : l.get(0);
	}

	public Row getLastRow(String table)
	{
		List<Row> l = list(table);
		return l.isEmpty() ? null : l.get(l.size() - 1);
	}

	public Row getRow(String table, Criteria criteria)
	{
		Iterator it = getRows(table, criteria);
		return it.hasNext() ? (Row) it.next() : null;
	}

	/**
	 * The first row of the table linked to the given row by a foreign key (either direction), or null.
	 */
	public Row getRow(String table, Row row)
	{
		String[][] cols = RelationalAPI.getInstance().getJoinColumns(row.getTableName(), table);
		if (cols == null) {
			return null;
		}
		for (Row candidate : list(table)) {
			boolean same = true;
			for (int i = 0; i < cols[0].length && same; i++) {
				Object a = row.get(cols[0][i]);
				same = a != null && (a == candidate.get(cols[1][i]) || compare(a, candidate.get(cols[1][i])) == 0);
			}
			if (same) {
				return candidate;
			}
		}
		return null;
	}

	public Object getFirstValue(String table, String column)
	{
		Row row = getFirstRow(table);
		return row == null ? null : row.get(column);
	}

	/**
	 * The column's values over the table's rows.
	 */
	public Iterator get(String table, String column)
	{
		List<Object> values = new ArrayList<Object>();
		for (Row row : list(table)) {
			values.add(row.get(column));
		}
		return values.iterator();
	}

	/**
	 * Removes the matching rows; they are deleted from the database when the DataObject is updated.
	 */
	public void deleteRows(String table, Criteria criteria)
	{
		for (Iterator it = getRows(table, criteria); it.hasNext();) {
			Row row = (Row) it.next();
			list(table).remove(row);
			deletedRows.add(row);
		}
	}

	/**
	 * Upper-case names of the tables holding rows (used by RelationalAPI).
	 */
	public List<String> getTableNames()
	{
		return new ArrayList<String>(rows.keySet());
	}

	public List<Row> getDeletedRows()
	{
		return deletedRows;
	}

	/**
	 * All rows are now as in the database (used by RelationalAPI after writing).
	 */
	public void stored()
	{
		deletedRows.clear();
		for (List<Row> l : rows.values()) {
			for (Row row : l) {
				row.stored();
			}
		}
	}

	/**
	 * subQueries: the values of each sub-query of the criteria, run once for all rows.
	 */
	private static boolean matches(Row row, Criteria c, Map<DerivedColumn, Object[]> subQueries)
	{
		if (c.getOperator() != null) {
			boolean left = matches(row, c.getLeftCriteria(), subQueries);
			return c.getOperator().trim().equals("AND") ? left && matches(row, c.getRightCriteria(), subQueries) : left || matches(row, c.getRightCriteria(), subQueries);
		}
		Column col = c.getColumn();
		Object value = RelationalAPI.getInstance().convert(row.getTableName(), col.getColumnName(), c.getValue());
		Object actual = row.get(col.getColumnName());
		int cmp = c.getComparator();
		if (value instanceof Row.Placeholder) {
			value = ((Row.Placeholder) value).getValue() != null ? ((Row.Placeholder) value).getValue() : value;
		}
		if (value == null && (cmp == QueryConstants.EQUAL || cmp == QueryConstants.NOT_EQUAL)) {
			return (actual == null) == (cmp == QueryConstants.EQUAL);
		}
		if (value instanceof DerivedColumn) {
			value = subQueries.computeIfAbsent((DerivedColumn) value, DataObject::subQueryValues);
		}
		if ((cmp == QueryConstants.IN || cmp == QueryConstants.NOT_IN) && value.getClass().isArray() && ((Object[]) value).length == 0) {
			return cmp == QueryConstants.NOT_IN;
		}
		if (actual == null) {
			return false;
		}
		if (!c.isCaseSensitive()) {
			actual = actual instanceof String ? ((String) actual).toLowerCase(Locale.ROOT) : actual;
			value = value instanceof String ? ((String) value).toLowerCase(Locale.ROOT) : value;
		}
		switch (cmp) {
			case QueryConstants.IN:
			case QueryConstants.NOT_IN:
				boolean in = false;
				for (Object v : value.getClass().isArray() ? (Object[]) value : new Object[] {value}) {
					Object w = !c.isCaseSensitive() && v instanceof String ? ((String) v).toLowerCase(Locale.ROOT) : v;
					in = in || (w != null && compare(actual, w) == 0);
				}
				return in == (cmp == QueryConstants.IN);
			case QueryConstants.LIKE:
			case QueryConstants.NOT_LIKE:
				String regex = ("\\Q" + value + "\\E").replace("*", "\\E.*\\Q").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
				return Pattern.compile(regex, Pattern.DOTALL).matcher(actual.toString()).matches() == (cmp == QueryConstants.LIKE);
			case QueryConstants.NOT_EQUAL:
				return compare(actual, value) != 0;
			case QueryConstants.GREATER_EQUAL:
				return compare(actual, value) >= 0;
			case QueryConstants.GREATER_THAN:
				return compare(actual, value) > 0;
			case QueryConstants.LESS_EQUAL:
				return compare(actual, value) <= 0;
			case QueryConstants.LESS_THAN:
				return compare(actual, value) < 0;
			default:
				return compare(actual, value) == 0;
		}
	}

	private static Object[] subQueryValues(DerivedColumn dc)
	{
		try (java.sql.Connection con = RelationalAPI.getInstance().getConnection(); java.sql.PreparedStatement ps = RelationalAPI.getInstance().prepare(con, dc.getSubQuery()); java.sql.ResultSet rs = ps.executeQuery()) {
			List<Object> vals = new ArrayList<Object>();
			while (rs.next()) {
				vals.add(rs.getObject(1));
			}
			return vals.toArray();
		} catch (java.sql.SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	private static int compare(Object a, Object b)
	{
		if (a instanceof Row.Placeholder || b instanceof Row.Placeholder) {
			return a == b ? 0 : 1;
		}
		if (a instanceof Number && b instanceof Number) {
			return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
		}
		if (a instanceof java.util.Date && b instanceof java.util.Date) {
			return Long.compare(((java.util.Date) a).getTime(), ((java.util.Date) b).getTime());
		}
		if (a instanceof Comparable && a.getClass() == b.getClass()) {
			return ((Comparable) a).compareTo(b);
		}
		return String.valueOf(a).compareTo(String.valueOf(b));
	}

	@Override
	public String toString()
	{
		return rows.toString();
	}

	/**
	 * A new DataObject holding the table's rows that match the criteria.
	 */
	public DataObject getDataObject(String table, Criteria criteria)
	{
		DataObject dob = new DataObject();
		for (Iterator it = getRows(table, criteria); it.hasNext();) {
			dob.addLoadedRow((Row) it.next());
		}
		return dob;
	}
}
