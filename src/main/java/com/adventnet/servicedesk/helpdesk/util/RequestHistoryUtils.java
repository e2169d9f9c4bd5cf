/*
 * Turns request history rows into JSON for display. createHistoryObject labels the operation
 * through getOperationName and takes the diff array that getHistoryDiff builds, one object per
 * diff row, with createDiffObject and getFieldName. Labels come from message keys and fall back to
 * the raw operation or column name when the bundle has no entry.
 */
package com.adventnet.servicedesk.helpdesk.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A request's history: a WorkOrderHistory row (OPERATION, OPERATIONTIME) becomes a JSON object holding
 * the diff objects of its WorkOrderHistoryDiff rows (COLUMNNAME, PREV_VALUE, CURRENT_VALUE) under "diff".
 */
public class RequestHistoryUtils
{
	/**
	 * History entries are shown to technicians.
	 */
	public boolean isTechnician(SDResourceBundle bnd, Row row) throws Exception
	{
		// True only when the current user's type is exactly "Technician".
		return "Technician".equals(ServiceDeskUtil.getInstance().getUserType());
	}

	/**
	 * The operation's label: message "sdp.request.history.<operation>", else the operation itself.
	 */
	public String getOperationName(Row row) throws Exception
	{
		String operation = (String) row.get("OPERATION");
		String key = "sdp.request.history." + operation;
		// Uses the bundle of the current user. The code treats an answer equal to the key as "no
		// message".
		String name = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString(key);
		// Example: the operation CREATE with no message under sdp.request.history.CREATE is shown
		// as "CREATE".
		return key.equals(name) ? operation : name;
	}

	public String getClassName(Row row) throws Exception
	{
		return "cspr history icon-sm";
	}

	public JSONObject createHistoryObject(Row row, JSONArray diffArray, SDResourceBundle bnd) throws Exception
	{
		JSONObject historyObject = new JSONObject();
		historyObject.put("id", row.get("HISTORYID"));
		historyObject.put("operation", getOperationName(row));
		historyObject.put("class_name", getClassName(row));
		historyObject.put("time", row.get("OPERATIONTIME"));
		historyObject.put("diff", diffArray);
		return historyObject;
	}

	/**
	 * The diff objects of the history row's diff rows (itr1); empty ones are left out.
	 */
	protected JSONArray getHistoryDiff(Iterator itr1, Row historyRow, SDResourceBundle bnd, String requestId, Set templateFieldSet, DataObject udfDO, Row woRow) throws Exception
	{
		JSONArray diffArray = new JSONArray();
		while (itr1.hasNext()) {
			JSONObject diffObject = createDiffObject(bnd, (Row) itr1.next(), historyRow);
			// Null or empty diff objects are skipped, so the array holds only entries with
			// content.
			if (diffObject != null && !diffObject.isEmpty()) {
				diffArray.put(diffObject);
			}
		}
		return diffArray;
	}

	/**
	 * The column's label: message "sdp.request.field.<column>", else the column name itself.
	 */
	public String getFieldName(SDResourceBundle bundle, String columnName, Long serviceTemplateId) throws Exception
	{
		String key = "sdp.request.field." + columnName;
		// Same fallback rule as getOperationName: an answer equal to the key means there is no
		// label.
		String name = bundle.getString(key);
		return key.equals(name) ? columnName : name;
	}

	protected JSONObject createDiffObject(SDResourceBundle bnd, Row row, Row historyRow) throws Exception
	{
		JSONObject diffObject = new JSONObject();
		diffObject.put("field", getFieldName(bnd, (String) row.get("COLUMNNAME"), null));
		diffObject.put("filter_entity", bnd.getString("sdp.request.history.request"));
		// The values are copied raw; a null value leaves its key out of the JSON object.
		diffObject.put("previous_value", row.get("PREV_VALUE"));
		diffObject.put("current_value", row.get("CURRENT_VALUE"));
		return diffObject;
	}
}
