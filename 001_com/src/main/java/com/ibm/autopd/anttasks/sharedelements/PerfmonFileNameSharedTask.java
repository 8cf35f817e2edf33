/*
 * Runs the Windows `logman query` command for the collector named by the perfmon attribute, reads
 * its standard output, and publishes the path that follows the "File:" label. execute drives the
 * steps in order: doCommand starts the process and waits a fixed time, getCommandOutput drains
 * stdout into newline-joined text, and getLogFileName scans that text. The logfile and success
 * attributes hold the names of Ant properties to set, not values. After a path is found, the
 * logfile field is overwritten with the path itself.
 */
package com.ibm.autopd.anttasks.sharedelements;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class PerfmonFileNameSharedTask extends Task {
		
	private String perfmon;
	private String logfile;
	private String success;
	/**
	 * Fixed wait in milliseconds after starting the command. It is static and not final, so one
	 * value applies to every instance.
	 */
	private static long SLEEP_TIME = 3000;
	
	private static final String LB = "\n";
	private static final String QUERY = "logman query ";
	private static final String FILE = "File:";
	

	public void execute() throws BuildException {
		
		try{


			Process process=doCommand(QUERY + perfmon);			
			String outputFile = getLogFileName(getCommandOutput(process));
			// Output with no "File:" token sets only the success property, to "false", and leaves
			// the logfile property untouched.
			if (outputFile == null){
				getProject().setProperty(success, "false");					
				return;
			}

			getProject().setProperty(logfile, outputFile);
			getProject().setProperty(success, "true");					
			this.setLogfile(outputFile);		
			
		}catch (Exception e){
			// Every failure becomes a BuildException that carries only the message text, so the
			// original exception's type and stack are not kept. This includes an I/O error while
			// reading or a NoSuchElementException from the tokenizer.
			throw new BuildException(e.getMessage());
			}

	}
	

	private String getLogFileName(StringBuffer cmdOutput) {
		// the log file name is the rest of the line that follows "File:" in the logman output
		StringTokenizer st = new StringTokenizer(cmdOutput.toString());		
		while ( st.hasMoreTokens() ) {
			String token = st.nextToken();
			token = token.trim();
			// Tokens split on whitespace, so a line "File:  C:\perf logs\x.blg" yields the token
			// "File:". nextToken(LB) then switches the delimiter to newline and returns "  C:\perf
			// logs\x.blg", which is trimmed to a path that keeps its inner space. If "File:" is
			// the last token, nextToken throws and execute reports the error.
			if (token.indexOf(FILE) > -1){
				return st.nextToken(LB).trim();  //returns the log file name
			}
		}

		return null;

	}
	

	private Process doCommand(String cmd) throws Exception {

		Process process = null;
		int exitValue = -1;

		try {
			//execute the command
			process =Runtime.getRuntime().exec(cmd);
			postMessage("'" + cmd + "' has been executed. " + "Sleeping for " + SLEEP_TIME + " ms.");
			// The sleep gives the command time to end before exitValue is queried. Whether or not
			// it has ended, the output is read afterwards, and readLine blocks until the process
			// closes stdout.
			Thread.sleep(SLEEP_TIME);
			
			if (process != null) {
				// exitValue throws IllegalThreadStateException if the process is still running
				// after the wait, which skips straight to returning the process.
				exitValue = process.exitValue();
			}	
			
			if (exitValue != 0) {
				// a non-zero exit code is ignored
			}
			
		}
		catch (IllegalThreadStateException e) {
			// the process is still running; its output is read anyway
		}
		catch (Exception e) {
			throw e;
		}
		
		return process;
	}
	
	
	private StringBuffer getCommandOutput(Process process)
			throws IOException {
		InputStream is = null;

		StringBuffer output = new StringBuffer();

		try {
			is = process.getInputStream();
			java.io.InputStreamReader inRead = new java.io.InputStreamReader(is);
			java.io.BufferedReader read = new java.io.BufferedReader(inRead);

			String line;

			while ((line = read.readLine()) != null) {
				output.append(line);
				// The newline is re-appended after each line because getLogFileName uses it as the
				// delimiter that ends the file name.
				output.append(LB);
			}

		}
		finally {
			is.close();
		}
		return output;
		
	}


	
	//publishes the message in the output.message property
	private void postMessage(String message) {
		// Project.setProperty overwrites, so each call replaces the previous message.
		getProject().setProperty("output.message", message);
	}
	
	public String getLogfile() {
		return logfile;
	}
	public void setLogfile(String logfile) {
		this.logfile = logfile;
	}
	public String getPerfmon() {
		return perfmon;
	}
	public void setPerfmon(String perfmon) {
		this.perfmon = perfmon;
	}
	public String getSuccess() {
		return success;
	}
	public void setSuccess(String success) {
		this.success = success;
	}
}
