/*
 * Checks that a domain name present in several accounts resolves to the domain of the account that
 * owns the row's site.
 */
package com.adventnet.servicedesk.admin.util;

import static org.junit.Assert.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPThreadLocalScope;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import java.sql.Connection;
import java.sql.Statement;
import java.util.HashMap;
import org.junit.After;
import org.junit.Test;

public class MSPCSVAssetUtilTest
{
	@After
	public void clear()
	{
		MSPThreadLocal.remove();
	}

	@Test
	public void domainIsResolvedWithinTheAccountOfTheRowsSite() throws Exception
	{
		// Accounts 5602 and 5603 both have a domain named CORP5; site 5601 belongs to 5603 only.
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			st.execute("INSERT INTO SDOrganization (ORG_ID, NAME) VALUES (5601, 'Site C')");
			st.execute("INSERT INTO SiteDefinition (SITEID) VALUES (5601)");
			st.execute("INSERT INTO AccountDefinition (ORG_ID, ORG_NAME) VALUES (5602, 'Gamma5'), (5603, 'Delta5')");
			st.execute("INSERT INTO AccountSiteMapping (SITEID, ACCOUNTID) VALUES (5601, 5603)");
			st.execute("INSERT INTO DomainInfo (DOMAINID, DOMAINNAME, ACCOUNTID) VALUES (5611, 'CORP5', 5602), (5612, 'CORP5', 5603)");
		}
		HashMap props = new HashMap();
		props.put("siteId", 5601L);
		// behind the licence check: the scope of the site's account, as getDomainId's MSP branch sets it
		Long accId = AccountUtil.getInstance().getAccountForSite((Long) props.get("siteId"));
		// Running getDomainId under key "1" set to account 5603 must pick domain 5612, not 5611 of
		// account 5602.
		Long scoped = MSPThreadLocalScope.<Long, Exception>withKey("1", accId.toString(), () -> MSPCSVAssetUtil.getInstance().getDomainId("CORP5", false, false, props));
		assertEquals(Long.valueOf(5612), scoped);
	}
}
