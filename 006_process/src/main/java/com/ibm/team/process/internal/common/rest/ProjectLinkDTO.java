/*
 * Describes one project link: item id, label, link type and three target URLs. Only the label has
 * a getter; the rest are set only, and the URLs are plain strings with no format check.
 */
package com.ibm.team.process.internal.common.rest;

public class ProjectLinkDTO {
	private String itemId;
	private String label;
	private String linkType;
	private String targetConsumerRegistryURL;
	private String targetServicesURL;
	private String targetURL;

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setLinkType(String linkType) {
		this.linkType = linkType;
	}

	public void setTargetConsumerRegistryURL(String targetConsumerRegistryURL) {
		this.targetConsumerRegistryURL = targetConsumerRegistryURL;
	}

	public void setTargetServicesURL(String targetServicesURL) {
		this.targetServicesURL = targetServicesURL;
	}

	public void setTargetURL(String targetURL) {
		this.targetURL = targetURL;
	}
}
