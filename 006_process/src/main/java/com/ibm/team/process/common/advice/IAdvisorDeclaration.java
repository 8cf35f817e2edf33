/*
 * Gives read-only access to an advisor's identity, optional and overrulable flags, and its
 * configuration element.
 */
package com.ibm.team.process.common.advice;

import com.ibm.team.process.common.IProcessConfigurationElement;

/** An advisor (precondition) configured for an operation. */
public interface IAdvisorDeclaration {

	String getIdentifier();

	String getName();

	String getDescription();

	boolean isOptional();

	boolean isOverrulable();

	IProcessConfigurationElement getConfigurationElement();
}
