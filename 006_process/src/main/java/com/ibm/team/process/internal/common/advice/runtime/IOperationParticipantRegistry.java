/*
 * Finds a participant's extension element by id, then creates the participant from that element,
 * in that order.
 */
package com.ibm.team.process.internal.common.advice.runtime;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

import com.ibm.team.process.common.advice.runtime.IOperationParticipant;

/** The operation participants contributed by extensions, by id. */
public interface IOperationParticipantRegistry {

	/**
	 * The advice manager treats null as "not installed".
	 */
	IConfigurationElement getParticipantExtension(String id);

	IOperationParticipant createParticipant(IConfigurationElement element) throws CoreException;
}
