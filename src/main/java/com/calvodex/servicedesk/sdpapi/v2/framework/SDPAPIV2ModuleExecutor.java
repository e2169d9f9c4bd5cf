/*
 * Reads or updates one request template for the V2 API, working from the SDPAPIForm it is given.
 * invokeOperation checks the operation and entity, loads the template row, applies an update first
 * when one is asked for, and then builds the answer from the row and its mapping tables. The
 * answer is therefore the state after the update. The account-group change reads its input from
 * the request that AccountUtil put in the thread scope, not from the JSON input.
 */
package com.calvodex.servicedesk.sdpapi.v2.framework;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPAGMappingUtil;
import com.adventnet.mspdesk.util.MSPTemplateAccountGroupUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs a V2 API call in process. The module served is "request_templates": GET gives
 * {"request_template": {...}} with the template's service category, icon, request defaults, user
 * groups, account groups and the accounts it is visible to; update writes name, description, request
 * defaults and user groups from the input, and the account groups from the thread's request (key "17").
 */
public class SDPAPIV2ModuleExecutor
{
	/**
	 * Pairs of JSON key and template column, used both to build the "request" object and to write
	 * it back.
	 */
	private static final String[][] REQUEST_DEFAULTS = {{"category", "CATEGORYID"}, {"subcategory", "SUBCATEGORYID"}, {"item", "ITEMID"}, {"site", "SITEID"}, {"group", "GROUPID"}, {"technician", "TECHNICIANID"}};

	private SDPAPIForm apiForm;

	public SDPAPIV2ModuleExecutor(SDPAPIForm apiForm)
	{
		this.apiForm = apiForm;
	}

	public void invokeOperation() throws Exception
	{
		// Operation names match without regard to case, so "GET", "get" and "Update" are all
		// accepted.
		boolean isUpdate = "update".equalsIgnoreCase(apiForm.getOperationName());
		if (!"request_templates".equals(apiForm.getEntity()) || !(isUpdate || "GET".equalsIgnoreCase(apiForm.getOperationName()))) {
			throw new Exception("V2 API: no operation " + apiForm.getOperationName() + " on " + apiForm.getEntity());
		}
		Long templateId = apiForm.getEntityID();
		DataObject templateDO = DataAccessUtil.getInstance().get("RequestTemplate_List", new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, QueryConstants.EQUAL));
		Row row = templateDO.getRow("RequestTemplate_List");
		// An unknown template id stops the call before anything is written.
		if (row == null) {
			throw new Exception("V2 API: no request template " + templateId);
		}
		if (isUpdate) {
			// Updating first makes the answer below show the new values.
			update(templateDO, row, apiForm.getEntityInputArray().getJSONObject(0));
		}
		JSONObject template = new JSONObject().put("id", templateId).put("name", row.get("TEMPLATENAME")).put("description", row.get("DESCRIPTION"));
		// inactive is true unless ISACTIVE is exactly TRUE, so a null ISACTIVE is reported as
		// inactive.
		template.put("is_service_template", row.get("ISCATALOG")).put("inactive", !Boolean.TRUE.equals(row.get("ISACTIVE")));
		// A missing service category is answered as JSON null, while a missing icon is answered as
		// an empty object.
		template.put("service_category", row.get("PARENT_SERVICE") != null ? new JSONObject().put("id", row.get("PARENT_SERVICE")) : JSONObject.NULL);
		template.put("icon", row.get("ICONID") != null ? new JSONObject().put("id", row.get("ICONID")) : new JSONObject());
		JSONObject request = new JSONObject();
		for (String[] field : REQUEST_DEFAULTS) {
			// Only defaults with a stored id appear; for example, a template with only CATEGORYID
			// 5 gives {"category": {"id": 5}}.
			if (row.get(field[1]) != null) {
				request.put(field[0], new JSONObject().put("id", row.get(field[1])));
			}
		}
		template.put("request", request);
		JSONArray userGroups = new JSONArray();
		DataObject groupsDO = DataAccessUtil.getInstance().get("ServiceUserGroupMapping", new Criteria(Column.getColumn("ServiceUserGroupMapping", "SERVICETEMPLATEID"), templateId, QueryConstants.EQUAL));
		for (Iterator rows = groupsDO.getRows("ServiceUserGroupMapping"); rows.hasNext();) {
			userGroups.put(new JSONObject().put("id", ((Row) rows.next()).get("USERGROUPID")));
		}
		template.put("user_groups", userGroups);
		MSPAGMappingUtil agMappingUtil = MSPAGMappingUtil.getInstance("request_template");
		// A null id list lists every account group mapped to the template.
		template.put("associated_account_groups", idsAndNames(agMappingUtil.getAccountGroupsForEntity(templateId), null));
		ArrayList<Long> accounts = agMappingUtil.getAccountsForTemplate(templateId);
		// -1 in the account list stands for all accounts, so every account from getAllAccounts is
		// listed; otherwise only the mapped ones are.
		template.put("associated_accounts", idsAndNames(AccountUtil.getInstance().getAllAccounts(), accounts.contains(-1L) ? null : accounts));
		apiForm.getOutputJson().put("request_template", template);
	}

	private void update(DataObject templateDO, Row row, JSONObject template) throws Exception
	{
		Long templateId = (Long) row.get("TEMPLATEID");
		// Name and description change only when the input has them; absent keys keep the stored
		// values.
		if (template.has("name")) {
			row.set("TEMPLATENAME", template.getString("name"));
		}
		if (template.has("description")) {
			row.set("DESCRIPTION", template.get("description"));
		}
		JSONObject request = template.optJSONObject("request");
		// When a "request" object is given, every default column is rewritten, and keys missing
		// from it are cleared. For example, {"category": {"id": 5}} sets CATEGORYID to 5 and sets
		// the other five columns to null.
		for (int i = 0; request != null && i < REQUEST_DEFAULTS.length; i++) {
			JSONObject value = request.optJSONObject(REQUEST_DEFAULTS[i][0]);
			row.set(REQUEST_DEFAULTS[i][1], value != null ? value.get("id") : null);
		}
		templateDO.updateRow(row);
		HashMap threadMap = MSPThreadLocal.get();
		// The thread map stores the live request under the key "17"; without that request, or
		// without the parameter, the account groups stay unchanged.
		SDRequestWrapper wrapper = threadMap != null ? (SDRequestWrapper) threadMap.get("17") : null;
		if (wrapper != null && wrapper.getParameter("associated_account_groups") != null) {
			// select_allaccounts "true" maps an empty group list. Otherwise the parameter is JSON
			// array text, for example "[3,4]", which becomes the ids "3" and "4".
			JSONArray groups = "true".equals(wrapper.getParameter("select_allaccounts")) ? new JSONArray() : new JSONArray(wrapper.getParameter("associated_account_groups"));
			String[] groupIds = new String[groups.length()];
			for (int i = 0; i < groupIds.length; i++) {
				groupIds[i] = groups.get(i).toString();
			}
			// The mapping is handed templateDO before the single update below, which then stores
			// the template row changes.
			MSPTemplateAccountGroupUtil.getInstance("request_template").mapEntityToAccountGroup(templateDO, groupIds, "request_template", true);
		}
		DataAccessUtil.getInstance().update(templateDO);
		JSONArray userGroups = template.optJSONArray("user_groups");
		if (userGroups != null) {
			// The user groups are replaced as a whole: all old mappings are deleted and the given
			// ones are added. An empty array removes them all, while an absent key leaves them
			// unchanged.
			DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("ServiceUserGroupMapping", "SERVICETEMPLATEID"), templateId, QueryConstants.EQUAL));
			DataObject groupsDO = DataAccessUtil.getInstance().constructDataObject();
			for (int i = 0; i < userGroups.length(); i++) {
				Row groupRow = new Row("ServiceUserGroupMapping");
				groupRow.set("SERVICETEMPLATEID", templateId);
				groupRow.set("USERGROUPID", userGroups.getJSONObject(i).get("id"));
				groupsDO.addRow(groupRow);
			}
			DataAccessUtil.getInstance().add(groupsDO);
		}
	}

	/**
	 * Lists the entries of names in that map's order; a null ids list keeps them all, otherwise
	 * only the listed ids are kept.
	 */
	private JSONArray idsAndNames(Map names, ArrayList ids)
	{
		JSONArray array = new JSONArray();
		for (Object id : names.keySet()) {
			if (ids == null || ids.contains(id)) {
				array.put(new JSONObject().put("id", id).put("name", names.get(id)));
			}
		}
		return array;
	}
}
