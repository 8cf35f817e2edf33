package com.ibm.team.process.common;

import java.util.Map;

import com.ibm.team.repository.common.IContent;

/** An item that carries process data (keyed contents) and attachments. */
public interface IProcessContainer extends IProcessItem, IProcessContainerHandle {

	/** Process data by key, e.g. "com.ibm.team.internal.process.40.compiled.xml". */
	Map<String, IContent> getProcessData();

	IProcessAttachmentHandle[] getAttachments();

	/**
	 * Adds a handle to the container's attachments; the attachment item itself is kept apart.
	 */
	void addAttachment(IProcessAttachmentHandle attachment);

	void removeAttachment(IProcessAttachmentHandle attachment);

	String getProcessContentPath();

	void setProcessContentPath(String path);
}
