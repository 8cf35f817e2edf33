/*
 * A process attachment: content stored under a path and linked to the process container that owns
 * it.
 */
package com.ibm.team.process.common;

import com.ibm.team.process.internal.common.ProcessAttachment;
import com.ibm.team.process.internal.common.ProcessAttachmentHandle;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.model.ItemType;

/** A file attached to a process container under a path. */
public interface IProcessAttachment extends IProcessItem, IProcessAttachmentHandle {

	/**
	 * Ties the "ProcessAttachment" name and process namespace to constructors for the item and its
	 * handle.
	 */
	IItemType ITEM_TYPE = new ItemType("ProcessAttachment", "com.ibm.team.process", ProcessAttachment::new, ProcessAttachmentHandle::new); //$NON-NLS-1$ //$NON-NLS-2$

	String getPath();

	void setPath(String path);

	IContent getContent();

	void setContent(IContent content);

	IProcessContainerHandle getProcessContainer();

	void setProcessContainer(IProcessContainerHandle container);
}
