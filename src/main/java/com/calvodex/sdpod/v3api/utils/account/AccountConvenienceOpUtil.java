/*
 * Carries out the account convenience operations of the v3 API, each taking the target account id
 * from the request's entity id. Reads return [{id, name}] lists of an account's technicians,
 * contracts, sites and sold products through AccountAPIUtil.getIdsAndNames, or the account's whole
 * AccountDefinition row. Writes set AccountDefinition columns, add mapping rows for solutions,
 * notifications and technicians, archive accounts with their sites, or merge accounts by moving
 * ACCOUNTID values in several tables before deleting the sources. accountCriteria builds every
 * filter, and the writing operations end by returning a fresh read of the affected accounts.
 */
package com.calvodex.sdpod.v3api.utils.account;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.setup.util.MSPSiteUtil;
import com.calvodex.dc.DCServerClient;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.utils.asset.DCCustomerConvenienceOpUtil;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The executors of the account convenience operations.
 */
public class AccountConvenienceOpUtil {
	/**
	 * Lazily created shared instance, created once under the synchronized getInstance.
	 */
	private static AccountConvenienceOpUtil instance = null;

	public static synchronized AccountConvenienceOpUtil getInstance() {
		if (instance == null) {
			instance = new AccountConvenienceOpUtil();
		}
		return instance;
	}

	/**
	 * Every account, [{id, name}] under the key.
	 */
	public APIResult getAllAccounts(APIRequest apiRequest, String responseKey) throws Exception {
		return AccountAPIUtil.getInstance().getAccounts(null, responseKey);
	}

	public APIResult getAllAccounts(APIRequest apiRequest) throws Exception {
		return getAllAccounts(apiRequest, "accounts");
	}

	/**
	 * An Object[] (a Long[] included) gets IN and anything else EQUAL: Long[]{3, 9} gives
	 * ACCOUNTID IN (3, 9), while Long 5 gives ACCOUNTID = 5.
	 */
	private Criteria accountCriteria(String table, String column, Object value) {
		return new Criteria(Column.getColumn(table, column), value, value instanceof Object[] ? QueryConstants.IN : QueryConstants.EQUAL);
	}

	/**
	 * [{id, name}] of the table's records of the account, by name: through the mapping table's ACCOUNTID
	 * (joined on idColumn = joinColumn), or the table's own ACCOUNTID when the mapping table is the table.
	 */
	private JSONArray getRecordsOfAccount(String table, String idColumn, String nameColumn, String mapTable, String joinColumn, Long accountId) throws Exception {
		// Contracts and sold products carry ACCOUNTID in their own table, so no join is built and
		// joinColumn may be null; other tables are inner-joined, which keeps only mapped records.
		Join join = table.equals(mapTable) ? null : new Join(table, mapTable, new String[]{idColumn}, new String[]{joinColumn}, Join.INNER_JOIN);
		return AccountAPIUtil.getInstance().getIdsAndNames(table, idColumn, nameColumn, join, accountCriteria(mapTable, "ACCOUNTID", accountId));
	}

	public APIResult getAllTechniciansForAccount(APIRequest apiRequest) throws Exception {
		// Technicians are users, joined on AaaUser.USER_ID = TechnicianAccountMapping.USERID and
		// sorted by first name.
		return new APIResult("technicians", getRecordsOfAccount("AaaUser", "USER_ID", "FIRST_NAME", "TechnicianAccountMapping", "USERID", apiRequest.entityId));
	}

	public APIResult getAllContractsForAccount(APIRequest apiRequest) throws Exception {
		return new APIResult("contracts", getRecordsOfAccount("AccountContract", "CONTRACTID", "CONTRACTNAME", "AccountContract", null, apiRequest.entityId));
	}

	/**
	 * The account's sites that are not deleted (SiteDefinition.ISDELETED).
	 */
	public APIResult getAllSitesForAccount(APIRequest apiRequest) throws Exception {
		// The subquery lists the ids of sites not marked deleted; the criterion below keeps the
		// account's SDOrganization rows whose ORG_ID is among them.
		SelectQuery notDeleted = new SelectQueryImpl(Table.getTable("SiteDefinition"));
		notDeleted.addSelectColumn(Column.getColumn("SiteDefinition", "SITEID"));
		notDeleted.setCriteria(accountCriteria("SiteDefinition", "ISDELETED", Boolean.FALSE));
		// Sites are SDOrganization rows, tied to accounts by ORG_ID = AccountSiteMapping.SITEID.
		Join join = new Join("SDOrganization", "AccountSiteMapping", new String[]{"ORG_ID"}, new String[]{"SITEID"}, Join.INNER_JOIN);
		return new APIResult("sites", AccountAPIUtil.getInstance().getIdsAndNames("SDOrganization", "ORG_ID", "NAME", join, accountCriteria("AccountSiteMapping", "ACCOUNTID", apiRequest.entityId)
				.and(new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), new DerivedColumn("SITEID", notDeleted), QueryConstants.IN))));
	}

	public APIResult getAllSoldProductsForAccount(APIRequest apiRequest) throws Exception {
		return new APIResult("sold_products", getRecordsOfAccount("SoldProduct", "PRODUCTID", "PRODUCTNAME", "SoldProduct", null, apiRequest.entityId));
	}

	/**
	 * Every column of the account's AccountDefinition row, by lower-case column name; 4007 when there is none.
	 */
	public APIResult getAllConfFieldsForAccount(APIRequest apiRequest) throws Exception {
		// The null check below turns an unknown id into 4007, so the operations that call this
		// also use it as their existence check.
		Row row = DataAccessUtil.getInstance().get("AccountDefinition", accountCriteria("AccountDefinition", "ORG_ID", apiRequest.entityId)).getRow("AccountDefinition");
		if (row == null) {
			throw new SDPAPIException("No account " + apiRequest.entityId, 4007, null);
		}
		JSONObject fields = new JSONObject();
		for (String column : row.getColumns()) {
			// Null columns are written as JSONObject.NULL, so every column keeps its key in the
			// answer.
			fields.put(column.toLowerCase(), row.get(column) == null ? JSONObject.NULL : row.get(column));
		}
		return new APIResult("account", fields);
	}

	/**
	 * accountIds may be a single Long or an array; a single update statement changes every
	 * matching AccountDefinition row.
	 */
	private void updateAccounts(Object accountIds, String column, Object value) throws Exception {
		UpdateQuery query = new UpdateQueryImpl("AccountDefinition");
		query.setUpdateColumn(column, value);
		query.setCriteria(accountCriteria("AccountDefinition", "ORG_ID", accountIds));
		DataAccessUtil.getInstance().update(query);
	}

	public APIResult markAccountAsActiveOperation(APIRequest apiRequest) throws Exception {
		// The update runs before the read, so an unknown id updates nothing and then fails with
		// 4007 from the read.
		updateAccounts(apiRequest.entityId, "ISACTIVE", Boolean.TRUE);
		return getAllConfFieldsForAccount(apiRequest);
	}

	public APIResult markAccountAsInActiveOperation(APIRequest apiRequest) throws Exception {
		updateAccounts(apiRequest.entityId, "ISACTIVE", Boolean.FALSE);
		return getAllConfFieldsForAccount(apiRequest);
	}

	/**
	 * input_data {"account": {"login_web_url": "..."}}.
	 */
	public APIResult updateLoginWebURL(APIRequest apiRequest) throws Exception {
		// getJSONObject and getString throw when "account" or "login_web_url" is missing, and in
		// that case nothing is updated.
		updateAccounts(apiRequest.entityId, "LOGIN_WEB_URL", apiRequest.inputData.getInputJSON().getJSONObject("account").getString("login_web_url"));
		return getAllConfFieldsForAccount(apiRequest);
	}

	public APIResult getAllDCUnmappedAccounts(APIRequest apiRequest) throws Exception {
		return DCCustomerConvenienceOpUtil.getInstance().getUnmappedAccounts(apiRequest);
	}

	/**
	 * The DC server's customers that no account is mapped to (DCAssociation).
	 */
	public APIResult getAllDCUnmappedCustomers(APIRequest apiRequest) throws Exception {
		// Customer ids already present in DCAssociation, whatever account they are mapped to.
		Vector mapped = DBUtilities.getInstance().getResultVector("DCAssociation", null, "CUSTOMERID");
		JSONArray customers = DCServerClient.getCustomers();
		JSONArray unmapped = new JSONArray();
		for (int i = 0; i < customers.length(); i++) {
			// Each customer object from the DC server is kept whole in the answer; only its id is
			// compared.
			if (!mapped.contains(customers.getJSONObject(i).getLong("id"))) {
				unmapped.put(customers.getJSONObject(i));
			}
		}
		return new APIResult("customers", unmapped);
	}

	/**
	 * What the web client needs about accounts: the MSP organisation, the accounts the user may use and the
	 * account selected for the request (0 = all).
	 */
	public APIResult getAccountConfigForUI(APIRequest apiRequest) throws Exception {
		JSONArray accounts = new JSONArray();
		// One {id, name} per entry of the map that getAllAccounts returns for the request's user.
		for (Object entry : AccountUtil.getInstance().getAllAccounts(apiRequest.userId).entrySet()) {
			accounts.put(new JSONObject().put("id", ((Map.Entry) entry).getKey()).put("name", ((Map.Entry) entry).getValue()));
		}
		Long mspOrganization = AccountUtil.getInstance().getMSPOrganization();
		// selected_account is the account set on the current thread; org.json drops the key when
		// that is null.
		return new APIResult("account_config", new JSONObject().put("msp_organization", new JSONObject().put("id", mspOrganization).put("name", AccountUtil.getInstance().getAccountName(mspOrganization)))
				.put("accounts", accounts).put("selected_account", MSPThreadLocal.getAccountId()));
	}

	/**
	 * Maps the records of input_data "ids" to the account (those not mapped yet); answers the account's records.
	 */
	private APIResult assignToAccount(APIRequest apiRequest, String table, String idColumn, String nameColumn, String mapTable, String responseKey) throws Exception {
		DataObject dataObject = new DataObject();
		// Each id and account pair is looked up first, so ids already mapped add no duplicate row;
		// the missing pairs are added together in one call.
		for (Long id : getInputIds(apiRequest)) {
			Criteria criteria = accountCriteria(mapTable, idColumn, id).and(accountCriteria(mapTable, "ACCOUNTID", apiRequest.entityId));
			if (DataAccessUtil.getInstance().get(mapTable, criteria).isEmpty()) {
				Row row = new Row(mapTable);
				row.set(idColumn, id);
				row.set("ACCOUNTID", apiRequest.entityId);
				dataObject.addRow(row);
			}
		}
		DataAccessUtil.getInstance().add(dataObject);
		// The answer lists every record mapped to the account, old and new, joined on idColumn in
		// both tables.
		return new APIResult(responseKey, getRecordsOfAccount(table, idColumn, nameColumn, mapTable, idColumn, apiRequest.entityId));
	}

	public APIResult assignSolutionsToAccount(APIRequest apiRequest) throws Exception {
		return assignToAccount(apiRequest, "Solution", "SOLUTIONID", "TITLE", "SolutionAccountMapping", "solutions");
	}

	public APIResult assignNotificationsToAccount(APIRequest apiRequest) throws Exception {
		return assignToAccount(apiRequest, "NotificationRule", "NOTIFICATIONID", "NAME", "NotificationRuleAccountMapping", "notifications");
	}

	private Long[] getInputIds(APIRequest apiRequest) {
		// Every element of "ids" must be a JSON number and is narrowed to long, so 7 and 7.0 both
		// become 7; any other type throws ClassCastException.
		return apiRequest.inputData.getInputJSON().getJSONArray("ids").toList().stream().map(id -> ((Number) id).longValue()).toArray(Long[]::new);
	}

	/**
	 * Archives the accounts of input_data "ids" (else the account of the URL), deactivating their sites and deleting
	 * the sites' child entities; answers the archived accounts.
	 */
	public APIResult archiveAccounts(APIRequest apiRequest) throws Exception {
		// When the input has "ids", they replace the URL's account, and the Long[] turns every
		// criterion below into an IN.
		Object accountIds = apiRequest.inputData.getInputJSON().has("ids") ? getInputIds(apiRequest) : apiRequest.entityId;
		updateAccounts(accountIds, "ISARCHIVED", Boolean.TRUE);
		// The sites of all archived accounts are collected once, so both site steps act on the
		// same ids, with deactivation before the deletion of child entities.
		Object[] siteIds = DBUtilities.getInstance().getResultVector("AccountSiteMapping", accountCriteria("AccountSiteMapping", "ACCOUNTID", accountIds), "SITEID").toArray();
		MSPSiteUtil.getInstance().deactivateSitesForAccountArchive(siteIds);
		MSPSiteUtil.getInstance().deleteChildEntitiesForAccountArchive(siteIds);
		// The answer lists every archived account, not only those archived by this call.
		return AccountAPIUtil.getInstance().getAccounts(accountCriteria("AccountDefinition", "ISARCHIVED", Boolean.TRUE), "archived_accounts");
	}

	/**
	 * Moves the sites, requesters, technicians, contracts, sold products, requests and assets of the accounts of
	 * input_data "ids" to the account of the URL and deletes those accounts.
	 */
	public APIResult mergeAccounts(APIRequest apiRequest) throws Exception {
		// Called first for its 4007 check, so an unknown target stops the merge before anything
		// changes.
		getAllConfFieldsForAccount(apiRequest);
		// The target is removed from the sources, so it is never moved onto itself or deleted: ids
		// [3, 5, 9] with target 5 give sources [3, 9].
		Object[] sources = Arrays.stream(getInputIds(apiRequest)).filter(id -> !id.equals(apiRequest.entityId)).toArray();
		// In each of these tables the rows of every source account are repointed to the target in
		// one update.
		for (String table : new String[]{"AccountSiteMapping", "RequesterAccountMapping", "AccountContract", "SoldProduct", "WorkOrder", "ResourceAccountMapping"}) {
			UpdateQuery query = new UpdateQueryImpl(table);
			query.setUpdateColumn("ACCOUNTID", apiRequest.entityId);
			query.setCriteria(accountCriteria(table, "ACCOUNTID", sources));
			DataAccessUtil.getInstance().update(query);
		}
		// Technician mappings are re-added, not updated: if sources 3 and 9 both map user 12 and
		// source 3 maps user 14, already on the target, removeAll leaves [12, 12] and the
		// LinkedHashSet adds one row for user 12.
		Vector technicians = DBUtilities.getInstance().getResultVector("TechnicianAccountMapping", accountCriteria("TechnicianAccountMapping", "ACCOUNTID", sources), "USERID");
		technicians.removeAll(DBUtilities.getInstance().getResultVector("TechnicianAccountMapping", accountCriteria("TechnicianAccountMapping", "ACCOUNTID", apiRequest.entityId), "USERID"));
		DataObject dataObject = new DataObject();
		for (Object userId : new LinkedHashSet(technicians)) {
			Row row = new Row("TechnicianAccountMapping");
			row.set("USERID", userId);
			row.set("ACCOUNTID", apiRequest.entityId);
			dataObject.addRow(row);
		}
		DataAccessUtil.getInstance().add(dataObject);
		// Source accounts are deleted only after all their data has been moved.
		DataAccessUtil.getInstance().delete(accountCriteria("AccountDefinition", "ORG_ID", sources));
		return getAllConfFieldsForAccount(apiRequest);
	}

	/**
	 * Makes the account of the URL the MSP organisation's own.
	 */
	public APIResult changeMSPAccount(APIRequest apiRequest) throws Exception {
		getAllConfFieldsForAccount(apiRequest);
		// The current MSP organisation is cleared before the new one is set, so the target ends
		// flagged even when it already was the MSP organisation.
		updateAccounts(AccountUtil.getInstance().getMSPOrganization(), "ISMSPORG", Boolean.FALSE);
		updateAccounts(apiRequest.entityId, "ISMSPORG", Boolean.TRUE);
		return getAllConfFieldsForAccount(apiRequest);
	}
}
