/*
 * Pairs a local iteration type handle with the item id and last-modified time it has at the remote
 * provider. The handle and remote id are fixed at construction; only the timestamp can change
 * later, through setRemoteLastModified.
 */
package com.ibm.team.process.internal.common;

import java.sql.Timestamp;

import com.ibm.team.process.common.IIterationTypeHandle;
import com.ibm.team.repository.common.model.Helper;

/** A cached iteration type of a remote provider: the local copy, the provider's item id and time. */
public class IterationTypeCacheItem extends Helper {

	private IIterationTypeHandle fIterationType;
	private String fRemoteItemId;
	private Timestamp fRemoteLastModified;

	public IterationTypeCacheItem(IIterationTypeHandle iterationType, String remoteItemId, Timestamp remoteLastModified) {
		fIterationType = iterationType;
		fRemoteItemId = remoteItemId;
		fRemoteLastModified = remoteLastModified;
	}

	public IIterationTypeHandle getIterationType() {
		return fIterationType;
	}

	public String getRemoteItemId() {
		return fRemoteItemId;
	}

	public Timestamp getRemoteLastModified() {
		return fRemoteLastModified;
	}

	public void setRemoteLastModified(Timestamp time) {
		fRemoteLastModified = time;
	}
}
