/*
 * Finds an advisor's extension element by id, then creates the advisor from that element, in that
 * order.
 */
package com.ibm.team.process.internal.common.advice.runtime;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

import com.ibm.team.process.common.advice.runtime.IOperationAdvisor;

/** The operation advisors contributed by extensions, by id. */
public interface IOperationAdvisorRegistry {

	/**
	 * The advice manager treats null as "not installed".
	 */
	IConfigurationElement getAdvisorExtension(String id);

	IOperationAdvisor createAdvisor(IConfigurationElement element) throws CoreException;
}
