/*
 * Takes an entity's request from dispatch to storage. handleOperation picks a named operation or
 * the CRUD verb; each verb authorizes through isAuthorized, runs the entity's validator, maps
 * beans to rows with convertToDO and maps rows back with convertToJSON. getSelectQuery left-joins
 * every single-valued field's table onto the entity table, so one read fills a whole bean. Some
 * protected hooks are called on the handler of a referred entity rather than on this one. Each
 * update writes an EntityHistory row per changed single-valued field, which "_history" reads back.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * List, get, add, update and delete of an entity through the persistence layer, with the operations
 * "_metainfo", "_allowed_values" (choices of a reference field) and "_history" (changes of a record). Entity
 * handlers extend it and override its hooks.
 */
public class DefaultEntityHandler {
	protected Entity entity;

	public DefaultEntityHandler(Entity entity) {
		this.entity = entity;
	}

	/**
	 * Runs the request and keeps its result in apiRequest.result and apiRequest.er.
	 */
	public void handleAPICall(APIRequest apiRequest) throws Exception {
		APIResult result = handleOperation(apiRequest);
		// A null result still produces an empty response named after the entity, so apiRequest.er
		// is never left unset here.
		apiRequest.result = result != null ? result : new APIResult(new EntityOrRelationshipResponse(entity.getName()));
		apiRequest.er = apiRequest.result.er;
	}

	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		String operationName = apiRequest.convenienceOperationName;
		// Named operations are checked before the verb, so they answer whatever the HTTP operation
		// is; convenienceOperationName must be non-null (empty for plain CRUD), and "_history"
		// without an id falls through to the 4007.
		if ("_metainfo".equals(operationName)) {
			return toResult(null, getMetaDataFor(apiRequest));
		} else if ("_allowed_values".equals(operationName)) {
			return getAllowedValues(apiRequest);
		} else if ("_history".equals(operationName) && apiRequest.entityId != null) {
			return getHistory(apiRequest);
		} else if (!operationName.isEmpty()) {
			throw new SDPAPIException("Unknown operation " + operationName, 4007, null);
		}
		switch (apiRequest.operation) {
			case ADD:
				return add(apiRequest);
			case UPDATE:
				return update(apiRequest);
			case DELETE:
				return delete(apiRequest);
			default:
				// Any other operation is a read: without an id it lists, with an id it returns one
				// bean under the entity name.
				return apiRequest.entityId == null ? list(apiRequest) : toResult(entity.getName(), get(apiRequest));
		}
	}

	/**
	 * With a key, the value is returned under it. Without one, value must be a JSONObject, and
	 * each of its top-level keys becomes a response key; for example {"metainfo":{...}} gives a
	 * response holding "metainfo".
	 */
	private APIResult toResult(String key, Object value) {
		if (key != null) {
			return new APIResult(key, value);
		}
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(null);
		JSONObject json = (JSONObject) value;
		for (String name : json.keySet()) {
			er.put(name, json.get(name));
		}
		return new APIResult(er);
	}

	/**
	 * jArr is always null from here; a false answer becomes 4002.
	 */
	private void authorize(APIRequest apiRequest, EntityBeanObject bean) throws Exception {
		if (!isAuthorized(apiRequest.authInfo, null, bean, apiRequest)) {
			throw new SDPAPIException(4002);
		}
	}

	protected APIResult list(APIRequest apiRequest) throws Exception {
		authorize(apiRequest, null);
		SelectQuery query = getSelectQuery();
		Criteria criteria = getSearchCriteria(apiRequest.inputData.listInfoObj, query);
		if (apiRequest.navigationInfo != null) {
			// Under a parent URL, only rows whose parent column equals the parent id are listed,
			// merged with any search criteria.
			criteria = APIFrameworkUtil.mergeCriteria(criteria, new Criteria(Column.getColumn(entity.getTableName(), entity.getParentColumn()), apiRequest.navigationInfo.getParentId(), QueryConstants.EQUAL));
		}
		query.setCriteria(criteria);
		applyScopingRulesForSelectQuery(query, apiRequest);
		JSONArray beans = new JSONArray();
		// Each id is read again through getBean, one query per row, so listed beans match a get;
		// row_count is the number returned, and no paging applies.
		for (Long id : getIds(DataAccessUtil.getInstance().get(query))) {
			beans.put(getBean(apiRequest, id));
		}
		APIResult result = toResult(entity.getPlural(), beans);
		result.er.put("list_info", new JSONObject().put("row_count", beans.length()));
		return result;
	}

	private Set<Long> getIds(DataObject dataObject) {
		// A LinkedHashSet keeps the query's key order and keeps each id only once.
		Set<Long> ids = new LinkedHashSet<Long>();
		for (Iterator rows = dataObject.getRows(entity.getTableName()); rows.hasNext();) {
			ids.add(((Row) rows.next()).getLong(entity.getKeyColumn()));
		}
		return ids;
	}

	protected EntityBeanObject get(APIRequest apiRequest) throws Exception {
		// The record is read before authorization, so a missing id answers 4007 even for a caller
		// who would be refused.
		EntityBeanObject bean = getBean(apiRequest, apiRequest.entityId);
		authorize(apiRequest, bean);
		return bean;
	}

	/**
	 * The stored record as a bean; 4007 when there is none (or it is not under the parent of the URL).
	 */
	public EntityBeanObject getBean(APIRequest apiRequest, Long id) throws Exception {
		return convertToJSON(apiRequest, getDataObject(apiRequest, id));
	}

	private DataObject getDataObject(APIRequest apiRequest, Long id) throws Exception {
		SelectQuery query = getSelectQuery();
		Criteria criteria = new Criteria(Column.getColumn(entity.getTableName(), entity.getKeyColumn()), id, QueryConstants.EQUAL);
		// The parent filter applies only when the request targets this entity, so reads of
		// referred or parent records are not narrowed by it, and a null request (internal reads)
		// skips it.
		if (apiRequest != null && apiRequest.navigationInfo != null && apiRequest.entity == entity) {
			criteria = criteria.and(new Criteria(Column.getColumn(entity.getTableName(), entity.getParentColumn()), apiRequest.navigationInfo.getParentId(), QueryConstants.EQUAL));
		}
		query.setCriteria(criteria);
		DataObject dataObject = DataAccessUtil.getInstance().get(query);
		// A query that matched nothing has no entity table, and that is what signals a missing id.
		if (!dataObject.containsTable(entity.getTableName())) {
			throw new SDPAPIException("No " + entity.getName() + " " + id, 4007, null);
		}
		return dataObject;
	}

	/**
	 * The entity's table with its fields' other tables (joined on the key column, or the field's "key"), sorted by key.
	 */
	private SelectQuery getSelectQuery() {
		String table = entity.getTableName();
		String key = entity.getKeyColumn();
		SelectQuery query = new SelectQueryImpl(Table.getTable(table));
		query.addSelectColumn(Column.getColumn(table, "*"));
		for (Field field : entity.getFields().values()) {
			// Each extra table is joined once, by its first field, with a left join so that
			// records with no row there are still returned; multiple fields are skipped because
			// their rows live in mapping tables. Example: with no "key", a field on table T joins
			// T.key = entity.key, and with "key" K it joins T.K = entity.key.
			if (!field.isMultiple() && !query.getTableList().contains(Table.getTable(field.getTableName()))) {
				query.addJoin(new Join(table, field.getTableName(), new String[]{key}, new String[]{field.getKeyColumn(key)}, Join.LEFT_JOIN));
				query.addSelectColumn(Column.getColumn(field.getTableName(), "*"));
			}
		}
		query.addSortColumn(new SortColumn(Column.getColumn(table, key), true));
		return query;
	}

	protected APIResult add(APIRequest apiRequest) throws Exception {
		EntityBeanObject bean = apiRequest.inputData.getCurrentBeanObject();
		if (bean == null) {
			// A body without the entity's object is refused before authorization or validation.
			throw new SDPAPIException("input_data holds no " + entity.getName(), 4001, entity.getName());
		}
		authorize(apiRequest, bean);
		// The order is authorize, validate, navigation hook, then mapping; a refusal at any step
		// stops before anything is stored.
		entity.getValidator().validateAndPreProcess(null, bean);
		apiRequest.navigationInfo = modifyNavigationInfo(bean.getId(), apiRequest.navigationInfo);
		DataObject dataObject = convertToDO(apiRequest);
		DataAccessUtil.getInstance().add(dataObject);
		// The key is read from the stored main row, and the record is re-read so the response
		// matches what a get returns.
		Long id = dataObject.getRow(entity.getTableName()).getLong(entity.getKeyColumn());
		return toResult(entity.getName(), getBean(apiRequest, id));
	}

	/**
	 * The new bean is the stored one with the given fields over it; the changed fields go to the history.
	 */
	protected APIResult update(APIRequest apiRequest) throws Exception {
		EntityBeanObject bean = apiRequest.inputData.getCurrentBeanObject();
		if (bean == null || apiRequest.entityId == null) {
			throw new SDPAPIException("input_data holds no " + entity.getName(), 4001, entity.getName());
		}
		EntityBeanObject oldBean = getBean(apiRequest, apiRequest.entityId);
		// The stored bean is put on authInfo so isAuthorized can compare it with the new one.
		apiRequest.authInfo.oldBean = oldBean;
		// Merges the stored bean under the sent one: unsent keys keep their stored values, and
		// "id" always takes the stored id. Example: stored {id:5,name:a,site:{id:2}} plus sent
		// {id:9,name:b} gives {id:5,name:b,site:{id:2}}.
		for (String key : oldBean.keySet()) {
			if (!bean.has(key) || "id".equals(key)) {
				bean.put(key, oldBean.get(key));
			}
		}
		authorize(apiRequest, bean);
		entity.getValidator().validateAndPreProcess(oldBean, bean);
		apiRequest.navigationInfo = modifyNavigationInfo(apiRequest.entityId, apiRequest.navigationInfo);
		DataAccessUtil.getInstance().update(convertToDO(apiRequest));
		// The diff is taken again after validation and the write, so validator changes appear;
		// multiple fields and keys that are not entity fields get no history row.
		for (Map.Entry<String, FieldDiff> diff : EntityBeanUtil.getDiff(oldBean, bean).entrySet()) {
			if (entity.getFields().containsKey(diff.getKey()) && !entity.getFields().get(diff.getKey()).isMultiple()) {
				addHistory(apiRequest.entityId, diff.getKey(), diff.getValue().oldValue, diff.getValue().newValue);
			}
		}
		return toResult(entity.getName(), getBean(apiRequest, apiRequest.entityId));
	}

	protected APIResult delete(APIRequest apiRequest) throws Exception {
		// The record is read first, so a missing id gives 4007 and authorization sees the whole
		// bean.
		authorize(apiRequest, getBean(apiRequest, apiRequest.entityId));
		DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn(entity.getTableName(), entity.getKeyColumn()), apiRequest.entityId, QueryConstants.EQUAL));
		// An empty JSONObject adds no keys, so the response body is empty.
		return toResult(null, new JSONObject());
	}

	/**
	 * Records the change of a field of a record; references are kept as their id.
	 */
	public void addHistory(Long entityId, String fieldName, Object previousValue, Object currentValue) throws Exception {
		// Each call stores its own row right away, separate from the record's update, with the
		// time as epoch milliseconds from the system clock.
		DataObject dataObject = new DataObject();
		Row row = new Row("EntityHistory");
		row.set("ENTITYNAME", entity.getName());
		row.set("ENTITYID", entityId);
		row.set("FIELDNAME", fieldName);
		row.set("PREV_VALUE", EntityBeanUtil.getValueAsText(previousValue));
		row.set("CURRENT_VALUE", EntityBeanUtil.getValueAsText(currentValue));
		row.set("OPERATIONTIME", System.currentTimeMillis());
		dataObject.addRow(row);
		DataAccessUtil.getInstance().add(dataObject);
	}

	/**
	 * Calls get first, so a missing id gives 4007 and the same authorization as a read applies;
	 * that result is then discarded.
	 */
	protected APIResult getHistory(APIRequest apiRequest) throws Exception {
		get(apiRequest);
		SelectQuery query = new SelectQueryImpl(Table.getTable("EntityHistory"));
		query.addSelectColumn(Column.getColumn("EntityHistory", "*"));
		query.setCriteria(new Criteria(Column.getColumn("EntityHistory", "ENTITYNAME"), entity.getName(), QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("EntityHistory", "ENTITYID"), apiRequest.entityId, QueryConstants.EQUAL)));
		query.addSortColumn(new SortColumn(Column.getColumn("EntityHistory", "HISTORYID"), true));
		JSONArray history = new JSONArray();
		for (Iterator rows = DataAccessUtil.getInstance().get(query).getRows("EntityHistory"); rows.hasNext();) {
			Row row = (Row) rows.next();
			// Null stored values become JSON null, so each entry always has field.name,
			// previous_value, current_value and time before transformHistoryDiffJson runs.
			JSONObject diff = new JSONObject().put("field", new JSONObject().put("name", row.get("FIELDNAME")))
					.put("previous_value", row.get("PREV_VALUE") == null ? JSONObject.NULL : row.get("PREV_VALUE"))
					.put("current_value", row.get("CURRENT_VALUE") == null ? JSONObject.NULL : row.get("CURRENT_VALUE"))
					.put("time", row.get("OPERATIONTIME"));
			history.put(transformHistoryDiffJson(diff));
		}
		return toResult("history", history);
	}

	protected JSONObject transformHistoryDiffJson(JSONObject histDiff) throws Exception {
		return histDiff;
	}

	/**
	 * The choices of the reference field input_data.field: the referred entity's query and criteria, narrowed
	 * by its handler and by this handler.
	 */
	protected APIResult getAllowedValues(APIRequest apiRequest) throws Exception {
		JSONObject input = apiRequest.inputData.getInputJSON();
		// input_data.field must name a field of this entity that refers to another entity, or the
		// request fails with 4001.
		Field field = EntityFields.getFieldByName(entity, input.optString("field"));
		if (field == null || field.getRefEntity() == null) {
			throw new SDPAPIException("Not a reference field", 4001, "field");
		}
		Entity referredEntity = Entity.getByName(field.getRefEntity());
		DefaultEntityHandler referredHandler = referredEntity.getHandler();
		ArrayList<Long> currentValueInDB = new ArrayList<Long>();
		// With a record id, the stored reference's id is collected and passed to both criteria
		// hooks, and the stored bean goes on authInfo.oldBean as it does in update.
		if (apiRequest.entityId != null) {
			EntityBeanObject stored = getBean(apiRequest, apiRequest.entityId);
			apiRequest.authInfo.oldBean = stored;
			EntityBeanObject value = stored.getEntityBeanObject(field.getName());
			if (value != null && value.getId() != null) {
				currentValueInDB.add(value.getId());
			}
		}
		JSONObject entityJSON = input.optJSONObject(entity.getName());
		// The referred entity's handler builds the query and the base criteria, including search
		// criteria on its own fields; this handler narrows them last. For a field referring to
		// "site", site's handler runs the first two steps.
		SelectQuery query = referredHandler.getSelectQueryForAllowedValues(entity, field, apiRequest.entityId, input, apiRequest);
		Criteria criteria = referredHandler.getBaseCriteriaForAllowedValues(referredHandler.getSearchCriteria(apiRequest.inputData.listInfoObj, query), entity, field, apiRequest.entityId, entityJSON, currentValueInDB, apiRequest);
		query.setCriteria(modifyCriteriaForReferEntityAllowedValues(criteria, referredEntity, apiRequest.entityId, field, entityJSON, currentValueInDB, apiRequest));
		JSONArray values = new JSONArray();
		for (Long id : referredHandler.getIds(DataAccessUtil.getInstance().get(query))) {
			// Each choice is returned as a full bean of the referred entity; those beans are not
			// authorized one by one.
			values.put(referredHandler.getBean(apiRequest, id));
		}
		return toResult(field.getName(), values);
	}

	protected SelectQuery getSelectQueryForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject params, APIRequest apiRequest) throws Exception {
		return getSelectQuery();
	}

	/**
	 * Called on the referred handler; toReturn may be null when no search applies.
	 */
	protected Criteria getBaseCriteriaForAllowedValues(Criteria toReturn, Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
		return toReturn;
	}

	/**
	 * Called on the referring handler last; its result becomes the query's criteria.
	 */
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long referringEntityId, Field referringField, JSONObject referEntJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
		return baseCrit;
	}

	/**
	 * The criteria of list_info.search_criteria ({field, value} or an array of them, joined with AND); a
	 * reference field is searched by id ("site" or "site.id").
	 */
	protected Criteria getSearchCriteria(ListInfo input, SelectQuery sq) throws Exception {
		Criteria criteria = null;
		Object search = input == null ? null : input.getListInfo().opt("search_criteria");
		// A single object is wrapped in an array, and missing search_criteria gives one empty
		// object, which adds nothing. Example:
		// [{field:"site.id",value:3},{field:"name",value:"x"}] gives the site column = 3 merged
		// with the name column = "x".
		JSONArray items = search instanceof JSONArray ? (JSONArray) search : new JSONArray().put(search == null ? new JSONObject() : search);
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			// A trailing ".id" is dropped, so "site" and "site.id" both hit the field's stored id
			// column.
			Field field = entity.getFields().get(item.optString("field").replaceFirst("\\.id$", ""));
			if (field != null && !field.isMultiple()) {
				Object value = item.isNull("value") ? null : item.get("value");
				criteria = APIFrameworkUtil.mergeCriteria(criteria, new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), value, QueryConstants.EQUAL));
			} else if (item.has("field")) {
				throw new SDPAPIException("Unknown field in search_criteria", 4001, item.optString("field"));
			}
		}
		return criteria;
	}

	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
	}

	/**
	 * Default hook: allows everything.
	 */
	public boolean isAuthorized(AuthInfo authInfo, JSONArray jArr, EntityBeanObject eo, APIRequest apiRequest) throws Exception {
		return true;
	}

	/**
	 * The returned info replaces apiRequest.navigationInfo for the rest of the request, including
	 * the parent column set on add.
	 */
	public NavigationInfo modifyNavigationInfo(Long id, NavigationInfo info) throws Exception {
		return info;
	}

	protected JSONObject getMetaDataFor(APIRequest apiRequest) throws Exception {
		// putOpt leaves "entity" out for fields that refer to nothing.
		JSONObject fields = new JSONObject();
		for (Field field : entity.getFields().values()) {
			if (includeFieldInMetainfo(field, apiRequest.inputData, apiRequest.navigationInfo)) {
				fields.put(field.getName(), new JSONObject().put("name", field.getName()).put("mandatory", field.isMandatory())
						.put("multiple", field.isMultiple()).putOpt("entity", field.getRefEntity()));
			}
		}
		return new JSONObject().put("metainfo", new JSONObject().put("name", entity.getName()).put("fields", fields));
	}

	protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) {
		return true;
	}

	/**
	 * The rows of the current bean: a new record on add (with its parent), the stored one on update.
	 */
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		EntityBeanObject bean = apiRequest.inputData.getCurrentBeanObject();
		String table = entity.getTableName();
		String key = entity.getKeyColumn();
		DataObject dataObject;
		Row row;
		// Update starts from the stored rows, including the joined ones; add starts from a new
		// main row with the key only when the bean carries an id, and the parent column only under
		// a nested URL.
		if (apiRequest.operation == EntityOperation.UPDATE) {
			dataObject = getDataObject(apiRequest, apiRequest.entityId);
			row = dataObject.getRow(table);
		} else {
			dataObject = new DataObject();
			row = new Row(table);
			if (bean.getId() != null) {
				row.set(key, bean.getId());
			}
			if (apiRequest.navigationInfo != null) {
				row.set(entity.getParentColumn(), apiRequest.navigationInfo.getParentId());
			}
			dataObject.addRow(row);
		}
		for (Field field : entity.getFields().values()) {
			if (field.isMultiple() || !bean.has(field.getName())) {
				continue;
			}
			Object value = bean.get(field.getName());
			// A reference sent as {"id":3} is stored as 3; a plain value is stored as sent.
			value = value instanceof JSONObject ? ((JSONObject) value).opt("id") : value;
			// Fields on another table share one row per table: the first such field creates that
			// row, keyed by the field's key column and the main row's key, and later fields reuse
			// it.
			Row target = table.equals(field.getTableName()) ? row : dataObject.getRow(field.getTableName());
			if (target == null) {
				target = new Row(field.getTableName());
				target.set(field.getKeyColumn(key), row.get(key));
				dataObject.addRow(target);
			}
			// JSON null clears the column.
			target.set(field.getColumnName(), value == JSONObject.NULL ? null : value);
		}
		return dataObject;
	}

	protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dataObject) throws Exception {
		Row row = dataObject.getRow(entity.getTableName());
		EntityBeanObject bean = entity.newBean();
		// Every single-valued field is present in the bean, as JSON null when its row or value is
		// missing.
		bean.put("id", row.get(entity.getKeyColumn()));
		for (Field field : entity.getFields().values()) {
			if (field.isMultiple()) {
				continue;
			}
			Row fieldRow = dataObject.getRow(field.getTableName());
			Object value = fieldRow == null ? null : fieldRow.get(field.getColumnName());
			if (value != null && field.getRefEntity() != null) {
				// A stored reference must be numeric; it becomes the temporary object
				// EntityBeanUtil builds from the referred entity's name and that id.
				value = EntityBeanUtil.getTempObject(field.getRefEntity(), ((Number) value).longValue());
			}
			bean.put(field.getName(), value == null ? JSONObject.NULL : value);
		}
		return bean;
	}
}
