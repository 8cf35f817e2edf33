/*
 * Describes a registered project area updater by its template and updater ids, and creates the
 * updater on request.
 */
package com.ibm.team.process.internal.service.updater.registry;

import com.ibm.team.process.service.updater.AbstractProjectAreaUpdater;

import org.eclipse.core.runtime.CoreException;

public interface IProjectAreaUpdaterDescriptor {
	
	public String getTemplateId();
	
	public String getUpdaterId();
	
	public AbstractProjectAreaUpdater getUpdater() throws CoreException; 

}
