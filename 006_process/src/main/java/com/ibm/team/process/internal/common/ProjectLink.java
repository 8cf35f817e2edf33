/*
 * Stores one link of a project area as a process item. It holds the owning area's handle, a link
 * type, a target url and label, the target's services and consumer registry urls, and a unique id.
 * Every field is a plain string or handle, set as given, with no validation or derived value.
 */
package com.ibm.team.process.internal.common;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.IProjectLink;

/** A typed link of a project area to a service provider on another server. */
public class ProjectLink extends ProcessItem implements IProjectLink {

	private IProjectAreaHandle fProjectArea;
	private String fLinkType;
	private String fTargetUrl;
	private String fLabel;
	private String fTargetServicesUrl;
	private String fTargetConsumerRegistryUrl;
	private String fUniqueId;

	/** The id under which the repository keeps the link unique. */
	public String getUniqueId() {
		return fUniqueId;
	}

	public void setUniqueId(String id) {
		fUniqueId = id;
	}

	public IProjectAreaHandle getProjectArea() {
		return fProjectArea;
	}

	public void setProjectArea(IProjectAreaHandle projectArea) {
		fProjectArea = projectArea;
	}

	public String getLinkType() {
		return fLinkType;
	}

	public void setLinkType(String linkType) {
		fLinkType = linkType;
	}

	public String getTargetUrl() {
		return fTargetUrl;
	}

	public void setTargetUrl(String url) {
		fTargetUrl = url;
	}

	public String getLabel() {
		return fLabel;
	}

	public void setLabel(String label) {
		fLabel = label;
	}

	public String getTargetServicesUrl() {
		return fTargetServicesUrl;
	}

	public void setTargetServicesUrl(String url) {
		fTargetServicesUrl = url;
	}

	public String getTargetConsumerRegistryUrl() {
		return fTargetConsumerRegistryUrl;
	}

	public void setTargetConsumerRegistryUrl(String url) {
		fTargetConsumerRegistryUrl = url;
	}

	@Override
	public int getProcessItemType() {
		// Type number 10, distinct from the other process item types here; the base class default
		// is 0.
		return 10;
	}
}
