/*
 * Resolves and enforces accounts for v3 API calls. A bean's account is checked against the account
 * definitions, and an account taken from a request is accepted only if it is among the user's
 * accounts and, when a site is given, owns that site. List queries are scoped by a left join to an
 * account mapping table plus an IN criterion on the user's accounts. getIdsAndNames is the shared
 * reader that turns the rows of any table into a name-sorted [{id, name}] array, and the account
 * and DC operation classes also use it. Account placeholders in text are filled from the
 * AccountDefinition row of the account found for a module record.
 */
package com.calvodex.sdpod.v3api.utils.account;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Accounts in v3 API requests: the account of a bean, whether a user may use it, account scoping of lists and
 * lists of accounts.
 */
public class AccountAPIUtil {
	/**
	 * Lazily created shared instance; getInstance is synchronized, so concurrent first calls still
	 * create only one.
	 */
	private static AccountAPIUtil instance = null;

	public static synchronized AccountAPIUtil getInstance() {
		if (instance == null) {
			instance = new AccountAPIUtil();
		}
		return instance;
	}

	/**
	 * The account of the new bean, else of the old one; null when neither has one, 4001 when it does not exist.
	 */
	public Long validateAccountInBean(EntityBeanObject oldBean, EntityBeanObject newBean, APIRequest apiRequest) throws Exception {
		// The old bean is consulted only when the new one has no account object at all, so an
		// explicit {"id": null} in the new bean yields null rather than the old account.
		JSONObject account = newBean.optJSONObject("account");
		if (account == null && oldBean != null) {
			account = oldBean.optJSONObject("account");
		}
		if (account == null || account.isNull("id")) {
			return null;
		}
		// An account counts as existing when a name is found for its id; a missing name raises
		// 4001 on the "account" field.
		if (AccountUtil.getInstance().getAccountName(account.getLong("id")) == null) {
			throw new SDPAPIException("No such account", 4001, "account");
		}
		return account.getLong("id");
	}

	/**
	 * The account's id when the user may use it (and, with a site, the site belongs to it); else null.
	 */
	public Long validateAndGetAccountIdForAPI(JSONObject accountJSON, Long siteId, Long userId) throws Exception {
		Long accountId = accountJSON == null || accountJSON.isNull("id") ? null : accountJSON.getLong("id");
		// A null JSON or a missing or null id ends here as null; with user accounts {5, 7}, id 5
		// passes and id 9 returns null.
		if (accountId == null || !AccountUtil.getInstance().getUserAccounts_ReadOnly(userId).contains(accountId)) {
			return null;
		}
		// With a site, its account must be the same id: account 5 with a site of account 7 gives
		// null; without a site this check is skipped.
		return siteId == null || accountId.equals(AccountUtil.getInstance().getAccountForSite(siteId)) ? accountId : null;
	}

	/**
	 * Joins the account mapping table to the query (unless it is there) and keeps the records of the accounts
	 * the request's user may use.
	 */
	public void applyAccountScopeForAPI(APIRequest apiRequest, SelectQuery query, String baseTable, String baseJoinColumn, String mapTable, String mapJoinColumn, String mapAccountColumn) throws Exception {
		// The join is added only when the mapping table is not already in the query, so repeated
		// calls do not join it twice; rows without a mapping survive the left join but fail the IN
		// criterion.
		if (!query.getTableList().contains(Table.getTable(mapTable))) {
			query.addJoin(new Join(baseTable, mapTable, new String[]{baseJoinColumn}, new String[]{mapJoinColumn}, Join.LEFT_JOIN));
		}
		Long userId = apiRequest.userId != null ? apiRequest.userId : ServiceDeskUtil.getInstance().getUserId();
		Criteria scope = new Criteria(Column.getColumn(mapTable, mapAccountColumn), AccountUtil.getInstance().getUserAccounts_ReadOnly(userId).toArray(), QueryConstants.IN);
		// The scope is merged with the query's existing criteria instead of replacing them.
		query.setCriteria(APIFrameworkUtil.mergeCriteria(query.getCriteria(), scope));
	}

	/**
	 * The accounts whose id is not in the mapping table's account column.
	 */
	public APIResult getAllUnmappedAccounts(String mappingTable, String accountColumn, String responseKey) throws Exception {
		SelectQuery mapped = new SelectQueryImpl(Table.getTable(mappingTable));
		mapped.addSelectColumn(Column.getColumn(mappingTable, accountColumn));
		// AccountDefinition rows whose ORG_ID appears anywhere in the mapping table's account
		// column are excluded.
		return getAccounts(new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), new DerivedColumn(accountColumn, mapped), QueryConstants.NOT_IN), responseKey);
	}

	/**
	 * The accounts matching the criteria (null: all), as [{id, name}] under the key, by name.
	 */
	public APIResult getAccounts(Criteria criteria, String responseKey) throws Exception {
		return new APIResult(responseKey, getIdsAndNames("AccountDefinition", "ORG_ID", "ORG_NAME", null, criteria));
	}

	/**
	 * [{id, name}] of the table's records matching the criteria (null: all), through the join if any, by name.
	 */
	public JSONArray getIdsAndNames(String table, String idColumn, String nameColumn, Join join, Criteria criteria) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable(table));
		if (join != null) {
			query.addJoin(join);
		}
		query.addSelectColumn(Column.getColumn(table, "*"));
		query.setCriteria(criteria);
		query.addSortColumn(new SortColumn(Column.getColumn(table, nameColumn), true));
		JSONArray records = new JSONArray();
		// Only rows of the base table are read; a joined table only filters and never adds fields
		// to the output.
		for (Iterator rows = DataAccessUtil.getInstance().get(query).getRows(table); rows.hasNext();) {
			Row row = (Row) rows.next();
			// org.json drops a key whose value is null, so a row with a null name yields an object
			// without "name".
			records.put(new JSONObject().put("id", row.get(idColumn)).put("name", row.get(nameColumn)));
		}
		return records;
	}

	/**
	 * The text with the account variables of the module record's account replaced ($AccountName,
	 * $AccountDescription, $AccountSupportEmail); unchanged when the record has no account.
	 */
	public String replaceAccountDollarVariables(String text, String module, Long moduleId, boolean isDescription) throws Exception {
		Long accountId = null;
		// A request finds its account through its work order's site, a change or purchase order
		// through its own lookup, a contract through ContractAccountMapping; any other module
		// leaves the id null and returns the text unchanged.
		if ("Request".equals(module)) {
			accountId = AccountUtil.getInstance().getAccountForSite(com.adventnet.mspdesk.util.MSPDeskUtil.getInstance().getSiteForWorkOrder(moduleId));
		} else if ("Change".equals(module)) {
			accountId = AccountUtil.getInstance().getAccountForChange(moduleId);
		} else if ("PurchaseOrder".equals(module)) {
			accountId = com.adventnet.mspdesk.util.MSPDeskUtil.getInstance().getPOAccountId(moduleId);
		} else if ("Contract".equals(module)) {
			accountId = (Long) com.adventnet.servicedesk.utils.DBUtilities.getInstance().getResultObject("ContractAccountMapping", new Criteria(Column.getColumn("ContractAccountMapping", "CONTRACTID"), moduleId, QueryConstants.EQUAL), "ACCOUNTID");
		}
		return accountId != null ? replaceAccountDollarVariables(text, accountId, isDescription) : text;
	}

	/**
	 * The text with the account's variables replaced; in a description (HTML) the values are escaped.
	 */
	public String replaceAccountDollarVariables(String text, Long accountId, boolean isDescription) throws Exception {
		Row account = DataAccessUtil.getInstance().get("AccountDefinition", new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), accountId, QueryConstants.EQUAL)).getFirstRow("AccountDefinition");
		// A null text, or an id with no AccountDefinition row, returns the text unchanged.
		if (text == null || account == null) {
			return text;
		}
		String[][] variables = {{"$AccountName", "ORG_NAME"}, {"$AccountDescription", "DESCRIPTION"}, {"$AccountSupportEmail", "SUPPORT_EMAIL"}};
		for (String[] variable : variables) {
			// A null column becomes an empty string, so the placeholder is removed rather than
			// left in the text.
			String value = account.get(variable[1]) != null ? account.get(variable[1]).toString() : "";
			// Every literal occurrence is replaced: "Hi $AccountName ($AccountName)" with ORG_NAME
			// "Acme" becomes "Hi Acme (Acme)"; in a description the value passes through
			// encodeHTML first.
			text = text.replace(variable[0], isDescription ? XSSEncoder.getInstance().encodeHTML(value) : value);
		}
		return text;
	}
}
