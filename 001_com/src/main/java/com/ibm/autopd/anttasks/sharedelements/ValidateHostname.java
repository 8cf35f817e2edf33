/*
 * Checks that the proxyHost attribute resolves by name lookup, but only when skip.proxyhost and
 * skip.proxy are each unset or "ok" in any case, and promt.for.proxy is "true", as PromptForProxy
 * writes it. Any other skip value skips the lookup. validate.hostname becomes "true" when the
 * lookup succeeds or is skipped, and "false" when any exception occurs, so the task never fails
 * the build.
 */
package com.ibm.autopd.anttasks.sharedelements;

import com.ibm.autopd.internal.shared.nls.Messages;
import com.ibm.autopd.shared.core.SharedLogger;

import java.io.IOException;
import java.net.InetAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class ValidateHostname extends Task {
    private static final String Copyright = "(C) COPYRIGHT Example Corp., 2004, 2005. All Rights Reserved * Licensed Materials - Property of Example Corp. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
    private static String sourceClass = ValidateHostname.class.getName();

	private static Logger logger = SharedLogger.logger;

	String proxyHost;
	
	/** 
	* The method which performs the actions represented by this Task.
	*/
	public void execute() throws BuildException{
		String method="execute";
		logger.entering(sourceClass, method);
		
		try{
			String skipProxyHost = getProject().getProperty("skip.proxyhost");
			String skipProxy = getProject().getProperty("skip.proxy");
			String promptForProxy = getProject().getProperty("promt.for.proxy");
			if(skipProxyHost == null   ||  skipProxyHost.compareToIgnoreCase("ok")==0) {
				// An unset promt.for.proxy skips the lookup, which leaves "true".
				if ((skipProxy == null  || skipProxy.compareToIgnoreCase("ok")==0) && "true".equalsIgnoreCase(promptForProxy)) {
					// An unresolvable name throws UnknownHostException, an IOException, which
					// leads to "false". A null or empty proxyHost resolves to the loopback address
					// and passes.
					InetAddress.getByName(proxyHost);
				} 
			} 
			// Reached both after a successful lookup and when the conditions skip it, so "true"
			// does not prove that a lookup ran.
			this.getProject().setProperty("validate.hostname", "true");
		}catch (IOException ioe){
			logger.logp(Level.SEVERE, sourceClass,
					method, Messages
					.getString("GENERIC_TASK_EX", getTaskName()), ioe);
			getProject().setProperty("validate.hostname", "false");

		}catch (Exception e){
			logger.logp(Level.SEVERE, sourceClass,
					method, Messages
					.getString("GENERIC_TASK_EX", getTaskName()), e);
			getProject().setProperty("validate.hostname", "false");

		}

		logger.exiting(method, method);		

	}

	public void setProxyHost(String proxyHost){
		this.proxyHost = proxyHost;
	}

	public String getProxyHost(){
		return proxyHost;
	}


	
}
