/*
 * Loads a site's or group's weekly hours into an OHConf and answers for a given date.
 * getAllOperationalHourData picks one OperationalHours row and makes a DayOH for each
 * OperationalHourDays row, keyed by DAYOFWEEK. It then adds each OperationalHourBreaks row to its
 * day's DayOH, and getActualDayOH reads that map for a calendar date. Times are kept as hour and
 * minute ints and compared as minutes since midnight.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Operational hours of a site, or of a group in it: per day of the week whether it is a working day,
 * its window (or the full day) and its breaks. Read from OperationalHours, OperationalHourDays and
 * OperationalHourBreaks.
 */
public class OperationalHourUtil
{
	/**
	 * One DayOH per day of the week (GregorianCalendar.SUNDAY .. SATURDAY).
	 */
	public static class OHConf
	{
		/**
		 * Keys are DAY_OF_WEEK values 1 to 7; a day without its own row is absent unless the
		 * all-day default filled the map.
		 */
		private HashMap<Integer, DayOH> days = new HashMap<Integer, DayOH>();
	}

	/**
	 * A new DayOH is a non-working day from 00:00 to 00:00 with no breaks, which is what
	 * getActualDayOH returns for an unlisted day.
	 */
	public static class DayOH
	{
		private boolean isWorking;
		private boolean isFullDay;
		private int startTimeHr, startTimeMn, endTimeHr, endTimeMn;
		private List<BreakConf> breakDetails = new ArrayList<BreakConf>();

		public Boolean getIsWorking()
		{
			return isWorking;
		}

		public boolean getIsFullDay()
		{
			return isFullDay;
		}

		public int getStartTimeHr()
		{
			return startTimeHr;
		}

		public int getStartTimeMn()
		{
			return startTimeMn;
		}

		public int getEndTimeHr()
		{
			return endTimeHr;
		}

		public int getEndTimeMn()
		{
			return endTimeMn;
		}

		/**
		 * The window ends after midnight, on the next day.
		 */
		public boolean isOverflow()
		{
			// E.g. 22:00 to 06:00 compares 360 with 1320 and overflows; equal start and end does
			// not.
			return !isFullDay && endTimeHr * 60 + endTimeMn < startTimeHr * 60 + startTimeMn;
		}

		public boolean hasBreak()
		{
			return !breakDetails.isEmpty();
		}

		public List<BreakConf> getBreakDetails()
		{
			// The list itself is returned, so a caller's changes reach this day.
			return breakDetails;
		}
	}

	public static class BreakConf
	{
		private int breakStartTimeHr, breakStartTimeMn, breakEndTimeHr, breakEndTimeMn;

		public int getBreakStartTimeHr()
		{
			return breakStartTimeHr;
		}

		public int getBreakStartTimeMn()
		{
			return breakStartTimeMn;
		}

		public int getBreakEndTimeHr()
		{
			return breakEndTimeHr;
		}

		public int getBreakEndTimeMn()
		{
			return breakEndTimeMn;
		}

		/**
		 * The break crosses midnight.
		 */
		public boolean isOverflow()
		{
			// E.g. 23:30 to 00:30 compares 30 with 1410 and overflows.
			return breakEndTimeHr * 60 + breakEndTimeMn < breakStartTimeHr * 60 + breakStartTimeMn;
		}
	}

	/**
	 * The hours of the group in the site, else the site's own hours (GROUPID null); with neither, every
	 * day is a full working day.
	 */
	public static OHConf getAllOperationalHourData(Long siteId, Long groupId) throws Exception
	{
		Criteria siteCriteria = new Criteria(Column.getColumn("OperationalHours", "SITEID"), siteId, QueryConstants.EQUAL);
		Column groupColumn = Column.getColumn("OperationalHours", "GROUPID");
		Row ohRow = null;
		if (groupId != null) {
			// The group's row is tried only when a group id is given; either lookup takes the
			// first matching row.
			ohRow = ResourcesUtil.getInstance().get("OperationalHours", siteCriteria.and(new Criteria(groupColumn, groupId, QueryConstants.EQUAL))).getFirstRow("OperationalHours");
		}
		if (ohRow == null) {
			// The site-wide row is the one whose GROUPID is null.
			ohRow = ResourcesUtil.getInstance().get("OperationalHours", siteCriteria.and(new Criteria(groupColumn, null, QueryConstants.EQUAL))).getFirstRow("OperationalHours");
		}
		OHConf conf = new OHConf();
		if (ohRow == null) {
			// Each of the seven days is working from 00:00 to 23:59 with no breaks.
			for (int day = GregorianCalendar.SUNDAY; day <= GregorianCalendar.SATURDAY; day++) {
				DayOH dayOH = new DayOH();
				dayOH.isWorking = true;
				dayOH.isFullDay = true;
				dayOH.endTimeHr = 23;
				dayOH.endTimeMn = 59;
				conf.days.put(day, dayOH);
			}
			return conf;
		}
		Object ohId = ohRow.get("OHID");
		DataObject daysDO = ResourcesUtil.getInstance().get("OperationalHourDays", new Criteria(Column.getColumn("OperationalHourDays", "OHID"), ohId, QueryConstants.EQUAL));
		for (Iterator rows = daysDO.getRows("OperationalHourDays"); rows.hasNext();) {
			Row dayRow = (Row) rows.next();
			DayOH dayOH = new DayOH();
			// A null flag counts as false.
			dayOH.isWorking = Boolean.TRUE.equals(dayRow.get("ISWORKING"));
			dayOH.isFullDay = Boolean.TRUE.equals(dayRow.get("ISFULLDAY"));
			// A full day ignores stored times and spans 00:00 to 23:59, like the default.
			if (dayOH.isFullDay) {
				dayOH.endTimeHr = 23;
				dayOH.endTimeMn = 59;
			}
			else {
				// On a partial day all four times must be present; they are read as Number, so any
				// integer column type fits.
				dayOH.startTimeHr = ((Number) dayRow.get("STARTHR")).intValue();
				dayOH.startTimeMn = ((Number) dayRow.get("STARTMN")).intValue();
				dayOH.endTimeHr = ((Number) dayRow.get("ENDHR")).intValue();
				dayOH.endTimeMn = ((Number) dayRow.get("ENDMN")).intValue();
			}
			// A second row for the same day replaces the first.
			conf.days.put(((Number) dayRow.get("DAYOFWEEK")).intValue(), dayOH);
		}
		DataObject breaksDO = ResourcesUtil.getInstance().get("OperationalHourBreaks", new Criteria(Column.getColumn("OperationalHourBreaks", "OHID"), ohId, QueryConstants.EQUAL));
		for (Iterator rows = breaksDO.getRows("OperationalHourBreaks"); rows.hasNext();) {
			Row breakRow = (Row) rows.next();
			DayOH dayOH = conf.days.get(((Number) breakRow.get("DAYOFWEEK")).intValue());
			// A break whose day has no day row is dropped.
			if (dayOH != null) {
				BreakConf breakConf = new BreakConf();
				breakConf.breakStartTimeHr = ((Number) breakRow.get("STARTHR")).intValue();
				breakConf.breakStartTimeMn = ((Number) breakRow.get("STARTMN")).intValue();
				breakConf.breakEndTimeHr = ((Number) breakRow.get("ENDHR")).intValue();
				breakConf.breakEndTimeMn = ((Number) breakRow.get("ENDMN")).intValue();
				dayOH.breakDetails.add(breakConf);
			}
		}
		return conf;
	}

	/**
	 * The hours of the calendar's day of the week; a day the configuration does not list is not a
	 * working day.
	 */
	public static DayOH getActualDayOH(GregorianCalendar day, OHConf conf)
	{
		// Only the day of the week is used, e.g. every Monday gets the same hours whatever its
		// date.
		DayOH dayOH = conf.days.get(day.get(GregorianCalendar.DAY_OF_WEEK));
		return dayOH != null ? dayOH : new DayOH();
	}
}
