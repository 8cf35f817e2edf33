/*
 * Pairs a local attachment handle with the remote item id and last-modified time it was cached
 * under. The handle and id are fixed at construction, and only the time can change later.
 */
package com.ibm.team.process.internal.common;

import java.sql.Timestamp;

import com.ibm.team.process.common.IProcessAttachmentHandle;
import com.ibm.team.repository.common.model.Helper;

/** A cached attachment of a remote provider: the local copy, the provider's item id and time. */
public class ProcessAttachmentCacheItem extends Helper {

	private IProcessAttachmentHandle fProcessAttachment;
	private String fRemoteItemId;
	private Timestamp fRemoteLastModified;

	public ProcessAttachmentCacheItem(IProcessAttachmentHandle attachment, String remoteItemId, Timestamp remoteLastModified) {
		fProcessAttachment = attachment;
		fRemoteItemId = remoteItemId;
		fRemoteLastModified = remoteLastModified;
	}

	public IProcessAttachmentHandle getProcessAttachment() {
		return fProcessAttachment;
	}

	public String getRemoteItemId() {
		return fRemoteItemId;
	}

	public Timestamp getRemoteLastModified() {
		return fRemoteLastModified;
	}

	/**
	 * This is the only mutable field; the attachment and remote id keep the values the constructor
	 * set.
	 */
	public void setRemoteLastModified(Timestamp time) {
		fRemoteLastModified = time;
	}
}
