/*
 * Tests which server log files DetailedMSPSupportZipUtil lists for the support bundle, and what
 * logTableData and the monitoring settings report. The file list follows the JVM's working
 * directory. So one test runs this class's main in a child JVM started in a temporary server
 * home's bin folder and compares what it prints.
 */
package com.adventnet.servicedesk.helpdesk.action;

import static com.calvodex.sdpod.v3api.V3APITestUtil.sql;
import static org.junit.Assert.*;

import com.calvodex.servicedesk.perf.task.PerformanceMonitoringTask;
import java.io.File;
import java.nio.file.Files;
import java.util.*;
import java.util.logging.*;
import org.junit.Test;

public class DetailedMSPSupportZipUtilTest
{
	// run with the working directory SERVER_HOME/bin: prints the support files
	public static void main(String[] args) throws Exception
	{
		for (File file : DetailedMSPSupportZipUtil.getInstance().getSupportZipFiles()) {
			System.out.println(file.getPath());
		}
	}

	@Test
	public void supportFilesIncludeTheServersLogFiles() throws Exception
	{
		File home = Files.createTempDirectory("serverhome").toFile();
		new File(home, "bin").mkdir();
		// The logs/old subfolder checks that only regular files lying directly in logs are listed.
		new File(home, "logs/old").mkdirs();
		Files.write(new File(home, "logs/server0.log").toPath(), "started".getBytes());
		assertEquals("only regular files directly in logs", home.getCanonicalPath() + "/logs/server0.log", supportFiles(home));
		File bare = Files.createTempDirectory("serverhome").toFile();
		new File(bare, "bin").mkdir();
		assertEquals("no logs folder: no log files", "", supportFiles(bare));
	}

	private String supportFiles(File home) throws Exception
	{
		// A JVM cannot change its own working directory, so a new java with the same class path
		// runs main from home/bin. Error output is merged, so a stack trace would show up in the
		// compared text.
		Process java = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), getClass().getName())
			.directory(new File(home, "bin")).redirectErrorStream(true).start();
		return new String(java.getInputStream().readAllBytes()).trim();
	}

	@Test
	public void tableCountsAndTheMonitoringScheduleAreRead() throws Exception
	{
		// Two rows share a date, so the log should report that date with count 2.
		sql("INSERT INTO HolidayDefinition (HOLIDAYDATE, ISRECURRING) VALUES ('2030-12-25', TRUE), ('2030-12-25', TRUE), ('2030-01-01', FALSE)");
		List<String> lines = new ArrayList<String>();
		Handler handler = new StreamHandler() {
			public void publish(LogRecord record) { lines.add(record.getMessage()); }
		};
		Logger.getLogger(PerformanceMonitoringTask.class.getName()).addHandler(handler);
		DetailedMSPSupportZipUtil.logTableData();
		Logger.getLogger(PerformanceMonitoringTask.class.getName()).removeHandler(handler);
		// The ninth logged message is expected to be the QueueDefinition row count, so the order
		// of logging matters.
		assertTrue(lines.get(8), lines.get(8).startsWith("QueueDefinition table's row count: "));
		assertTrue(lines.toString(), lines.stream().anyMatch(line -> line.matches("Max HolidayId: \\d+ holidayDate: 2030-12-25 count: 2")));
		assertEquals(Integer.valueOf(3), DetailedMSPSupportZipUtil.getInstance().getPerformanceStatus());
		assertEquals(Long.valueOf(3600), DetailedMSPSupportZipUtil.getInstance().getTimeInterval());
	}
}
