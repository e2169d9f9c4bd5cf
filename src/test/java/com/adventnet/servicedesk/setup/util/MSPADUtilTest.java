/*
 * Tests how MSPADUtil limits Active Directory data for domain 7301, which is shared through two
 * SharedDomainAccMapping rows. OU mapping 7301 holds OU A (imported) and B (not imported), mapping
 * 7302 holds C, and domain 7302 is not shared. MSPThreadLocal's "1" entry scopes the calls to
 * account 7301.
 */
package com.adventnet.servicedesk.setup.util;

import static com.calvodex.sdpod.v3api.V3APITestUtil.sql;
import static org.junit.Assert.*;

import com.adventnet.ds.query.*;
import com.adventnet.servicedesk.utils.*;
import java.lang.reflect.Method;
import java.util.*;
import java.util.logging.*;
import com.calvodex.ads.fw.adsync.ADSyncUtil;
import org.junit.*;

public class MSPADUtilTest
{
	@BeforeClass
	public static void data() throws Exception
	{
		sql("INSERT INTO AccountDefinition (ORG_ID, ORG_NAME) VALUES (7301, 'AD Acme'), (7302, 'AD Globex')",
			"INSERT INTO DomainInfo (DOMAINID, DOMAINNAME) VALUES (7301, 'corp.test'), (7302, 'plain.test')",
			"INSERT INTO ADOrganizationalUnits VALUES (7301, 7301, 'OU=A,DC=corp'), (7302, 7301, 'OU=B,DC=corp'), (7303, 7301, 'OU=C,DC=corp'), (7304, 7302, 'OU=D,DC=plain')",
			"INSERT INTO SharedDomainAccMapping VALUES (7301, 7301, 7301), (7302, 7301, 7302)",
			"INSERT INTO SharedDomainOUMapping (OUID, OUMAPPINGID, ISUSERIMPORTED) VALUES (7301, 7301, TRUE), (7302, 7301, FALSE), (7303, 7302, TRUE)");
		MSPThreadLocal.set(new HashMap(Map.of("1", "7301")));
	}

	static String ous(long domainId, String domainName) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("ADOrganizationalUnits"));
		query.addSelectColumn(Column.getColumn("ADOrganizationalUnits", "*"));
		query.setCriteria(new Criteria(Column.getColumn("ADOrganizationalUnits", "DOMAINID"), domainId, QueryConstants.EQUAL));
		List names = new ArrayList();
		// addMSPCriteria is applied to a plain query on the domain's OUs, and the distinguished
		// names that pass are returned as a list string.
		DataAccessUtil.getInstance().get(MSPADUtil.getInstance().addMSPCriteria(query, domainName)).get("ADOrganizationalUnits", "DISTINGUISHED_NAME").forEachRemaining(names::add);
		return names.toString();
	}

	@Test
	public void sharedDomainQueriesAreLimitedToTheAccountsImportedOUs() throws Exception
	{
		// For the shared domain only A passes: B is not imported, and C belongs to the other
		// mapping. The unshared domain keeps every OU.
		assertEquals("[OU=A,DC=corp]", ous(7301, "corp.test"));
		assertEquals("[OU=D,DC=plain]", ous(7302, "plain.test"));
	}

	@Test
	public void syncOfASharedDomainConcernsTheAccountsMappedOUs() throws Exception
	{
		// the licence-gated branch disables the account's mapped OUs that are not selected
		Method mapped = MSPADUtil.class.getDeclaredMethod("getAccountMappedBaseDNs", Long.class, String.class);
		// The method is private, so reflection reaches it. Unlike the query criteria it also
		// returns B, so the imported flag plays no part here.
		mapped.setAccessible(true);
		assertEquals("[OU=A,DC=corp, OU=B,DC=corp]", "" + mapped.invoke(MSPADUtil.getInstance(), 7301L, "7301"));
		// without the licence every domain syncs as a normal one; disabling for an account stops its mapped OUs
		List<String> synced = new ArrayList<String>();
		Handler handler = new Handler() {
			public void publish(LogRecord record) { synced.add(record.getMessage()); }
			public void flush() {}
			public void close() {}
		};
		Logger.getLogger(ADSyncUtil.class.getName()).addHandler(handler);
		MSPADUtil.getInstance().enableDisableADSync(7302L, Arrays.asList("OU=E,DC=plain"), "(objectClass=user)", null);
		MSPADUtil.getInstance().disableOUsInFWTablesForAccount(new Long[] {7302L});
		Logger.getLogger(ADSyncUtil.class.getName()).removeHandler(handler);
		// The first call disables domain 7302's existing OU D and enables the given E. The account
		// call then stops C, the OU of mapping 7302 in domain 7301.
		assertEquals("[Sync disabled: user of OU=D,DC=plain in domain 7302, Sync enabled: user of OU=E,DC=plain in domain 7302, Sync disabled: user of OU=C,DC=corp in domain 7301]", synced.toString());
	}
}
