/*
 * Asks HttpTransfer, built on the current Ant project, whether a proxy prompt is needed, and
 * stores the answer as "true" or "false" in the promt.for.proxy property. ValidateHostname reads
 * that property. Any exception is logged at SEVERE and the property is set to "false" instead, so
 * this task never fails the build.
 */
package com.ibm.autopd.anttasks.sharedelements;

import com.ibm.autopd.internal.shared.nls.Messages;
import com.ibm.autopd.shared.core.SharedLogger;
import com.ibm.autopd.xfer.sharedelements.HttpTransfer;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

public class PromptForProxy extends Task {
    private static final String Copyright = "(C) COPYRIGHT Example Corp., 2004, 2005. All Rights Reserved * Licensed Materials - Property of Example Corp. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
    private static String sourceClass = PromptForProxy.class.getName();

	private static Logger logger = SharedLogger.logger;

	   
	/** 
	* The method which performs the actions represented by this Task.
	*/
	public void execute() throws BuildException{
		String method="execute";
		logger.entering(sourceClass, method);
		
		try{
			Project p = getProject();
			HttpTransfer httpTransfer = new HttpTransfer(p);
			boolean prompt = httpTransfer.promptForProxy();
			// The property name must stay spelled exactly as ValidateHostname looks it up, or that
			// task stops doing its lookup.
			p.setProperty("promt.for.proxy",new Boolean(prompt).toString());
		}catch (Exception e){
			logger.logp(Level.SEVERE, sourceClass,
					method, Messages
							.getString("GENERIC_TASK_EX", getClass()
									.getName()), e);
			getProject().setProperty("promt.for.proxy","false");
		}

		logger.exiting(method, method);		

	}

	
	
}
