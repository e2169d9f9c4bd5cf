/*
 * Lazily created singleton of help-desk look-ups. The signed-in user and the SDAdmin flag come
 * from the MSPThreadLocal map under "userId" and "11"; the rest are reads through
 * DBUtilities.getResultObject, which takes the first matching row, or through DataAccessUtil
 * queries. Role and login look-ups and getUtilClassInstance log failures to LOGGER and answer
 * false, null or the default instead of throwing; the other look-ups pass exceptions on to the
 * caller.
 */
package com.adventnet.servicedesk.utils;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.util.ArrayList;
import javax.servlet.http.HttpServletRequest;

/**
 * The help-desk's common look-ups: the signed-in user, roles, licence and configuration.
 */
public class ServiceDeskUtil
{
	private static final Logger LOGGER = Logger.getLogger(ServiceDeskUtil.class.getName());

	private static ServiceDeskUtil instance = null;

	public static synchronized ServiceDeskUtil getInstance()
	{
		if (instance == null) {
			instance = new ServiceDeskUtil();
		}
		return instance;
	}

	/**
	 * Licence check of the MSP edition. No licence is installed, so this answers false.
	 */
	public static boolean isMSPLicense()
	{
		return false;
	}

	/**
	 * Licence check of the service-provider (SCP) edition. No licence is installed, so this answers false.
	 */
	public static boolean isSCPLicense()
	{
		return false;
	}

	/**
	 * The signed-in user of this thread, as the web starts and AccountUtil.buildThreadLocalMap put it
	 * in the thread scope under "userId".
	 */
	public Long getUserId()
	{
		HashMap map = MSPThreadLocal.get();
		Object userId = map != null ? map.get("userId") : null;
		// The value is parsed from its text, so a Long or a numeric String both work; a missing
		// map or key gives null, and a non-numeric value throws NumberFormatException.
		return userId != null ? Long.valueOf(userId.toString()) : null;
	}

	/**
	 * Whether the signed-in user of this thread has the role.
	 */
	public boolean isUserContainsRole(String roleName)
	{
		return isUserContainsRole(roleName, getUserId());
	}

	/**
	 * Whether the user has the role, from AaaUserRole.
	 */
	public boolean isUserContainsRole(String roleName, Long userId)
	{
		// No user means no role, without any database read.
		if (userId == null) {
			return false;
		}
		try {
			DataObject roleDO = DataAccessUtil.getInstance().get("AaaRole", new Criteria(Column.getColumn("AaaRole", "NAME"), roleName, QueryConstants.EQUAL));
			// An unknown role name is false for everyone.
			if (roleDO.isEmpty()) {
				return false;
			}
			// Only the first AaaRole row with the name is used; the user must have an AaaUserRole
			// row with that ROLE_ID.
			Criteria criteria = new Criteria(Column.getColumn("AaaUserRole", "USER_ID"), userId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("AaaUserRole", "ROLE_ID"), roleDO.getFirstValue("AaaRole", "ROLE_ID"), QueryConstants.EQUAL));
			return !DataAccessUtil.getInstance().get("AaaUserRole", criteria).isEmpty();
		} catch (Exception e) {
			// A database failure is logged and reported as false, so it looks the same as the role
			// being absent.
			LOGGER.log(Level.SEVERE, "Cannot read the roles of user " + userId, e);
			return false;
		}
	}

	/**
	 * The user id of the product's own "system" user.
	 */
	public Long getSystemUser()
	{
		return getUserIdForLoginName("system");
	}

	/**
	 * The user id of a sign-in name, null when there is none.
	 */
	public Long getUserIdForLoginName(String loginName)
	{
		try {
			DataObject loginDO = DataAccessUtil.getInstance().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL));
			// The first login row with the name gives the id; no row gives null.
			return loginDO.isEmpty() ? null : (Long) loginDO.getFirstValue("AaaLogin", "USER_ID");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Cannot read the user of " + loginName, e);
			return null;
		}
	}

	/**
	 * Loaded once on first use and only touched inside the synchronized getUtilClassInstance.
	 */
	private static Properties utilClasses = null;

	/**
	 * The implementation of a replaceable utility named under the key in util-classes.properties,
	 * created through its no-argument constructor; the default instance when the key is not set.
	 */
	public static synchronized Object getUtilClassInstance(String key, Object defaultInstance)
	{
		try {
			if (utilClasses == null) {
				// Assigned before loading, so a missing or unreadable file (getResourceAsStream
				// gives null and load throws) leaves it empty or partly filled. It is not read
				// again, and later calls get the default.
				utilClasses = new Properties();
				try (InputStream in = ServiceDeskUtil.class.getResourceAsStream("/util-classes.properties")) {
					utilClasses.load(in);
				}
			}
			String className = utilClasses.getProperty(key);
			if (className == null) {
				return defaultInstance;
			}
			// A new object on every call, and none is kept; setAccessible lets a private
			// no-argument constructor be used. A missing class or constructor is logged and gives
			// the default.
			Constructor constructor = Class.forName(className).getDeclaredConstructor();
			constructor.setAccessible(true);
			return constructor.newInstance();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Cannot create the utility class of " + key, e);
			return defaultInstance;
		}
	}

	/**
	 * The site's time zone (SiteDefinition.TIMEZONE), or null when the site names none.
	 */
	public TimeZone getTimeZone(Long siteId) throws Exception
	{
		Object zone = DBUtilities.getInstance().getResultObject("SiteDefinition", new Criteria(Column.getColumn("SiteDefinition", "SITEID"), siteId, QueryConstants.EQUAL), "TIMEZONE");
		// TimeZone.getTimeZone gives GMT for an id it does not know, so a misspelled zone does not
		// come back as null.
		return zone != null ? TimeZone.getTimeZone(zone.toString()) : null;
	}

	/**
	 * The site's holidays: HolidayDefinition rows of the site.
	 */
	public DataObject getHolidayDO(Long siteId) throws Exception
	{
		return ResourcesUtil.getInstance().get("HolidayDefinition", new Criteria(Column.getColumn("HolidayDefinition", "SITEID"), siteId, QueryConstants.EQUAL));
	}

	/**
	 * "Technician" or "Requester": the signed-in user's SDUser.TYPEID (1 technician, 2 requester).
	 */
	public String getUserType() throws Exception
	{
		Object type = DBUtilities.getInstance().getResultObject("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), getUserId(), QueryConstants.EQUAL), "TYPEID");
		// Example: TYPEID 1 gives "Technician"; 2, 3 or no SDUser row give "Requester". The Number
		// cast accepts Integer or Long.
		return type != null && ((Number) type).intValue() == 1 ? "Technician" : "Requester";
	}

	/**
	 * The site of a user (UserSiteMapping), null for none or for no user.
	 */
	public Long getUserSite(Long userId) throws Exception
	{
		// The null check avoids a query for no user; for a user in several sites, the first row's
		// site is returned.
		return userId == null ? null : (Long) DBUtilities.getInstance().getResultObject("UserSiteMapping", new Criteria(Column.getColumn("UserSiteMapping", "USERID"), userId, QueryConstants.EQUAL), "SITEID");
	}

	/**
	 * The requesters of these sites by name: user id to name.
	 */
	public Map getRequestersForSites(Object[] siteIds) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
		// Inner joins keep only users with an SDUser row and a site mapping; TYPEID 2 selects
		// requesters, and siteIds is matched with IN.
		query.addJoin(new Join("AaaUser", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.INNER_JOIN));
		query.addJoin(new Join("AaaUser", "UserSiteMapping", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("AaaUser", "*"));
		query.setCriteria(new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), siteIds, QueryConstants.IN).and(new Criteria(Column.getColumn("SDUser", "TYPEID"), 2, QueryConstants.EQUAL)));
		query.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
		// LinkedHashMap keeps the first-name order of the query; a user in several of the sites
		// becomes one entry keyed by USER_ID, and the value is only the first name.
		Map requesters = new LinkedHashMap();
		Iterator rows = DataAccessUtil.getInstance().get(query).getRows("AaaUser");
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			requesters.put(row.get("USER_ID"), row.get("FIRST_NAME"));
		}
		return requesters;
	}

	/**
	 * Whether the GlobalConfig parameter of the category holds "true".
	 */
	public boolean getGlobalConfigParamValueAsBooleanLiteral(String category, String parameter) throws Exception
	{
		return MSPDeskUtil.getInstance().getGlobalconfigBooleanValue(category, parameter, false);
	}

	/**
	 * The MSP organisation's own account.
	 */
	public Object getAvailableOrganization()
	{
		return AccountUtil.getInstance().getMSPOrganization();
	}

	/**
	 * The user of the API call this thread serves: the signed-in user of the thread scope.
	 */
	public Long getUserIdFromAPIContext()
	{
		return getUserId();
	}

	/**
	 * Whether the thread's user is limited to the own accounts: everyone but SDAdmin (scope key "11").
	 */
	public boolean isRestrictedAccess()
	{
		HashMap map = MSPThreadLocal.get();
		// No map, or anything under "11" other than Boolean.TRUE (including the String "true"),
		// counts as restricted.
		return map == null || !Boolean.TRUE.equals(map.get("11"));
	}

	/**
	 * Whether the user is a technician (SDUser.ISTECHNICIAN).
	 */
	public boolean isTechnicianCheck(Long userId) throws Exception
	{
		// No SDUser row or a null flag gives false.
		return Boolean.TRUE.equals(DBUtilities.getInstance().getResultObject("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), userId, QueryConstants.EQUAL), "ISTECHNICIAN"));
	}

	public boolean isTechnician() throws Exception
	{
		return isTechnicianCheck(getUserId());
	}

	/**
	 * The sites the user is mapped to (UserSiteMapping): site id to site name.
	 */
	public Map getUserSites(Long userId) throws Exception
	{
		Map sites = new LinkedHashMap();
		// Site names are read with one more query per site, in the order the mapping rows come;
		// each SITEID is cast to Long.
		for (Object siteId : DBUtilities.getInstance().getResultVector("UserSiteMapping", new Criteria(Column.getColumn("UserSiteMapping", "USERID"), userId, QueryConstants.EQUAL), "SITEID")) {
			sites.put(siteId, getSiteName((Long) siteId));
		}
		return sites;
	}

	/**
	 * Adds a failure message for the page ("failureMessages" of the request), or for the next page of
	 * the session when keepForNextPage is true.
	 */
	public static void addFailureMessage(HttpServletRequest request, String message, boolean keepForNextPage)
	{
		// With keepForNextPage the list lives in the session (getSession creates one when there is
		// none), else in the request. It is created and stored once, and later calls append to the
		// same list. Example: two calls with false give a request list holding both messages in
		// order.
		ArrayList messages = (ArrayList) (keepForNextPage ? request.getSession().getAttribute("failureMessages") : request.getAttribute("failureMessages"));
		if (messages == null) {
			messages = new ArrayList();
			if (keepForNextPage) {
				request.getSession().setAttribute("failureMessages", messages);
			}
			else {
				request.setAttribute("failureMessages", messages);
			}
		}
		messages.add(message);
	}

	public String getUserName(Long userId) throws Exception
	{
		// Only FIRST_NAME is returned; no user row gives null.
		return (String) DBUtilities.getInstance().getResultObject("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL), "FIRST_NAME");
	}

	/**
	 * The user's e-mail address (AaaUserContactInfo to AaaContactInfo), or null.
	 */
	public String getUserEMailID(Long userId) throws Exception
	{
		Object contactId = DBUtilities.getInstance().getResultObject("AaaUserContactInfo", new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), userId, QueryConstants.EQUAL), "CONTACTINFO_ID");
		// Only the first contact mapping is followed; no mapping gives null without the second
		// read.
		return contactId == null ? null : (String) DBUtilities.getInstance().getResultObject("AaaContactInfo", new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), contactId, QueryConstants.EQUAL), "EMAILID");
	}

	/**
	 * Every site that is not deleted: site id to name.
	 */
	public Map getAllSite() throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("SDOrganization"));
		// ORG_ID of SDOrganization joins SiteDefinition's SITEID, and only sites whose ISDELETED
		// is FALSE are kept.
		query.addJoin(new Join("SDOrganization", "SiteDefinition", new String[]{"ORG_ID"}, new String[]{"SITEID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("SDOrganization", "*"));
		query.setCriteria(new Criteria(Column.getColumn("SiteDefinition", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL));
		// A HashMap, so the result has no defined order, unlike the LinkedHashMap of getUserSites.
		HashMap sites = new HashMap();
		Iterator it = DataAccessUtil.getInstance().get(query).getRows("SDOrganization");
		while (it.hasNext()) {
			Row row = (Row) it.next();
			sites.put(row.get("ORG_ID"), row.get("NAME"));
		}
		return sites;
	}

	/**
	 * The site of a requester (UserSiteMapping).
	 */
	public Long getRequesterSite(Long userId) throws Exception
	{
		return getUserSite(userId);
	}

	/**
	 * The department of a requester (RequesterAccountMapping.DEPTID), or null.
	 */
	public Long getUserDeptID(Long userId) throws Exception
	{
		// Takes the first mapping row; the Long cast requires DEPTID to be a Long.
		return (Long) DBUtilities.getInstance().getResultObject("RequesterAccountMapping", new Criteria(Column.getColumn("RequesterAccountMapping", "USERID"), userId, QueryConstants.EQUAL), "DEPTID");
	}

	/**
	 * The user's AaaUser and SDUser rows.
	 */
	public DataObject getUserFromLRUCache(Long userId) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
		// A left join, so a user without an SDUser row still yields the AaaUser row. The query
		// runs on every call; nothing here caches it.
		query.addJoin(new Join("AaaUser", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("AaaUser", "*"));
		query.addSelectColumn(Column.getColumn("SDUser", "*"));
		query.setCriteria(new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL));
		return DataAccessUtil.getInstance().get(query);
	}

	/**
	 * Whether a conversation notification without TO goes to its CC addresses.
	 */
	public static boolean IS_NOTIFY_CC_USERS_ENABLED = true;

	/**
	 * The site's name (SDOrganization.NAME).
	 */
	public String getSiteName(Long siteId) throws Exception
	{
		return (String) DBUtilities.getInstance().getResultObject("SDOrganization", new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), siteId, QueryConstants.EQUAL), "NAME");
	}

	/**
	 * Whether the user has every one of the roles (shouldHaveAll) or at least one of them.
	 */
	public boolean isUserContainsRole(String[] roleNames, Long userId, boolean shouldHaveAll)
	{
		for (String roleName : roleNames) {
			// Stops at the first role that decides the answer: with shouldHaveAll, the first role
			// missing gives false; without it, the first role held gives true. Example: roles
			// ["A", "B"], a user holding only B, shouldHaveAll false: A does not decide, B gives
			// true.
			if (isUserContainsRole(roleName, userId) != shouldHaveAll) {
				return !shouldHaveAll;
			}
		}
		// When no role decides, or the array is empty, the answer is shouldHaveAll: true for all,
		// false for any.
		return shouldHaveAll;
	}

	/**
	 * Whether the signed-in user is a sales representative (SDUser.TYPEID 3).
	 */
	public boolean isSalesRepSDUserType() throws Exception
	{
		Object type = DBUtilities.getInstance().getResultObject("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), getUserId(), QueryConstants.EQUAL), "TYPEID");
		// Only TYPEID 3 is true; getUserType would call such a user "Requester".
		return type != null && ((Number) type).intValue() == 3;
	}
}
