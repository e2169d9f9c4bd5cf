package com.adventnet.ds.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import org.junit.BeforeClass;
import org.junit.Test;

public class CriteriaTest
{
	private static final String T = "AccountDefinition";
	private static final Criteria MINE = new Criteria(Column.getColumn(T, "ORG_NAME"), "crit-*", QueryConstants.LIKE);
	private static Long firstId;

	@BeforeClass
	public static void addAccounts() throws Exception
	{
		DataObject dob = DataAccessUtil.getInstance().constructDataObject();
		String[][] accounts = {{"crit-a", "first", "true"}, {"crit-B", null, "false"}, {"crit-c", "third", "true"}};
		for (String[] acc : accounts) {
			Row row = new Row(T);
			row.set("ORG_NAME", acc[0]);
			row.set("DESCRIPTION", acc[1]);
			row.set("ISACTIVE", acc[2]);
			dob.addRow(row);
		}
		DataAccessUtil.getInstance().add(dob);
		firstId = dob.getFirstRow(T).getLong("ORG_ID");
	}

	private static Set<Object> ids(Iterator rows)
	{
		Set<Object> ids = new TreeSet<Object>();
		while (rows.hasNext()) {
			ids.add(((Row) rows.next()).get("ORG_ID"));
		}
		return ids;
	}

	/** The ids the criteria selects in SQL, after checking that in-memory evaluation selects the same. */
	private static Set<Object> select(Criteria c) throws Exception
	{
		Set<Object> sql = ids(DataAccessUtil.getInstance().get(T, MINE.and(c)).getRows(T));
		Set<Object> memory = ids(DataAccessUtil.getInstance().get(T, MINE).getRows(T, c));
		assertEquals("in memory vs SQL: " + c, sql, memory);
		return sql;
	}

	private static Criteria crit(String column, Object value, int comparator)
	{
		return new Criteria(Column.getColumn(T, column), value, comparator);
	}

	@Test
	public void nullMeansIsNullAndIsNotNull() throws Exception
	{
		assertEquals(1, select(crit("DESCRIPTION", null, QueryConstants.EQUAL)).size());
		assertEquals(2, select(crit("DESCRIPTION", null, QueryConstants.NOT_EQUAL)).size());
		assertEquals(1, select(crit("DESCRIPTION", "third", QueryConstants.NOT_EQUAL)).size());
	}

	@Test
	public void emptyInMatchesNothingEmptyNotInEverything() throws Exception
	{
		assertEquals(0, select(crit("ORG_ID", new Long[0], QueryConstants.IN)).size());
		assertEquals(3, select(crit("ORG_ID", new Object[0], QueryConstants.NOT_IN)).size());
		assertEquals(2, select(crit("ORG_ID", new String[] {firstId.toString()}, QueryConstants.NOT_IN)).size());
	}

	@Test
	public void valuesAreConvertedToTheColumnType() throws Exception
	{
		assertEquals(Set.of(firstId), select(crit("ORG_ID", firstId.toString(), QueryConstants.EQUAL)));
		assertEquals(2, select(crit("ISACTIVE", "true", QueryConstants.EQUAL)).size());
		assertEquals(2, select(crit("ORG_ID", Integer.valueOf(firstId.intValue()), QueryConstants.GREATER_THAN)).size());
	}

	@Test
	public void caseFlagLikeAndCompoundAgreeInMemoryAndSql() throws Exception
	{
		assertEquals(0, select(crit("ORG_NAME", "CRIT-b", QueryConstants.EQUAL)).size());
		assertEquals(1, select(new Criteria(Column.getColumn(T, "ORG_NAME"), "CRIT-b", QueryConstants.EQUAL, false)).size());
		assertEquals(2, select(crit("ORG_NAME", "*-c", QueryConstants.NOT_LIKE)).size());
		assertEquals(2, select(crit("ORG_ID", firstId, QueryConstants.EQUAL).or(crit("DESCRIPTION", null, QueryConstants.EQUAL))).size());
		assertEquals(1, select(crit("ORG_ID", firstId, QueryConstants.LESS_EQUAL).and(crit("ISACTIVE", true, QueryConstants.EQUAL))).size());
	}

	@Test
	public void andOrReturnNewTreesAndLeaveTheirOperandsAlone()
	{
		Criteria a = crit("ORG_ID", 1L, QueryConstants.EQUAL);
		Criteria b = crit("ORG_NAME", "x", QueryConstants.EQUAL);
		Criteria and = a.and(b);
		Criteria or = a.or(b);
		assertNull(a.getOperator());
		assertEquals(1L, a.getValue());
		assertEquals("AND", and.getOperator().trim());
		assertEquals("OR", or.getOperator().trim());
		assertSame(a, and.getLeftCriteria());
		assertSame(b, or.getRightCriteria());
		assertNull(and.getColumn());
	}
}
