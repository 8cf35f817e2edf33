/*
 * Pairs an owning application key and root services URL with a list of process providers that
 * starts empty and is filled through getProcessProviders.
 */
package com.ibm.team.process.internal.common.rest;

import java.util.ArrayList;
import java.util.List;

public class ProcessProviderContainerInfoDTO {
	private String owningApplicationKey;
	private List processProviders = new ArrayList();
	private String rootServicesUrl;

	public void setOwningApplicationKey(String owningApplicationKey) {
		this.owningApplicationKey = owningApplicationKey;
	}

	public List getProcessProviders() {
		return processProviders;
	}

	public void setRootServicesUrl(String rootServicesUrl) {
		this.rootServicesUrl = rootServicesUrl;
	}
}
