/*
 * Adds the CI's multiple "accounts" field, which the default row mapping skips. On write,
 * convertToDO appends one mapping row per sent account to the data object that add or update
 * stores. On read, convertToJSON queries the mapping table by CI key and rebuilds the list as
 * reference objects. Both sides need the entity to define an "accounts" field with a table and a
 * column.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

import java.util.Iterator;

import org.json.JSONArray;

/**
 * Handler of the CI entity: its "accounts" ([{"id"}]) are kept in the table of that field (CIAccountMapping); the
 * accounts sent replace the stored ones.
 */
public class CIHandler extends DefaultEntityHandler {
	public CIHandler(Entity entity) {
		super(entity);
	}

	/**
	 * Mapping rows are matched by the entity's own key column name, so the mapping table's CI
	 * column must share that name.
	 */
	private Criteria getAccountsCriteria(Field accounts, Object ciId) {
		return new Criteria(Column.getColumn(accounts.getTableName(), entity.getKeyColumn()), ciId, QueryConstants.EQUAL);
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject dataObject = super.convertToDO(apiRequest);
		JSONArray ids = apiRequest.inputData.getCurrentBeanObject().optJSONArray("accounts");
		// A bean without "accounts" leaves the stored mappings as they are; an empty array on
		// update removes them all.
		if (ids == null) {
			return dataObject;
		}
		Field accounts = entity.getFields().get("accounts");
		Object ciId = dataObject.getRow(entity.getTableName()).get(entity.getKeyColumn());
		if (apiRequest.operation == EntityOperation.UPDATE) {
			// On update the old mappings are deleted immediately, before the caller stores the
			// returned data object with the new rows.
			DataAccessUtil.getInstance().delete(getAccountsCriteria(accounts, ciId));
		}
		for (int i = 0; i < ids.length(); i++) {
			Row row = new Row(accounts.getTableName());
			row.set(entity.getKeyColumn(), ciId);
			row.set(accounts.getColumnName(), ids.getJSONObject(i).get("id"));
			dataObject.addRow(row);
		}
		return dataObject;
	}

	@Override
	protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dataObject) throws Exception {
		EntityBeanObject bean = super.convertToJSON(apiRequest, dataObject);
		Field accounts = entity.getFields().get("accounts");
		JSONArray ids = new JSONArray();
		// Each bean costs one extra query, so a list of N CIs issues N more reads; with no
		// mappings the field is an empty array, never null.
		for (Iterator rows = DataAccessUtil.getInstance().get(accounts.getTableName(), getAccountsCriteria(accounts, bean.getId())).getRows(accounts.getTableName()); rows.hasNext();) {
			ids.put(EntityBeanUtil.getTempObject(accounts.getRefEntity(), ((Row) rows.next()).getLong(accounts.getColumnName())));
		}
		bean.put("accounts", ids);
		return bean;
	}
}
