/*
 * A project link belongs to one project area and carries a link type, a label and three target
 * urls: the target itself, its services and its consumer registry.
 */
package com.ibm.team.process.common;

import com.ibm.team.process.internal.common.ProjectLink;
import com.ibm.team.process.internal.common.ProjectLinkHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.model.ItemType;

/** A typed link from a project area to a target (service provider) url. */
public interface IProjectLink extends IProcessItem, IProjectLinkHandle {

	/**
	 * Ties the "ProjectLink" type name and process namespace to constructors for the item and its
	 * handle.
	 */
	IItemType ITEM_TYPE = new ItemType("ProjectLink", "com.ibm.team.process", ProjectLink::new, ProjectLinkHandle::new); //$NON-NLS-1$ //$NON-NLS-2$

	IProjectAreaHandle getProjectArea();

	void setProjectArea(IProjectAreaHandle projectArea);

	String getLinkType();

	void setLinkType(String linkType);

	String getTargetUrl();

	void setTargetUrl(String url);

	String getLabel();

	void setLabel(String label);

	String getTargetServicesUrl();

	void setTargetServicesUrl(String url);

	String getTargetConsumerRegistryUrl();

	void setTargetConsumerRegistryUrl(String url);
}
