/*
 * Keeps a remote provider's process as a process item. Attachment and iteration type cache entries
 * pair local handles with remote ids and times, and lookups by remote id scan them in order. The
 * cache lists and data map are returned live. copyFrom gives a copy its own entries. A reference
 * count, never below zero, drives isNotReferenced.
 */
package com.ibm.team.process.internal.common;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.ibm.team.process.common.IIterationTypeHandle;
import com.ibm.team.process.common.IProcessAttachmentHandle;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.model.Helper;
import com.ibm.team.repository.common.model.Item;

/**
 * The local cache of a remote process provider: its url and name, its process data, the cached
 * attachments and iteration types, the last update and its status, and how many project areas use it.
 */
public class ProcessProviderCacheItem extends ProcessItem implements IProcessProviderCacheItem {

	private String fProcessProviderUrl;
	private String fProcessProviderName;
	private Map<String, IContent> fProcessData = new HashMap<String, IContent>();
	private List<ProcessAttachmentCacheItem> fAttachmentCaches = new ArrayList<ProcessAttachmentCacheItem>();
	private List<IterationTypeCacheItem> fIterationTypeCaches = new ArrayList<IterationTypeCacheItem>();
	private Timestamp fRemoteLastModified;
	private Timestamp fLastUpdateAttempted;
	private int fStatusCode;
	private String fStatusMessage;
	private int fErrorCode;
	private int fReferenceCount;

	@Override
	protected void copyFrom(Item source) {
		super.copyFrom(source);
		fProcessData = new HashMap<String, IContent>(fProcessData);
		// Unlike the data map, whose IContent values stay shared, each cache entry is replaced by
		// its own copy().
		fAttachmentCaches = copyAll(fAttachmentCaches);
		fIterationTypeCaches = copyAll(fIterationTypeCaches);
	}

	/**
	 * Builds a new list holding each helper's copy() in the same order; an empty list gives an
	 * empty copy.
	 */
	private static <T extends Helper> List<T> copyAll(List<T> list) {
		List<T> copy = new ArrayList<T>();
		for (T helper : list) {
			copy.add((T) helper.copy());
		}
		return copy;
	}

	@Override
	public String getName() {
		// Falls back to the item name while no provider name has been set, for example right after
		// construction.
		return fProcessProviderName != null ? fProcessProviderName : super.getName();
	}

	public String getProcessProviderUrl() {
		return fProcessProviderUrl;
	}

	public void setProcessProviderUrl(String url) {
		fProcessProviderUrl = url;
	}

	public void setProcessProviderName(String name) {
		fProcessProviderName = name;
	}

	public Map<String, IContent> getProcessData() {
		return fProcessData;
	}

	public IProcessAttachmentHandle[] getAttachments() {
		IProcessAttachmentHandle[] result = new IProcessAttachmentHandle[fAttachmentCaches.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = fAttachmentCaches.get(i).getProcessAttachment();
		}
		return result;
	}

	public void addAttachment(IProcessAttachmentHandle attachment) {
		// The entry gets a null remote id and time, so getAttachmentCache never finds it by remote
		// id.
		addAttachment(attachment, null, null);
	}

	public void addAttachment(IProcessAttachmentHandle attachment, String remoteItemId, Timestamp remoteLastModified) {
		fAttachmentCaches.add(new ProcessAttachmentCacheItem(attachment, remoteItemId, remoteLastModified));
	}

	/**
	 * Drops every cache entry whose local attachment has the same item id, along with its remote
	 * id and time.
	 */
	public void removeAttachment(IProcessAttachmentHandle attachment) {
		for (Iterator<ProcessAttachmentCacheItem> it = fAttachmentCaches.iterator(); it.hasNext();) {
			if (it.next().getProcessAttachment().sameItemId(attachment)) {
				it.remove();
			}
		}
	}

	public List<ProcessAttachmentCacheItem> getAttachmentCaches() {
		return fAttachmentCaches;
	}

	/** The cached attachment of the provider's attachment with the item id. */
	public ProcessAttachmentCacheItem getAttachmentCache(String remoteItemId) {
		// Linear scan that returns the first entry whose remote id equals the argument, or null if
		// there is none. A null argument throws NullPointerException.
		for (ProcessAttachmentCacheItem cache : fAttachmentCaches) {
			if (remoteItemId.equals(cache.getRemoteItemId())) {
				return cache;
			}
		}
		return null;
	}

	public List<IterationTypeCacheItem> getIterationTypeCaches() {
		return fIterationTypeCaches;
	}

	/** The cached iteration type of the provider's iteration type with the item id. */
	public IterationTypeCacheItem getIterationTypeCache(String remoteItemId) {
		// Same first-match scan as getAttachmentCache, over the iteration type caches; a null id
		// throws.
		for (IterationTypeCacheItem cache : fIterationTypeCaches) {
			if (remoteItemId.equals(cache.getRemoteItemId())) {
				return cache;
			}
		}
		return null;
	}

	/**
	 * No duplicate check: adding the same remote id twice keeps both entries, and lookups return
	 * the earlier one.
	 */
	public void addIterationType(IIterationTypeHandle iterationType, String remoteItemId, Timestamp remoteLastModified) {
		fIterationTypeCaches.add(new IterationTypeCacheItem(iterationType, remoteItemId, remoteLastModified));
	}

	/**
	 * The cache keeps no content path: the getter returns null and the setter discards its
	 * argument.
	 */
	public String getProcessContentPath() {
		return null;
	}

	public void setProcessContentPath(String path) {
	}

	public Timestamp getRemoteLastModified() {
		return fRemoteLastModified;
	}

	public void setRemoteLastModified(Timestamp time) {
		fRemoteLastModified = time;
	}

	public Timestamp getLastUpdateAttempted() {
		return fLastUpdateAttempted;
	}

	public void setLastUpdateAttempted(Timestamp time) {
		fLastUpdateAttempted = time;
	}

	/** The status of the last update (as the updater sets it; 4 is an error). */
	public int getStatusCode() {
		return fStatusCode;
	}

	public void setStatusCode(int code) {
		fStatusCode = code;
	}

	public String getStatusMessage() {
		return fStatusMessage;
	}

	public void setStatusMessage(String message) {
		fStatusMessage = message;
	}

	public int getErrorCode() {
		return fErrorCode;
	}

	public void setErrorCode(int code) {
		fErrorCode = code;
	}

	/**
	 * There is no upper check; each call adds one, so a count of 0 goes to 1 and isNotReferenced
	 * turns false.
	 */
	public void incrementReferenceCount() {
		fReferenceCount++;
	}

	/**
	 * Stops at zero: with a count of 1, two decrements leave 0 rather than -1, and isNotReferenced
	 * stays true.
	 */
	public void decrementReferenceCount() {
		if (fReferenceCount > 0) {
			fReferenceCount--;
		}
	}

	/** Whether no project area uses the cached process any more. */
	public boolean isNotReferenced() {
		return fReferenceCount == 0;
	}

	@Override
	public int getProcessItemType() {
		return 4;
	}
}
