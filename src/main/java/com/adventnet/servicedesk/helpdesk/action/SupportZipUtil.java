/*
 * Builds a timestamped name for the support archive and lists the plain files of the conf
 * directory to pack into it.
 */
package com.adventnet.servicedesk.helpdesk.action;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The support file a user sends to support: its name and the files it packs.
 */
public class SupportZipUtil {

	protected static String fileName = null;

	/**
	 * A new support file name, SupportFile_yyyyMMdd_HHmmss.zip.
	 */
	public static String getFileName() {
		// Each call formats the current time, so calls made within the same second get the same
		// name.
		return "SupportFile_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".zip";
	}

	/**
	 * The regular files of the server's settings directory (conf in the working directory).
	 */
	public File[] getSupportZipFiles() throws Exception {
		// listFiles answers null when conf is missing or cannot be read, and that becomes an empty
		// array. Subdirectories are left out.
		File[] files = new File("conf").listFiles(File::isFile);
		return files != null ? files : new File[0];
	}
}
