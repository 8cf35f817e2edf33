/*
 * Describes a registered update helper: the updater id it serves, and how to create the helper.
 */
package com.ibm.team.process.internal.service.updater.registry;

import com.ibm.team.process.service.updater.AbstractProjectAreaUpdateHelper;

import org.eclipse.core.runtime.CoreException;

public interface IProjectAreaUpdateHelperDescriptor {

	public AbstractProjectAreaUpdateHelper getHelper() throws CoreException;
	
	public String getUpdaterId();
}
