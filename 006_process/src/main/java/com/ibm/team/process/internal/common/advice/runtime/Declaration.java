package com.ibm.team.process.internal.common.advice.runtime;

import com.ibm.team.process.common.IProcessConfigurationElement;
import com.ibm.team.process.common.advice.IAdvisorDeclaration;
import com.ibm.team.process.common.advice.IParticipantDeclaration;

import org.eclipse.core.runtime.IConfigurationElement;

/**
 * A precondition (advisor) or follow-up action (participant) a behavior configures: its element in
 * the process configuration (id, "required", "overrulable") and the extension that implements it
 * (name, description), if one is installed.
 */
public class Declaration implements IAdvisorDeclaration, IParticipantDeclaration {

	/**
	 * Must not be null; fExtension may be, when no implementing extension is installed.
	 */
	private final IProcessConfigurationElement fElement;
	private final IConfigurationElement fExtension;

	public Declaration(IProcessConfigurationElement element, IConfigurationElement extension) {
		fElement = element;
		fExtension = extension;
	}

	public String getIdentifier() {
		return fElement.getAttribute("id"); //$NON-NLS-1$
	}

	public String getName() {
		// The name comes from the configuration, then from the extension, then falls back to the
		// id.
		String name = fElement.getAttribute("name"); //$NON-NLS-1$
		if (name == null && fExtension != null) {
			name = fExtension.getAttribute("name"); //$NON-NLS-1$
		}
		return name != null ? name : getIdentifier();
	}

	public String getDescription() {
		String description = fElement.getAttribute("description"); //$NON-NLS-1$
		if (description == null && fExtension != null) {
			description = fExtension.getAttribute("description"); //$NON-NLS-1$
		}
		// Never null: empty when neither source has a description.
		return description != null ? description : ""; //$NON-NLS-1$
	}

	/** Optional unless the configuration marks it required. */
	public boolean isOptional() {
		// Only "true", in any letter case, makes it required; a missing or other value leaves it
		// optional.
		return !Boolean.parseBoolean(fElement.getAttribute("required")); //$NON-NLS-1$
	}

	/** Whether an administrator may save over its objection. */
	public boolean isOverrulable() {
		// False when the attribute is missing or anything other than "true".
		return Boolean.parseBoolean(fElement.getAttribute("overrulable")); //$NON-NLS-1$
	}

	public IProcessConfigurationElement getConfigurationElement() {
		return fElement;
	}

	/** The extension that implements it, or null when none is installed. */
	public IConfigurationElement getExtension() {
		return fExtension;
	}
}
