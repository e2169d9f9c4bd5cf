/*
 * Tests how BillingTimerUtil splits a request's time range into operational, non-operational,
 * weekend and holiday time, and how it finds the start of an open range. Site 12001 works Monday
 * to Friday, with breaks on Monday and Tuesday and one holiday. The work orders differ in SLA,
 * group, on-hold time and worklogs. Durations are in milliseconds.
 */
package com.adventnet.servicedesk.workorder.util;

import static com.calvodex.sdpod.v3api.V3APITestUtil.query;
import static org.junit.Assert.assertEquals;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.Statement;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.Test;

public class BillingTimerUtilTest
{
	static final long H = 3600000L;

	/**
	 * Uses UTC like the site, so day 14 falls on a Monday and day 25 on the Friday holiday.
	 */
	static long at(int day, int hour)
	{
		return ZonedDateTime.of(2026, 12, day, hour, 0, 0, 0, ZoneOffset.UTC).toInstant().toEpochMilli();
	}

	public static void sql(String... statements) throws Exception
	{
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			for (String s : statements) {
				st.execute(s);
			}
		}
	}

	@BeforeClass
	public static void data() throws Exception
	{
		// site 12001 in UTC: Mon-Fri 09:00-18:00 with a break 13:00-14:00, 25 Dec 2026 (a Friday) a holiday
		sql("INSERT INTO SDOrganization (ORG_ID, NAME) VALUES (12001, 'Billing Site')",
			"INSERT INTO SiteDefinition (SITEID, TIMEZONE) VALUES (12001, 'UTC')",
			"INSERT INTO OperationalHours (OHID, SITEID) VALUES (12001, 12001)",
			"INSERT INTO OperationalHourDays (OHID, DAYOFWEEK, ISWORKING) VALUES (12001, 1, FALSE), (12001, 7, FALSE)",
			"INSERT INTO OperationalHourDays VALUES (12001, 2, TRUE, FALSE, 9, 0, 18, 0), (12001, 3, TRUE, FALSE, 9, 0, 18, 0), (12001, 4, TRUE, FALSE, 9, 0, 18, 0), (12001, 5, TRUE, FALSE, 9, 0, 18, 0), (12001, 6, TRUE, FALSE, 9, 0, 18, 0)",
			"INSERT INTO OperationalHourBreaks (OHID, DAYOFWEEK, STARTHR, STARTMN, ENDHR, ENDMN) VALUES (12001, 2, 13, 0, 14, 0), (12001, 3, 13, 0, 14, 0)",
			"INSERT INTO HolidayDefinition (HOLIDAYDATE, SITEID) VALUES (DATE '2026-12-25', 12001)",
			"INSERT INTO SLADefinition (SLAID, SLANAME, IS24HOURS, HOLIDAYENABLED, WEEKENDENABLED) VALUES (12001, 'No weekends', TRUE, TRUE, FALSE)",
			"INSERT INTO WorkOrder (WORKORDERID, SITEID, SLAID, CREATEDTIME) VALUES (12003, 12001, 12001, 0)");
		// Work order 12001 is created 30 seconds after 07:00 on Monday, with no worklogs.
		query("INSERT INTO WorkOrder (WORKORDERID, SITEID, CREATEDTIME) VALUES (12001, 12001, ?), (12002, 12001, 0)", at(14, 7) + 30000);
		// Work order 12002 gets two Tuesday worklog charges, ending 45 seconds after 10:00 and at
		// 12:00.
		query("INSERT INTO ChargesTable (CHARGEID, TS_ENDTIME) VALUES (12001, ?), (12002, ?)", at(15, 10) + 45000, at(15, 12));
		query("INSERT INTO RequestOnHold (WORKORDERID, STARTTIME, ENDTIME) VALUES (12002, ?, ?)", at(15, 10), at(15, 11));
		sql("INSERT INTO WorkOrderToCharge VALUES (12002, 12001), (12002, 12002)");
	}

	static void assertHours(HashMap hours, long oper, long nonOper, long weekend, long holiday)
	{
		assertEquals(oper, hours.get("operHours"));
		assertEquals(nonOper, hours.get("nonOperHours"));
		assertEquals(weekend, hours.get("weekendHours"));
		assertEquals(holiday, hours.get("holidayHours"));
	}

	/**
	 * All 12 hours are accounted for: 4 + 4 operational, and 1 before 09:00, 1 of break and 2
	 * after 18:00 as non-operational.
	 */
	@Test
	public void splitsADayIntoOperationalAndNonOperationalHoursWithTheBreak() throws Exception
	{
		// Monday 08:00-20:00: 09-13 and 14-18 operational, the rest (with the break) not
		assertHours(BillingTimerUtil.getInstance().getHours(12001L, at(14, 8), at(14, 20), null), 8 * H, 4 * H, 0, 0);
	}

	@Test
	public void aGroupsHoursTakeTheGroupsBreaksNotTheSites() throws Exception
	{
		// group 12009 of the site works Wednesday 08:30-17:00 without the site's 12:00-12:45 break
		sql("INSERT INTO OperationalHourBreaks (OHID, DAYOFWEEK, STARTHR, STARTMN, ENDHR, ENDMN) VALUES (12001, 4, 12, 0, 12, 45)",
			"INSERT INTO OperationalHours (OHID, SITEID, GROUPID) VALUES (12009, 12001, 12009)",
			"INSERT INTO OperationalHourDays VALUES (12009, 4, TRUE, FALSE, 8, 30, 17, 0)",
			"INSERT INTO WorkOrder (WORKORDERID, SITEID, GROUPID, CREATEDTIME) VALUES (12009, 12001, 12009, 0)");
		// The group's day gives 8.5 hours from 08:30 to 17:00 with no break subtracted. The half
		// hour before and the hour after make 1.5 non-operational.
		assertHours(BillingTimerUtil.getInstance().getHours(12009L, at(16, 8), at(16, 18), null), 17 * H / 2, 3 * H / 2, 0, 0);
	}

	/**
	 * Friday 10:00 to midnight is 14 holiday hours with nothing operational, and Saturday until
	 * 10:00 is 10 weekend hours. On Tuesday, 6 hours minus 1 on hold leave 4 operational (09-10,
	 * 11-13, 14-15) and the 13-14 break.
	 */
	@Test
	public void countsHolidayAndWeekendApartAndLeavesOutOnHoldTime() throws Exception
	{
		// Friday 25th (holiday) 10:00 to Saturday 10:00
		assertHours(BillingTimerUtil.getInstance().getHours(12001L, at(25, 10), at(26, 10), -1L), 0, 0, 10 * H, 14 * H);
		// Tuesday 09:00-15:00 with 10:00-11:00 on hold
		assertHours(BillingTimerUtil.getInstance().getHours(12002L, at(15, 9), at(15, 15), null), 4 * H, H, 0, 0);
	}

	@Test
	public void slaSwitchesOffTheWeekendBucketWhenTheSettingSaysSo() throws Exception
	{
		// SLA 12001 has WEEKENDENABLED false. With the setting absent, the Saturday still counts
		// as 24 weekend hours.
		assertEquals(Long.valueOf(12001L), BillingTimerUtil.getInstance().getSLAForWorkorder(12003L));
		assertHours(BillingTimerUtil.getInstance().getHours(12003L, at(26, 0), at(27, 0), null), 0, 0, 24 * H, 0);
		// With the setting on, the same Saturday lands in no bucket. finally removes the setting
		// so other tests see the default.
		sql("INSERT INTO GlobalConfig VALUES ('BILLING', 'DIFF_HOURS_SLA_BASED', 'true')");
		try {
			assertHours(BillingTimerUtil.getInstance().getHours(12003L, at(26, 0), at(27, 0), null), 0, 0, 0, 0);
		}
		finally {
			sql("DELETE FROM GlobalConfig WHERE CATEGORY = 'BILLING'");
		}
	}

	@Test
	public void openStartTakesTheLastWorklogEndOrTheCreationTime() throws Exception
	{
		BillingTimerUtil util = BillingTimerUtil.getInstance();
		// With no charge given, the later worklog end, 12:00, is taken. Passing charge 12002
		// yields the other charge's end with its 45 seconds dropped.
		assertEquals(Long.valueOf(at(15, 12)), util.getLastWorkLogTime(12002L, null));
		assertEquals(Long.valueOf(at(15, 10)), util.getLastWorkLogTime(12002L, 12002L));
		// Work order 12001 has no worklogs, so its creation time is used, again without the 30
		// seconds.
		assertEquals(Long.valueOf(at(14, 7)), util.getLastWorkLogTime(12001L, -1L));
		// from the last worklog end (Tuesday 12:00) to 14:00: one hour work, one hour break
		assertHours(util.getHours(12002L, null, at(15, 14), null), H, H, 0, 0);
	}
}
