package com.adventnet.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import java.sql.Connection;
import org.junit.Test;

public class DataObjectTest
{
	/** A new account with its site; children are added to the DataObject before their parents. */
	private static Row addAccount(String name) throws Exception
	{
		DataObject dob = new DataObject();
		Row org = new Row("SDOrganization");
		org.set("NAME", name);
		Row site = new Row("SiteDefinition");
		site.set("SITEID", org.get("ORG_ID"));
		Row acc = new Row("AccountDefinition");
		acc.set("ORG_NAME", name);
		acc.set("DEFAULTSITEID", site.get("SITEID"));
		Row mapping = new Row("AccountSiteMapping");
		mapping.set("SITEID", org.get("ORG_ID"));
		mapping.set("ACCOUNTID", acc.get("ORG_ID"));
		dob.addRow(mapping);
		dob.addRow(acc);
		dob.addRow(site);
		dob.addRow(org);
		assertTrue(acc.get("ORG_ID") instanceof Row.Placeholder);
		DataAccessUtil.getInstance().add(dob);
		return acc;
	}

	private static DataObject fetch(Criteria criteria) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("AccountDefinition"));
		query.addJoin(new Join("AccountDefinition", "AccountSiteMapping", new String[] {"ORG_ID"}, new String[] {"ACCOUNTID"}, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("AccountDefinition", "*"));
		query.addSelectColumn(Column.getColumn("AccountSiteMapping", "*"));
		query.addSortColumn(new SortColumn(Column.getColumn("AccountDefinition", "ORG_NAME"), false));
		query.setCriteria(criteria);
		return DataAccessUtil.getInstance().get(query);
	}

	private static Criteria named(String pattern)
	{
		return new Criteria(Column.getColumn("AccountDefinition", "ORG_NAME"), pattern, QueryConstants.LIKE);
	}

	@Test
	public void addReplacesPlaceholdersAndInsertsParentsFirst() throws Exception
	{
		Row acc = addAccount("dob-add");
		Long id = (Long) acc.get("ORG_ID");
		Row mapping = fetch(named("dob-add")).getRow("AccountSiteMapping");
		assertEquals(id, mapping.get("ACCOUNTID"));
		assertEquals(acc.get("DEFAULTSITEID"), mapping.getLong("SITEID"));
	}

	@Test
	public void getRowFollowsForeignKeysBothWaysAndRowsKeepQueryOrder() throws Exception
	{
		Long first = (Long) addAccount("dob-fk-1").get("ORG_ID");
		Long second = (Long) addAccount("dob-fk-2").get("ORG_ID");
		DataObject dob = fetch(named("dob-fk-*"));
		Row acc = dob.getFirstRow("AccountDefinition");
		assertEquals(second, acc.get("org_id"));
		Row mapping = dob.getRow("AccountSiteMapping", acc);
		assertEquals(second, mapping.get("ACCOUNTID"));
		assertSame(acc, dob.getRow("AccountDefinition", mapping));
		assertEquals(first, dob.getLastRow("AccountDefinition").get("ORG_ID"));
		assertNull(dob.getRow("AaaUser", acc));
	}

	@Test
	public void updateWritesChangesAndDeletes() throws Exception
	{
		addAccount("dob-upd-1");
		Long second = (Long) addAccount("dob-upd-2").get("ORG_ID");
		DataObject dob = fetch(named("dob-upd-*"));
		dob.getRow("AccountDefinition", new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), second.toString(), QueryConstants.EQUAL)).set("DESCRIPTION", "changed");
		dob.deleteRows("AccountDefinition", new Criteria(Column.getColumn("AccountDefinition", "ORG_NAME"), "dob-upd-1", QueryConstants.EQUAL));
		DataAccessUtil.getInstance().update(dob);
		dob = fetch(named("dob-upd-*"));
		assertEquals(1, dob.size("AccountDefinition"));
		assertEquals("changed", dob.getFirstValue("AccountDefinition", "DESCRIPTION"));
		DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), second, QueryConstants.EQUAL));
		assertTrue(fetch(named("dob-upd-*")).isEmpty());
		assertFalse(DataAccessUtil.getInstance().get("AccountSiteMapping", new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), second, QueryConstants.EQUAL)).containsTable("AccountSiteMapping"));
	}

	@Test
	public void dataSetIsOneBasedAndClosesTwice() throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("AccountDefinition"));
		query.addSelectColumn(Column.getColumn("AccountDefinition", "ORG_ID"));
		query.addSelectColumn(Column.getColumn("AccountDefinition", "ORG_NAME"));
		query.setCriteria(new Criteria(Column.getColumn("AccountDefinition", "ISMSPORG"), "true", QueryConstants.EQUAL));
		try (Connection con = RelationalAPI.getInstance().getConnection()) {
			DataSet ds = RelationalAPI.getInstance().executeQuery(query, con);
			assertTrue(ds.next());
			assertEquals(1L, ds.getLong(1));
			ds.close();
			ds.close();
		}
	}
}
