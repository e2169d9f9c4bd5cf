/*
 * Adds account awareness to the request action execution utility. Rule queries are narrowed to
 * rules mapped to an account or marked for all accounts. Their results are cached per account.
 * Menu queries join the menu-to-account mapping, so each menu JSON can carry an accountid that
 * isMenuOfService then checks. Site names are tagged with their account, the auto action edit JSON
 * lists the accounts mapped to a rule, and some roles are left out of the role list. The single
 * instance comes from a configurable util class and is created on first use of getInstance.
 */
package com.calvodex.servicedesk.actionplugin.workorder.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPThreadLocalScope;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.MSPDCCommonUtil;
import com.adventnet.servicedesk.util.SDCacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPRequestActionExecutionUtil extends RequestActionExecutionUtil {

	private static Logger logger = Logger.getLogger(MSPRequestActionExecutionUtil.class.getName());

	protected MSPRequestActionExecutionUtil() {
	}

	/**
	 * Holder class: its static block runs on the first getInstance call. If the configured class
	 * lookup throws, or its result is not this type, the error is logged and getInstance returns
	 * null. If the lookup returns null, a plain instance is used.
	 */
	private static class ObjectHolder {
		public static MSPRequestActionExecutionUtil instance;

		static {
			try {
				instance = (MSPRequestActionExecutionUtil) ServiceDeskUtil.getInstance()
						.getUtilClassInstance("REQUEST_ACTION_EXECUTION_UTIL", null);

				if (instance == null) {
					instance = new MSPRequestActionExecutionUtil();
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Unable to instantiate class for MSPRequestActionExecutionUtil:", e);
			}
		}
	}

	public static MSPRequestActionExecutionUtil getInstance() {
		return ObjectHolder.instance;
	}

	/**
	 * Turns each remaining role map entry into an object with "id" (the key) and "text" (the
	 * value), in map iteration order. The SDAccountManager, SDPointOfContact and SDGuest roles are
	 * left out.
	 */
	public JSONArray getRolesJSONArray(Map rolesTable) throws Exception {
		JSONArray rolesArray = new JSONArray();
		Iterator rolesIter = rolesTable.entrySet().iterator();
		while (rolesIter.hasNext()) {
			JSONObject rolesJSON = new JSONObject();
			Map.Entry roleEntry = (Map.Entry) rolesIter.next();
			if (!"SDAccountManager".equals(roleEntry.getValue())
					&& !"SDPointOfContact".equals(roleEntry.getValue())
					&& !"SDGuest".equals(roleEntry.getValue())) {
				rolesJSON.put("id", roleEntry.getKey());
				rolesJSON.put("text", roleEntry.getValue());
				rolesArray.put(rolesJSON);
			}
		}
		return rolesArray;
	}

	/**
	 * vec holds site ids as strings, and the name at each index must belong to the id at the same
	 * index in vec. Each name gets its account appended, so site "North" of account "Retail"
	 * becomes "North [ Retail ]".
	 */
	public Vector getSiteVector(Vector vec) throws Exception {
		Vector siteVector = DBUtilities.getInstance().getResultVector("SDOrganization",
				null, "ORG_ID", "NAME", vec);
		int siz = siteVector.size();
		if (siz > 0) {
			for (int i = 0; i < siz; i++) {
				String accName = AccountUtil.getInstance().getAccountName(
						AccountUtil.getInstance().getAccountForSite(Long.parseLong((String) vec.get(i))));
				String siteName = (String) siteVector.get(i);
				siteVector.set(i, siteName + " [ " + accName + " ]");
			}
		}
		return siteVector;
	}

	/**
	 * Adds an "accounts" array to the parent's edit JSON, built from the account mappings of the
	 * rule whose id is the action_id request parameter.
	 */
	public org.json.JSONObject getAutoActionEditObj(HttpServletRequest request) throws Exception {
		JSONObject mainJson = super.getAutoActionEditObj(request);
		String action_id = request.getParameter("action_id");
		JSONArray accountsArray = AccountUtil.getInstance().getAccMappingList("RuleDefinition", "RULEID",
				"ALL_ACCOUNTS", "CustomTrigger", action_id, true, "Rule_ActionsAccountMapping", "RULE_ID", "ACCOUNTID");
		mainJson.put("accounts", accountsArray);
		return mainJson;
	}

	/**
	 * Auto actions are cached per account, not per site, under module + "_AUTOACTIONS_" +
	 * accountId, for example "Request_AUTOACTIONS_7". On a miss, the filtered query is run and
	 * cached along with its table names. A failure is only printed, so null can be returned.
	 */
	public DataObject getActionTriggerDO(String module, Long siteId) throws Exception {
		if (siteId == null) {
			return super.getActionTriggerDO(module, siteId);
		}
		Long accountId = AccountUtil.getInstance().getAccountForSite(siteId);
		DataObject actionTriggerDO = (DataObject) SDCacheUtil.getFromCache(module + "_AUTOACTIONS_" + accountId);
		if (actionTriggerDO == null) {
			try {
				SelectQueryImpl sq = constructAndFetchRuleSelectQry(module, accountId);
				actionTriggerDO = DataAccessUtil.getInstance().get(sq);
				List tableNames = getTableNamesForRuleDefDO();
				tableNames.add("Rule_ActionsAccountMapping");
				SDCacheUtil.addToCache(module + "_AUTOACTIONS_" + accountId, actionTriggerDO, tableNames);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return actionTriggerDO;
	}

	@Override
	protected Criteria getModuleCriteria() {
		return MSPDCCommonUtil.excludeUnimplementedMenus(super.getModuleCriteria());
	}

	/**
	 * The left join keeps rules that have no mapping row, which still match when ALL_ACCOUNTS is
	 * true. A rule passes if it is mapped to this account or applies to all accounts. This
	 * condition is ANDed with the parent's criteria. A null account leaves the parent query
	 * unchanged.
	 */
	public SelectQueryImpl constructAndFetchRuleSelectQry(String module, Long accountId) {
		SelectQueryImpl sq = super.constructAndFetchRuleSelectQry(module, accountId);
		if (accountId == null) {
			return sq;
		}
		sq.addJoin(new Join("RuleDefinition", "Rule_ActionsAccountMapping", new String[] { "RULEID" },
				new String[] { "RULE_ID" }, Join.LEFT_JOIN));
		Criteria acc_crit = new Criteria(Column.getColumn("Rule_ActionsAccountMapping", "ACCOUNTID"), accountId,
				QueryConstants.EQUAL);
		acc_crit = acc_crit.or(
				new Criteria(Column.getColumn("RuleDefinition", "ALL_ACCOUNTS"), true, QueryConstants.EQUAL));
		sq.setCriteria(sq.getCriteria().and(acc_crit));
		return sq;
	}

	public List getTableNamesForRuleDefDO() {
		List tableNames = super.getTableNamesForRuleDefDO();
		tableNames.add("Rule_ActionsAccountMapping");
		return tableNames;
	}

	/**
	 * The superclass call runs inside a fixed scope map, not one derived from an entity.
	 */
	public JSONObject getAllMenuDetails() throws Exception {
		HashMap accMap = new HashMap();
		accMap.put("1", "0");
		return MSPThreadLocalScope.run(accMap, () -> {
			return super.getAllMenuDetails();
		});
	}

	/**
	 * The left join keeps menus without an account mapping, and selecting every mapping column
	 * lets addAccountDetailsToMenu read the ACCOUNTID.
	 */
	public SelectQueryImpl getMenuItemsSelectQuery() throws Exception {
		SelectQueryImpl sq = super.getMenuItemsSelectQuery();
		String[] joinCol = { "MENUID" };
		sq.addJoin(new Join("MenuAction", "MenuActionAccountMapping", joinCol, joinCol, Join.LEFT_JOIN));
		sq.addSelectColumn(Column.getColumn("MenuActionAccountMapping", "*"));
		return sq;
	}

	/**
	 * This can only narrow the parent's answer. It applies when an account is given and the menu
	 * has an accountid: account 3 against a menu mapped to 4 gives false, while a menu without an
	 * accountid keeps the parent's result.
	 */
	public boolean isMenuOfService(org.json.JSONObject menuDetails, Long serviceId, Long accountId) {
		boolean isMenuOfService = super.isMenuOfService(menuDetails, serviceId, accountId);
		if (isMenuOfService && accountId != null && menuDetails.has("accountid")) {
			isMenuOfService = accountId.equals(menuDetails.getLong("accountid"));
		}
		return isMenuOfService;
	}

	public JSONObject addAccountDetailsToMenu(DataObject menuListDO, Row menuRow, JSONObject menuJSON)
			throws Exception {
		// The mapping row related to this menu row comes from the join added in
		// getMenuItemsSelectQuery. Without it, no accountid is added and the menu is treated as
		// unmapped.
		Row menuActionAccountMappingRow = menuListDO.getRow("MenuActionAccountMapping", menuRow);
		if (menuActionAccountMappingRow != null) {
			menuJSON.put("accountid", menuActionAccountMappingRow.getLong("ACCOUNTID"));
		}
		return menuJSON;
	}

	protected Vector getValueVectorForCriteria(Vector vector,int criteria, String module) throws Exception
    {
        Vector valueVec = new Vector();
        // Only criteria code 201 is resolved, giving status names from ApprovalStatusDefinition
        // for the given ids. Any other code returns an empty vector.
        switch(criteria)
        {
            case 201:
                      valueVec = DBUtilities.getInstance().getResultVector("ApprovalStatusDefinition",null,"STATUSID","STATUSNAME",vector);
                      break;
            default:
                      break;
        }
        return valueVec;

    }
}
