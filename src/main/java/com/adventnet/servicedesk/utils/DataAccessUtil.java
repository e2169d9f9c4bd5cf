/*
 * Lazily created singleton that turns table-and-criteria calls into SelectQuery objects and hands
 * every read and write to RelationalAPI. add and update both call write and return the same
 * DataObject they were given, so what is inserted, changed or deleted depends on the rows' state
 * in the DataObject, not on which method is called.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

/**
 * Reads and writes DataObjects: fetch by table and criteria or by query, add, update, delete.
 */
public class DataAccessUtil
{
	private static DataAccessUtil instance = null;

	public static synchronized DataAccessUtil getInstance()
	{
		if (instance == null) {
			instance = new DataAccessUtil();
		}
		return instance;
	}

	public DataObject constructDataObject()
	{
		// An empty DataObject for new rows, to be filled and passed to add.
		return new DataObject();
	}

	/**
	 * Every column of the table's rows that match the criteria (all rows for null).
	 */
	public DataObject get(String tableName, Criteria criteria) throws DataAccessException
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
		// A null criteria leaves the query unfiltered.
		query.setCriteria(criteria);
		return get(query);
	}

	public DataObject get(SelectQuery query) throws DataAccessException
	{
		return RelationalAPI.getInstance().get(query);
	}

	/**
	 * Inserts the new rows, parents first; the generated keys replace the rows' placeholders.
	 */
	public DataObject add(DataObject dataObject) throws DataAccessException
	{
		RelationalAPI.getInstance().write(dataObject);
		return dataObject;
	}

	/**
	 * Writes new and changed rows and deletes the rows removed from the DataObject.
	 */
	public DataObject update(DataObject dataObject) throws DataAccessException
	{
		RelationalAPI.getInstance().write(dataObject);
		return dataObject;
	}

	public int update(UpdateQuery query) throws DataAccessException
	{
		return RelationalAPI.getInstance().update(query);
	}

	/**
	 * Deletes the matching rows of the table of the criteria's column.
	 */
	public int delete(Criteria criteria) throws DataAccessException
	{
		return RelationalAPI.getInstance().delete(criteria);
	}
}
