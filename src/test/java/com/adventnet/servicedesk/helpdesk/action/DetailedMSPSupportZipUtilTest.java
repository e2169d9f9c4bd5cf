package com.adventnet.servicedesk.helpdesk.action;

import static org.junit.Assert.*;

import com.calvodex.servicedesk.authentication.saml.action.MSPSamlActionTest;
import com.calvodex.servicedesk.perf.task.PerformanceMonitoringTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

public class DetailedMSPSupportZipUtilTest
{
	/**
	 * Run with the working directory SERVER_HOME/bin: prints the support files.
	 */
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
		new File(home, "logs/old").mkdirs();
		Files.write(new File(home, "logs/server0.log").toPath(), "started".getBytes());
		Process java = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), getClass().getName())
			.directory(new File(home, "bin")).redirectErrorStream(true).start();
		String out = new String(java.getInputStream().readAllBytes()).trim();
		assertEquals(0, java.waitFor());
		assertEquals("only regular files directly in logs", home.getCanonicalPath() + "/logs/server0.log", out);
	}

	@Test
	public void tableCountsAreLogged() throws Exception
	{
		MSPSamlActionTest.sql("INSERT INTO HolidayDefinition (HOLIDAYDATE, ISRECURRING) VALUES ('2030-12-25', TRUE), ('2030-12-25', TRUE), ('2030-01-01', FALSE)");
		List<String> lines = new ArrayList<String>();
		Handler handler = new Handler() {
			public void publish(LogRecord record) { lines.add(record.getMessage()); }
			public void flush() { }
			public void close() { }
		};
		Logger.getLogger(PerformanceMonitoringTask.class.getName()).addHandler(handler);
		DetailedMSPSupportZipUtil.logTableData();
		Logger.getLogger(PerformanceMonitoringTask.class.getName()).removeHandler(handler);
		assertTrue(lines.get(2), lines.get(2).matches("sitedefinition table's row count: \\d+"));
		assertTrue(lines.get(8), lines.get(8).startsWith("QueueDefinition table's row count: "));
		assertTrue(lines.toString(), lines.stream().anyMatch(line -> line.matches("Max HolidayId: \\d+ holidayDate: 2030-12-25 count: 2")));
	}

	@Test
	public void performanceMonitoringSettingsComeFromTheScheduler() throws Exception
	{
		assertEquals(Integer.valueOf(3), DetailedMSPSupportZipUtil.getInstance().getPerformanceStatus());
		assertEquals(Long.valueOf(3600), DetailedMSPSupportZipUtil.getInstance().getTimeInterval());
		assertTrue(DetailedMSPSupportZipUtil.fileName.matches("SupportFile_\\d{8}_\\d{6}\\.zip"));
	}
}
