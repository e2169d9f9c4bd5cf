/*
 * Reads and reorders the service catalog through DataAccessUtil and DBUtilities. Every list query
 * is built by sorted(), so results come back in ascending SORTORDER. Template queries pass through
 * getModifiedSqlForRequestTemplate, which a subclass can override to narrow them. Instances keep
 * no state between calls.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.ListInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The service catalog: service categories (ServiceDefinition) and the request templates under them
 * (RequestTemplate_List); catalog templates are those with ISCATALOG.
 */
public class ServiceCatalogUtil
{
	/**
	 * Active service categories, id to name, in their sort order; a new map on every call.
	 */
	public Map getActiveServiceMap() throws Exception
	{
		// LinkedHashMap keeps the SORTORDER of the query rows; a plain HashMap would lose it.
		Map serviceMap = new LinkedHashMap();
		for (Iterator rows = getActiveServicesDO().getRows("ServiceDefinition"); rows.hasNext();) {
			Row row = (Row) rows.next();
			serviceMap.put(row.get("SERVICEID"), row.get("NAME"));
		}
		return serviceMap;
	}

	public DataObject getActiveServicesDO() throws Exception
	{
		// ISACTIVE must equal true, so inactive categories never reach getActiveServiceMap.
		return DataAccessUtil.getInstance().get(sorted("ServiceDefinition", new Criteria(Column.getColumn("ServiceDefinition", "ISACTIVE"), true, QueryConstants.EQUAL)));
	}

	public String getServiceName(Long serviceId) throws Exception
	{
		// Reads the NAME column of the category whose SERVICEID matches, cast to String.
		return (String) DBUtilities.getInstance().getResultObject("ServiceDefinition", new Criteria(Column.getColumn("ServiceDefinition", "SERVICEID"), serviceId, QueryConstants.EQUAL), "NAME");
	}

	/**
	 * Writes the sort index of each id in sortIndexJSON ({"id": index}) into columnName of the service
	 * categories (tableName ServiceDefinition) or of the templates of serviceID (RequestTemplate_List).
	 */
	protected void reorderCatalog(Long serviceID, JSONObject sortIndexJSON, String tableName, String columnName) throws Exception
	{
		// Any table other than ServiceDefinition is keyed by TEMPLATEID.
		String idColumn = "ServiceDefinition".equals(tableName) ? "SERVICEID" : "TEMPLATEID";
		// Only rows whose ids are keys of sortIndexJSON are loaded and updated; all other rows
		// keep their sort index.
		Criteria criteria = new Criteria(Column.getColumn(tableName, idColumn), sortIndexJSON.keySet().toArray(), QueryConstants.IN);
		if (!"ServiceDefinition".equals(tableName)) {
			// Templates must also belong to serviceID, so an id from another category is left
			// unchanged; for categories serviceID is not read.
			criteria = criteria.and(new Criteria(Column.getColumn(tableName, "PARENT_SERVICE"), serviceID, QueryConstants.EQUAL));
		}
		DataObject dataObject = DataAccessUtil.getInstance().get(tableName, criteria);
		for (Iterator rows = dataObject.getRows(tableName); rows.hasNext();) {
			Row row = (Row) rows.next();
			// The row's id is turned back into a string for the lookup: with {"12": 0, "15": 1},
			// template 12 gets 0 and template 15 gets 1.
			row.set(columnName, sortIndexJSON.getInt(row.get(idColumn).toString()));
			dataObject.updateRow(row);
		}
		// All changed rows are written in one update of the DataObject.
		DataAccessUtil.getInstance().update(dataObject);
	}

	/**
	 * The template's row, when it is visible in the current scope (getModifiedSqlForRequestTemplate).
	 */
	public Row getTemplateRow(Long templateId) throws Exception
	{
		SelectQuery sql = sorted("RequestTemplate_List", new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, QueryConstants.EQUAL));
		// The scope hook gets no list info here, and the first template row of the result is
		// returned.
		return DataAccessUtil.getInstance().get(getModifiedSqlForRequestTemplate(sql, null)).getRow("RequestTemplate_List");
	}

	public Row getTemplateRow(Long templateId, Long requestId) throws Exception
	{
		return getTemplateRow(templateId);
	}

	public boolean isCatalogTemplate(Long templateID) throws Exception
	{
		Row row = getTemplateRow(templateID);
		// A missing row and an ISCATALOG other than Boolean.TRUE both count as not catalog.
		return row != null && Boolean.TRUE.equals(row.get("ISCATALOG"));
	}

	/**
	 * The templates of a category as [{id, name}]: catalog or incident ones (templateType), active or
	 * inactive ones (activeOrInActive), null for both; limited to the current scope with applyScope.
	 */
	public JSONArray getTemplatesForCategory(Long serviceId, Boolean templateType, boolean applyScope, HashMap searchOption, Boolean activeOrInActive, ListInfo listInfo) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"), serviceId, QueryConstants.EQUAL);
		// Each filter is added only when it is given, so with both null every template of the
		// category is listed.
		if (templateType != null) {
			criteria = criteria.and(new Criteria(Column.getColumn("RequestTemplate_List", "ISCATALOG"), templateType, QueryConstants.EQUAL));
		}
		if (activeOrInActive != null) {
			criteria = criteria.and(new Criteria(Column.getColumn("RequestTemplate_List", "ISACTIVE"), activeOrInActive, QueryConstants.EQUAL));
		}
		SelectQuery sql = sorted("RequestTemplate_List", criteria);
		if (applyScope) {
			// The hook sees the list info as JSON, or null when listInfo is null.
			sql = getModifiedSqlForRequestTemplate(sql, listInfo != null ? listInfo.getListInfo() : null);
		}
		JSONArray templates = new JSONArray();
		for (Iterator rows = DataAccessUtil.getInstance().get(sql).getRows("RequestTemplate_List"); rows.hasNext();) {
			Row row = (Row) rows.next();
			// Only id and name are copied from each row.
			templates.put(new JSONObject().put("id", row.get("TEMPLATEID")).put("name", row.get("TEMPLATENAME")));
		}
		return templates;
	}

	/**
	 * The hook that limits a request template query to the current scope; the base does not limit it.
	 */
	protected SelectQuery getModifiedSqlForRequestTemplate(SelectQuery sql, JSONObject listInfo) throws Exception
	{
		// Overriders receive the already filtered and sorted query and return the query that will
		// actually run.
		return sql;
	}

	/**
	 * GlobalConfig SERVICE_CATALOG / ENABLED, on by default.
	 */
	public boolean isServiceCatalogModuleEnabled() throws Exception
	{
		return MSPDeskUtil.getInstance().getGlobalconfigBooleanValue("SERVICE_CATALOG", "ENABLED", true);
	}

	/**
	 * The active request templates in their sort order.
	 */
	public DataObject getTemplatesDO() throws Exception
	{
		return DataAccessUtil.getInstance().get(sorted("RequestTemplate_List", new Criteria(Column.getColumn("RequestTemplate_List", "ISACTIVE"), true, QueryConstants.EQUAL)));
	}

	/**
	 * The templates of the DataObject that match the criteria (all with null) as {id, name, service_id, is_catalog} maps.
	 */
	public ArrayList getServiceOfferingsFromDO(DataObject templatesDO, Criteria criteria) throws Exception
	{
		ArrayList offerings = new ArrayList();
		// The criteria filter rows already held in the DataObject, so one loaded set can be split,
		// for example by PARENT_SERVICE, without a new query.
		Iterator rows = criteria == null ? templatesDO.getRows("RequestTemplate_List") : templatesDO.getRows("RequestTemplate_List", criteria);
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			// Each offering is its own HashMap, so a caller can change one without affecting the
			// rest.
			HashMap offering = new HashMap();
			offering.put("id", row.get("TEMPLATEID"));
			offering.put("name", row.get("TEMPLATENAME"));
			offering.put("service_id", row.get("PARENT_SERVICE"));
			offering.put("is_catalog", row.get("ISCATALOG"));
			offerings.add(offering);
		}
		return offerings;
	}

	private SelectQuery sorted(String table, Criteria criteria)
	{
		SelectQuery sql = new SelectQueryImpl(Table.getTable(table));
		sql.addSelectColumn(Column.getColumn(table, "*"));
		sql.setCriteria(criteria);
		// A value of true sorts ascending, and every list query of the class shares this order.
		sql.addSortColumn(new SortColumn(Column.getColumn(table, "SORTORDER"), true));
		return sql;
	}
}
