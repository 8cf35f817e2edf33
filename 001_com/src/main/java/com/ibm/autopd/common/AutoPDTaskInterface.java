package com.ibm.autopd.common;

import org.apache.tools.ant.Task;

/**
 * A front-end helper that carries out a task's work in one front end (console, silent, GUI).
 */
public interface AutoPDTaskInterface {
	/**
	 * Helpers cast the task to the task type they serve.
	 */
	void execute(Task task) throws Exception;
}
