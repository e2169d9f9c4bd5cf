/*
 * Extends the support-zip collector so the bundle also carries every plain file found in the
 * server's logs directory, and adds diagnostics around the scheduled performance monitoring task.
 * One instance is created lazily through the synchronized getInstance overloads, which also
 * refresh the static fileName on every call. logTableData opens one connection, logs row counts of
 * several tables plus a grouped check of recurring holidays, then closes the connection.
 * getPerformanceStatus and getTimeInterval both first resolve the schedule named
 * PerformanceMonitoringSchedule, then read one column from a table keyed by that schedule id.
 */
package com.adventnet.servicedesk.helpdesk.action;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.servicedesk.perf.task.PerformanceMonitoringTask;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DetailedMSPSupportZipUtil extends SupportZipUtil {
	
private static Logger logger = Logger.getLogger(DetailedMSPSupportZipUtil.class.getName());
	
	private static DetailedMSPSupportZipUtil detailedMspSupportObj = null;
	
	public static synchronized DetailedMSPSupportZipUtil getInstance() throws Exception {
		// Delegates with an empty name; both overloads return the same instance and lock on the
		// class.
		return getInstance("");
	}
	
	public static synchronized DetailedMSPSupportZipUtil getInstance(String uName) throws Exception {//userName is unused here
		if (detailedMspSupportObj == null) {
			detailedMspSupportObj = new DetailedMSPSupportZipUtil();
		}
		// Runs on every call, not only at first creation, so each caller sees a fileName computed
		// at the time of its request.
		fileName = getFileName();
		return detailedMspSupportObj;
	}
	
	public static void logTableData() {
		// Output goes to the performance monitoring task's logger rather than this class's, so
		// these lines appear among that task's log entries.
		Logger logger = Logger.getLogger(PerformanceMonitoringTask.class.getName());
		Connection dbConnection = null;
		SelectQuery sqlQry = null;
		DataSet dataSet = null;
		try {
			// One connection serves every query below and is closed in the finally block, while
			// each DataSet is closed right after its result is read.
			dbConnection = RelationalAPI.getInstance().getConnection();
			sqlQry = new SelectQueryImpl(Table.getTable("Queue_Technician"));
			sqlQry.addSelectColumn(Column.getColumn("Queue_Technician", "*").count());
			dataSet = RelationalAPI.getInstance().executeQuery(sqlQry, dbConnection);
			// A COUNT query without grouping yields a single row, so one next() call positions on
			// it and column 1 holds the count.
			dataSet.next();
			logger.log(Level.INFO, "Queue_Technician table's row count: " + dataSet.getInt(1));
			dataSet.close();
			
			sqlQry = new SelectQueryImpl(Table.getTable("UserSiteMapping"));
			sqlQry.addSelectColumn(Column.getColumn("UserSiteMapping", "*").count());
			dataSet = RelationalAPI.getInstance().executeQuery(sqlQry, dbConnection);
			dataSet.next();
			logger.log(Level.INFO, "usersitemapping table's row count: " + dataSet.getInt(1));
			dataSet.close();
			
			sqlQry = new SelectQueryImpl(Table.getTable("SiteDefinition"));
			sqlQry.addSelectColumn(Column.getColumn("SiteDefinition", "*").count());
			dataSet = RelationalAPI.getInstance().executeQuery(sqlQry, dbConnection);
			dataSet.next();
			logger.log(Level.INFO, "sitedefinition table's row count: " + dataSet.getInt(1));
			dataSet.close();
			
			sqlQry = new SelectQueryImpl(Table.getTable("ErrorLog"));
			sqlQry.addSelectColumn(Column.getColumn("ErrorLog", "*").count());
			dataSet = RelationalAPI.getInstance().executeQuery(sqlQry, dbConnection);
			dataSet.next();
			logger.log(Level.INFO, "errorlog table's row count: " + dataSet.getInt(1));
			dataSet.close();
			
			sqlQry = new SelectQueryImpl(Table.getTable("WorkOrderHistoryDiff"));
			sqlQry.addSelectColumn(Column.getColumn("WorkOrderHistoryDiff", "*").count());
			dataSet = RelationalAPI.getInstance().executeQuery(sqlQry, dbConnection);
			dataSet.next();
			logger.log(Level.INFO, "WorkorderHistoryDiff table's row count: " + dataSet.getInt(1));
			dataSet.close();
			
			sqlQry = new SelectQueryImpl(Table.getTable("WorkOrderHistory"));
			sqlQry.addSelectColumn(Column.getColumn("WorkOrderHistory", "*").count());
			dataSet = RelationalAPI.getInstance().executeQuery(sqlQry, dbConnection);
			dataSet.next();
			logger.log(Level.INFO, "WorkorderHistory table's row count: " + dataSet.getInt(1));
			dataSet.close();
			
			sqlQry = new SelectQueryImpl(Table.getTable("WorkOrderStates"));
			sqlQry.addSelectColumn(Column.getColumn("WorkOrderStates", "*").count());
			dataSet = RelationalAPI.getInstance().executeQuery(sqlQry, dbConnection);
			dataSet.next();
			logger.log(Level.INFO, "WorkOrderStates table's row count: " + dataSet.getInt(1));
			dataSet.close();
			
			sqlQry = new SelectQueryImpl(Table.getTable("HolidayDefinition"));
			sqlQry.addSelectColumn(Column.getColumn("HolidayDefinition", "*").count());
			dataSet = RelationalAPI.getInstance().executeQuery(sqlQry, dbConnection);
			dataSet.next();
			logger.log(Level.INFO, "HolidayDefinition table's row count: " + dataSet.getInt(1));
			dataSet.close();
			
			sqlQry = new SelectQueryImpl(Table.getTable("QueueDefinition"));
			sqlQry.addSelectColumn(Column.getColumn("QueueDefinition", "*").count());
			dataSet = RelationalAPI.getInstance().executeQuery(sqlQry, dbConnection);
			dataSet.next();
			logger.log(Level.INFO, "QueueDefinition table's row count: " + dataSet.getInt(1));
			dataSet.close();
			
			// Selects recurring holidays, filtered on SITEID against null and ISRECURRING true,
			// grouped by date; each row logs the highest id, the date and how many rows share that
			// date, so a count of 2 flags a date defined twice.
			sqlQry = new SelectQueryImpl(Table.getTable("HolidayDefinition"));
			sqlQry.addSelectColumn(Column.getColumn("HolidayDefinition", "HOLIDAYDEFINITIONID").maximum());
			sqlQry.addSelectColumn(Column.getColumn("HolidayDefinition", "HOLIDAYDATE"));
			sqlQry.addSelectColumn(Column.getColumn("HolidayDefinition", "HOLIDAYDEFINITIONID").count());
			sqlQry.setCriteria(new Criteria(Column.getColumn("HolidayDefinition", "SITEID"), null, QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn("HolidayDefinition", "ISRECURRING"), true, QueryConstants.EQUAL)));
			
			ArrayList list = new ArrayList(1);
			list.add(Column.getColumn("HolidayDefinition", "HOLIDAYDATE"));
			sqlQry.setGroupByClause(new GroupByClause(list));
			dataSet = RelationalAPI.getInstance().executeQuery(sqlQry, dbConnection);
			while (dataSet.next()) {
				logger.log(Level.INFO, "Max HolidayId: " + dataSet.getLong(1) + " holidayDate: " + dataSet.getDate(2) + " count: " +dataSet.getInt(3));
			}
			dataSet.close();
		} catch (Exception ex) {
			// Any failure ends the remaining queries; the error is printed and the finally block
			// still runs its closes.
			ex.printStackTrace();
		} finally {
			try {
				dataSet.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			try {
				dbConnection.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	@Override
	public File[] getSupportZipFiles() throws Exception
	{
		File[] files = super.getSupportZipFiles();
		// Resolves the parent of the working directory to an absolute path, so the logs directory
		// is looked up beside the directory the server runs from.
		String SERVER_HOME = new File(".." + File.separator).getCanonicalPath() + File.separator;
          
		String directory = SERVER_HOME + "logs";
        // The HashSet drops any log file the superclass already listed, since File equality
        // compares paths; its iteration order is unspecified, so the returned order can differ
        // from the base list.
        HashSet<File> fileList = new HashSet<File>(Arrays.asList(files));
        getAllFilesInLog(directory,fileList);
		
		// toArray reuses the superclass array only when the set fits in it; for example 3 base
		// files plus 2 new log files give a fresh 5-element array.
		return fileList.toArray(files);
	}
	
	/**
	 * Adds only regular files directly inside the directory; subdirectories are not descended
	 * into.
	 */
	private void getAllFilesInLog(String directoryName, HashSet<File> allFilesInLog)
	{
		//creating a File object for the directory
        File directory = new File(directoryName);
        
        //get all the files from a directory
        File[] fileListInDirectory = directory.listFiles();
        // null when the directory is missing or unreadable: no log files are added
        if (fileListInDirectory == null)
        {
            return;
        }
        
        for (File file : fileListInDirectory) 
        {
           if(file.isFile())
			{
				// Each entry is built from the directory path and the bare file name.
				allFilesInLog.add(new File(directory + File.separator + file.getName()));
			}
        }
	}

	public Integer getPerformanceStatus() throws Exception{
		
		// Looks up the monitoring schedule's id by its fixed name, then reads ADMIN_STATUS from
		// the Task_Input row bound to that schedule.
		Long scheduleId = (Long)DBUtilities.getInstance().getResultObject("Schedule",new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "PerformanceMonitoringSchedule", QueryConstants.EQUAL), "SCHEDULE_ID");
		
		return (Integer)DBUtilities.getInstance().getResultObject("Task_Input",new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL), "ADMIN_STATUS");
	}
	
	public Long getTimeInterval() throws Exception{
		
		// Same schedule lookup as getPerformanceStatus; the period comes from the Periodic row
		// with that schedule id.
		Long scheduleId = (Long)DBUtilities.getInstance().getResultObject("Schedule",new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "PerformanceMonitoringSchedule", QueryConstants.EQUAL), "SCHEDULE_ID");

		return (Long)DBUtilities.getInstance().getResultObject("Periodic", new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL), "TIME_PERIOD");
	}
}
