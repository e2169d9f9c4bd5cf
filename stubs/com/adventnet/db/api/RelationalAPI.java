// Stands in for the maker's persistence framework (database access); runs on H2 through JDBC.
package com.adventnet.db.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The database: H2 in memory (system property sd.db.url overrides), created from classpath schema.sql
 * and seed.sql at first use. Table metadata comes from JDBC metadata. Queries, criteria and DataObjects
 * are turned into SQL with ? parameters here.
 */
public class RelationalAPI
{
	private static RelationalAPI instance = null;

	private final String url;
	// upper-case table -> upper-case column -> java.sql.Types
	private final Map<String, Map<String, Integer>> columns = new HashMap<String, Map<String, Integer>>();
	private final Map<String, List<String>> primaryKeys = new HashMap<String, List<String>>();
	private final Map<String, String> generatedKeys = new HashMap<String, String>();
	// each: {{child table, parent table}, child columns, parent columns}
	private final List<String[][]> foreignKeys = new ArrayList<String[][]>();

	private RelationalAPI() throws SQLException
	{
		url = System.getProperty("sd.db.url", "jdbc:h2:mem:servicedesk;DB_CLOSE_DELAY=-1");
		try (Connection con = DriverManager.getConnection(url)) {
			DatabaseMetaData md = con.getMetaData();
			if (!md.getTables(null, "PUBLIC", "ACCOUNTDEFINITION", null).next()) {
				try (Statement st = con.createStatement()) {
					st.execute("RUNSCRIPT FROM 'classpath:/schema.sql'");
					st.execute("RUNSCRIPT FROM 'classpath:/seed.sql'");
				}
			}
			readMetaData(md);
		}
	}

	public static synchronized RelationalAPI getInstance()
	{
		if (instance == null) {
			try {
				instance = new RelationalAPI();
			} catch (SQLException e) {
				throw new IllegalStateException("database " + System.getProperty("sd.db.url") + " cannot be opened", e);
			}
		}
		return instance;
	}

	private void readMetaData(DatabaseMetaData md) throws SQLException
	{
		try (ResultSet rs = md.getColumns(null, "PUBLIC", null, null)) {
			while (rs.next()) {
				String table = rs.getString("TABLE_NAME");
				columns.computeIfAbsent(table, t -> new LinkedHashMap<String, Integer>()).put(rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE"));
				if ("YES".equals(rs.getString("IS_AUTOINCREMENT"))) {
					generatedKeys.put(table, rs.getString("COLUMN_NAME"));
				}
			}
		}
		for (String table : columns.keySet()) {
			List<String> pk = new ArrayList<String>();
			try (ResultSet rs = md.getPrimaryKeys(null, "PUBLIC", table)) {
				while (rs.next()) {
					pk.add(rs.getString("COLUMN_NAME"));
				}
			}
			primaryKeys.put(table, pk);
			Map<String, List<String>> fks = new LinkedHashMap<String, List<String>>();
			try (ResultSet rs = md.getImportedKeys(null, "PUBLIC", table)) {
				while (rs.next()) {
					List<String> fk = fks.computeIfAbsent(rs.getString("FK_NAME"), n -> new ArrayList<String>());
					fk.add(rs.getString("FKCOLUMN_NAME"));
					fk.add(rs.getString("PKTABLE_NAME"));
					fk.add(rs.getString("PKCOLUMN_NAME"));
				}
			}
			for (List<String> fk : fks.values()) {
				int n = fk.size() / 3;
				String[][] e = {{table, fk.get(1)}, new String[n], new String[n]};
				for (int i = 0; i < n; i++) {
					e[1][i] = fk.get(3 * i);
					e[2][i] = fk.get(3 * i + 2);
				}
				foreignKeys.add(e);
			}
		}
	}

	private static String upper(String name)
	{
		return name.toUpperCase(Locale.ROOT);
	}

	public Connection getConnection() throws SQLException
	{
		Connection tx = transaction.get();
		return tx == null ? DriverManager.getConnection(url) : (Connection) java.lang.reflect.Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class[] {Connection.class}, (proxy, method, args) -> {
			try {
				return "close".equals(method.getName()) ? null : method.invoke(tx, args);
			} catch (java.lang.reflect.InvocationTargetException e) {
				throw e.getCause();
			}
		});
	}

	/**
	 * Upper-case column names of the table, in table order.
	 */
	public List<String> getColumnNames(String table)
	{
		Map<String, Integer> cols = columns.get(upper(table));
		return cols == null ? new ArrayList<String>() : new ArrayList<String>(cols.keySet());
	}

	private List<String> getPrimaryKey(String table)
	{
		List<String> pk = primaryKeys.get(upper(table));
		return pk == null ? new ArrayList<String>() : pk;
	}

	/**
	 * The table's generated (auto-increment) key column, or null.
	 */
	public String getGeneratedKey(String table)
	{
		return generatedKeys.get(upper(table));
	}

	/**
	 * The columns of a foreign key between the two tables (either direction):
	 * {columns of table1, columns of table2}, or null when none links them.
	 */
	public String[][] getJoinColumns(String table1, String table2)
	{
		for (String[][] fk : foreignKeys) {
			if (fk[0][0].equalsIgnoreCase(table1) && fk[0][1].equalsIgnoreCase(table2)) {
				return new String[][] {fk[1], fk[2]};
			}
			if (fk[0][1].equalsIgnoreCase(table1) && fk[0][0].equalsIgnoreCase(table2)) {
				return new String[][] {fk[2], fk[1]};
			}
		}
		return null;
	}

	/**
	 * True when child has a foreign key to parent (directly or through other tables); upper-case names.
	 */
	private boolean isChildOf(String child, String parent, int depth)
	{
		for (String[][] fk : foreignKeys) {
			if (fk[0][0].equals(child) && !fk[0][1].equals(child) && depth < 20 && (fk[0][1].equals(parent) || isChildOf(fk[0][1], parent, depth + 1))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The value converted to the column's type; arrays and collections element by element. Values of
	 * unknown columns and placeholders are returned as they are.
	 */
	public Object convert(String table, String column, Object value)
	{
		Map<String, Integer> cols = columns.get(upper(table));
		Integer type = cols == null ? null : cols.get(upper(column));
		if (type == null || value == null || value instanceof DerivedColumn || value instanceof Row.Placeholder) {
			return value;
		}
		if (value instanceof Collection) {
			value = ((Collection) value).toArray();
		}
		if (value.getClass().isArray()) {
			Object[] out = new Object[Array.getLength(value)];
			for (int i = 0; i < out.length; i++) {
				out[i] = convert(table, column, Array.get(value, i));
			}
			return out;
		}
		String s = value.toString().trim();
		switch (type) {
			case Types.BIGINT:
				return value instanceof Long ? value : value instanceof Number ? Long.valueOf(((Number) value).longValue()) : Long.valueOf(s);
			case Types.INTEGER:
			case Types.SMALLINT:
			case Types.TINYINT:
				return value instanceof Integer ? value : value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : Integer.valueOf(s);
			case Types.BOOLEAN:
			case Types.BIT:
				return value instanceof Boolean ? value : value instanceof Number ? Boolean.valueOf(((Number) value).intValue() != 0) : Boolean.valueOf(s);
			case Types.DOUBLE:
			case Types.FLOAT:
			case Types.REAL:
				return value instanceof Number ? Double.valueOf(((Number) value).doubleValue()) : Double.valueOf(s);
			case Types.DECIMAL:
			case Types.NUMERIC:
				return value instanceof BigDecimal ? value : new BigDecimal(s);
			case Types.DATE:
				return value instanceof java.util.Date ? new java.sql.Date(((java.util.Date) value).getTime()) : java.sql.Date.valueOf(s);
			case Types.VARCHAR:
			case Types.CHAR:
			case Types.CLOB:
			case Types.LONGVARCHAR:
				return value instanceof String ? value : s;
			default:
				return value;
		}
	}

	/**
	 * The query as SQL text with the values written in as literals.
	 */
	public String getSelectSQL(SelectQuery query)
	{
		List<Object> params = new ArrayList<Object>();
		String sql = selectSQL(query, getSelectColumns(query), params);
		StringBuilder sb = new StringBuilder();
		int p = 0;
		for (int i = 0; i < sql.length(); i++) {
			char c = sql.charAt(i);
			if (c == '?') {
				Object v = params.get(p++);
				sb.append(v instanceof Number || v instanceof Boolean ? v.toString() : "'" + String.valueOf(v).replace("'", "''") + "'");
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public Object getModifiedQuery(SelectQuery query)
	{
		return query;
	}

	public DataSet executeQuery(SelectQuery query, Connection con) throws SQLException
	{
		return new DataSet(prepare(con, query).executeQuery());
	}

	public PreparedStatement prepare(Connection con, SelectQuery query) throws SQLException
	{
		List<Object> params = new ArrayList<Object>();
		return bind(con.prepareStatement(selectSQL(query, getSelectColumns(query), params)), params);
	}

	private static PreparedStatement bind(PreparedStatement ps, List<Object> params) throws SQLException
	{
		for (int i = 0; i < params.size(); i++) {
			ps.setObject(i + 1, params.get(i));
		}
		return ps;
	}

	/**
	 * Expands column "*" of a table into its columns.
	 */
	public List<Column> getSelectColumns(SelectQuery query)
	{
		List<Column> cols = new ArrayList<Column>();
		for (Column col : query.getSelectColumns()) {
			if ("*".equals(col.getColumnName()) && col.getFunction() == null) {
				for (String name : getColumnNames(col.getTableAlias())) {
					cols.add(Column.getColumn(col.getTableAlias(), name));
				}
			} else {
				cols.add(col);
			}
		}
		return cols;
	}

	private String selectSQL(SelectQuery query, List<Column> cols, List<Object> params)
	{
		StringBuilder sb = new StringBuilder("SELECT ");
		if (cols.isEmpty()) {
			sb.append('*');
		}
		for (int i = 0; i < cols.size(); i++) {
			Column col = cols.get(i);
			sb.append(i == 0 ? "" : ", ").append(columnSQL(col));
			if (col.getFunction() != null && !"DISTINCT".equals(col.getFunction())) {
				sb.append(" AS \"").append(col.getColumnAlias()).append('"');
			}
		}
		List<Table> tables = query.getTableList();
		sb.append(" FROM ").append(tables.get(0).getTableName());
		List<String> joined = new ArrayList<String>();
		joined.add(upper(tables.get(0).getTableName()));
		for (Join join : query.getJoins()) {
			String base = join.getBaseTableName();
			String ref = join.getReferencedTableName();
			String added = joined.contains(upper(ref)) && !joined.contains(upper(base)) ? base : ref;
			joined.add(upper(added));
			sb.append(join.getJoinType() == Join.LEFT_JOIN ? " LEFT JOIN " : " INNER JOIN ").append(added).append(" ON ");
			String[] bc = join.getBaseTableColumns();
			String[] rc = join.getReferencedTableColumns();
			for (int i = 0; i < bc.length; i++) {
				sb.append(i == 0 ? "" : " AND ").append(base).append('.').append(bc[i]).append(" = ").append(ref).append('.').append(rc[i]);
			}
		}
		if (query.getCriteria() != null) {
			sb.append(" WHERE ").append(criteriaSQL(query.getCriteria(), params));
		}
		if (query.getGroupByClause() != null) {
			sb.append(" GROUP BY ");
			List<Column> group = query.getGroupByClause().getGroupByColumns();
			for (int i = 0; i < group.size(); i++) {
				sb.append(i == 0 ? "" : ", ").append(columnSQL(group.get(i)));
			}
		}
		for (int i = 0; i < query.getSortColumns().size(); i++) {
			SortColumn sort = query.getSortColumns().get(i);
			sb.append(i == 0 ? " ORDER BY " : ", ").append(columnSQL(sort.getColumn())).append(sort.isAscending() ? " ASC" : " DESC");
		}
		return sb.toString();
	}

	private static String columnSQL(Column col)
	{
		String name = "*".equals(col.getColumnName()) ? "*" : col.getTableAlias() + "." + col.getColumnName();
		return col.getFunction() == null ? name : "DISTINCT".equals(col.getFunction()) ? "DISTINCT " + name : col.getFunction() + "(" + name + ")";
	}

	/**
	 * The criteria as an SQL condition; values are appended to params.
	 */
	private String criteriaSQL(Criteria c, List<Object> params)
	{
		if (c.getOperator() != null) {
			return "(" + criteriaSQL(c.getLeftCriteria(), params) + c.getOperator() + criteriaSQL(c.getRightCriteria(), params) + ")";
		}
		Column col = c.getColumn();
		String name = columnSQL(col);
		Object value = convert(col.getTableAlias(), col.getColumnName(), c.getValue());
		int cmp = c.getComparator();
		if (value instanceof Row.Placeholder) {
			value = ((Row.Placeholder) value).getValue();
		}
		if (value == null && cmp == QueryConstants.EQUAL) {
			return name + " IS NULL";
		}
		if (value == null && cmp == QueryConstants.NOT_EQUAL) {
			return name + " IS NOT NULL";
		}
		if (!c.isCaseSensitive() && (value instanceof String || value instanceof Object[] && Arrays.stream((Object[]) value).anyMatch(String.class::isInstance))) {
			name = "LOWER(" + name + ")";
			value = value instanceof String ? ((String) value).toLowerCase(Locale.ROOT) : value;
		}
		if (cmp == QueryConstants.IN || cmp == QueryConstants.NOT_IN) {
			String not = cmp == QueryConstants.NOT_IN ? " NOT" : "";
			if (value instanceof DerivedColumn) {
				SelectQuery sub = ((DerivedColumn) value).getSubQuery();
				return name + not + " IN (" + selectSQL(sub, getSelectColumns(sub), params) + ")";
			}
			Object[] values = value.getClass().isArray() ? (Object[]) value : new Object[] {value};
			if (values.length == 0) {
				return cmp == QueryConstants.IN ? "1 = 0" : "1 = 1";
			}
			StringBuilder sb = new StringBuilder(name).append(not).append(" IN (");
			for (int i = 0; i < values.length; i++) {
				sb.append(i == 0 ? "?" : ", ?");
				params.add(!c.isCaseSensitive() && values[i] instanceof String ? ((String) values[i]).toLowerCase(Locale.ROOT) : values[i]);
			}
			return sb.append(')').toString();
		}
		if (cmp == QueryConstants.LIKE || cmp == QueryConstants.NOT_LIKE) {
			params.add(String.valueOf(value).replace('*', '%'));
			return name + (cmp == QueryConstants.LIKE ? " LIKE ?" : " NOT LIKE ?");
		}
		params.add(value);
		return name + new String[] {" = ?", " <> ?", "", "", " >= ?", " > ?", " <= ?", " < ?"}[cmp];
	}

	/**
	 * The rows the query selects, one Row per table and key, in the query's order.
	 */
	public DataObject get(SelectQuery query) throws DataAccessException
	{
		DataObject dob = new DataObject();
		List<Column> cols = getSelectColumns(query);
		if (cols.isEmpty()) {
			for (Table table : query.getTableList()) {
				for (String name : getColumnNames(table.getTableName())) {
					cols.add(Column.getColumn(table.getTableName(), name));
				}
			}
		}
		List<Object> params = new ArrayList<Object>();
		try (Connection con = getConnection(); PreparedStatement ps = bind(con.prepareStatement(selectSQL(query, cols, params)), params); ResultSet rs = ps.executeQuery()) {
			Map<String, Row> seen = new HashMap<String, Row>();
			while (rs.next()) {
				Map<String, Row> rows = new LinkedHashMap<String, Row>();
				for (int i = 0; i < cols.size(); i++) {
					Column col = cols.get(i);
					String table = col.getTableAlias();
					Row row = rows.computeIfAbsent(upper(table), t -> Row.loaded(table));
					row.putLoaded(col.getColumnAlias(), rs.getObject(i + 1));
				}
				for (Row row : rows.values()) {
					if (row.isAllNull()) {
						continue;
					}
					String key = upper(row.getTableName()) + row.getKeyValues(getPrimaryKey(row.getTableName()));
					if (seen.put(key, row) == null) {
						dob.addLoadedRow(row);
					}
				}
			}
		} catch (SQLException e) {
			throw new DataAccessException(e);
		}
		return dob;
	}

	/**
	 * Inserts the new rows (parents before children), then writes changed rows and deletes removed ones.
	 * Generated keys replace the rows' placeholders.
	 */
	public void write(DataObject dob) throws DataAccessException
	{
		try (Connection con = getConnection()) {
			List<String> rest = new ArrayList<String>(dob.getTableNames());
			List<String> tables = new ArrayList<String>();
			while (!rest.isEmpty()) {
				String next = rest.get(0);
				for (String t : rest) {
					boolean free = true;
					for (String other : rest) {
						free = free && (other.equals(t) || !isChildOf(t, other, 0));
					}
					if (free) {
						next = t;
						break;
					}
				}
				rest.remove(next);
				tables.add(next);
			}
			for (Row row : dob.getDeletedRows()) {
				if (!row.isNew()) {
					List<Object> params = new ArrayList<Object>();
					String where = keyWhere(row, params);
					exec(con, "DELETE FROM " + row.getTableName() + " WHERE " + where, params);
				}
			}
			for (String table : tables) {
				for (java.util.Iterator it = dob.getRows(table); it.hasNext();) {
					Row row = (Row) it.next();
					if (row.isNew()) {
						insert(con, row);
					} else if (row.isChanged()) {
						updateRow(con, row);
					}
				}
			}
			dob.stored();
		} catch (SQLException e) {
			throw new DataAccessException(e);
		}
	}

	private void insert(Connection con, Row row) throws SQLException
	{
		String table = row.getTableName();
		String gen = getGeneratedKey(table);
		StringBuilder names = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		List<Object> params = new ArrayList<Object>();
		for (String col : row.getColumns()) {
			Object v = row.getValue(col);
			if (v instanceof Row.Placeholder) {
				if (((Row.Placeholder) v).getValue() == null) {
					continue;
				}
				v = ((Row.Placeholder) v).getValue();
			}
			names.append(names.length() == 0 ? "" : ", ").append(col);
			marks.append(marks.length() == 0 ? "?" : ", ?");
			params.add(v);
		}
		String sql = "INSERT INTO " + table + " (" + names + ") VALUES (" + marks + ")";
		try (PreparedStatement ps = gen == null ? con.prepareStatement(sql) : con.prepareStatement(sql, new String[] {gen})) {
			bind(ps, params).executeUpdate();
			if (gen != null && row.getValue(gen) instanceof Row.Placeholder) {
				try (ResultSet rs = ps.getGeneratedKeys()) {
					if (rs.next()) {
						((Row.Placeholder) row.getValue(gen)).setValue(convert(table, gen, rs.getObject(1)));
					}
				}
			}
		}
	}

	private void updateRow(Connection con, Row row) throws SQLException
	{
		StringBuilder sets = new StringBuilder();
		List<Object> params = new ArrayList<Object>();
		for (String col : row.getColumns()) {
			Object v = row.getValue(col);
			sets.append(sets.length() == 0 ? "" : ", ").append(col).append(" = ?");
			params.add(v instanceof Row.Placeholder ? ((Row.Placeholder) v).getValue() : v);
		}
		String where = keyWhere(row, params);
		exec(con, "UPDATE " + row.getTableName() + " SET " + sets + " WHERE " + where, params);
	}

	private String keyWhere(Row row, List<Object> params)
	{
		List<String> key = getPrimaryKey(row.getTableName());
		if (key.isEmpty()) {
			key = row.getColumns();
		}
		StringBuilder sb = new StringBuilder();
		for (String col : key) {
			sb.append(sb.length() == 0 ? "" : " AND ").append(col).append(" = ?");
			params.add(row.getOriginalValue(col));
		}
		return sb.toString();
	}

	private static int exec(Connection con, String sql, List<Object> params) throws SQLException
	{
		try (PreparedStatement ps = bind(con.prepareStatement(sql), params)) {
			return ps.executeUpdate();
		}
	}

	public int update(UpdateQuery query) throws DataAccessException
	{
		StringBuilder sb = new StringBuilder("UPDATE ").append(query.getTableName()).append(" SET ");
		List<Object> params = new ArrayList<Object>();
		int i = 0;
		for (Map.Entry<String, Object> e : query.getUpdateColumns().entrySet()) {
			sb.append(i++ == 0 ? "" : ", ").append(e.getKey()).append(" = ?");
			params.add(convert(query.getTableName(), e.getKey(), e.getValue()));
		}
		if (query.getCriteria() != null) {
			sb.append(" WHERE ").append(criteriaSQL(query.getCriteria(), params));
		}
		try (Connection con = getConnection()) {
			return exec(con, sb.toString(), params);
		} catch (SQLException e) {
			throw new DataAccessException(e);
		}
	}

	/**
	 * Deletes the rows of the criteria's (first) column's table that match.
	 */
	public int delete(Criteria criteria) throws DataAccessException
	{
		Criteria leaf = criteria;
		while (leaf.getColumn() == null) {
			leaf = leaf.getLeftCriteria();
		}
		List<Object> params = new ArrayList<Object>();
		String sql = "DELETE FROM " + leaf.getColumn().getTableAlias() + " WHERE " + criteriaSQL(criteria, params);
		try (Connection con = getConnection()) {
			return exec(con, sql, params);
		} catch (SQLException e) {
			throw new DataAccessException(e);
		}
	}

	/**
	 * Runs SQL text and returns the rows as arrays of column values.
	 */
	public List<Object[]> executeSQL(String sql) throws SQLException
	{
		List<Object[]> rows = new ArrayList<Object[]>();
		try (Connection con = getConnection(); Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			ResultSetMetaData md = rs.getMetaData();
			while (rs.next()) {
				Object[] row = new Object[md.getColumnCount()];
				for (int i = 0; i < row.length; i++) {
					row[i] = rs.getObject(i + 1);
				}
				rows.add(row);
			}
		}
		return rows;
	}

	private final ThreadLocal<Connection> transaction = new ThreadLocal<Connection>();

	/**
	 * Starts (con) or ends (null) this thread's transaction: meanwhile getConnection hands out con, and
	 * closing what it hands out leaves con open.
	 */
	public void setTransaction(Connection con)
	{
		transaction.set(con);
	}
}
