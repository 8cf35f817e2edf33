/*
 * Names a process provider container and records its owning application key and root services URL,
 * all three set only.
 */
package com.ibm.team.process.internal.common.rest;

public class ProcessProviderContainerDTO {
	private String name;
	private String owningApplicationKey;
	private String rootServicesUrl;

	public void setName(String name) {
		this.name = name;
	}

	public void setOwningApplicationKey(String owningApplicationKey) {
		this.owningApplicationKey = owningApplicationKey;
	}

	public void setRootServicesUrl(String rootServicesUrl) {
		this.rootServicesUrl = rootServicesUrl;
	}
}
