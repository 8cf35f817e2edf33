package com.ibm.team.process.internal.common;

import com.ibm.team.repository.common.model.Helper;

/** A project area on another server that uses this project area's process: its cache url. */
public class RemoteProcessConsumerEntry extends Helper {

	private String fCacheUrl;

	public String getCacheUrl() {
		// Null until set; ProcessFactory creates entries without a url.
		return fCacheUrl;
	}

	public void setCacheUrl(String cacheUrl) {
		fCacheUrl = cacheUrl;
	}
}
