/*
 * Lazily created singleton whose methods read through DataAccessUtil for table-and-criteria
 * look-ups and through RelationalAPI.executeSQL for raw SQL; getOneValue builds on
 * getResultAsVector.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.util.Vector;

/**
 * Single values and value lists read from the database.
 */
public class DBUtilities
{
	private static DBUtilities instance = null;

	public static synchronized DBUtilities getInstance()
	{
		if (instance == null) {
			instance = new DBUtilities();
		}
		return instance;
	}

	/**
	 * The column's value in the first matching row of the table, or null.
	 */
	public Object getResultObject(String tableName, Criteria criteria, String columnName) throws Exception
	{
		// Fetches every matching row, then takes the column of the first one.
		return DataAccessUtil.getInstance().get(tableName, criteria).getFirstValue(tableName, columnName);
	}

	/**
	 * The column's values in the matching rows of the table.
	 */
	public Vector getResultVector(String tableName, Criteria criteria, String columnName) throws Exception
	{
		Vector values = new Vector();
		// Values come in the order the DataObject gives them; duplicates are kept.
		DataAccessUtil.getInstance().get(tableName, criteria).get(tableName, columnName).forEachRemaining(values::add);
		return values;
	}

	/**
	 * For each id of ids, in their order, the valueColumn of the matching row whose idColumn is that id
	 * (null when there is none).
	 */
	public Vector getResultVector(String tableName, Criteria criteria, String idColumn, String valueColumn, Vector ids) throws Exception
	{
		// One fetch, then one in-memory lookup per id, so the result always has as many entries as
		// ids. Example: ids [3, 9] with only row 9 matching gives [null, the value of row 9].
		DataObject dob = DataAccessUtil.getInstance().get(tableName, criteria);
		Vector values = new Vector();
		for (Object id : ids) {
			Row row = dob.getRow(tableName, new Criteria(Column.getColumn(tableName, idColumn), id, QueryConstants.EQUAL));
			values.add(row == null ? null : row.get(valueColumn));
		}
		return values;
	}

	/**
	 * The first column of each row the SQL gives.
	 */
	public Vector getResultAsVector(String sql) throws Exception
	{
		Vector values = new Vector();
		for (Object[] row : RelationalAPI.getInstance().executeSQL(sql)) {
			values.add(row[0]);
		}
		return values;
	}

	/**
	 * The first column of the first row the SQL gives, as text, or null.
	 */
	public String getOneValue(String sql) throws Exception
	{
		Vector values = getResultAsVector(sql);
		// All rows are read though only the first is used; example a first value of 42L gives
		// "42", while no rows or a null first value give null.
		return values.isEmpty() || values.get(0) == null ? null : values.get(0).toString();
	}
}
