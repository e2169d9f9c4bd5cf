/*
 * Runs a custom function against one record of a module and writes back what it returns.
 * getExecutor picks a module's subclass from a properties resource, and the subclass fixes the
 * table and key column. executeAction fills an ExecutorData with the context and with the current
 * and earlier rows as JSON, calls CustomFunctionEngine with them under the module's name, and
 * applies the "update" part of the answer to the row. The public steps can be overridden to change
 * what is sent or applied.
 */
package com.calvodex.servicedesk.actionplugin.executor;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.customfunction.CustomFunctionEngine;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;

import org.json.JSONObject;

/**
 * Runs custom actions (rules and menus) on the records of a module: the module's table and key column.
 */
public abstract class ActionExecutor
{
	protected String module;
	protected String tableName;
	protected String keyColumn;

	protected ActionExecutor(String module, String tableName, String keyColumn)
	{
		this.module = module;
		this.tableName = tableName;
		this.keyColumn = keyColumn;
	}

	/**
	 * Module name to executor class name, loaded from the classpath on first use and shared by all
	 * callers.
	 */
	private static Properties executors = null;

	/**
	 * The executor class named for the module in action-executors.properties (read once), created with the
	 * module name.
	 */
	public static synchronized ActionExecutor getExecutor(String module) throws Exception
	{
		// The properties are assigned only after a successful load, so a failed read leaves this
		// null and the next call tries again.
		if (executors == null) {
			Properties read = new Properties();
			try (InputStream in = ActionExecutor.class.getResourceAsStream("/action-executors.properties")) {
				read.load(in);
			}
			executors = read;
		}
		// The named class needs a public constructor that takes the module name, as
		// ChangeActionExecutor has; a module missing from the file leaves the class name null, and
		// the lookup throws.
		return (ActionExecutor) Class.forName(executors.getProperty(module)).getConstructor(String.class).newInstance(module);
	}

	/**
	 * Runs the action on the record: the pre-invoke step, the record now and before (oldDO may be null),
	 * the action's own body, and its answer written back.
	 */
	public ExecutorData executeAction(Long entityId, DataObject oldDO, JSONObject action) throws Exception
	{
		ExecutorData executorData = new ExecutorData();
		// The context is filled first because the input built below reads it.
		handlePreInvokeAction(entityId, executorData);
		executorData.entity = fetchEntityAsJSON(entityId, new HashMap());
		executorData.oldEntity = oldDO != null ? fetchOldDataObjectAsJSON(oldDO, entityId.toString()) : null;
		// The entity goes under the module name and the earlier row under "old_" plus that name;
		// org.json drops a null value, so the old key is absent when oldDO is null.
		JSONObject input = new JSONObject().put(module, executorData.entity).put("old_" + module, executorData.oldEntity).put("context", executorData.context);
		JSONObject returnJSON = CustomFunctionEngine.execute(action, input);
		handleReturnOperation(entityId, returnJSON, executorData);
		return executorData;
	}

	/**
	 * The context the action runs in: the thread's account and user.
	 */
	public void handlePreInvokeAction(Long entityId, ExecutorData executorData) throws Exception
	{
		executorData.context.put("account", MSPThreadLocal.getAccountId()).put("user", ServiceDeskUtil.getInstance().getUserId());
	}

	/**
	 * The record's columns, with the additional properties.
	 */
	public JSONObject fetchEntityAsJSON(Long entityId, HashMap additionalProps) throws Exception
	{
		// A record with no row gives an empty object rather than an error, since toJSON accepts
		// null.
		JSONObject entity = toJSON(getRecord(entityId).getFirstRow(tableName));
		if (additionalProps != null) {
			// Additional properties are written after the columns, so a property with a column's
			// name overrides that column.
			for (Object key : additionalProps.keySet()) {
				entity.put(key.toString(), additionalProps.get(key));
			}
		}
		return entity;
	}

	/**
	 * The record as it was before the change that started the action.
	 */
	protected JSONObject fetchOldDataObjectAsJSON(DataObject oldDO, String id) throws Exception
	{
		// The id arrives as a string and is parsed back to Long to find the row by key column in
		// the given data object.
		return toJSON(oldDO.getRow(tableName, new Criteria(Column.getColumn(tableName, keyColumn), Long.valueOf(id), QueryConstants.EQUAL)));
	}

	/**
	 * Writes the columns the action answered under "update" to the record.
	 */
	public void handleReturnOperation(Long entityId, JSONObject returnJSON, ExecutorData executorData) throws Exception
	{
		JSONObject update = returnJSON.optJSONObject("update");
		if (update != null && !update.isEmpty()) {
			// The record is read again and every key of "update" is set as a column on its first
			// row, then saved in one update; a missing or empty "update" writes nothing.
			DataObject record = getRecord(entityId);
			for (String column : update.keySet()) {
				record.getFirstRow(tableName).set(column, update.get(column));
			}
			DataAccessUtil.getInstance().update(record);
		}
	}

	private DataObject getRecord(Long entityId) throws Exception
	{
		return DataAccessUtil.getInstance().get(tableName, new Criteria(Column.getColumn(tableName, keyColumn), entityId, QueryConstants.EQUAL));
	}

	private static JSONObject toJSON(Row row)
	{
		JSONObject json = new JSONObject();
		if (row != null) {
			for (String column : row.getColumns()) {
				json.put(column, row.get(column));
			}
		}
		return json;
	}
}
