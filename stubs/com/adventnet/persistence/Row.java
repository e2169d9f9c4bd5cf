// Stands in for the maker's persistence framework (a row of a table); the values live in memory until a DataObject is written through RelationalAPI.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A row of one table. Column names are matched ignoring case; values set are converted to the column's
 * type. A new row of a table with a generated key holds a Placeholder for the key, which may be copied
 * into other rows and gets the real value when the DataObject is added.
 */
public class Row
{
	/**
	 * The generated key of a row not yet added; get() of a row answers the real value once it is known.
	 */
	public static class Placeholder
	{
		private Object value;

		public Object getValue()
		{
			return value;
		}

		public void setValue(Object value)
		{
			this.value = value;
		}

		@Override
		public String toString()
		{
			return value == null ? "<generated key>" : value.toString();
		}
	}

	private final String tableName;
	private final Map<String, Object> values = new LinkedHashMap<String, Object>();
	private final Map<String, Object> original = new HashMap<String, Object>();
	private boolean isNew = true;
	private boolean changed;

	public Row(String tableName)
	{
		this.tableName = tableName;
		String gen = RelationalAPI.getInstance().getGeneratedKey(tableName);
		if (gen != null) {
			values.put(gen, new Placeholder());
		}
	}

	private Row(String tableName, boolean loaded)
	{
		this.tableName = tableName;
		this.isNew = !loaded;
	}

	/**
	 * A row read from the database (used by RelationalAPI).
	 */
	public static Row loaded(String tableName)
	{
		return new Row(tableName, true);
	}

	public void putLoaded(String column, Object value)
	{
		values.put(upper(column), value);
		original.put(upper(column), value);
	}

	private static String upper(String name)
	{
		return name.toUpperCase(Locale.ROOT);
	}

	public String getTableName()
	{
		return tableName;
	}

	public void set(String column, Object value)
	{
		values.put(upper(column), RelationalAPI.getInstance().convert(tableName, column, value));
		changed = true;
	}

	/**
	 * The column's value; a placeholder key whose real value is known gives the real value.
	 */
	public Object get(String column)
	{
		Object v = values.get(upper(column));
		return v instanceof Placeholder && ((Placeholder) v).getValue() != null ? ((Placeholder) v).getValue() : v;
	}

	public Long getLong(String column)
	{
		Object v = get(column);
		return v == null ? null : v instanceof Number ? Long.valueOf(((Number) v).longValue()) : Long.valueOf(v.toString());
	}

	public String getString(String column)
	{
		Object v = get(column);
		return v == null ? null : v.toString();
	}

	public Boolean getBoolean(String column)
	{
		Object v = get(column);
		return v == null ? null : v instanceof Boolean ? (Boolean) v : Boolean.valueOf(v.toString());
	}

	/**
	 * Upper-case names of the columns this row holds (used by RelationalAPI).
	 */
	public List<String> getColumns()
	{
		return new ArrayList<String>(values.keySet());
	}

	/**
	 * The stored value, placeholders included (used by RelationalAPI).
	 */
	public Object getValue(String column)
	{
		return values.get(upper(column));
	}

	/**
	 * The value as read from the database, for the WHERE of updates and deletes (used by RelationalAPI).
	 */
	public Object getOriginalValue(String column)
	{
		return original.containsKey(upper(column)) ? original.get(upper(column)) : get(column);
	}

	public boolean isNew()
	{
		return isNew;
	}

	public boolean isChanged()
	{
		return changed;
	}

	void stored()
	{
		for (Map.Entry<String, Object> e : values.entrySet()) {
			original.put(e.getKey(), get(e.getKey()));
		}
		isNew = false;
		changed = false;
	}

	public boolean isAllNull()
	{
		for (Object v : values.values()) {
			if (v != null) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The values of the key columns (all columns when the row does not hold the whole key), as a list text.
	 */
	public String getKeyValues(List<String> key)
	{
		List<Object> vals = new ArrayList<Object>();
		for (String col : key.isEmpty() || !values.keySet().containsAll(key) ? getColumns() : key) {
			vals.add(get(col));
		}
		return vals.toString();
	}

	@Override
	public String toString()
	{
		return tableName + values;
	}

	/**
	 * The value of the row's column at this 1-based position, in the order the row holds its columns.
	 */
	public Object get(int index)
	{
		return get(getColumns().get(index - 1));
	}
}
