package com.ibm.autopd.console.sharedelements.taskhelper;

import com.ibm.autopd.console.AutoPDConsole;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;

/**
 * Runs an input dialog task from a response file (the property silentResponseFile), such as one
 * recorded by the console helper's commentedFile.
 */
public class InputDialogTaskSilentHelper_v2 extends InputDialogTaskConsoleHelper_v2 {

	protected void configure(AutoPDConsole console, Project project) throws Exception {
		// Switched once; later tasks go on reading the same file where the previous one stopped.
		if (console.isSilentScriptMode())
			return;
		String responseFile = project.getProperty("silentResponseFile");
		// With no response file there is nothing to answer from, so the build fails.
		if (responseFile == null)
			throw new BuildException("silentResponseFile is not set");
		console.setSilentScript(responseFile);
	}
}
