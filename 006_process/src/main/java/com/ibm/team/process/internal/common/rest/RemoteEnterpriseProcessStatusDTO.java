/*
 * Records a remote provider's status: provider URL, status and error codes, status message, and
 * the date of the last attempted update.
 */
package com.ibm.team.process.internal.common.rest;

import java.util.Date;

public class RemoteEnterpriseProcessStatusDTO {
	private int errorCode;
	/**
	 * Stores the Date reference as passed, so later changes to that Date object show through here.
	 */
	private Date lastUpdateAttempted;
	private String providerUrl;
	private int statusCode;
	private String statusMessage;

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public void setLastUpdateAttempted(Date lastUpdateAttempted) {
		this.lastUpdateAttempted = lastUpdateAttempted;
	}

	public void setProviderUrl(String providerUrl) {
		this.providerUrl = providerUrl;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}
}
