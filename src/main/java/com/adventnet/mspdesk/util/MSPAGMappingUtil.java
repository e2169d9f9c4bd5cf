/*
 * Turns template-to-account-group mappings into account lists and into query criteria.
 * getAccountsForTemplate reads a template's groups with getAccountGroupsForEntity and expands them
 * through MSPAccountGroupUtil. getTemplateScopeCriteria expresses the same visibility rule as
 * sub-queries, so the database filters template lists itself. Instances are cached per entity name
 * but hold no state, so every instance behaves alike.
 */
package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Which accounts a request template is visible to: the accounts of its account groups
 * (RequestTemplateAccGroupMapping, AccountGroupMapping); a template with no account group is visible
 * to every account.
 */
public class MSPAGMappingUtil
{
	/**
	 * Shared by all callers; it is only touched inside the synchronized getInstance, since HashMap
	 * itself does not guard concurrent changes.
	 */
	private static final HashMap<String, MSPAGMappingUtil> INSTANCES = new HashMap<String, MSPAGMappingUtil>();

	public static synchronized MSPAGMappingUtil getInstance(String entityName)
	{
		// computeIfAbsent creates an instance on the first request for a name and returns that
		// same one afterwards.
		return INSTANCES.computeIfAbsent(entityName, name -> new MSPAGMappingUtil());
	}

	public static MSPAGMappingUtil getInstance(Entity entity)
	{
		// Keys by the entity's name, so both overloads hand out the same cached instances.
		return getInstance(entity.getName());
	}

	/**
	 * The accounts the template is visible to; [-1] when it is visible to all.
	 */
	public ArrayList<Long> getAccountsForTemplate(Long templateId) throws Exception
	{
		ArrayList<Long> accounts = new ArrayList<Long>();
		Map<Long, String> groups = getAccountGroupsForEntity(templateId);
		// -1 marks visible to all and is not an account id. Callers must test for it before using
		// the list as account ids.
		if (groups.isEmpty()) {
			accounts.add(-1L);
			return accounts;
		}
		// getAccountIdsOfAccountGroups has already removed accounts shared by several groups.
		accounts.addAll(Arrays.asList(MSPAccountGroupUtil.getInstance().getAccountIdsOfAccountGroups(groups.keySet().toArray(new Long[0]))));
		return accounts;
	}

	/**
	 * Templates (RequestTemplate_List.TEMPLATEID) visible to any of the accounts: those without account
	 * groups and those with a group holding one of the accounts. No accounts (null) means no limit.
	 */
	public Criteria getTemplateScopeCriteria(Object[] accountIds) throws Exception
	{
		// A null array turns scoping off: there is no criteria, so every template passes.
		if (accountIds == null) {
			return null;
		}
		Column templateColumn = Column.getColumn("RequestTemplate_List", "TEMPLATEID");
		SelectQueryImpl mapped = new SelectQueryImpl(Table.getTable("RequestTemplateAccGroupMapping"));
		mapped.addSelectColumn(Column.getColumn("RequestTemplateAccGroupMapping", "TEMPLATEID"));
		SelectQueryImpl ofAccounts = new SelectQueryImpl(Table.getTable("RequestTemplateAccGroupMapping"));
		ofAccounts.addSelectColumn(Column.getColumn("RequestTemplateAccGroupMapping", "TEMPLATEID"));
		ofAccounts.addJoin(new Join("RequestTemplateAccGroupMapping", "AccountGroupMapping", new String[] {"ACCOUNTGROUPID"}, new String[] {"ACCOUNTGROUPID"}, Join.INNER_JOIN));
		ofAccounts.setCriteria(new Criteria(Column.getColumn("AccountGroupMapping", "ACCOUNTID"), accountIds, QueryConstants.IN));
		// The first sub-query lists every template that has any group, and NOT_IN keeps the
		// ungrouped ones. The second lists templates whose group holds one of the accounts. For
		// example, with accounts [3], template 5 with no groups passes; template 7 in a group
		// containing 3 passes; template 8 whose only group lacks 3 fails both.
		return new Criteria(templateColumn, new DerivedColumn("TEMPLATEID", mapped), QueryConstants.NOT_IN).or(new Criteria(templateColumn, new DerivedColumn("TEMPLATEID", ofAccounts), QueryConstants.IN));
	}

	public Criteria mergeTemplateScopeCriteria(Criteria criteria, Object[] accountIds) throws Exception
	{
		return APIFrameworkUtil.mergeCriteria(criteria, getTemplateScopeCriteria(accountIds));
	}

	/**
	 * The template's account groups, id to name.
	 */
	public Map<Long, String> getAccountGroupsForEntity(Long entityId) throws Exception
	{
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AccountGroup"));
		sq.addJoin(new Join("AccountGroup", "RequestTemplateAccGroupMapping", new String[] {"ACCOUNTGROUPID"}, new String[] {"ACCOUNTGROUPID"}, Join.INNER_JOIN));
		sq.addSelectColumn(Column.getColumn("AccountGroup", "*"));
		sq.setCriteria(new Criteria(Column.getColumn("RequestTemplateAccGroupMapping", "TEMPLATEID"), entityId, QueryConstants.EQUAL));
		Map<Long, String> groups = new LinkedHashMap<Long, String>();
		// Rows come back in read order; a group id seen twice keeps a single entry.
		for (Iterator rows = DataAccessUtil.getInstance().get(sq).getRows("AccountGroup"); rows.hasNext();) {
			Row row = (Row) rows.next();
			groups.put((Long) row.get("ACCOUNTGROUPID"), (String) row.get("NAME"));
		}
		return groups;
	}
}
