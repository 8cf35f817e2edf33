package com.ibm.autopd.common;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;

/**
 * The Ant build logger of a collection (ant -logger com.ibm.autopd.common.AutoPDStandardLogger).
 * It records the running project in AutoPDConstants and shows messages to the user.
 */
public class AutoPDStandardLogger extends DefaultLogger {
	private Project project;

	/**
	 * Standard streams at INFO, so a logger made by getLogger prints without further setup.
	 */
	public AutoPDStandardLogger() {
		setOutputPrintStream(System.out);
		setErrorPrintStream(System.err);
		setMessageOutputLevel(Project.MSG_INFO);
	}

	public void buildStarted(BuildEvent event) {
		super.buildStarted(event);
		project = event.getProject();
		AutoPDConstants.setCurrentProject(project);
	}

	/**
	 * Returns the logger registered on the project, or a console logger when the project has none
	 * or is null.
	 */
	public static AutoPDStandardLogger getLogger(Project project) {
		if (project != null) {
			// The first AutoPDStandardLogger registered on the project is returned.
			for (Object listener : project.getBuildListeners()) {
				if (listener instanceof AutoPDStandardLogger)
					return (AutoPDStandardLogger) listener;
			}
		}
		AutoPDStandardLogger logger = new AutoPDStandardLogger();
		// Not registered on the project, so showUser prints through out itself.
		logger.project = project;
		return logger;
	}

	/** Shows the message at an Ant message level (0 error ... 4 debug). */
	public void showUser(String message, int level) {
		// project.log reaches this logger's output only when it listens to the project; otherwise
		// print here, but only levels up to msgOutputLevel (lower numbers are more severe).
		if (project != null && hasListener(project))
			project.log(message, level);
		else if (level <= msgOutputLevel)
			out.println(message);
	}

	private boolean hasListener(Project p) {
		for (BuildListener listener : p.getBuildListeners()) {
			if (listener == this)
				return true;
		}
		return false;
	}
}
