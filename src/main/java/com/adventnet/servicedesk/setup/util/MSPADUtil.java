/*
 * Extends the Active Directory helper with MSP shared-domain handling, where one domain's OUs are
 * mapped to customer accounts through SharedDomainOUMapping and SharedDomainAccMapping. The
 * account id is read from MSPThreadLocal under key "1" and decides whether queries are narrowed
 * and which OUs have user sync turned on or off. getSharedOUsDataObjectForAccount holds the join
 * and filter that getAccountMappedBaseDNs and disableOUsInFWTablesForAccount both read. Sync
 * changes go through ADSyncUtil; any case that is not a shared domain with an account id falls
 * through to the parent class.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.MSPAssetUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.ads.fw.adsync.ADSyncUtil;
import com.calvodex.servicedesk.asset.util.MSPScanUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MSPADUtil extends ADUtil {

	private static Logger logger = Logger.getLogger(MSPADUtil.class.getName());
	private static MSPADUtil util = null;

	/**
	 * Lazy holder: the JVM runs the static block once, on the first getInstance call, with
	 * thread-safe class initialization. A class configured under "AD_UTIL" is preferred, else a
	 * plain MSPADUtil is made; if anything throws, instance stays null and getInstance returns
	 * null.
	 */
	private static class ObjectHolder {
		public static MSPADUtil instance;
		static {
			try {
				ServiceDeskUtil.getInstance();
				instance = (MSPADUtil) ServiceDeskUtil.getUtilClassInstance("AD_UTIL", null);
				if (instance == null) {
					instance = new MSPADUtil();
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Unable to instantiate class for MSPADAPIUtil:", e);
			}
		}
	}

	public static MSPADUtil getInstance() {
		return ObjectHolder.instance;
	}

	/**
	 * Returns sq unchanged unless the domain is shared and an account id is set. Otherwise it adds
	 * joins and ANDs the account filter onto any existing criteria, so a query with criteria X
	 * ends up as X AND ACCOUNTID = account AND ISUSERIMPORTED = true.
	 */
	protected SelectQuery addMSPCriteria(SelectQuery sq, String domainName) throws Exception {
		Long domainID = getDomainID(domainName);
		boolean issharedDomain = MSPAssetUtil.getInstance().isSharedDomain(domainID);

		if (issharedDomain) {
			String accountId = (String) MSPThreadLocal.get().get("1");
			if (accountId != null) {
				// These are left joins, but the ACCOUNTID and ISUSERIMPORTED conditions below
				// still drop OUs that have no mapping row for the account.
				sq.addJoin(new Join("ADOrganizationalUnits", "SharedDomainOUMapping", new String[] { "OUID" },
						new String[] { "OUID" }, Join.LEFT_JOIN));

				sq.addJoin(new Join("SharedDomainOUMapping", "SharedDomainAccMapping", new String[] { "OUMAPPINGID" },
						new String[] { "MAPPINGID" }, Join.LEFT_JOIN));

				Criteria sharedCriteria1 = new Criteria(Column.getColumn("SharedDomainAccMapping", "ACCOUNTID"),
						accountId, QueryConstants.EQUAL);

				sharedCriteria1 = sharedCriteria1.and(new Criteria(Column.getColumn("SharedDomainOUMapping", "ISUSERIMPORTED"),
						Boolean.TRUE, QueryConstants.EQUAL));

				Criteria crit = sq.getCriteria();
				if (crit != null) {
					crit = crit.and(sharedCriteria1);
				} else {
					crit = sharedCriteria1;
				}

				sq.setCriteria(crit);
			}
		}
		return sq;
	}

	/**
	 * Looks the name up in the cached domain details and returns null when no DomainInfo row has
	 * that exact DOMAINNAME.
	 */
	public Long getDomainID(String domainName) throws Exception {
		DataObject domainDO = MSPScanUtil.getInstance().getAllDomainDetails();
		Criteria cri = new Criteria(Column.getColumn("DomainInfo", "DOMAINNAME"), domainName, QueryConstants.EQUAL);
		Row domain_row = domainDO.getRow("DomainInfo", cri);
		Long domainId = null;
		if (domain_row != null) {
			domainId = (Long) domain_row.get("DOMAINID");
		}
		return domainId;
	}

	@Override
	protected void enableDisableADSync(Long domainId, List<String> baseDNList, String searchString,
			List<String> attributes) throws Exception {
		// For a shared domain with an account id, only this account's OUs are changed, and the
		// return skips the parent's domain-wide handling. Example: mapped DNs "OU=A,DC=x" and
		// "OU=B,DC=x" with selection "ou=a,dc=x" disable B and enable "ou=a,dc=x".
		if (ServiceDeskUtil.isMSPLicense()) {
			boolean isSharedDomain = MSPAssetUtil.getInstance().isSharedDomain(domainId);
			if (isSharedDomain) {
				String accountId = (String) MSPThreadLocal.get().get("1");
				if (accountId != null) {
					List<String> accountBaseDNs = getAccountMappedBaseDNs(domainId, accountId);
					//Disable sync for OUs which the account is no longer mapped to
					// DNs are compared case-insensitively
					Set<String> newlySelectedLower = new HashSet<String>();
					for (String dn : baseDNList) {
						newlySelectedLower.add(dn.toLowerCase());
					}
					for (String accountBaseDN : accountBaseDNs) {
						if (!newlySelectedLower.contains(accountBaseDN.toLowerCase())) {
							ADSyncUtil.disableSync(domainId, "user", accountBaseDN);
						}
					}
					// Enable sync for the selected DNs
					for (String baseDN : baseDNList) {
						ADSyncUtil.enableSync(domainId, "user", baseDN, searchString, attributes, true);
					}
					return;
				}
			}
		}
		//For normal domain
		super.enableDisableADSync(domainId, baseDNList, searchString, attributes);
	}

	/**
	 * Distinct non-null DNs of the OUs mapped to one account in one domain. Duplicates are removed
	 * by exact, case-sensitive match, and a non-numeric account id throws NumberFormatException.
	 */
	private List<String> getAccountMappedBaseDNs(Long domainId, String accountId) throws Exception {
		ArrayList<String> result = new ArrayList<String>();
		if (accountId == null) {
			return result;
		}
		DataObject dObject = getSharedOUsDataObjectForAccount(new Long[] { Long.parseLong(accountId) }, domainId);
		if (dObject.containsTable("ADOrganizationalUnits")) {
			Iterator it = dObject.get("ADOrganizationalUnits", "DISTINGUISHED_NAME");
			while (it.hasNext()) {
				String dn = (String) it.next();
				if (dn != null && !result.contains(dn)) {
					result.add(dn);
				}
			}
		}
		return result;
	}

	/**
	 * Inner joins keep only OUs mapped to one of the given accounts. A null domainId drops the
	 * domain filter, so OUs from every domain come back.
	 */
	private DataObject getSharedOUsDataObjectForAccount(Long[] accountIds, Long domainId) throws Exception {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("ADOrganizationalUnits"));

		sq.addSelectColumn(Column.getColumn("ADOrganizationalUnits", "DISTINGUISHED_NAME"));  //No I18N
		sq.addSelectColumn(Column.getColumn("ADOrganizationalUnits", "OUID")); //No I18N
		sq.addSelectColumn(Column.getColumn("ADOrganizationalUnits", "DOMAINID"));  //No I18N

		sq.addJoin(new Join("ADOrganizationalUnits", "SharedDomainOUMapping", new String[] { "OUID" }, new String[] { "OUID" },
				Join.INNER_JOIN));
		sq.addSelectColumn(Column.getColumn("SharedDomainOUMapping", "OUID"));  //No I18N
		sq.addSelectColumn(Column.getColumn("SharedDomainOUMapping", "MAPPINGID"));  //No I18N
		sq.addSelectColumn(Column.getColumn("SharedDomainOUMapping", "OUMAPPINGID"));  //No I18N

		sq.addJoin(new Join("SharedDomainOUMapping", "SharedDomainAccMapping", new String[] { "OUMAPPINGID" },
				new String[] { "MAPPINGID" }, Join.INNER_JOIN));

		sq.addSelectColumn(Column.getColumn("SharedDomainAccMapping", "MAPPINGID"));  //No I18N
		sq.addSelectColumn(Column.getColumn("SharedDomainAccMapping", "ACCOUNTID"));  //No I18N
		sq.addSelectColumn(Column.getColumn("SharedDomainAccMapping", "DOMAINID"));  //No I18N

		Criteria crit = new Criteria(Column.getColumn("SharedDomainAccMapping", "ACCOUNTID"), accountIds, QueryConstants.IN);
		if (domainId != null) {
			crit = crit.and(
					new Criteria(Column.getColumn("ADOrganizationalUnits", "DOMAINID"), domainId, QueryConstants.EQUAL));  //No I18N
		}

		sq.setCriteria(crit);
		return DataAccessUtil.getInstance().get(sq);
	}

	/**
	 * Turns off user sync for every OU mapped to the given accounts, in all domains, using each OU
	 * row's own DOMAINID.
	 */
	public void disableOUsInFWTablesForAccount(Long[] accountIds) throws Exception {
		DataObject dObject = getSharedOUsDataObjectForAccount(accountIds, null);
		if (dObject.containsTable("ADOrganizationalUnits")) {
			Iterator it = dObject.getRows("ADOrganizationalUnits");
			while (it.hasNext()) {
				Row row = (Row) it.next();
				Long domainId = row.getLong("DOMAINID");
				String accountBaseDN = row.getString("DISTINGUISHED_NAME");
				ADSyncUtil.disableSync(domainId, "user", accountBaseDN);
			}
		}
	}
}
