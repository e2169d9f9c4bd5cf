/*
 * Reads rule and menu tables for request automation. getInstance builds the single instance
 * through ServiceDeskUtil.getUtilClassInstance, so the class behind it may be the one the
 * REQUEST_ACTION_EXECUTION_UTIL setting names, and the methods that return their input or a fixed
 * value can be overridden there. getAutoActionEditObj gathers one rule, its criteria, all roles
 * and the undeleted sites into one JSON. getActionTriggerDO caches a module's rules, while
 * getAllMenuDetails queries every request menu again on each call and getMenusOfService filters
 * that map.
 */
package com.calvodex.servicedesk.actionplugin.workorder.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.SDCacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Request automation: the rules (custom triggers) of a module, the custom menus of requests and what the
 * rule editor shows.
 */
public class RequestActionExecutionUtil
{
	/**
	 * Set on the first getInstance call; the synchronized getter keeps two threads from building
	 * it twice.
	 */
	private static RequestActionExecutionUtil instance = null;

	/**
	 * Protected, so outside this package and its subclasses instances come only from getInstance.
	 */
	protected RequestActionExecutionUtil()
	{
	}

	/**
	 * The class named under REQUEST_ACTION_EXECUTION_UTIL in the util-class settings.
	 */
	public static synchronized RequestActionExecutionUtil getInstance()
	{
		if (instance == null) {
			// A plain instance is handed to the lookup as its second argument; once a non-null
			// result is stored, later calls skip the lookup.
			instance = (RequestActionExecutionUtil) ServiceDeskUtil.getUtilClassInstance("REQUEST_ACTION_EXECUTION_UTIL", new RequestActionExecutionUtil());
		}
		return instance;
	}

	/**
	 * The rule named by the action_id parameter for the editor: name, module, criteria with their values
	 * and display values, and the roles and sites to choose from.
	 */
	public JSONObject getAutoActionEditObj(HttpServletRequest request) throws Exception
	{
		// A missing or non-numeric action_id makes Long.valueOf throw NumberFormatException before
		// any query runs.
		Long ruleId = Long.valueOf(request.getParameter("action_id"));
		Row rule = DataAccessUtil.getInstance().get("RuleDefinition", new Criteria(Column.getColumn("RuleDefinition", "RULEID"), ruleId, QueryConstants.EQUAL)).getFirstRow("RuleDefinition");
		String module = (String) rule.get("MODULE");
		JSONArray criteria = new JSONArray();
		Iterator rows = DataAccessUtil.getInstance().get("RuleCriteria", new Criteria(Column.getColumn("RuleCriteria", "RULEID"), ruleId, QueryConstants.EQUAL)).getRows("RuleCriteria");
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			// CRITERIAVALUE holds the values comma-joined, so "3,7" becomes the Vector ["3", "7"];
			// String.split drops trailing empty parts, so "3,," gives just ["3"].
			Vector values = new Vector(Arrays.asList(((String) row.get("CRITERIAVALUE")).split(",")));
			// The cast expects CRITERIAID as an Integer; the id also tells
			// getValueVectorForCriteria how to render the values.
			int criteriaId = (Integer) row.get("CRITERIAID");
			criteria.put(new JSONObject().put("criteria", criteriaId).put("values", values).put("display_values", getValueVectorForCriteria(values, criteriaId, module)));
		}
		// LinkedHashMap keeps roles in the order the rows arrive, and getRolesJSONArray preserves
		// that order.
		Map roles = new LinkedHashMap();
		rows = DataAccessUtil.getInstance().get("AaaRole", null).getRows("AaaRole");
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			roles.put(row.get("ROLE_ID"), row.get("NAME"));
		}
		Vector sites = new Vector();
		// Only sites whose ISDELETED is false; their ids are turned into strings before
		// getSiteVector resolves them.
		for (Object siteId : DBUtilities.getInstance().getResultVector("SiteDefinition", new Criteria(Column.getColumn("SiteDefinition", "ISDELETED"), false, QueryConstants.EQUAL), "SITEID")) {
			sites.add(siteId.toString());
		}
		// Criteria appear as {criteria, values, display_values}, roles as [{id, text}] and sites
		// as the list getSiteVector returns.
		return new JSONObject().put("id", ruleId).put("name", rule.get("RULENAME")).put("module", module).put("criteria", criteria)
				.put("roles", getRolesJSONArray(roles)).put("sites", getSiteVector(sites));
	}

	/**
	 * Turns an id-to-name map into [{id, text}] in the map's iteration order; an empty map gives
	 * an empty array.
	 */
	public JSONArray getRolesJSONArray(Map rolesTable) throws Exception
	{
		JSONArray rolesArray = new JSONArray();
		for (Object roleId : rolesTable.keySet()) {
			rolesArray.put(new JSONObject().put("id", roleId).put("text", rolesTable.get(roleId)));
		}
		return rolesArray;
	}

	/**
	 * The names of the sites, in the order of their ids.
	 */
	public Vector getSiteVector(Vector vec) throws Exception
	{
		return DBUtilities.getInstance().getResultVector("SDOrganization", null, "ORG_ID", "NAME", vec);
	}

	/**
	 * The values of a rule criterion as shown; by default the values themselves.
	 */
	protected Vector getValueVectorForCriteria(Vector vector, int criteria, String module) throws Exception
	{
		// Returns the same Vector, so by default values and display_values in the editor JSON are
		// one object.
		return vector;
	}

	/**
	 * The rules of the module, cached until the rule tables change.
	 */
	public DataObject getActionTriggerDO(String module, Long siteId) throws Exception
	{
		// The cache key holds only the module; siteId plays no part, so every site shares one
		// cached rule set per module.
		DataObject actionTriggerDO = (DataObject) SDCacheUtil.getFromCache(module + "_AUTOACTIONS");
		if (actionTriggerDO == null) {
			// On a miss every RuleDefinition column for the module is loaded; the null accountId
			// adds no filter.
			actionTriggerDO = DataAccessUtil.getInstance().get(constructAndFetchRuleSelectQry(module, null));
			// The table list stored with the entry ties it to RuleDefinition, and an override that
			// lists more tables ties it to those too.
			SDCacheUtil.addToCache(module + "_AUTOACTIONS", actionTriggerDO, getTableNamesForRuleDefDO());
		}
		return actionTriggerDO;
	}

	/**
	 * Selects all RuleDefinition columns of the module; accountId does not enter this query.
	 */
	public SelectQueryImpl constructAndFetchRuleSelectQry(String module, Long accountId)
	{
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("RuleDefinition"));
		sq.addSelectColumn(Column.getColumn("RuleDefinition", "*"));
		sq.setCriteria(new Criteria(Column.getColumn("RuleDefinition", "MODULE"), module, QueryConstants.EQUAL));
		return sq;
	}

	public List getTableNamesForRuleDefDO()
	{
		// A new mutable list on each call, so a caller adding to it changes no later result.
		return new ArrayList(Arrays.asList("RuleDefinition"));
	}

	/**
	 * The menus of requests.
	 */
	protected Criteria getModuleCriteria()
	{
		// Every menu this class reads passes through this criteria, via getMenuItemsSelectQuery,
		// so only MODULE "Request" rows count as menus.
		return new Criteria(Column.getColumn("MenuAction", "MODULE"), "Request", QueryConstants.EQUAL);
	}

	public SelectQueryImpl getMenuItemsSelectQuery() throws Exception
	{
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("MenuAction"));
		sq.addSelectColumn(Column.getColumn("MenuAction", "*"));
		sq.setCriteria(getModuleCriteria());
		return sq;
	}

	/**
	 * The request menus by id: {id, name, function, serviceid}.
	 */
	public JSONObject getAllMenuDetails() throws Exception
	{
		// No caching here: each call reads the MenuAction table again.
		DataObject menuListDO = DataAccessUtil.getInstance().get(getMenuItemsSelectQuery());
		JSONObject menus = new JSONObject();
		Iterator rows = menuListDO.getRows("MenuAction");
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			// org.json drops a key put with a null value, so a menu without SERVICEID has no
			// "serviceid" key, which is the case isMenuOfService tests with has().
			JSONObject menuJSON = new JSONObject().put("id", row.get("MENUID")).put("name", row.get("MENUNAME")).put("function", row.get("FUNCTIONNAME")).put("serviceid", row.get("SERVICEID"));
			// Keyed by the id as a string, matching the menuId.toString() lookup in
			// WorkorderActionExecutor, which also reads an accountid key that only
			// addAccountDetailsToMenu could add.
			menus.put(row.get("MENUID").toString(), addAccountDetailsToMenu(menuListDO, row, menuJSON));
		}
		return menus;
	}

	public JSONObject addAccountDetailsToMenu(DataObject menuListDO, Row menuRow, JSONObject menuJSON) throws Exception
	{
		// Adds nothing by default, so menus carry no accountid and executeMenu checks them with a
		// null account.
		return menuJSON;
	}

	/**
	 * The menus shown on requests of the service, for the account.
	 */
	public JSONArray getMenusOfService(Long serviceId, Long accountId) throws Exception
	{
		// Reads all menus afresh and keeps those isMenuOfService accepts, in whatever order the
		// JSONObject's keys iterate.
		JSONObject menus = getAllMenuDetails();
		JSONArray menusOfService = new JSONArray();
		for (String menuId : menus.keySet()) {
			if (isMenuOfService(menus.getJSONObject(menuId), serviceId, accountId)) {
				menusOfService.put(menus.getJSONObject(menuId));
			}
		}
		return menusOfService;
	}

	/**
	 * A menu without a service is shown for every service.
	 */
	public boolean isMenuOfService(JSONObject menuDetails, Long serviceId, Long accountId)
	{
		// getLong is boxed to Long so equals compares values: serviceid 5 matches serviceId 5L, a
		// null serviceId matches only menus without a service, and accountId is not consulted.
		return !menuDetails.has("serviceid") || Long.valueOf(menuDetails.getLong("serviceid")).equals(serviceId);
	}
}
