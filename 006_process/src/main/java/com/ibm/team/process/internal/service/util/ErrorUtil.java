/*
 * Renders an error message and an exception as UTF-8 text, either onto a caller's stream or into a
 * String, and URL-encodes text so that spaces become %20.
 */
package com.ibm.team.process.internal.service.util;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.serialize.StackUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ErrorUtil {

	private static final String PLUGIN_ID = "com.ibm.team.process.service";

	public static void writeError(OutputStream aOutputStream, String aMessage,
			Exception aThrow) throws TeamRepositoryException {
		writeError(aOutputStream, aMessage, aThrow, LogFactory.getLog(PLUGIN_ID));
	}

	/**
	 * Writes the message, then a blank line only when both a message and an exception are present,
	 * then either the full stack trace or StackUtil's formatted summary when exceptions should not
	 * be serialized. Closing the PrintStream also closes aOutputStream.
	 */
	public static void writeError(OutputStream aOutputStream, String aMessage,
			Exception aThrow, Log aLog) throws TeamRepositoryException {
		PrintStream printer = new PrintStream(aOutputStream);
		try {
			if (aMessage != null) {
				printer.write(aMessage.getBytes("UTF-8")); //$NON-NLS-1$
			}
			if (aThrow != null) {
				if (aMessage != null)
					printer.write("\n\n".getBytes("UTF-8")); //$NON-NLS-1$ //$NON-NLS-2$
				if (! StackUtil.shouldAvoidSerializingExceptions()) {
					aThrow.printStackTrace(printer);
				} else {
					printer.append(StackUtil.formatNoStackTrace(aThrow, aLog, null));
				}
			}
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		} finally {
			printer.close();
		}
	}

	public static String getErrorString(String FMessage, Exception aThrow,
			Log Log) throws TeamRepositoryException {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		writeError(stream, FMessage, aThrow, Log);
		try {
			return new String(stream.toByteArray(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new TeamRepositoryException(e);
		}
	}

	public static String encodeString(String aText)
			throws UnsupportedEncodingException {
		// URLEncoder turns spaces into "+", and the replace turns each "+" into %20; a literal
		// plus is already encoded as %2B, so "a b+c" becomes "a%20b%2Bc".
		return URLEncoder.encode(aText, "UTF-8").replace("+", "%20");
	}

}
