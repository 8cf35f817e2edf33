/*
 * Stores a process template as a process item: a process id, an owning application key and a
 * content path, a map of named process data contents, and a list of attachment handles. Callers
 * see the attachment list only as array copies and change it through set, add and remove. The data
 * map is handed out live for callers to edit. copyFrom gives each copy its own map and list after
 * the base copy.
 */
package com.ibm.team.process.internal.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.ibm.team.process.common.IProcessAttachmentHandle;
import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.model.Item;

/** A process definition (template): process id, process data and attachments. */
public class ProcessDefinition extends ProcessItem implements IProcessDefinition {

	private String fProcessId;
	private String fOwningApplicationKey;
	private String fProcessContentPath;
	private Map<String, IContent> fProcessData = new HashMap<String, IContent>();
	private List<IProcessAttachmentHandle> fAttachments = new ArrayList<IProcessAttachmentHandle>();

	@Override
	protected void copyFrom(Item source) {
		super.copyFrom(source);
		// The new map and list hold the same entries, so later edits here don't change the
		// collections the copied-from object holds. The IContent values and handles themselves are
		// still shared.
		fProcessData = new HashMap<String, IContent>(fProcessData);
		fAttachments = new ArrayList<IProcessAttachmentHandle>(fAttachments);
	}

	public String getProcessId() {
		return fProcessId;
	}

	public void setProcessId(String id) {
		fProcessId = id;
	}

	public String getOwningApplicationKey() {
		return fOwningApplicationKey;
	}

	public void setOwningApplicationKey(String key) {
		fOwningApplicationKey = key;
	}

	public String getProcessContentPath() {
		return fProcessContentPath;
	}

	public void setProcessContentPath(String path) {
		fProcessContentPath = path;
	}

	public Map<String, IContent> getProcessData() {
		return fProcessData;
	}

	public IProcessAttachmentHandle[] getAttachments() {
		return fAttachments.toArray(new IProcessAttachmentHandle[fAttachments.size()]);
	}

	/**
	 * Replaces the list with the array's handles, duplicates included; a null array throws in
	 * Arrays.asList.
	 */
	public void setAttachments(IProcessAttachmentHandle[] attachments) {
		fAttachments = new ArrayList<IProcessAttachmentHandle>(Arrays.asList(attachments));
	}

	public void addAttachment(IProcessAttachmentHandle attachment) {
		fAttachments.add(attachment);
	}

	/**
	 * Removes every entry with the same item id, so duplicates added through addAttachment all go.
	 */
	public void removeAttachment(IProcessAttachmentHandle attachment) {
		for (Iterator<IProcessAttachmentHandle> it = fAttachments.iterator(); it.hasNext();) {
			if (it.next().sameItemId(attachment)) {
				it.remove();
			}
		}
	}

	@Override
	public int getProcessItemType() {
		return 3;
	}
}
