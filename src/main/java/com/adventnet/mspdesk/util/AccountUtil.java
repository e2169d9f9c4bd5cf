/*
 * Answers account questions for the MSP layer by reading the account definition and mapping tables
 * through DataAccessUtil. getUserAccounts_ReadOnly merges a user's technician and requester
 * mappings, or every account for SDAdmin. That set filters the id-to-name maps from getAllAccounts
 * and decides which selected account may enter the thread scope. setThreadLocalMapForRequest
 * builds the scope with buildThreadLocalMap and stores it in MSPThreadLocal, and
 * getThreadLocalAccount reads it back later. The private helpers firstValue and get turn data
 * access errors into IllegalStateException, so many look-ups need no throws clause. Apart from the
 * lazily created singleton, no state is kept between calls.
 */
package com.adventnet.mspdesk.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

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
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import org.json.JSONArray;
import org.json.JSONObject;
import java.util.Collections;
import java.util.Vector;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.calvodex.servicedesk.utils.MSPUserGroupUtil;
import java.util.Arrays;
import java.util.Hashtable;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

/**
 * Accounts of the MSP layer: the account of a site, of a user, and the thread's account scope.
 */
public class AccountUtil
{
	private static final Logger LOGGER = Logger.getLogger(AccountUtil.class.getName());

	/**
	 * Created by the first getInstance call; getInstance is synchronized, so concurrent first
	 * calls still share one object.
	 */
	private static AccountUtil instance = null;

	public static synchronized AccountUtil getInstance()
	{
		if (instance == null) {
			instance = new AccountUtil();
		}
		return instance;
	}

	/**
	 * The thread scope of a request or task: account "1", SDAdmin flag "11", request "15",
	 * request wrapper "17" and the user "userId".
	 */
	public HashMap buildThreadLocalMap(HttpServletRequest request, String accountId, String callerClassName, Object requestWrapper, Long userId)
	{
		LOGGER.fine("Thread scope of account " + accountId + " for " + callerClassName);
		HashMap map = new HashMap();
		map.put("1", accountId);
		// The admin flag is always stored. It is worked out for the userId passed in, not for the
		// signed-in user.
		map.put("11", ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId));
		// The request, wrapper and user are stored only when non-null, so readers find the key
		// missing rather than mapped to null.
		if (request != null) {
			map.put("15", request);
		}
		if (requestWrapper != null) {
			map.put("17", requestWrapper);
		}
		if (userId != null) {
			map.put("userId", userId);
		}
		return map;
	}

	/**
	 * Fills the thread scope of a web request for the signed-in user and the account that the request
	 * (persistentAccountId) or else the session selected; "0", all accounts, when neither did or the user may
	 * not use it (SDAdmin and the system user may use any account).
	 */
	public void setThreadLocalMapForRequest(HttpServletRequest request, String callerClassName)
	{
		// A request parameter overrides the session attribute. getSession(false) avoids creating a
		// session for a request that has none.
		Object accountId = request.getParameter("persistentAccountId");
		if (accountId == null && request.getSession(false) != null) {
			accountId = request.getSession(false).getAttribute("persistentAccountId");
		}
		Long userId = ServiceDeskUtil.getInstance().getUserIdForLoginName(request.getRemoteUser());
		// A null accountId becomes the text "null" here. That text never matches, because the
		// candidate set below is then empty.
		String selected = String.valueOf(accountId);
		// With no selection the set is empty and the scope falls back to "0". The system user is
		// checked against every account, active or not. Other users get getUserAccounts_ReadOnly,
		// which already holds every account for SDAdmin.
		Set accounts = accountId == null ? Collections.emptySet() : MSPDeskUtil.getInstance().isSystemUser(userId) ? getAllAccounts().keySet() : getUserAccounts_ReadOnly(userId);
		// Ids are compared as text because the selection is a String and the sets hold Long ids.
		// For example, "42" matches 42L and is kept, while "abc" or an account outside the set
		// gives "0".
		MSPThreadLocal.set(buildThreadLocalMap(request, accounts.stream().anyMatch(id -> String.valueOf(id).equals(selected)) ? selected : "0", callerClassName, null, userId));
	}

	public Long getAccountForSite(Long siteId)
	{
		return (Long) firstValue("AccountSiteMapping", "SITEID", siteId, "ACCOUNTID");
	}

	/**
	 * The MSP organisation's own account.
	 */
	public Long getMSPOrganization()
	{
		return (Long) firstValue("AccountDefinition", "ISMSPORG", Boolean.TRUE, "ORG_ID");
	}

	public String getAccountName(Long accountId)
	{
		return (String) firstValue("AccountDefinition", "ORG_ID", accountId, "ORG_NAME");
	}

	/**
	 * The account a requester belongs to.
	 */
	public Long getRequesterAccount(Long userId)
	{
		return (Long) firstValue("RequesterAccountMapping", "USERID", userId, "ACCOUNTID");
	}

	/**
	 * The active accounts the signed-in user may use.
	 */
	public ArrayList<Long> getUserAccounts()
	{
		return getUserAccounts(ServiceDeskUtil.getInstance().getUserId());
	}

	/**
	 * The active accounts a user may use: every account for SDAdmin, else the accounts the user is
	 * mapped to as technician or requester.
	 */
	public ArrayList<Long> getUserAccounts(Long userId)
	{
		// Only active accounts remain, because getAllAccounts(userId) starts from
		// getAllAccounts(true). The list follows that map's row order.
		return new ArrayList<Long>(getAllAccounts(userId).keySet());
	}

	/**
	 * The accounts a user may see, active or not.
	 */
	public Set getUserAccounts_ReadOnly(Long userId)
	{
		Set<Long> accounts = new LinkedHashSet<Long>();
		// A null user sees no accounts, and returning early skips the role check and both queries.
		if (userId == null) {
			return accounts;
		}
		// SDAdmin rows come from AccountDefinition, keyed ORG_ID. Other users' rows come from
		// TechnicianAccountMapping, keyed ACCOUNTID, which is why the loop switches columns.
		boolean isAdmin = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId);
		Iterator rows = isAdmin ? get("AccountDefinition", null).getRows("AccountDefinition")
			: get("TechnicianAccountMapping", new Criteria(Column.getColumn("TechnicianAccountMapping", "USERID"), userId, QueryConstants.EQUAL)).getRows("TechnicianAccountMapping");
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			accounts.add((Long) row.get(isAdmin ? "ORG_ID" : "ACCOUNTID"));
		}
		// The requester account is added on top, so a user who is both technician and requester
		// gets both. The set drops a duplicate and keeps first-seen order.
		Long requesterAccount = getRequesterAccount(userId);
		if (requesterAccount != null) {
			accounts.add(requesterAccount);
		}
		return accounts;
	}

	/**
	 * Whether the signed-in user may use the account.
	 */
	public boolean isUserAuthorizedForAccount(String accountId)
	{
		// Long.valueOf throws NumberFormatException for a null or non-numeric id. An inactive
		// account is refused, because getUserAccounts holds active accounts only.
		return getUserAccounts().contains(Long.valueOf(accountId));
	}

	/**
	 * Returns resultColumn of the first row whose column equals value, or null when no row
	 * matches. A data access failure becomes an unchecked IllegalStateException naming the table.
	 */
	private Object firstValue(String table, String column, Object value, String resultColumn)
	{
		try {
			DataObject dataObject = DataAccessUtil.getInstance().get(table, new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL));
			return dataObject.isEmpty() ? null : dataObject.getFirstValue(table, resultColumn);
		} catch (Exception e) {
			throw new IllegalStateException("Cannot read " + table, e);
		}
	}

	/**
	 * Same wrapping for reads that return the whole DataObject; a null criteria reads every row of
	 * the table.
	 */
	private DataObject get(String table, Criteria criteria)
	{
		try {
			return DataAccessUtil.getInstance().get(table, criteria);
		} catch (Exception e) {
			throw new IllegalStateException("Cannot read " + table, e);
		}
	}

	/**
	 * The sites of an account by name: site id to name.
	 */
	public Map getSitesForAccount(Long accountId, Long userId) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("AccountSiteMapping"));
		// Sites are SDOrganization rows joined on SITEID = ORG_ID. The map holds ORG_ID to NAME in
		// ascending NAME order, which the LinkedHashMap keeps.
		query.addJoin(new Join("AccountSiteMapping", "SDOrganization", new String[]{"SITEID"}, new String[]{"ORG_ID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("SDOrganization", "*"));
		query.setCriteria(new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accountId, QueryConstants.EQUAL));
		query.addSortColumn(new SortColumn(Column.getColumn("SDOrganization", "NAME"), true));
		Map sites = new LinkedHashMap();
		Iterator rows = DataAccessUtil.getInstance().get(query).getRows("SDOrganization");
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			sites.put(row.get("ORG_ID"), row.get("NAME"));
		}
		return sites;
	}

	/**
	 * The accounts a user may use: account id to name.
	 */
	public Map getAllAccounts(Long userId)
	{
		Map accounts = getAllAccounts(true);
		// retainAll on the key set removes entries from this fresh map. For example, active {1:A,
		// 2:B, 3:C} and visible {2, 3, 9} leave {2:B, 3:C}; 9 is not active, so it never appears.
		accounts.keySet().retainAll(getUserAccounts_ReadOnly(userId));
		return accounts;
	}

	/**
	 * The accounts with their own outgoing mail server ("configured", with its "outgoingMailOption") and
	 * those that use the global one ("nonConfigured"), each as {id, name}.
	 */
	public JSONObject getOutgoingMailSeverAccountConfigJSON() throws Exception
	{
		HashMap<String, ArrayList<Long>> configured = MSPDeskUtil.getInstance().getOutgoingMailCoinfiguredAccounts();
		JSONObject json = new JSONObject().put("configured", new JSONArray()).put("nonConfigured", new JSONArray());
		Iterator rows = getAccountDefinitionDO().getRows("AccountDefinition");
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			JSONObject account = new JSONObject().put("id", row.get("ORG_ID")).put("name", row.get("ORG_NAME"));
			// An account mapped under several options ends up with the last one in this order:
			// graph over ews over javamail. getOutgoingMailCoinfiguredAccounts always fills all
			// three keys, so get finds a list for each.
			for (String option : new String[]{"javamail", "ews", "graph"}) {
				if (configured.get(option).contains(row.get("ORG_ID"))) {
					account.put("outgoingMailOption", option);
				}
			}
			// Whether an option was set decides which of the two arrays receives the account.
			json.getJSONArray(account.has("outgoingMailOption") ? "configured" : "nonConfigured").put(account);
		}
		return json;
	}

	/**
	 * Stores the sender name of the account's outgoing mails (null = none).
	 */
	public void updateSenderName(Long accountId, String senderName) throws Exception
	{
		UpdateQuery query = new UpdateQueryImpl("AccountDefinition");
		query.setUpdateColumn("SENDER_NAME", senderName);
		query.setCriteria(new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), accountId, QueryConstants.EQUAL));
		// Only the row with this ORG_ID changes; an unknown id updates nothing.
		DataAccessUtil.getInstance().update(query);
	}

	public DataObject getAccountDefinitionDO() throws Exception
	{
		return DataAccessUtil.getInstance().get("AccountDefinition", null);
	}

	/**
	 * Every account, id to name.
	 */
	public Map getAllAccounts()
	{
		return getAllAccounts(false);
	}

	public Map getAllAccounts_ReadOnly()
	{
		// The wrapper blocks changes through the returned map. The map underneath is built fresh
		// on every call.
		return Collections.unmodifiableMap(getAllAccounts());
	}

	/**
	 * The accounts the user may see, id to name.
	 */
	public Map getAllAccounts_ReadOnly(Long userId)
	{
		// Unlike getAllAccounts(Long), this starts from every account, so inactive accounts the
		// user may see stay in.
		Map accounts = getAllAccounts();
		accounts.keySet().retainAll(getUserAccounts_ReadOnly(userId));
		return Collections.unmodifiableMap(accounts);
	}

	/**
	 * The user groups of the accounts, id to name.
	 */
	public Map getUsergroupsForAccounts(Long[] accountIds) throws Exception
	{
		Map userGroups = new LinkedHashMap();
		for (Iterator rows = MSPUserGroupUtil.getInstance().getUsergroupsDOForAccounts(accountIds, null).getRows("UserGroups"); rows.hasNext();) {
			Row row = (Row) rows.next();
			userGroups.put(row.get("ID"), row.get("NAME"));
		}
		return userGroups;
	}

	/**
	 * The support groups (QueueDefinition) of the accounts' sites as [{id, name}]; the flag is not used.
	 */
	public JSONArray getSupportGroupForAccount(Long[] accountIds, boolean flag) throws Exception
	{
		// Works in two reads: the site ids of the accounts, then the QueueDefinition rows whose
		// SITEID is among them.
		Vector sites = DBUtilities.getInstance().getResultVector("AccountSiteMapping", new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accountIds, QueryConstants.IN), "SITEID");
		JSONArray groups = new JSONArray();
		for (Iterator rows = get("QueueDefinition", new Criteria(Column.getColumn("QueueDefinition", "SITEID"), sites.toArray(), QueryConstants.IN)).getRows("QueueDefinition"); rows.hasNext();) {
			Row row = (Row) rows.next();
			groups.put(new JSONObject().put("id", row.get("QUEUEID")).put("name", row.get("QUEUENAME")));
		}
		return groups;
	}

	/**
	 * The account of a change: the account of its site.
	 */
	public Long getAccountForChange(Long changeId)
	{
		// Two reads: ChangeDetails gives the change's site, then AccountSiteMapping gives that
		// site's account.
		return getAccountForSite((Long) firstValue("ChangeDetails", "CHANGEID", changeId, "SITEID"));
	}

	/**
	 * The accounts of an entity (rule, menu, ...) of the given type for its editor: every account when its
	 * all-accounts column is set, else those of its mapping table; with names as {id, name} when withNames,
	 * else the ids.
	 */
	public org.json.JSONArray getAccMappingList(String baseTable, String basePkCol, String allAccountsCol, String type, String entityId, boolean withNames, String mapTable, String mapFkCol, String mapAccountCol) throws Exception
	{
		org.json.JSONArray accounts = new org.json.JSONArray();
		// A null id returns an empty array before any query. A non-numeric id throws
		// NumberFormatException in Long.valueOf below.
		if (entityId == null) {
			return accounts;
		}
		Long id = Long.valueOf(entityId);
		// Boolean.TRUE.equals treats a missing row or a null column as not all accounts, so the
		// mapping table is read instead.
		boolean allAccounts = Boolean.TRUE.equals(firstValue(baseTable, basePkCol, id, allAccountsCol));
		Iterator rows = allAccounts ? get("AccountDefinition", null).getRows("AccountDefinition")
			: get(mapTable, new Criteria(Column.getColumn(mapTable, mapFkCol), id, QueryConstants.EQUAL)).getRows(mapTable);
		while (rows.hasNext()) {
			// The account column depends on the source: ORG_ID in AccountDefinition, mapAccountCol
			// in the mapping table.
			Long accountId = (Long) ((Row) rows.next()).get(allAccounts ? "ORG_ID" : mapAccountCol);
			// With withNames, each account costs one extra AccountDefinition read through
			// getAccountName.
			accounts.put(withNames ? new org.json.JSONObject().put("id", accountId).put("name", getAccountName(accountId)) : accountId);
		}
		LOGGER.fine("Accounts of " + type + " " + entityId + ": " + accounts);
		return accounts;
	}

	/**
	 * The account of the thread scope (0 for all accounts).
	 */
	public Long getThreadLocalAccount()
	{
		return MSPThreadLocal.getAccountId();
	}

	/**
	 * The sites (not deleted) of the given accounts that the user may use: account id to a list of
	 * site ids. An id 0 stands for all the user's accounts. referConfigId 0: no configuration refers.
	 */
	public HashMap getAccountSiteMap(Long[] accountIds, Long userId, int referConfigId) throws Exception
	{
		// Starts from the user's active accounts, so an inactive account never appears in the
		// result.
		ArrayList accounts = getUserAccounts(userId);
		// An id of 0 keeps all of the user's accounts; otherwise only the requested ones are kept.
		// For example, user accounts [1, 2, 3] with ids [2, 5] give [2], and ids [0, 7] give [1,
		// 2, 3].
		if (!Arrays.asList(accountIds).contains(0L)) {
			accounts = new ArrayList(accounts);
			accounts.retainAll(Arrays.asList(accountIds));
		}
		SelectQuery query = new SelectQueryImpl(Table.getTable("AccountSiteMapping"));
		query.addJoin(new Join("AccountSiteMapping", "SiteDefinition", new String[]{"SITEID"}, new String[]{"SITEID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("AccountSiteMapping", "*"));
		// The inner join on SiteDefinition with ISDELETED false leaves deleted sites out.
		query.setCriteria(new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accounts.toArray(), QueryConstants.IN).and(new Criteria(Column.getColumn("SiteDefinition", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL)));
		HashMap accountSites = new HashMap();
		Iterator it = DataAccessUtil.getInstance().get(query).getRows("AccountSiteMapping");
		while (it.hasNext()) {
			Row row = (Row) it.next();
			((ArrayList) accountSites.computeIfAbsent(row.get("ACCOUNTID"), a -> new ArrayList())).add(row.get("SITEID"));
		}
		// An account with no live site gets no key at all, so callers see only accounts that have
		// sites.
		return accountSites;
	}

	/**
	 * Account id to name of every account, or of the active ones only.
	 */
	public Map getAllAccounts(boolean activeOnly)
	{
		Map accounts = new LinkedHashMap();
		// A null criteria reads every account. The LinkedHashMap keeps the order the rows were
		// read in.
		Iterator it = get("AccountDefinition", activeOnly ? new Criteria(Column.getColumn("AccountDefinition", "ISACTIVE"), Boolean.TRUE, QueryConstants.EQUAL) : null).getRows("AccountDefinition");
		while (it.hasNext()) {
			Row row = (Row) it.next();
			accounts.put(row.get("ORG_ID"), row.get("ORG_NAME"));
		}
		return accounts;
	}

	/**
	 * The map's entries ordered by their values' text.
	 */
	public Map sortByValue(Map map, boolean ignoreCase)
	{
		ArrayList<Map.Entry> entries = new ArrayList<Map.Entry>(map.entrySet());
		// Values are compared as String.valueOf text, so a null sorts as "null" and numbers
		// compare as text (10 before 9). List.sort is stable, so equal texts keep the map's order.
		entries.sort((a, b) -> ignoreCase ? String.valueOf(a.getValue()).compareToIgnoreCase(String.valueOf(b.getValue())) : String.valueOf(a.getValue()).compareTo(String.valueOf(b.getValue())));
		Map sorted = new LinkedHashMap();
		for (Map.Entry entry : entries) {
			sorted.put(entry.getKey(), entry.getValue());
		}
		return sorted;
	}

	/**
	 * Site id to name of the sites of the account (0 or null: of all the signed-in user's accounts),
	 * ordered by name.
	 */
	public Map getSiteDetails(Long accountId) throws Exception
	{
		// A null account becomes 0, which getAccountSiteMap reads as all of the signed-in user's
		// accounts.
		HashMap accountSites = getAccountSiteMap(new Long[]{accountId == null ? 0L : accountId}, ServiceDeskUtil.getInstance().getUserId(), 0);
		Map allSites = ServiceDeskUtil.getInstance().getAllSite();
		HashMap sites = new HashMap();
		for (Object siteIds : accountSites.values()) {
			for (Object siteId : (ArrayList) siteIds) {
				// Names come from getAllSite. A site missing there maps to null, and a site
				// reached through two accounts is stored once.
				sites.put(siteId, allSites.get(siteId));
			}
		}
		// The HashMap above has no order; sortByValue returns the sites in case-insensitive name
		// order.
		return sortByValue(sites, true);
	}

	/**
	 * Whether the user belongs to the MSP organisation's own account (as requester).
	 */
	public boolean isMSPUser(Long userId)
	{
		return getMSPOrganization().equals(getRequesterAccount(userId));
	}

	public boolean isMSPOrganization(Long accountId)
	{
		// The null check comes first, so a null id returns false without reading
		// AccountDefinition.
		return accountId != null && accountId.equals(getMSPOrganization());
	}

	public Long getDefaultSiteForAccount(Long accountId)
	{
		return (Long) firstValue("AccountDefinition", "ORG_ID", accountId, "DEFAULTSITEID");
	}

	/**
	 * The default template of accounts ("accounts", "account_info") or of sub-accounts ("subaccounts").
	 */
	public Long getAccountTemplateId(String name) throws Exception
	{
		// Only "subaccounts" picks the sub-account module; any other name, not just the two in the
		// doc, picks the account module.
		Long moduleId = SDModuleUtil.getModuleDetails("subaccounts".equals(name) ? "subaccount" : "account").getId();
		Criteria criteria = new Criteria(Column.getColumn("TemplateDefinition", "ENTITY_ID"), moduleId, QueryConstants.EQUAL)
			.and(new Criteria(Column.getColumn("TemplateDefinition", "ISDEFAULT"), Boolean.TRUE, QueryConstants.EQUAL));
		return (Long) DBUtilities.getInstance().getResultObject("TemplateDefinition", criteria, "TEMPLATEID");
	}

	/**
	 * The account's managers: its technicians with the role SDAccountManager, user id to [user id, name, e-mail
	 * address or null].
	 */
	public Hashtable getAccManagersForAccount(Long accountId) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("TechnicianAccountMapping"));
		// The inner joins require an account mapping and a role row. The left joins keep a manager
		// who has no contact info.
		query.addJoin(new Join("TechnicianAccountMapping", "AaaUser", new String[]{"USERID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("TechnicianAccountMapping", "AaaUserRole", new String[]{"USERID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("AaaUserRole", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("AaaUser", "*"));
		query.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
		query.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
		query.setCriteria(new Criteria(Column.getColumn("TechnicianAccountMapping", "ACCOUNTID"), accountId, QueryConstants.EQUAL)
			.and(new Criteria(Column.getColumn("AaaRole", "NAME"), "SDAccountManager", QueryConstants.EQUAL)));
		DataObject managers = DataAccessUtil.getInstance().get(query);
		Hashtable details = new Hashtable();
		for (Iterator rows = managers.getRows("AaaUser"); rows.hasNext();) {
			Row user = (Row) rows.next();
			// getRow follows the join from the user row to its contact row, then to the contact
			// info. A missing link leaves the e-mail null.
			Row contact = managers.getRow("AaaUserContactInfo", user);
			Row email = contact == null ? null : managers.getRow("AaaContactInfo", contact);
			// The list is a mutable ArrayList holding the user id again as its first element; the
			// e-mail slot may be null.
			details.put(user.get("USER_ID"), new ArrayList(Arrays.asList(user.get("USER_ID"), user.get("FIRST_NAME"), email == null ? null : email.get("EMAILID"))));
		}
		return details;
	}

	/**
	 * Whether the technician may not work for the account: it is not among the accounts the technician may see.
	 */
	public boolean isTechRestrictedForAccount(Long accountId, Long techId)
	{
		// An inactive account still counts as allowed, because the read-only set includes inactive
		// accounts. A null technician has an empty set and is restricted from every account.
		return !getUserAccounts_ReadOnly(techId).contains(accountId);
	}

	/**
	 * Whether another account may be made the MSP organisation's own (GlobalConfig Account / ChangeMSPAccount).
	 */
	public boolean isChangeMSPAccountEnabled() throws Exception
	{
		return ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("Account", "ChangeMSPAccount");
	}

	/**
	 * The accounts of a sales representative (TechnicianAccountMapping): account id to name.
	 */
	public Map getSalesRepAccounts(Long userId)
	{
		Map accounts = new LinkedHashMap();
		// DataObject.get(table, column) iterates the ACCOUNTID values directly. Each name then
		// costs one AccountDefinition read.
		Iterator ids = get("TechnicianAccountMapping", new Criteria(Column.getColumn("TechnicianAccountMapping", "USERID"), userId, QueryConstants.EQUAL)).get("TechnicianAccountMapping", "ACCOUNTID");
		while (ids.hasNext()) {
			Long accountId = (Long) ids.next();
			accounts.put(accountId, getAccountName(accountId));
		}
		return accounts;
	}
}
