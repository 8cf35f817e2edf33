package com.ibm.team.process.common.advice;

import com.ibm.team.process.common.IProcessConfigurationElement;

/** A participant (follow-up action) configured for an operation. */
public interface IParticipantDeclaration {

	String getIdentifier();

	String getName();

	String getDescription();

	boolean isOptional();

	/**
	 * The participant's configuration as the process XML gives it.
	 */
	IProcessConfigurationElement getConfigurationElement();
}
