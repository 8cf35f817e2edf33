/*
 * Behavior of one operation, read from its children. Advisors and participants are found by the
 * name of a direct child, and the elements under every child of that name are gathered into one
 * array.
 */
package com.ibm.team.process.internal.common.model.settings;

import java.util.ArrayList;
import java.util.List;

import com.ibm.team.process.common.IBehaviorConfiguration;
import com.ibm.team.process.common.IProcessConfigurationElement;
import com.ibm.team.process.internal.common.model.AbstractElement;

/**
 * The behavior of an operation for a role: its "preconditions" (advisors) and "followup-actions"
 * (participants), each a list of elements with an id.
 */
public class OperationBehaviorConfiguration extends OperationConfiguration implements IBehaviorConfiguration {

	public OperationBehaviorConfiguration(AbstractElement parent, String namespaceURI, String name, String id) {
		super(parent, namespaceURI, name, id);
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<ProcessConfigurationElement> getChildElements() {
		// An unchecked cast: the list's contents are not checked, so the loop in grandChildren
		// assumes every child is a ProcessConfigurationElement.
		return (List<ProcessConfigurationElement>) super.getChildElements();
	}

	public IProcessConfigurationElement[] getAdvisors() {
		return grandChildren("preconditions"); //$NON-NLS-1$
	}

	public IProcessConfigurationElement[] getParticipants() {
		return grandChildren("followup-actions"); //$NON-NLS-1$
	}

	private IProcessConfigurationElement[] grandChildren(String parentName) {
		List<IProcessConfigurationElement> result = new ArrayList<IProcessConfigurationElement>();
		// Every direct child with the given name contributes its children in turn; two
		// "preconditions" children holding 2 and 1 elements yield an array of 3.
		for (ProcessConfigurationElement child : getChildElements()) {
			if (parentName.equals(child.getName())) {
				result.addAll(child.getChildElements());
			}
		}
		return result.toArray(new IProcessConfigurationElement[result.size()]);
	}
}
