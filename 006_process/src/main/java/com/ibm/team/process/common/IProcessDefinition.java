/*
 * A process definition is a process container with a process id, a settable name and an owning
 * application key, and its whole attachment list can be set in one call.
 */
package com.ibm.team.process.common;

import com.ibm.team.process.internal.common.ProcessDefinition;
import com.ibm.team.process.internal.common.ProcessDefinitionHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.model.ItemType;

/** A process definition (template) from which project areas are initialized. */
public interface IProcessDefinition extends IProcessContainer, IProcessDefinitionHandle {

	/**
	 * Ties "ProcessDefinition" to constructors for the item and its handle.
	 */
	IItemType ITEM_TYPE = new ItemType("ProcessDefinition", "com.ibm.team.process", ProcessDefinition::new, ProcessDefinitionHandle::new); //$NON-NLS-1$ //$NON-NLS-2$

	String getProcessId();

	void setProcessId(String id);

	void setName(String name);

	String getOwningApplicationKey();

	void setOwningApplicationKey(String key);

	void setAttachments(IProcessAttachmentHandle[] attachments);
}
