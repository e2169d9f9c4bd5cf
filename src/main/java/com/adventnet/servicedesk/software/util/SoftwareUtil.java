/*
 * Builds the SoftwareInfo list query: a left join to SoftwareManufacturer for the manufacturer
 * name, then each given filter merged into the caller's criteria with
 * APIFrameworkUtil.mergeCriteria. Site and account filters are sub-selects built by installedOn,
 * which turn a resource attribute into the set of software ids installed on matching resources.
 * The account comes from MSPThreadLocal, so the same call gives different results in different
 * account scopes.
 */
package com.adventnet.servicedesk.software.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

/**
 * Queries of the software inventory.
 */
public class SoftwareUtil
{
	/**
	 * The software list (columns Software and Manufacturer, by name), narrowed by the criteria, type,
	 * compliance type, site and manufacturer given (null, and -1 for site and manufacturer, mean any). A
	 * site keeps the software installed on a workstation of the site; an account in the thread scope keeps
	 * the software installed on a workstation of that account.
	 */
	public SelectQuery getSoftwareSelectQuery(Long swTypeId, Criteria criteria, Long complianceTypeId, Long siteId, Long manufacturerId)
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("SoftwareInfo"));
		// A left join keeps software with no manufacturer; their Manufacturer column is null.
		query.addJoin(new Join("SoftwareInfo", "SoftwareManufacturer", new String[]{"MANUFACTURERID"}, new String[]{"MANUFACTURERID"}, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWARENAME", "Software"));
		query.addSelectColumn(Column.getColumn("SoftwareManufacturer", "NAME", "Manufacturer"));
		query.addSortColumn(new SortColumn(Column.getColumn("SoftwareInfo", "SOFTWARENAME"), true));
		if (swTypeId != null) {
			criteria = APIFrameworkUtil.mergeCriteria(criteria, new Criteria(Column.getColumn("SoftwareInfo", "SWTYPEID"), swTypeId, QueryConstants.EQUAL));
		}
		if (complianceTypeId != null) {
			criteria = APIFrameworkUtil.mergeCriteria(criteria, new Criteria(Column.getColumn("SoftwareInfo", "COMPLIANCETYPEID"), complianceTypeId, QueryConstants.EQUAL));
		}
		// The comparison unboxes the Long, so -1 matches by value; example manufacturerId -1 adds
		// no filter, while 4 keeps only MANUFACTURERID 4.
		if (manufacturerId != null && manufacturerId != -1) {
			criteria = APIFrameworkUtil.mergeCriteria(criteria, new Criteria(Column.getColumn("SoftwareInfo", "MANUFACTURERID"), manufacturerId, QueryConstants.EQUAL));
		}
		if (siteId != null && siteId != -1) {
			criteria = APIFrameworkUtil.mergeCriteria(criteria, installedOn("Resources", "SITEID", siteId));
		}
		Long accountId = MSPThreadLocal.getAccountId();
		// 0 means all accounts, so no filter is added; example account 7 keeps only software
		// installed on a resource mapped to account 7 in ResourceAccountMapping.
		if (accountId != 0) {
			criteria = APIFrameworkUtil.mergeCriteria(criteria, installedOn("ResourceAccountMapping", "ACCOUNTID", accountId));
		}
		query.setCriteria(criteria);
		return query;
	}

	/**
	 * SOFTWAREID in the software installed on the workstations whose row of the table has this value.
	 */
	private Criteria installedOn(String table, String column, Long value)
	{
		SelectQuery installed = new SelectQueryImpl(Table.getTable("SoftwareInstallation"));
		// The inner join drops installations whose resource has no row in the table; software
		// installed on several matching resources appears several times in the sub-select, which
		// IN ignores.
		installed.addJoin(new Join("SoftwareInstallation", table, new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.INNER_JOIN));
		installed.addSelectColumn(Column.getColumn("SoftwareInstallation", "SOFTWAREID"));
		installed.setCriteria(new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL));
		// Example installedOn("Resources", "SITEID", 5) keeps software installed on at least one
		// resource whose SITEID is 5.
		return new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"), new DerivedColumn("SOFTWAREID", installed), QueryConstants.IN);
	}
}
