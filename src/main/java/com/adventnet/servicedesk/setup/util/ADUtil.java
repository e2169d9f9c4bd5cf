/*
 * Turns Active Directory user sync on for a domain's selected base DNs and off for its other
 * stored OUs. The stored OU names are compared with the selection without regard to case.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.ads.fw.adsync.ADSyncUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Active Directory user import settings of the domains (DomainInfo) and their OUs (ADOrganizationalUnits).
 */
public class ADUtil {

	/**
	 * Syncs users of the selected OUs of the domain and stops syncing its other OUs.
	 */
	protected void enableDisableADSync(Long domainId, List<String> baseDNList, String searchString,
			List<String> attributes) throws Exception {
		// DNs are lower-cased for the comparison, so a stored "OU=Sales" and a selected "ou=sales"
		// are treated as the same and are not disabled.
		Set<String> selectedLower = new HashSet<String>();
		for (String dn : baseDNList) {
			selectedLower.add(dn.toLowerCase());
		}
		// The get call returns an iterator over the DISTINGUISHED_NAME values of this domain's OU
		// rows.
		Iterator it = DataAccessUtil.getInstance().get("ADOrganizationalUnits",
				new Criteria(Column.getColumn("ADOrganizationalUnits", "DOMAINID"), domainId, QueryConstants.EQUAL)).get("ADOrganizationalUnits", "DISTINGUISHED_NAME");
		while (it.hasNext()) {
			String dn = (String) it.next();
			if (!selectedLower.contains(dn.toLowerCase())) {
				ADSyncUtil.disableSync(domainId, "user", dn);
			}
		}
		// Disabling runs first, then every selected DN is enabled as given, with the search string
		// and attributes. An empty list disables every OU of the domain and enables none.
		for (String baseDN : baseDNList) {
			ADSyncUtil.enableSync(domainId, "user", baseDN, searchString, attributes, true);
		}
	}
}
