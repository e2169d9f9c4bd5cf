package com.calvodex.servicedesk.sdpapi.v2.framework;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPAGMappingUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs a V2 API call in process. The module served is "request_templates": GET gives
 * {"request_template": {...}} with the template's service category, icon, request defaults, user
 * groups, account groups and the accounts it is visible to.
 */
public class SDPAPIV2ModuleExecutor
{
	private static final String[][] REQUEST_DEFAULTS = {{"category", "CATEGORYID"}, {"subcategory", "SUBCATEGORYID"}, {"item", "ITEMID"}, {"site", "SITEID"}, {"group", "GROUPID"}, {"technician", "TECHNICIANID"}};

	private SDPAPIForm apiForm;

	public SDPAPIV2ModuleExecutor(SDPAPIForm apiForm)
	{
		this.apiForm = apiForm;
	}

	public void invokeOperation() throws Exception
	{
		if (!"request_templates".equals(apiForm.getEntity()) || !"GET".equalsIgnoreCase(apiForm.getOperationName())) {
			throw new Exception("V2 API: no operation " + apiForm.getOperationName() + " on " + apiForm.getEntity());
		}
		Long templateId = apiForm.getEntityID();
		Row row = DataAccessUtil.getInstance().get("RequestTemplate_List", new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, QueryConstants.EQUAL)).getRow("RequestTemplate_List");
		if (row == null) {
			throw new Exception("V2 API: no request template " + templateId);
		}
		JSONObject template = new JSONObject().put("id", templateId).put("name", row.get("TEMPLATENAME")).put("description", row.get("DESCRIPTION"));
		template.put("is_service_template", row.get("ISCATALOG")).put("inactive", !Boolean.TRUE.equals(row.get("ISACTIVE")));
		template.put("service_category", row.get("PARENT_SERVICE") != null ? new JSONObject().put("id", row.get("PARENT_SERVICE")) : JSONObject.NULL);
		template.put("icon", row.get("ICONID") != null ? new JSONObject().put("id", row.get("ICONID")) : new JSONObject());
		JSONObject request = new JSONObject();
		for (String[] field : REQUEST_DEFAULTS) {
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
		template.put("associated_account_groups", idsAndNames(agMappingUtil.getAccountGroupsForEntity(templateId), null));
		ArrayList<Long> accounts = agMappingUtil.getAccountsForTemplate(templateId);
		template.put("associated_accounts", idsAndNames(AccountUtil.getInstance().getAllAccounts(), accounts.contains(-1L) ? null : accounts));
		apiForm.getOutputJson().put("request_template", template);
	}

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
