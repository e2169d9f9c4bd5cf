/*
 * Reads an SLA's three on/off settings and measures how many milliseconds of a span fall inside a
 * site's operational hours. getOperationalHours walks the span one calendar day at a time in the
 * site's time zone and asks OperationalHourUtil for each day's hours. It skips holidays and
 * non-working days unless told to count them, clips each day's window to the span and subtracts
 * clipped breaks. atTime and overlap are the two helpers that every window and break passes
 * through.
 */
package com.adventnet.servicedesk.workorder.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.utils.OperationalHourUtil;

import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * Time measures of work orders: the SLA's settings and the operational time between two instants.
 */
public class WorkOrderTimerUtil
{
	/**
	 * 86,400,000 ms; it is the whole-day window, and it is added to an end time whose shift or
	 * break runs past midnight.
	 */
	private static final long DAY_IN_MILLIS = 24L * 60 * 60 * 1000;

	private static WorkOrderTimerUtil instance = null;

	/**
	 * Lazily creates the one shared instance; synchronized so that concurrent first calls cannot
	 * create two.
	 */
	public static synchronized WorkOrderTimerUtil getInstance()
	{
		if (instance == null) {
			instance = new WorkOrderTimerUtil();
		}
		return instance;
	}

	/**
	 * The SLA's settings from SLADefinition ("IS24HourSLA", "ISHolidayEnableSLA", "ISWeekendEnableSLA"),
	 * or null when there is no such SLA.
	 */
	public HashMap getSLADetails(Long slaId, Long siteId, String module, Long groupId, boolean isActive) throws Exception
	{
		Row slaRow = ResourcesUtil.getInstance().get("SLADefinition", new Criteria(Column.getColumn("SLADefinition", "SLAID"), slaId, QueryConstants.EQUAL)).getFirstRow("SLADefinition");
		if (slaRow == null) {
			return null;
		}
		HashMap slaDetails = new HashMap();
		// Boolean.TRUE.equals turns a null or non-Boolean column value into false, so every key
		// always holds a Boolean.
		slaDetails.put("IS24HourSLA", Boolean.TRUE.equals(slaRow.get("IS24HOURS")));
		slaDetails.put("ISHolidayEnableSLA", Boolean.TRUE.equals(slaRow.get("HOLIDAYENABLED")));
		slaDetails.put("ISWeekendEnableSLA", Boolean.TRUE.equals(slaRow.get("WEEKENDENABLED")));
		return slaDetails;
	}

	/**
	 * The operational time in ms between two instants by the operational hours of the site (of the
	 * group, when given). Holidays count only with countHolidays, non-working days only with
	 * countNonWorkingDays; breaks are left out with excludeBreaks.
	 */
	public Long getOperationalHours(long fromTime, long toTime, Long siteId, Long groupId, boolean countHolidays, boolean excludeBreaks, boolean countNonWorkingDays) throws Exception
	{
		OperationalHourUtil.OHConf conf = OperationalHourUtil.getAllOperationalHourData(siteId, groupId);
		Set holidays = new HashSet();
		// Holiday dates are kept as strings, so a day counts as a holiday only when the row's
		// HOLIDAYDATE prints in the same yyyy-MM-dd form that the loop builds.
		for (Iterator rows = ServiceDeskUtil.getInstance().getHolidayDO(siteId).getRows("HolidayDefinition"); rows.hasNext();) {
			holidays.add(((Row) rows.next()).get("HOLIDAYDATE").toString());
		}
		TimeZone timeZone = ServiceDeskUtil.getInstance().getTimeZone(siteId);
		// Without a site time zone the JVM default is used; all day boundaries and window times
		// are computed in this zone.
		GregorianCalendar day = timeZone != null ? new GregorianCalendar(timeZone, Locale.US) : new GregorianCalendar(Locale.US);
		// from the day before: its window may run past midnight into the span
		day.setTimeInMillis(fromTime);
		day.add(GregorianCalendar.DATE, -1);
		// Truncating to midnight makes every later day start at 00:00, so atTime only has to set
		// the hour and minute.
		day.set(GregorianCalendar.HOUR_OF_DAY, 0);
		day.set(GregorianCalendar.MINUTE, 0);
		day.set(GregorianCalendar.SECOND, 0);
		day.set(GregorianCalendar.MILLISECOND, 0);
		long total = 0L;
		// Runs until a day begins after toTime; a day starting exactly at toTime is still visited
		// but adds nothing. When toTime is before fromTime every overlap clamps to 0, so the
		// result is 0.
		while (day.getTimeInMillis() <= toTime) {
			String date = String.format("%04d-%02d-%02d", day.get(GregorianCalendar.YEAR), day.get(GregorianCalendar.MONTH) + 1, day.get(GregorianCalendar.DATE));
			OperationalHourUtil.DayOH dayOH = OperationalHourUtil.getActualDayOH(day, conf);
			// A day is used only when it is not a holiday (or holidays count) and it is a working
			// day (or non-working days count).
			if ((countHolidays || !holidays.contains(date)) && (countNonWorkingDays || dayOH.getIsWorking())) {
				// The default window is the whole 24 hours, kept for full days and for non-working
				// days counted through countNonWorkingDays.
				long windowStart = day.getTimeInMillis();
				long windowEnd = windowStart + DAY_IN_MILLIS;
				if (dayOH.getIsWorking() && !dayOH.getIsFullDay()) {
					windowStart = atTime(day, dayOH.getStartTimeHr(), dayOH.getStartTimeMn());
					// With overflow the end lies on the next day: a 22:00 to 06:00 shift gets an
					// end of 06:00 plus 24 hours, an 8-hour window.
					windowEnd = atTime(day, dayOH.getEndTimeHr(), dayOH.getEndTimeMn()) + (dayOH.isOverflow() ? DAY_IN_MILLIS : 0L);
				}
				// Example: a 09:00 to 18:00 window and a 10:00 to 20:00 span on the same day give
				// min(18,20) minus max(9,10), which is 8 hours.
				total += overlap(windowStart, windowEnd, fromTime, toTime);
				if (excludeBreaks && dayOH.getIsWorking()) {
					for (OperationalHourUtil.BreakConf breakConf : dayOH.getBreakDetails()) {
						long breakStart = atTime(day, breakConf.getBreakStartTimeHr(), breakConf.getBreakStartTimeMn());
						long breakEnd = atTime(day, breakConf.getBreakEndTimeHr(), breakConf.getBreakEndTimeMn()) + (breakConf.isOverflow() ? DAY_IN_MILLIS : 0L);
						// The break is cut first to the window and then to the span, so only break
						// time that was counted is taken off. Continuing the example, a 13:00 to
						// 14:00 break leaves 7 hours. A break outside the window has its start
						// after its end and yields 0.
						total -= overlap(Math.max(breakStart, windowStart), Math.min(breakEnd, windowEnd), fromTime, toTime);
					}
				}
			}
			day.add(GregorianCalendar.DATE, 1);
		}
		return total;
	}

	/**
	 * Works on a clone so the loop's day calendar is not moved; seconds and milliseconds stay 0
	 * from the truncation.
	 */
	private long atTime(GregorianCalendar day, int hour, int minute)
	{
		GregorianCalendar cal = (GregorianCalendar) day.clone();
		cal.set(GregorianCalendar.HOUR_OF_DAY, hour);
		cal.set(GregorianCalendar.MINUTE, minute);
		return cal.getTimeInMillis();
	}

	/**
	 * Returns the length of the intersection of two ranges, never negative: 0 when they only touch
	 * or do not meet.
	 */
	private long overlap(long start1, long end1, long start2, long end2)
	{
		return Math.max(0L, Math.min(end1, end2) - Math.max(start1, start2));
	}
}
