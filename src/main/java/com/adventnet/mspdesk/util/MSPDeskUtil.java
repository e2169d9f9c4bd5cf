/*
 * Look-ups keyed by a record id, mostly single-column reads through DBUtilities getResultObject or
 * getResultVector, plus some joined queries through DataAccessUtil. AccountUtil and MSPBillingUtil
 * call in here for system-user, GlobalConfig and outgoing-mail answers, and this class calls back
 * into AccountUtil for site and requester accounts. The only write path, handleTechAccMappings,
 * keeps TechnicianAccountMapping in step when a site changes account. Apart from the lazily
 * created singleton, no state is kept.
 */
package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import java.util.Vector;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import java.util.LinkedHashMap;
import java.util.Map;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;

/**
 * MSP look-ups across modules: the account of a record (work order, purchase order, task, asset).
 */
public class MSPDeskUtil
{
	private static MSPDeskUtil instance = null;

	public static synchronized MSPDeskUtil getInstance()
	{
		if (instance == null) {
			instance = new MSPDeskUtil();
		}
		return instance;
	}

	/**
	 * The work order's site (WorkOrder.SITEID).
	 */
	public Long getSiteForWorkOrder(Long workOrderId) throws Exception
	{
		return (Long) DBUtilities.getInstance().getResultObject("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workOrderId, QueryConstants.EQUAL), "SITEID");
	}

	/**
	 * The work order's support group (WorkOrder.GROUPID).
	 */
	public Long getGroupForWorkOrder(Long workOrderId) throws Exception
	{
		return (Long) DBUtilities.getInstance().getResultObject("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workOrderId, QueryConstants.EQUAL), "GROUPID");
	}

	/**
	 * A GlobalConfig setting as a boolean; defaultValue when it is not set.
	 */
	public boolean getGlobalconfigBooleanValue(String category, String parameter, boolean defaultValue) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, QueryConstants.EQUAL));
		Object value = DBUtilities.getInstance().getResultObject("GlobalConfig", criteria, "PARAMVALUE");
		// Boolean.parseBoolean makes only "true", in any letter case, true; a stored "yes" or "1"
		// reads as false. The default applies only when no value comes back.
		return value != null ? Boolean.parseBoolean(value.toString()) : defaultValue;
	}

	/**
	 * The billing contract of a request is shown to administrators and account managers.
	 */
	public boolean hasPermissionToViewAssociatedBillingContract() throws Exception
	{
		// The two role checks run on the signed-in user, and either one is enough.
		return ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountAdmin");
	}

	/**
	 * The departments of the sites of the accounts (DepartmentDefinition rows).
	 */
	public DataObject getDepartmentsForAccountsDO(Long[] accountIds) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
		query.addSelectColumn(Column.getColumn("DepartmentDefinition", "*"));
		// Joining on SITEID ties each department to its site's account mapping, so only
		// departments of the accounts' sites match.
		query.addJoin(new Join("DepartmentDefinition", "AccountSiteMapping", new String[]{"SITEID"}, new String[]{"SITEID"}, Join.INNER_JOIN));
		query.setCriteria(new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accountIds, QueryConstants.IN));
		return DataAccessUtil.getInstance().get(query);
	}

	public List getDepartmentIDsForAccounts(Long[] accountIds) throws Exception
	{
		List deptIds = new ArrayList();
		// Collects the DEPTID column of the fetched rows in read order.
		for (Iterator it = getDepartmentsForAccountsDO(accountIds).get("DepartmentDefinition", "DEPTID"); it.hasNext();) {
			deptIds.add(it.next());
		}
		return deptIds;
	}

	/**
	 * The account of a project or a site; null for other entities.
	 */
	public Long getEntityAccountID(String entityName, Long entityId) throws Exception
	{
		// Entity names are compared exactly, so "Site" or "Project" fall through to null.
		if ("site".equals(entityName)) {
			return AccountUtil.getInstance().getAccountForSite(entityId);
		}
		return "project".equals(entityName) ? (Long) DBUtilities.getInstance().getResultObject("ProjectAccMapping", new Criteria(Column.getColumn("ProjectAccMapping", "PROJECTID"), entityId, QueryConstants.EQUAL), "ACCOUNTID") : null;
	}

	/**
	 * The accounts that have their own enabled outgoing mail server, by kind: "javamail", "ews", "graph".
	 */
	public HashMap<String, ArrayList<Long>> getOutgoingMailCoinfiguredAccounts() throws Exception
	{
		// Each row gives the option key, mapping table, its server-id column, the server table and
		// that table's key. A new mail kind needs a row here and the matching option in
		// AccountUtil's fixed loop.
		String[][] mappings = {{"javamail", "OutgoingMailAccountMapping", "SERVERID", "OutgoingMailServer", "SERVERID"},
				{"ews", "OutgoingEWSAccountMapping", "EWS_SERVER_ID", "OutgoingEWSServer", "ID"},
				{"graph", "GraphMailServerAccountMapping", "GRAPH_MAIL_SERVER_ID", "GraphMailServer", "ID"}};
		HashMap<String, ArrayList<Long>> accounts = new HashMap<String, ArrayList<Long>>();
		for (String[] mapping : mappings) {
			SelectQuery query = new SelectQueryImpl(Table.getTable(mapping[1]));
			query.addJoin(new Join(mapping[1], mapping[3], new String[]{mapping[2]}, new String[]{mapping[4]}, Join.INNER_JOIN));
			query.addSelectColumn(Column.getColumn(mapping[1], "*"));
			// Only mappings to enabled servers count.
			query.setCriteria(new Criteria(Column.getColumn(mapping[3], "ISENABLED"), Boolean.TRUE, QueryConstants.EQUAL));
			ArrayList<Long> ids = new ArrayList<Long>();
			for (Iterator it = DataAccessUtil.getInstance().get(query).get(mapping[1], "ACCOUNTID"); it.hasNext();) {
				Long id = (Long) it.next();
				// An account mapped to several enabled servers of one kind is listed once, in
				// first-seen order.
				if (!ids.contains(id)) {
					ids.add(id);
				}
			}
			// Every key is stored even when its list is empty, so callers can call get on all
			// three without a null check.
			accounts.put(mapping[0], ids);
		}
		return accounts;
	}

	/**
	 * Whether the account has its own enabled outgoing mail server (false for null).
	 */
	public boolean isAccountBasedOugoingConfigured(Long accId) throws Exception
	{
		// Runs all three queries on every call and stops at the first kind that lists the account.
		for (ArrayList<Long> ids : getOutgoingMailCoinfiguredAccounts().values()) {
			if (ids.contains(accId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The accounts (accountColumn) mapped to the item (itemColumn = itemId) in the table.
	 */
	public ArrayList<Long> getAccountsForItem(String itemId, String table, String itemColumn, String accountColumn) throws Exception
	{
		ArrayList<Long> accounts = new ArrayList<Long>();
		for (Object accountId : DBUtilities.getInstance().getResultVector(table, new Criteria(Column.getColumn(table, itemColumn), itemId, QueryConstants.EQUAL), accountColumn)) {
			// Null account cells are skipped, so the list holds only mapped ids.
			if (accountId != null) {
				accounts.add((Long) accountId);
			}
		}
		return accounts;
	}

	/**
	 * Whether the account has its own approval workflow (ServiceTempAccMapping row) for the template.
	 */
	public boolean isWFConfiguredForAccount(Long accountId, Long templateId) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn("ServiceTempAccMapping", "TEMPLATEID"), templateId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ServiceTempAccMapping", "ACCOUNTID"), accountId, QueryConstants.EQUAL));
		// The && checks accountId first, so a null account returns false without running the query
		// built above.
		return accountId != null && DBUtilities.getInstance().getResultObject("ServiceTempAccMapping", criteria, "TEMPACCMAPID") != null;
	}

	/**
	 * The work order's account (WorkOrder.ACCOUNTID).
	 */
	public Long getWOAccountId(Long workOrderId) throws Exception
	{
		return (Long) DBUtilities.getInstance().getResultObject("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workOrderId, QueryConstants.EQUAL), "ACCOUNTID");
	}

	public boolean isSystemUser(Long userId)
	{
		// A null user returns false without asking for the system user.
		return userId != null && userId.equals(ServiceDeskUtil.getInstance().getSystemUser());
	}

	/**
	 * The organisation role "Account Managers", -1 when there is none.
	 */
	public long getAccountManagersRoleId() throws Exception
	{
		Object roleId = DBUtilities.getInstance().getResultObject("OrgRoles", new Criteria(Column.getColumn("OrgRoles", "ORGROLENAME"), "Account Managers", QueryConstants.EQUAL), "ORGROLEID");
		// -1 marks a missing role, so callers compare against it rather than null.
		return roleId != null ? (Long) roleId : -1L;
	}

	/**
	 * The request categories of the accounts and of every account (CategoryDefinition), id to name; the
	 * flags are not used.
	 */
	public Map getCategoryHash(Long[] accountIds, boolean flag1, boolean flag2) throws Exception
	{
		// The OR brings in categories with no account, which belong to every account. For example,
		// accounts [4] give account 4's categories plus the shared ones.
		Criteria criteria = new Criteria(Column.getColumn("CategoryDefinition", "ACCOUNTID"), accountIds, QueryConstants.IN).or(new Criteria(Column.getColumn("CategoryDefinition", "ACCOUNTID"), null, QueryConstants.EQUAL));
		Map categories = new LinkedHashMap();
		for (Iterator rows = ResourcesUtil.getInstance().get("CategoryDefinition", criteria).getRows("CategoryDefinition"); rows.hasNext();) {
			Row row = (Row) rows.next();
			categories.put(row.get("CATEGORYID"), row.get("CATEGORYNAME"));
		}
		return categories;
	}

	/**
	 * The task's account (TaskAccountMapping).
	 */
	public Long getTaskAccountId(Long taskId) throws Exception
	{
		return (Long) DBUtilities.getInstance().getResultObject("TaskAccountMapping", new Criteria(Column.getColumn("TaskAccountMapping", "TASKID"), taskId, QueryConstants.EQUAL), "ACCOUNTID");
	}

	/**
	 * Whether the user may get mail about a record of the module in the account: always without an
	 * account (null or 0), else when the account is one of the user's accounts.
	 */
	public boolean isUserEligibleForMail(Long userId, Long accountId, String module) throws Exception
	{
		// The null check comes first, so comparing with 0L unboxes only a non-null id. Inactive
		// accounts still count, because the read-only set includes them.
		return accountId == null || accountId == 0L || AccountUtil.getInstance().getUserAccounts_ReadOnly(userId).contains(accountId);
	}

	/**
	 * The account of a purchase order (POAccMapping), or null for a null id or an unmapped PO.
	 */
	public Long getPOAccountId(Long poId) throws Exception
	{
		// A null id returns null before any query runs.
		return poId == null ? null : (Long) DBUtilities.getInstance().getResultObject("POAccMapping", new Criteria(Column.getColumn("POAccMapping", "PURCHASEORDERID"), poId, QueryConstants.EQUAL), "ACCOUNTID");
	}

	/**
	 * The account of a licence agreement (LicenseAgreementAccMapping), or null when unmapped.
	 */
	public Long getAgreementAccount(Long agreementId) throws Exception
	{
		return (Long) DBUtilities.getInstance().getResultObject("LicenseAgreementAccMapping", new Criteria(Column.getColumn("LicenseAgreementAccMapping", "AGREEMENTID"), agreementId, QueryConstants.EQUAL), "ACCOUNTID");
	}

	/**
	 * Assets (of the resource table given) shared to the account: RESOURCEID IN the account's
	 * ResourceSharedAccountMapping rows.
	 */
	public Criteria getShareAssetCriteria(Long accountId, String resourceTable)
	{
		// IN keeps the shared assets; the three-argument overload also accepts NOT_IN to leave
		// them out.
		return getShareAssetCriteria(accountId, resourceTable, QueryConstants.IN);
	}

	/**
	 * The accounts an asset is shared to: [{id, name}].
	 */
	public org.json.JSONArray getSharedAccountsForAsset(Long assetId) throws Exception
	{
		org.json.JSONArray accounts = new org.json.JSONArray();
		for (Object accountId : DBUtilities.getInstance().getResultVector("ResourceSharedAccountMapping", new Criteria(Column.getColumn("ResourceSharedAccountMapping", "RESOURCEID"), assetId, QueryConstants.EQUAL), "ACCOUNTID")) {
			// Each account's name costs one extra AccountDefinition read.
			accounts.put(new org.json.JSONObject().put("id", accountId).put("name", AccountUtil.getInstance().getAccountName((Long) accountId)));
		}
		return accounts;
	}

	/**
	 * Whether v3 API requests of the signed-in user are limited to the user's accounts: always when
	 * scopeAdmins, else for everyone but SDAdmin.
	 */
	public boolean isAccountScopingNeededForV3API(boolean scopeAdmins)
	{
		// For example, an SDAdmin with scopeAdmins false is not scoped, and the same admin with
		// true is.
		return scopeAdmins || !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
	}

	/**
	 * The user of that name or e-mail address in the account (and, when given, of the site and sign-in
	 * name); null when none.
	 */
	public Long getUserIdForUserNameSite(Long siteId, String userName, String loginName, Long accountId, String emailId) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
		query.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		// The inner join limits matches to requesters of the account. The left joins keep users
		// without contact info as long as no e-mail filter is set.
		query.addJoin(new Join("AaaUser", "RequesterAccountMapping", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.INNER_JOIN));
		query.addJoin(new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.LEFT_JOIN));
		Criteria criteria = new Criteria(Column.getColumn("RequesterAccountMapping", "ACCOUNTID"), accountId, QueryConstants.EQUAL);
		if (userName != null) {
			criteria = criteria.and(new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), userName, QueryConstants.EQUAL, false));
		}
		if (emailId != null) {
			criteria = criteria.and(new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), emailId, QueryConstants.EQUAL, false));
		}
		// The login and site joins are added only when their filters are given, so an absent
		// filter puts no demand on those tables.
		if (loginName != null) {
			query.addJoin(new Join("AaaUser", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
			criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL));
		}
		if (siteId != null) {
			query.addJoin(new Join("AaaUser", "UserSiteMapping", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.INNER_JOIN));
			criteria = criteria.and(new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), siteId, QueryConstants.EQUAL));
		}
		query.setCriteria(criteria);
		DataObject users = DataAccessUtil.getInstance().get(query);
		// No sort is set, so with several matches the id comes from whichever row the DataObject
		// holds first.
		return users.isEmpty() ? null : (Long) users.getFirstValue("AaaUser", "USER_ID");
	}

	/**
	 * The account whose outgoing server sends a mail: the thread's account, else the account of the user
	 * the mail is for; null (the global server) when that account has no outgoing server of its own.
	 */
	public Long getAccountIdOfOutgoingServer(Long queueId, String toAddress, String ccAddress, Long userId) throws Exception
	{
		// Account 0 in the thread scope stands for all accounts, so the recipient's requester
		// account is used instead. For example, scope 0 and a user in account 12, which has an
		// enabled EWS server, give 12.
		Long accountId = com.adventnet.servicedesk.utils.MSPThreadLocal.getAccountId();
		if (accountId == 0L && userId != null) {
			accountId = AccountUtil.getInstance().getRequesterAccount(userId);
		}
		// If no account is found, or it has no enabled server of its own, the result is null.
		return accountId != null && isAccountBasedOugoingConfigured(accountId) ? accountId : null;
	}

	/**
	 * Whether a general task needs an account: GlobalConfig ("Task", "GeneralTaskAccountMandatory").
	 */
	public boolean getGeneralTaskAccountMandatory() throws Exception
	{
		return getGlobalconfigBooleanValue("Task", "GeneralTaskAccountMandatory", false);
	}

	/**
	 * The sites of the ids that are not deleted yet (SiteDefinition rows).
	 */
	public DataObject getNotDeletedSites(Long[] siteIds) throws Exception
	{
		// Requested ids that are deleted or do not exist are simply absent from the result.
		return DataAccessUtil.getInstance().get("SiteDefinition", new Criteria(Column.getColumn("SiteDefinition", "SITEID"), siteIds, QueryConstants.IN)
			.and(new Criteria(Column.getColumn("SiteDefinition", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL)));
	}

	/**
	 * Moves the technicians of a site (UserSiteMapping) from the account of its old settings (SiteConfigSettings)
	 * to the new account (-1: none): the old mapping goes unless they have another site (not deleted) of that account. On
	 * "delete" the site's settings go too.
	 */
	public void handleTechAccMappings(Long siteId, DataObject oldSiteConfigDO, Long newAccountId, String operation, boolean mapTechnicians) throws Exception
	{
		// The old account comes from the settings passed in. Without a SiteConfigSettings table
		// there is no old account, so nothing is removed.
		Object oldAccountId = oldSiteConfigDO.containsTable("SiteConfigSettings") ? oldSiteConfigDO.getFirstValue("SiteConfigSettings", "ACCOUNTID") : null;
		// With mapTechnicians false the loop runs over an empty Vector, so only the settings
		// delete below can happen.
		for (Object userId : mapTechnicians ? DBUtilities.getInstance().getResultVector("UserSiteMapping", new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), siteId, QueryConstants.EQUAL), "USERID") : new Vector()) {
			Criteria techCriteria = new Criteria(Column.getColumn("TechnicianAccountMapping", "USERID"), userId, QueryConstants.EQUAL);
			if (oldAccountId != null) {
				SelectQuery otherSites = new SelectQueryImpl(Table.getTable("UserSiteMapping"));
				otherSites.addJoin(new Join("UserSiteMapping", "AccountSiteMapping", new String[]{"SITEID"}, new String[]{"SITEID"}, Join.INNER_JOIN));
				otherSites.addJoin(new Join("UserSiteMapping", "SiteDefinition", new String[]{"SITEID"}, new String[]{"SITEID"}, Join.INNER_JOIN));
				otherSites.addSelectColumn(Column.getColumn("UserSiteMapping", "*"));
				// Looks for another live site of this technician in the old account, excluding
				// this site. For example, a technician on sites 5 and 6 of account 2, moving site
				// 5, still has site 6, so the mapping to 2 stays.
				otherSites.setCriteria(new Criteria(Column.getColumn("UserSiteMapping", "USERID"), userId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), siteId, QueryConstants.NOT_EQUAL))
					.and(new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), oldAccountId, QueryConstants.EQUAL)).and(new Criteria(Column.getColumn("SiteDefinition", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL)));
				if (DataAccessUtil.getInstance().get(otherSites).isEmpty()) {
					// Removes only the mapping to the old account, and only when no other site of
					// that account keeps it.
					DataAccessUtil.getInstance().delete(techCriteria.and(new Criteria(Column.getColumn("TechnicianAccountMapping", "ACCOUNTID"), oldAccountId, QueryConstants.EQUAL)));
				}
			}
			// -1 skips the add, and the existence check prevents a duplicate row. Removal runs
			// first, so when old and new are the same account and no other site holds it, the
			// mapping is deleted and then added back.
			if (newAccountId != -1 && DataAccessUtil.getInstance().get("TechnicianAccountMapping", techCriteria.and(new Criteria(Column.getColumn("TechnicianAccountMapping", "ACCOUNTID"), newAccountId, QueryConstants.EQUAL))).isEmpty()) {
				Row row = new Row("TechnicianAccountMapping");
				row.set("USERID", userId);
				row.set("ACCOUNTID", newAccountId);
				DataObject mapping = new DataObject();
				mapping.addRow(row);
				DataAccessUtil.getInstance().add(mapping);
			}
		}
		// The settings are deleted only after the mappings are handled, and only for the "delete"
		// operation.
		if ("delete".equals(operation)) {
			DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("SiteConfigSettings", "SITEID"), siteId, QueryConstants.EQUAL));
		}
	}

	/**
	 * Criteria on the RESOURCEID of the table (alias) against the assets shared to the account, with the comparator
	 * given (IN, NOT_IN).
	 */
	public Criteria getShareAssetCriteria(Long accountId, String tableAlias, int comparator)
	{
		SelectQuery shared = new SelectQueryImpl(Table.getTable("ResourceSharedAccountMapping"));
		shared.addSelectColumn(Column.getColumn("ResourceSharedAccountMapping", "RESOURCEID"));
		shared.setCriteria(new Criteria(Column.getColumn("ResourceSharedAccountMapping", "ACCOUNTID"), accountId, QueryConstants.EQUAL));
		// The sub-query of RESOURCEIDs shared to the account becomes a derived column, so the
		// database runs it inside the outer query.
		return new Criteria(Column.getColumn(tableAlias, "RESOURCEID"), new com.adventnet.ds.query.DerivedColumn("RESOURCEID", shared), comparator);
	}
}
