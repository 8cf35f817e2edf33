/*
 * Stores a repository item that pairs a path string with a content reference, both plain fields
 * read and set through accessors, with auditable item behavior inherited from Auditable.
 */
package com.ibm.team.process.internal.common.simplefile;

import com.ibm.team.process.common.ISimpleFile;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.model.Auditable;

/** A file kept by path in the repository. */
public class SimpleFile extends Auditable implements ISimpleFile {

	private String fPath;
	private IContent fContent;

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
}
