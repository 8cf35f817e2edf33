package com.ibm.autopd.anttasks.sharedelements;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The file analysis of a collection; its time stamp names the files of one run.
 */
public class AnalyzeFiles_V2 {
	/**
	 * Set once and never reset, so every caller in this JVM gets the same stamp.
	 */
	private static String timestamp;

	/** The time stamp of this run, taken at the first call (yyyyMMdd-HHmmss). */
	public static synchronized String getTimestamp() {
		if (timestamp == null)
			timestamp = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
		return timestamp;
	}
}
