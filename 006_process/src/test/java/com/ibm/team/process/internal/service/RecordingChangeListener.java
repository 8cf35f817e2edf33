package com.ibm.team.process.internal.service;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.Plugin;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.internal.service.listener.IProjectAreaChangeListener;

/**
 * The listener of the tests' plugin.xml: records the ids of the project areas it is told of, and
 * prints them for a test that reads another launcher's output.
 */
public class RecordingChangeListener extends Plugin implements IProjectAreaChangeListener {

	/**
	 * A copy-on-write list lets a test read the ids while another thread is still adding to them.
	 */
	static final List<String> fChanged = new CopyOnWriteArrayList<String>();

	public void projectAreasChanged(IProjectAreaHandle[] projectAreas) {
		for (IProjectAreaHandle projectArea : projectAreas) {
			fChanged.add(projectArea.getItemId().getUuidValue());
			// Another launcher's test reads this line from the output, so its text must stay as it
			// is.
			System.out.println("Project area changed: " + projectArea.getItemId().getUuidValue()); //$NON-NLS-1$
		}
	}
}
