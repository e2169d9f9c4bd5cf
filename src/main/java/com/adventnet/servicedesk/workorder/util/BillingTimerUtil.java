/*
 * Splits the span from a request's start time to its execution time into consecutive segments and
 * sorts the length of each into one of four buckets: operational, non-operational, weekend and
 * holiday time. getHours drives the walk. For each segment start, getHourType picks a bucket from
 * the site's holidays and operational-hour settings. getOperHours, getNonOperHours or getDayHours
 * then measures the segment up to the next boundary, and getHoursWTimer subtracts on-hold time
 * through getDeltaTime. The one shared instance holds no state, and each call works on its own
 * calendars and lists.
 */
package com.adventnet.servicedesk.workorder.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.utils.OperationalHourUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BillingTimerUtil {

    /**
     * The four buckets getHours fills; getHourType returns exactly one of them for each segment
     * start.
     */
    private enum DiffHours {

        OP, NONOP, WEEKEND, HOLIDAY
    };

    /**
     * Lazily created by getInstance; the class has no instance fields, so every caller shares an
     * instance without shared state.
     */
    private static BillingTimerUtil billingTimerUtil = null;
    private static Logger logger = Logger.getLogger(BillingTimerUtil.class.getName());

    private BillingTimerUtil() {
    }

    /**
     * Synchronized on the class so that concurrent first calls cannot create two instances.
     */
    public static synchronized BillingTimerUtil getInstance() {
        if (billingTimerUtil == null) {
            billingTimerUtil = new BillingTimerUtil();
        }
        return billingTimerUtil;
    }

    /**
     * Walks a cursor from reqTime to execTime one segment at a time and adds each segment's
     * length, less on-hold time, to the matching bucket. Each sum is floored to whole minutes
     * before it is returned in milliseconds. If reqTime is still null or -1 after the auto-start
     * lookup, the loop never runs and all four values are 0.
     */
    public HashMap getHours(Long reqId, Long reqTime, Long execTime, Long reqChargeId) throws Exception {
        logger.log(Level.FINE, "Entering getHours in BillingTimerUtil......");
        Long siteId = MSPDeskUtil.getInstance().getSiteForWorkOrder(reqId);
        ArrayList holidays = getHolidays(siteId);
        OperationalHourUtil.OHConf opHours = OperationalHourUtil.getAllOperationalHourData(siteId, MSPDeskUtil.getInstance().getGroupForWorkOrder(reqId));
        // These flags default to counting every bucket; they change only when SLA-based splitting
        // is enabled, the work order has an SLA and its details are found. A false flag stops that
        // bucket from growing, but the cursor still advances past the segment.
        boolean overRideOH = true;
        boolean isOverRideHolidays = true;
        boolean isOverRideWeekends = true;

        if(MSPBillingUtil.getInstance().showDiffHoursSLABased()) {
            Long slaID = getSLAForWorkorder(reqId);
            if (slaID != null) {
                HdServiceDeskUtil.getInstance().isServiceRequest(reqId);
                HashMap slaDetails = WorkOrderTimerUtil.getInstance().getSLADetails(slaID, siteId, "SLA", null, true);
                if (slaDetails != null) {
                    overRideOH = (Boolean) slaDetails.get("IS24HourSLA");
                    isOverRideHolidays = (Boolean) slaDetails.get("ISHolidayEnableSLA");
                    isOverRideWeekends  = (Boolean) slaDetails.get("ISWeekendEnableSLA");
                }
            }
        }
 
        // Both calendars use the site's zone, so day boundaries, operational windows and holiday
        // dates are judged in site local time; when the site has no zone, the JVM default is used.
        TimeZone siteTimeZone = ServiceDeskUtil.getInstance().getTimeZone(siteId);
        GregorianCalendar requestTime, executedTime;
        if (siteTimeZone != null) {
            requestTime = new GregorianCalendar(siteTimeZone, Locale.US);
            executedTime = new GregorianCalendar(siteTimeZone, Locale.US);
        } else {
            requestTime = new GregorianCalendar(Locale.US);
            executedTime = new GregorianCalendar(Locale.US);
        }

        //Changes to take into consideration the last work logged time for auto start end time of worklog
        if (reqTime == null || new Long(-1).equals(reqTime)) {
            // The missing start time is filled only when the global AUTO_START_AND_END_TIME
            // worklog setting is on; otherwise getHours returns all zeros.
            if (MSPDeskUtil.getInstance().getGlobalconfigBooleanValue("WORKLOG", "AUTO_START_AND_END_TIME", true)) {
                reqTime = getLastWorkLogTime(reqId, reqChargeId);
            }
        }

        // An execution time of 0 or -1 means the segment is still running, so the current time is
        // used as the end.
        if (execTime == 0 || new Long(-1).equals(execTime)) {
            execTime = new Date().getTime();
        }

        long operHours = 0L;
        long nonOperHours = 0L;
        long weekendHours = 0L;
        long holidayHours = 0L;

        if (reqTime != null && reqTime != -1) {
            requestTime.setTimeInMillis(reqTime);
            // Truncating the start to a whole minute keeps later boundaries aligned to minutes.
            requestTime.set(GregorianCalendar.SECOND, 0);
            requestTime.set(GregorianCalendar.MILLISECOND, 0);
            reqTime = requestTime.getTimeInMillis();

            while (reqTime < execTime) {
                // Both calendars are reset on every pass because getHourType and the segment
                // methods move the calendar fields while they compute boundaries.
                requestTime.setTimeInMillis(reqTime);
                executedTime.setTimeInMillis(execTime);
                DiffHours type = getHourType(requestTime, holidays, opHours);
                HashMap deltaTime = null;
                // Segment methods end a segment one minute before its boundary, at hh:mm:00.
                // Adding 61 s to both the bucket and the cursor moves the cursor to the boundary
                // plus one second, so the next pass classifies the next segment. Example, with
                // hours 09:00-18:00: an OP segment from 09:00:01 ends at 17:59:00, the cursor
                // moves to 18:00:01, and that time is NONOP.
                long time = 61000L;
                switch (type) {
                    case OP:
                        deltaTime = getOperHours(requestTime, executedTime, opHours, reqId, siteId);
                        // Operational time comes from DELTIME_W_TIMER, which getOperHours may
                        // replace with the helper's break-aware figure. The break and gap time it
                        // reports separately as nonOpHrs goes to the non-operational bucket, but
                        // only when the SLA counts non-operational time.
                        operHours += ((Long) deltaTime.get("DELTIME_W_TIMER") + time);
                        if (overRideOH) {
                            if (deltaTime.get("nonOpHrs") != null) {
                                Long deltaNonOh = (Long) deltaTime.get("nonOpHrs");
                                if (deltaNonOh != null && deltaNonOh > 0L) {
                                    nonOperHours += (deltaNonOh + time);
                                }
                            }
                        }
                        break;
                    // Time outside the window runs until the next window start or midnight; it is
                    // counted only when overRideOH is true.
                    case NONOP:
                        deltaTime = getNonOperHours(requestTime, executedTime, opHours, reqId);
                        if (overRideOH) {
                            nonOperHours += ((Long) deltaTime.get("DELTIME_W_TIMER") + time);
                        }
                        break;
                    // Weekend and holiday segments both run to 23:59 of the same date and differ
                    // only in which bucket and which flag apply.
                    case WEEKEND:
                        deltaTime = getDayHours(requestTime, executedTime, reqId);
                        if (isOverRideWeekends) {
                            weekendHours += ((Long) deltaTime.get("DELTIME_W_TIMER") + time);
                        }
                        break;
                    case HOLIDAY:
                        deltaTime = getDayHours(requestTime, executedTime, reqId);
                        if (isOverRideHolidays) {
                            holidayHours += ((Long) deltaTime.get("DELTIME_W_TIMER") + time);
                        }
                        break;
                }
                // The cursor moves by the raw span (DELTIME), not the on-hold-reduced span, so
                // on-hold time never shortens the walk.
                reqTime = reqTime + (Long) deltaTime.get("DELTIME") + time;
          }
        }
        HashMap hours = new HashMap();
        // Floored to whole minutes, e.g. 3,725,000 ms (62 min 5 s) becomes 3,720,000 ms.
        hours.put("operHours", (operHours / 60000L) * 60000L);
        hours.put("nonOperHours", (nonOperHours / 60000L) * 60000L);
        hours.put("weekendHours", (weekendHours / 60000L) * 60000L);
        hours.put("holidayHours", (holidayHours / 60000L) * 60000L);
        return hours;
    }

    /**
     * Collects each HolidayDefinition date of the site as its toString() text; getHourType matches
     * these texts against a year-MM-dd string it builds for the cursor's date.
     */
    private ArrayList getHolidays(Long siteId) throws Exception {
        DataObject holidayDO = ServiceDeskUtil.getInstance().getHolidayDO(siteId);
        ArrayList holidays = new ArrayList();
        Iterator holidayRows = holidayDO.getRows("HolidayDefinition");
        while (holidayRows.hasNext()) {
            Row holidayRow = (Row) holidayRows.next();
            Date hol = (Date) holidayRow.get("HOLIDAYDATE");
            holidays.add(hol.toString());
        }
        return holidays;
    }

    /**
     * Reads the SLAID column of the WorkOrder row with this id; getHours treats a null result as
     * having no SLA settings.
     */
    public Long getSLAForWorkorder(Long woId) throws Exception {
        return (Long) DBUtilities.getInstance().getResultObject("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, QueryConstants.EQUAL), "SLAID");
    }

    /**
     * Reads CREATEDTIME of the first WorkOrder row that matches the id; getLastWorkLogTime uses it
     * when no worklog exists.
     */
    private Long getRequestCreationTime(Long workOrderId) throws Exception {
        Criteria crt = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workOrderId, QueryConstants.EQUAL);
        DataObject DO = ResourcesUtil.getInstance().get("WorkOrder", crt);
        Row row = DO.getFirstRow("WorkOrder");
        return (Long) row.get("CREATEDTIME");
    }

    /**
     * Finds the latest TS_ENDTIME among the charges linked to the work order, falling back to the
     * request's creation time. The result is truncated to the whole minute in site time so it can
     * start a new worklog.
     */
    public Long getLastWorkLogTime(Long workOrderId, Long requestChargeId) throws Exception {
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable("WorkOrderToCharge"));
        query.addJoin(new Join("WorkOrderToCharge","ChargesTable", new String[]{"CHARGEID"}, new String[]{"CHARGEID"}, Join.INNER_JOIN));
        Criteria crt = new Criteria(Column.getColumn("WorkOrderToCharge", "WORKORDERID"), workOrderId, QueryConstants.EQUAL);
        // When a charge id is given, only charges with a smaller id are considered, so the charge
        // being edited and any later ones cannot be their own starting point.
        if(requestChargeId != null && -1L != requestChargeId) {
            crt = crt.and(new Criteria(Column.getColumn("ChargesTable", "CHARGEID"), requestChargeId, QueryConstants.LESS_THAN));
        }
        query.setCriteria(crt);
        // Grouping by WORKORDERID with MAX yields at most one row, so an empty vector means no
        // linked charges match.
        query.addSelectColumn(Column.getColumn("ChargesTable", "TS_ENDTIME", "TS_ENDTIME").maximum());
        query.addGroupByColumn(Column.getColumn("WorkOrderToCharge", "WORKORDERID"));
        Vector resultAsVector = DBUtilities.getInstance().getResultAsVector(RelationalAPI.getInstance().getSelectSQL(query));
        Long lastWorkLogTime = null;
        if (resultAsVector.isEmpty()) {
            lastWorkLogTime = getRequestCreationTime(workOrderId);
        }
        else {
            lastWorkLogTime = (Long)resultAsVector.get(0);
        }
        Long siteId = MSPDeskUtil.getInstance().getSiteForWorkOrder(workOrderId);
        TimeZone siteTimeZone = ServiceDeskUtil.getInstance().getTimeZone(siteId);
        GregorianCalendar lastWorkLogTimeCal;
        if (siteTimeZone != null) {
            lastWorkLogTimeCal = new GregorianCalendar(siteTimeZone, Locale.US);
        } else {
            lastWorkLogTimeCal = new GregorianCalendar(Locale.US);
        }
        lastWorkLogTimeCal.setTimeInMillis(lastWorkLogTime);
        lastWorkLogTimeCal.set(GregorianCalendar.SECOND, 0);
        lastWorkLogTimeCal.set(GregorianCalendar.MILLISECOND, 0);
        return lastWorkLogTimeCal.getTimeInMillis();
    }

    /**
     * Depends only on the day's operational-hour flag; the calendar argument is not read.
     */
    private Boolean isWorkingDay(GregorianCalendar hour, OperationalHourUtil.DayOH dayOH) throws Exception {
        return dayOH.getIsWorking();
    }

    /**
     * A holiday match wins over the working-day check, and a non-working day is WEEKEND whatever
     * its weekday. A full-day working day is always OP; otherwise the time is tested against the
     * day's window and then against the previous day's overflow window.
     */
    private DiffHours getHourType(GregorianCalendar hour, ArrayList holidays, OperationalHourUtil.OHConf operHours) throws Exception {

        OperationalHourUtil.DayOH dayOH = OperationalHourUtil.getActualDayOH(hour, operHours);

        // MONTH is zero-based in GregorianCalendar, hence the +1; the padded parts must match the
        // holiday strings exactly for the contains test to hit.
        Integer year = hour.get(GregorianCalendar.YEAR);
        Integer month = hour.get(GregorianCalendar.MONTH)+1;
        Integer date = hour.get(GregorianCalendar.DATE);
    	String strMon = padToTwoDigits(month.toString());             		//eliminating single digit month
		String strDat = padToTwoDigits(date.toString());      			//eliminating single digit date
		String strDate = year+"-"+strMon+"-"+strDat;
        if (holidays.contains(strDate)) {
            return DiffHours.HOLIDAY;
        } else if (!isWorkingDay(hour, dayOH)) {
            return DiffHours.WEEKEND;
        }
        if (dayOH.getIsFullDay()) {
            return DiffHours.OP;
        } else {
            int startTimeHrs = dayOH.getStartTimeHr();
            int startTimeMins = dayOH.getStartTimeMn();
            int endTimeHrs = dayOH.getEndTimeHr();
            int endTimeMins = dayOH.getEndTimeMn();

            //check if time is within operational hours
            // if within the day's window return OP
            // else check if time is within the previous day's overflow window
            //      if time is within window return OP
            //      else return NONOP
            long givenTime = hour.getTimeInMillis();
            hour.set(GregorianCalendar.HOUR_OF_DAY, startTimeHrs);
            hour.set(GregorianCalendar.MINUTE, startTimeMins);
            hour.set(GregorianCalendar.SECOND, 0);
            long dayStartTime = hour.getTimeInMillis();
            hour.set(GregorianCalendar.HOUR_OF_DAY, endTimeHrs);
            hour.set(GregorianCalendar.MINUTE, endTimeMins);
            hour.set(GregorianCalendar.SECOND, 0);
            long dayClosureTime = hour.getTimeInMillis();
            hour.setTimeInMillis(givenTime);

            boolean inOpHours;
            // An overflow window crosses midnight, so on its own date any time at or after the
            // start is operational; the after-midnight part is handled by the previous-day check
            // below.
            if (dayOH.isOverflow()) {
                // overflow cal
                inOpHours = (givenTime >= dayStartTime) ? true : false;
            } else {
                inOpHours = (dayStartTime <= givenTime && givenTime <= dayClosureTime) ? true : false;
            }
            // Check for overflow hours from previous day of the given date/time
            if (!inOpHours) {
                // Example: previous day 22:00-06:00 (overflow) and a given time of 03:00. The time
                // is outside today's window, but it is at or before 06:00 on the given date, so it
                // is OP.
                GregorianCalendar prevDayCal = (GregorianCalendar) hour.clone();
                prevDayCal.setTimeInMillis(givenTime);
                prevDayCal.add(GregorianCalendar.DATE, -1);
                OperationalHourUtil.DayOH prevDayOH = OperationalHourUtil.getActualDayOH(prevDayCal, operHours);
                if (prevDayOH != null && prevDayOH.getIsWorking() && prevDayOH.isOverflow()) {
                    GregorianCalendar overflowEndCal = (GregorianCalendar) hour.clone();
                    overflowEndCal.setTimeInMillis(givenTime);
                    overflowEndCal.set(GregorianCalendar.HOUR_OF_DAY, prevDayOH.getEndTimeHr());
                    overflowEndCal.set(GregorianCalendar.MINUTE, prevDayOH.getEndTimeMn());
                    overflowEndCal.set(GregorianCalendar.SECOND, 0);
                    if (givenTime <= overflowEndCal.getTimeInMillis()) {
                        inOpHours = true;
                    }
                }
            }
            if(inOpHours) {
                return DiffHours.OP;
            } else {
                return DiffHours.NONOP;
            }
        }
    }

    /**
     * Measures an operational segment from the cursor to the window's closing minute, or to
     * execTime if that comes first. The segment is split into operational time, reported as
     * DELTIME_W_TIMER, and break or gap time, reported as nonOpHrs. reqTime is moved to other
     * instants along the way, which getHours tolerates because it resets the calendar each pass.
     */
    private HashMap getOperHours(GregorianCalendar reqTime, GregorianCalendar execTime, OperationalHourUtil.OHConf opHours, Long reqId, Long siteId) throws Exception {

        OperationalHourUtil.DayOH dayOH = OperationalHourUtil.getActualDayOH(reqTime, opHours);
        long DAY_IN_MILLIS = 24 * 60 * 60 * 1000;
        long oldTime = reqTime.getTimeInMillis();
        // Check for overflow hours from previous day of the given date/time
        // If reqTime is within prevDay overflow hours, the deltaTimes should be calculated for prevDay overflow hours
        GregorianCalendar prevDayCal = (GregorianCalendar) reqTime.clone();
        // Mirrors the previous-day check in getHourType so that a cursor in yesterday's
        // after-midnight overflow closes at yesterday's end time, not today's.
        prevDayCal.add(GregorianCalendar.DATE, -1);
        OperationalHourUtil.DayOH prevDayOH = OperationalHourUtil.getActualDayOH(prevDayCal, opHours);
        boolean inPrevDayOverflow = false;
        if (prevDayOH != null && prevDayOH.getIsWorking() && prevDayOH.isOverflow()) {
            GregorianCalendar overflowEndCal = (GregorianCalendar) reqTime.clone();
            overflowEndCal.set(GregorianCalendar.HOUR_OF_DAY, prevDayOH.getEndTimeHr());
            overflowEndCal.set(GregorianCalendar.MINUTE, prevDayOH.getEndTimeMn());
            overflowEndCal.set(GregorianCalendar.SECOND, 0);
            if (oldTime <= overflowEndCal.getTimeInMillis()) {
                inPrevDayOverflow = true;
            }
        }

        // Example: yesterday 22:00-06:00 overflow with the cursor at 03:00: prevDayOH is used, and
        // the segment closes at 06:00 on the cursor's date.
        OperationalHourUtil.DayOH effectiveDayOH = inPrevDayOverflow ? prevDayOH : dayOH;

        int endTimeHrs = effectiveDayOH.getEndTimeHr();
        int endTimeMins = effectiveDayOH.getEndTimeMn();

        // set the endTime of the effective day
        reqTime.set(GregorianCalendar.HOUR_OF_DAY, endTimeHrs);
        reqTime.set(GregorianCalendar.MINUTE, endTimeMins);
        reqTime.set(GregorianCalendar.SECOND, 0);
        long dayClosureTime = reqTime.getTimeInMillis();
        // For today's own overflow window the end time on this date is before the start, so a day
        // is added: 22:30 in a 22:00-06:00 window closes at 06:00 the next day.
        if (!inPrevDayOverflow && effectiveDayOH.isOverflow() && dayClosureTime < oldTime) {
            dayClosureTime = dayClosureTime + DAY_IN_MILLIS;
        }
        long endTime = execTime.getTimeInMillis();
        boolean dayClosureTimeModified = false;
        // Clipping to execTime also marks the closure as modified, so it is pulled back one minute
        // below like any boundary end.
        if (endTime <= dayClosureTime) {
            dayClosureTime = endTime;
            dayClosureTimeModified = true;
        }

        reqTime.setTimeInMillis(dayClosureTime);
        // The one-minute pullback leaves room for the 61 s step in getHours. A full-day window's
        // closure is kept as is unless it was clipped to execTime.
        if (dayClosureTimeModified || !effectiveDayOH.getIsFullDay()) {
            dayClosureTime = dayClosureTime - 60000L;
        }
        // DELTIME here is the raw span; comparing it with the helper's operational time exposes
        // breaks or gaps inside the span.
        HashMap deltaTime = getDeltaTime(oldTime, dayClosureTime, reqId);
        Long ophrsWithoutBreaks = (Long) deltaTime.get("DELTIME");
        // Operational time for the same span, computed by WorkOrderTimerUtil.getOperationalHours
        // for the work order's site and group; any shortfall against the raw span becomes
        // nonOphrs.
        Long ophrsWithBreaks = WorkOrderTimerUtil.getInstance().getOperationalHours(oldTime, dayClosureTime, siteId, MSPDeskUtil.getInstance().getGroupForWorkOrder(reqId), false, true, false);
        Long nonOphrs = null;
        if(!ophrsWithoutBreaks.equals(ophrsWithBreaks)) {
            nonOphrs = ophrsWithoutBreaks - ophrsWithBreaks;
            // When the day lists breaks, on-hold time inside breaks is moved out of nonOphrs, and
            // only the on-hold time outside breaks is removed from the operational figure. Without
            // a break list, the helper's figure replaces DELTIME_W_TIMER with no on-hold
            // deduction.
            if(effectiveDayOH.hasBreak() && !effectiveDayOH.getBreakDetails().isEmpty()) {
                Long totalBreakOnholdTime = 0L;
                reqTime.setTimeInMillis(oldTime);
                // this boolean ensures nonOperationalHours is deducted correctly when a break is within allDayClosure - not for break being at "Closure" boundary.
                // here allDayClosure refers to dayClosureTme obtained at the start of this subroutine "getOperHours"
                // ophorsWithBreaks will be decremented for every break that matches given condition without regards to callee subroutine(allDayClosure).
                // nonOphours will be decremented only once if it matches condition & subroutine is called
                boolean anyBreakInElse = false;
                boolean breakAtBoundary = false;
                // Each break is placed on the cursor's date; only breaks that overlap the span
                // count, and they are clipped to it before their on-hold time is summed.
                for (OperationalHourUtil.BreakConf breakConf : effectiveDayOH.getBreakDetails()) {
                    int breakStartHrs = breakConf.getBreakStartTimeHr();
                    int breakStartMins = breakConf.getBreakStartTimeMn();
                    reqTime.set(GregorianCalendar.HOUR_OF_DAY, breakStartHrs);
                    reqTime.set(GregorianCalendar.MINUTE, breakStartMins);
                    reqTime.set(GregorianCalendar.SECOND, 0);
                    Long breakStartInMS = reqTime.getTimeInMillis();

                    int breakEndHrs = breakConf.getBreakEndTimeHr();
                    int breakEndMins = breakConf.getBreakEndTimeMn();
                    reqTime.set(GregorianCalendar.HOUR_OF_DAY, breakEndHrs);
                    reqTime.set(GregorianCalendar.MINUTE, breakEndMins);
                    reqTime.set(GregorianCalendar.SECOND, 0);
                    // The break's last counted minute is one minute before its end, matching how
                    // segment ends are handled elsewhere.
                    Long breakEndInMS = reqTime.getTimeInMillis() - 60000L;
                        // Example: a break from 23:30 to 00:30 gives an end before its start, so a
                        // day is added to make it 00:29 the next day.
                        if(breakConf.isOverflow() && breakEndInMS < breakStartInMS ){
                        breakEndInMS = (breakEndInMS + DAY_IN_MILLIS);
                    }
                    if(breakStartInMS < dayClosureTime && breakEndInMS >= oldTime){
                        if(breakStartInMS < oldTime) {
                            breakStartInMS = oldTime;
                        }
                        // A break that reaches the closure is clipped to it, and one minute comes
                        // off the operational figure for the shared boundary minute.
                        if(breakEndInMS >= dayClosureTime) {
                            breakEndInMS = dayClosureTime;
                            ophrsWithBreaks -= 60000L;
                            breakAtBoundary = true;
                        }
                        else {
                            anyBreakInElse = true;
                        }
                        totalBreakOnholdTime += getHoursWTimer(breakStartInMS, breakEndInMS, reqId);
                    }
                }
                // The one-minute correction to nonOphrs is made once, and only when every
                // overlapping break ended inside the span.
                if(anyBreakInElse && !breakAtBoundary) {
                   nonOphrs -= 60000L;
                }
                // W_TIMER is all on-hold time in the span; the part inside breaks is removed from
                // nonOphrs, and the rest is removed from the operational figure.
                Long opHrsOnholdTime =  (Long) deltaTime.get("W_TIMER");
                nonOphrs -= totalBreakOnholdTime;
                ophrsWithBreaks -= (opHrsOnholdTime - totalBreakOnholdTime);
            }
            deltaTime.put("DELTIME_W_TIMER", ophrsWithBreaks);
        }
        // non-operational hours of less than a minute are added to the operational hours
        if(nonOphrs != null && nonOphrs > 0) {
            // Example: a 30,000 ms remainder is added to the operational time, and nonOphrs
            // becomes 0, so no fractional minute reaches the non-operational bucket.
            if(nonOphrs < 60000L) {
                Long opHoursWithTimer = (Long) deltaTime.get("DELTIME_W_TIMER");
                deltaTime.put("DELTIME_W_TIMER", opHoursWithTimer + nonOphrs); // GIVING SIGNIFICANCE TO 1min = 60000L
                nonOphrs = 0L;
            }
        }
        // nonOpHrs is null when the raw span and the helper agree; getHours then adds nothing to
        // the non-operational bucket.
        deltaTime.put("nonOpHrs", nonOphrs);
        return deltaTime;
    }

    /**
     * Measures time outside the window up to one minute before the day's start. If the cursor is
     * already past that point, the segment runs to 23:59 of the same date instead. Example, with
     * hours 09:00-18:00: 06:00 ends at 08:59, and 19:00 ends at 23:59.
     */
    private HashMap getNonOperHours(GregorianCalendar reqTime, GregorianCalendar execTime, OperationalHourUtil.OHConf opHours, Long reqId) throws Exception {

        OperationalHourUtil.DayOH dayOH = OperationalHourUtil.getActualDayOH(reqTime, opHours);
        int startTimeHrs = dayOH.getStartTimeHr();
        int startTimeMins = dayOH.getStartTimeMn();

        long oldTime = reqTime.getTimeInMillis();
        reqTime.set(GregorianCalendar.HOUR_OF_DAY, startTimeHrs);
        reqTime.set(GregorianCalendar.MINUTE, startTimeMins);
        reqTime.set(GregorianCalendar.SECOND, 0);
        long dayStartTime = reqTime.getTimeInMillis() - 60000L;
        if (oldTime > dayStartTime) {
            reqTime.set(GregorianCalendar.HOUR_OF_DAY, 23);
            reqTime.set(GregorianCalendar.MINUTE, 59);
            dayStartTime = reqTime.getTimeInMillis();
        }
        // The end is also capped at one minute before execTime, so the 61 s step in getHours lands
        // just past execTime and ends the loop.
        long endTime = execTime.getTimeInMillis() - 60000L;
        dayStartTime = endTime < dayStartTime ? endTime : dayStartTime;
        return getDeltaTime(oldTime, dayStartTime, reqId);
    }

    /**
     * Weekend and holiday segments run to 23:59:00 of the cursor's date, or to one minute before
     * execTime if that is earlier.
     */
    private HashMap getDayHours(GregorianCalendar reqTime, GregorianCalendar execTime, Long reqId) throws Exception {

        long oldTime = reqTime.getTimeInMillis();
        reqTime.set(GregorianCalendar.HOUR_OF_DAY, 23);
        reqTime.set(GregorianCalendar.MINUTE, 59);
        reqTime.set(GregorianCalendar.SECOND, 0);
        long dayClose = reqTime.getTimeInMillis();

        long endTime = execTime.getTimeInMillis() - 60000L;
        dayClose = endTime < dayClose ? endTime : dayClose;
        return getDeltaTime(oldTime, dayClose, reqId);
    }

    /**
     * Returns the raw span as DELTIME, the on-hold time inside it as W_TIMER, and their difference
     * as DELTIME_W_TIMER; all values are in milliseconds.
     */
    private HashMap getDeltaTime(long startTime, long endTime, Long reqId) throws Exception {

        long wTimer = getHoursWTimer(startTime, endTime, reqId);
        HashMap deltaTime = new HashMap();
        deltaTime.put("DELTIME", endTime - startTime);
        deltaTime.put("DELTIME_W_TIMER", (endTime - startTime) - wTimer);
        deltaTime.put("W_TIMER", wTimer);
        return deltaTime;
    }

    /**
     * Turns "7" into "07" and an empty string into "00"; longer strings are returned unchanged.
     */
    private String padToTwoDigits(String str) {
		switch (str.length()) {
			case 1: str="0"+str;
					break;
			case 0: str="00";
					break;
		}
		return str;
	}

    /**
     * Sums the on-hold time of the work order that falls within the window, clipping each hold to
     * the window's edges. The window end counts as an inclusive last minute.
     */
    private Long getHoursWTimer(long fromTime, long toTime, Long workOrderId) throws Exception {

        Column col = Column.getColumn("RequestOnHold", "WORKORDERID");
        Column col1 = Column.getColumn("RequestOnHold", "STARTTIME");
        Column col2 = Column.getColumn("RequestOnHold", "ENDTIME");

        // A hold is selected if it starts in the window, ends in the window, covers the whole
        // window, or is still open (ENDTIME 0) and started before the window.
        Criteria crt = new Criteria(col, workOrderId, QueryConstants.EQUAL);

        Criteria cr = new Criteria(col1, fromTime, QueryConstants.GREATER_EQUAL);
        cr = cr.and(new Criteria(col1, toTime, QueryConstants.LESS_EQUAL));

        Criteria crr = new Criteria(col2, fromTime, QueryConstants.GREATER_EQUAL);
        crr = crr.and(new Criteria(col2, toTime, QueryConstants.LESS_EQUAL));

        Criteria cr2 = new Criteria(col1, fromTime, QueryConstants.LESS_EQUAL);
        cr2 = cr2.and(new Criteria(col2, toTime, QueryConstants.GREATER_EQUAL));

        Criteria cr3 = new Criteria(col1, fromTime, QueryConstants.LESS_EQUAL);
        cr3 = cr3.and(new Criteria(col2, 0, QueryConstants.EQUAL));

        crt = crt.and(cr.or(crr).or(cr2).or(cr3));

        DataObject DO = ResourcesUtil.getInstance().get("RequestOnHold", crt);
        Iterator rows = DO.getRows("RequestOnHold");
        Long time = 0L;
        boolean clippedToWindowEnd = false;
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            Long startTime = (Long) row.get("STARTTIME");
            Long endTime = (Long) row.get("ENDTIME");
            // A hold that is still open is treated as lasting to the window end.
            if (endTime == 0L) {
                endTime = toTime;
                clippedToWindowEnd = true;
            }
            // Trims a hold that runs past the window end, or one that started before the window,
            // to the window's edges; holds already inside the window are counted as they are.
            if( (startTime >= fromTime && startTime <= toTime) && (endTime > toTime) ) {
                endTime = toTime;
                clippedToWindowEnd = true;
            }
            else if( (startTime <= fromTime && endTime >= fromTime) && (endTime <= toTime) ) {
                startTime = fromTime;
            }
            else if( (startTime <= fromTime) && (endTime > toTime) ) {
                startTime = fromTime;
                endTime = toTime;
                clippedToWindowEnd = true;
            }
            if(endTime > startTime ) {
                time += (endTime - startTime);
            }
        }
        // One extra minute is added once, however many holds were clipped, because toTime is the
        // window's last minute. Example: window 10:00-10:29 with an open hold from 10:10 gives 19
        // + 1 = 20 minutes.
        if (clippedToWindowEnd) {
            time += 60000L;
        }
        return time;
    }

    /**
     * Maps a Calendar DAY_OF_WEEK value (1 = Sunday to 7 = Saturday) to an upper-case day name;
     * any other value gives an empty string.
     */
    private String getDay(int day) {

        String dayString = "";
        switch (day) {
            case 1:
                dayString = "SUNDAY";
                break;
            case 2:
                dayString = "MONDAY";
                break;
            case 3:
                dayString = "TUESDAY";
                break;
            case 4:
                dayString = "WEDNESDAY";
                break;
            case 5:
                dayString = "THURSDAY";
                break;
            case 6:
                dayString = "FRIDAY";
                break;
            case 7:
                dayString = "SATURDAY";
                break;
        }
        return dayString;
    }
}
