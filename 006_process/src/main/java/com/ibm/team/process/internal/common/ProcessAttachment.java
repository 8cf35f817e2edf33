/*
 * Holds one attachment of a process item: a path string, an IContent and a handle to the owning
 * process container, each stored and read through plain accessors with no checks.
 */
package com.ibm.team.process.internal.common;

import com.ibm.team.process.common.IProcessAttachment;
import com.ibm.team.process.common.IProcessContainerHandle;
import com.ibm.team.repository.common.IContent;

/** A file of a process container: a path and a content. */
public class ProcessAttachment extends ProcessItem implements IProcessAttachment {

	private String fPath;
	private IContent fContent;
	private IProcessContainerHandle fProcessContainer;

	public String getPath() {
		return fPath;
	}

	public void setPath(String path) {
		fPath = path;
	}

	public IContent getContent() {
		return fContent;
	}

	public void setContent(IContent content) {
		fContent = content;
	}

	public IProcessContainerHandle getProcessContainer() {
		return fProcessContainer;
	}

	public void setProcessContainer(IProcessContainerHandle container) {
		fProcessContainer = container;
	}

	@Override
	public int getProcessItemType() {
		// Type number for attachments; the base class returns 0 for subclasses that don't override
		// it.
		return 8;
	}
}
