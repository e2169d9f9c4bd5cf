/*
 * Refuses an entity bean whose reference field names records that a subclass-supplied criteria
 * forbids. validate gathers the referred ids and the bean's account, then asks getCustomCriteria
 * for the forbidden records. It then runs one look-up on the referred entity's table with both
 * conditions.
 */
package com.adventnet.mspdesk.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Database check of a reference field's values: the custom criteria picks out, among the referred records the
 * bean names, those it may not name; any such record refuses the bean (4001).
 */
public class MSPV3DataBaseModelValidator {
	public void validate(EntityBeanObject currentBean, Field field) throws Exception {
		Object value = currentBean.opt(field.getName());
		// A multi-valued reference arrives as an array and a single one as an object, which is
		// wrapped into a one-element array; any other value, null included, gives no ids and the
		// check ends early.
		JSONArray refs = value instanceof JSONArray ? (JSONArray) value : new JSONArray();
		if (value instanceof JSONObject) {
			refs.put(value);
		}
		ArrayList<Long> ids = new ArrayList<Long>();
		for (int i = 0; i < refs.length(); i++) {
			// Each element must hold a numeric id; e.g. [{"id":5},{"id":9}] gives ids 5 and 9.
			ids.add(refs.getJSONObject(i).getLong("id"));
		}
		if (ids.isEmpty()) {
			return;
		}
		Entity refEntity = Entity.getByName(field.getRefEntity());
		Column baseColumn = Column.getColumn(refEntity.getTableName(), refEntity.getKeyColumn());
		ArrayList<Long> targetColumnValues = new ArrayList<Long>();
		EntityBeanObject account = currentBean.getEntityBeanObject("account");
		if (account != null && account.getId() != null) {
			targetColumnValues.add(account.getId());
		}
		Criteria criteria = getCustomCriteria(baseColumn, currentBean, targetColumnValues);
		// The ids go into an IN condition on the referred table's key column, ANDed with the
		// custom criteria, so one named record that also matches is enough to refuse the bean;
		// with null criteria no query runs.
		if (criteria != null && DBUtilities.getInstance().getResultObject(refEntity.getTableName(), new Criteria(baseColumn, ids.toArray(), QueryConstants.IN).and(criteria), refEntity.getKeyColumn()) != null) {
			throw new SDPAPIException(4001, field.getName());
		}
	}

	/**
	 * The criteria of the records the bean may not name (on baseColumn's table); targetColumnValues hold the
	 * bean's account, if any. Null: no record is refused.
	 */
	protected Criteria getCustomCriteria(Column baseColumn, EntityBeanObject currentBean, ArrayList<Long> targetColumnValues) throws Exception {
		return null;
	}
}
