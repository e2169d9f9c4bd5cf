package com.adventnet.servicedesk.setup.util;

import static org.junit.Assert.*;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.calvodex.ads.fw.adsync.ADSyncUtil;
import com.calvodex.servicedesk.authentication.saml.action.MSPSamlActionTest;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class MSPADUtilTest
{
	@BeforeClass
	public static void data() throws Exception
	{
		MSPSamlActionTest.sql("INSERT INTO AccountDefinition (ORG_ID, ORG_NAME) VALUES (7301, 'AD Acme'), (7302, 'AD Globex')",
			"INSERT INTO DomainInfo (DOMAINID, DOMAINNAME) VALUES (7301, 'corp.test'), (7302, 'plain.test')",
			"INSERT INTO ADOrganizationalUnits (OUID, DOMAINID, DISTINGUISHED_NAME) VALUES (7301, 7301, 'OU=A,DC=corp'), (7302, 7301, 'OU=B,DC=corp'), (7303, 7301, 'OU=C,DC=corp'), (7304, 7302, 'OU=D,DC=plain')",
			"INSERT INTO SharedDomainAccMapping (MAPPINGID, DOMAINID, ACCOUNTID) VALUES (7301, 7301, 7301), (7302, 7301, 7302)",
			"INSERT INTO SharedDomainOUMapping (OUID, OUMAPPINGID, ISUSERIMPORTED) VALUES (7301, 7301, TRUE), (7302, 7301, FALSE), (7303, 7302, TRUE)");
		HashMap scope = new HashMap();
		scope.put("1", "7301");
		MSPThreadLocal.set(scope);
	}

	static List ous(SelectQuery query) throws Exception
	{
		List names = new java.util.ArrayList();
		for (Iterator it = DataAccessUtil.getInstance().get(query).get("ADOrganizationalUnits", "DISTINGUISHED_NAME"); it.hasNext();) {
			names.add(it.next());
		}
		return names;
	}

	static SelectQuery ouQuery(Long domainId)
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("ADOrganizationalUnits"));
		query.addSelectColumn(Column.getColumn("ADOrganizationalUnits", "*"));
		query.setCriteria(new Criteria(Column.getColumn("ADOrganizationalUnits", "DOMAINID"), domainId, 0));
		return query;
	}

	@Test
	public void sharedDomainQueriesAreLimitedToTheAccountsImportedOUs() throws Exception
	{
		assertSame(MSPADUtil.class, MSPADUtil.getInstance().getClass());
		assertEquals(Arrays.asList("OU=A,DC=corp"), ous(MSPADUtil.getInstance().addMSPCriteria(ouQuery(7301L), "corp.test")));
		assertEquals(Arrays.asList("OU=D,DC=plain"), ous(MSPADUtil.getInstance().addMSPCriteria(ouQuery(7302L), "plain.test")));
	}

	@Test
	public void syncOfASharedDomainConcernsTheAccountsMappedOUs() throws Exception
	{
		// the licence-gated branch disables the account's mapped OUs that are not selected
		Method mapped = MSPADUtil.class.getDeclaredMethod("getAccountMappedBaseDNs", Long.class, String.class);
		mapped.setAccessible(true);
		assertEquals(Arrays.asList("OU=A,DC=corp", "OU=B,DC=corp"), mapped.invoke(MSPADUtil.getInstance(), 7301L, "7301"));
		// without the licence every domain syncs as a normal one
		MSPADUtil.getInstance().enableDisableADSync(7302L, Arrays.asList("OU=E,DC=plain"), "(objectClass=user)", Arrays.asList("mail"));
		assertFalse(ADSyncUtil.isSyncEnabled(7302L, "user", "OU=D,DC=plain"));
		assertTrue(ADSyncUtil.isSyncEnabled(7302L, "user", "ou=e,dc=plain"));
	}

	@Test
	public void disablingOUsOfAnAccountStopsTheirSync() throws Exception
	{
		MSPADUtil.getInstance().disableOUsInFWTablesForAccount(new Long[] {7302L});
		assertFalse(ADSyncUtil.isSyncEnabled(7301L, "user", "OU=C,DC=corp"));
		assertNull(ADSyncUtil.isSyncEnabled(7301L, "user", "OU=A,DC=corp"));
	}
}
