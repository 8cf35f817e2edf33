/*
 * Ant task that resolves a file path to its canonical form, for example removing "." and ".."
 * segments, and stores it in a project property. When resolution throws, the error property gets
 * the class and exception names and the property receives the path exactly as given.
 */
package com.ibm.esupport.client.product.rational.custom.util;

import com.ibm.esupport.client.product.rational.custom.shared.internal.util.Util;

import java.io.File;
import java.io.IOException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Stores the canonical path of the given file in the output property,
 * falling back to the given path when it cannot be resolved
 */
public class ResourceToCanonicalPath extends Task {
	private String filePath = null;
	private String outputproperty = null;
	private String errorproperty = "rational.custom.task.default.error";

	public ResourceToCanonicalPath() {
	        super();
	    }

	public void setFilePath(String value){
		this.filePath = value;
	}
	
	public void setOutputproperty(String outputproperty) {
		this.outputproperty = outputproperty;
	}
	
	public void setErrorproperty(String errorproperty) {
		if (errorproperty != null && errorproperty.length() > 0) {
			this.errorproperty = errorproperty;
		}
	}

	public void init() throws BuildException{
		super.init();
		// set up default "no error" value
		Util.setProperty(getProject(), errorproperty, "");
	}

	public void execute() throws BuildException {
		String pathName = null;
		if (outputproperty != null && outputproperty.length() > 0) {
			// A null, empty or whitespace-only path returns before either property is written.
			if (filePath == null || filePath.trim().length() == 0) return;
			File file = new File(filePath);
			if (file != null) {
				try {
					pathName = file.getCanonicalPath();
				}
				catch (IOException ioe) {
					Util.setProperty(getProject(), errorproperty, 
						this.getClass().getName() + " : " + ioe.getClass().getName() + " : " + ioe.getMessage());
				}
				catch (SecurityException se) {
					Util.setProperty(getProject(), errorproperty, 
						this.getClass().getName() + " : " + se.getClass().getName() + " : " + se.getMessage());
				}
			}
		}
		// Example: run from /work, "./a/../b.txt" becomes /work/b.txt; this fallback to filePath
		// also runs when outputproperty is null or empty, with that name passed unchanged.
		if (pathName == null)
			Util.setProperty(getProject(), outputproperty, filePath);
		else
			Util.setProperty(getProject(), outputproperty, pathName);
	}
}
