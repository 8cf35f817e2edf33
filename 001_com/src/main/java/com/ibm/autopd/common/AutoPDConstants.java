package com.ibm.autopd.common;

import org.apache.tools.ant.Project;

/**
 * Holds the Ant project of the running collection.
 */
public class AutoPDConstants {
	/**
	 * Null until set; buildStarted of the logger sets it, and the last call wins.
	 */
	private static Project currentProject;

	public static Project getCurrentProject() {
		return currentProject;
	}

	public static void setCurrentProject(Project project) {
		currentProject = project;
	}
}
