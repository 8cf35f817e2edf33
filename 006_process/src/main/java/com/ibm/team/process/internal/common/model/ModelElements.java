/*
 * Chooses the element class for each tag, from the tag name and the class of the parent alone;
 * AbstractModel.createElement delegates here by default. The namespace is passed into each element
 * but never consulted in the choice. Root tags are handled first, then the parents whose content
 * is plain, then a switch on the name, and any tag left unmatched becomes a plain
 * ProcessConfigurationElement.
 */
package com.ibm.team.process.internal.common.model;

import com.ibm.team.process.internal.common.model.customization.IterationTypeConfiguration;
import com.ibm.team.process.internal.common.model.settings.BehaviorElement;
import com.ibm.team.process.internal.common.model.settings.BehaviorRoleElement;
import com.ibm.team.process.internal.common.model.settings.ChangeEventConfiguration;
import com.ibm.team.process.internal.common.model.settings.IterationConfiguration;
import com.ibm.team.process.internal.common.model.settings.OperationBehaviorConfiguration;
import com.ibm.team.process.internal.common.model.settings.OperationPermissionsConfiguration;
import com.ibm.team.process.internal.common.model.settings.PermissionActionElement;
import com.ibm.team.process.internal.common.model.settings.PermissionsElement;
import com.ibm.team.process.internal.common.model.settings.PermissionsRoleElement;
import com.ibm.team.process.internal.common.model.settings.ProcessConfigurationElement;
import com.ibm.team.process.internal.common.model.settings.RoleDefinition;
import com.ibm.team.process.internal.common.model.settings.RoleDefinitions;
import com.ibm.team.process.internal.common.model.specification.ConfigurationDataDeltaElement;
import com.ibm.team.process.internal.common.model.specification.ConfigurationDataElement;
import com.ibm.team.process.internal.common.model.specification.DataElement;
import com.ibm.team.process.internal.common.model.specification.DevelopmentLineConfiguration;
import com.ibm.team.process.internal.common.model.specification.InitializationElement;
import com.ibm.team.process.internal.common.model.specification.RemoveAttributeElement;
import com.ibm.team.process.internal.common.model.specification.SetAttributeElement;
import com.ibm.team.process.internal.common.model.specification.SetTextElement;
import com.ibm.team.process.internal.common.model.specification.ModifyElement;
import com.ibm.team.process.internal.common.model.specification.ProcessSpecificationElement;
import com.ibm.team.process.internal.common.model.specification.ProjectConfigurationElement;
import com.ibm.team.process.internal.common.model.specification.TeamConfigurationElement;

/**
 * The element class of each tag of a process specification or team customization. Inside
 * "preconditions" and "followup-actions", and inside configuration data, every element is plain.
 */
class ModelElements {

	private ModelElements() {
	}

	static AbstractElement create(AbstractElement parent, String ns, String name) {
		// Only "team-customization" is singled out at the root; any other root tag, whatever its
		// name, becomes a process specification.
		if (parent == null) {
			if ("team-customization".equals(name)) { //$NON-NLS-1$
				return new TeamConfigurationElement(null, ns, name, null);
			}
			return new ProcessSpecificationElement(null, ns, name, null);
		}
		// ProcessConfigurationElement is itself in this list, so once a subtree turns plain every
		// descendant stays plain; an "operation" or "role" inside an event, for instance, is not
		// given a typed class.
		if (parent instanceof ProcessConfigurationElement || parent instanceof ConfigurationDataElement
				|| parent instanceof SetTextElement || parent instanceof ChangeEventConfiguration
				|| parent instanceof OperationBehaviorConfiguration) {
			return new ProcessConfigurationElement(parent, ns, name, null);
		}
		// A switch on a String throws NullPointerException for a null name, so the tag name must
		// be non-null.
		switch (name) {
		case "role-definitions": //$NON-NLS-1$
			return new RoleDefinitions(parent, ns, name, null);
		case "role-definition": //$NON-NLS-1$
			return new RoleDefinition(parent, ns, name, null);
		case "project-configuration": //$NON-NLS-1$
			return new ProjectConfigurationElement(parent, ns, name, null);
		case "team-configuration": //$NON-NLS-1$
			return new TeamConfigurationElement(parent, ns, name, null);
		case "timeline": //$NON-NLS-1$
			return new DevelopmentLineConfiguration(parent, ns, name, null);
		case "iteration": //$NON-NLS-1$
			return new IterationConfiguration(parent, ns, name, null);
		case "iteration-type": //$NON-NLS-1$
			return new IterationTypeConfiguration(parent, ns, name, null);
		case "permissions": //$NON-NLS-1$
			return new PermissionsElement(parent, ns, name, null);
		case "behavior": //$NON-NLS-1$
			return new BehaviorElement(parent, ns, name, null);
		case "data": //$NON-NLS-1$
			return new DataElement(parent, ns, name, null);
		case "initialization": //$NON-NLS-1$
			return new InitializationElement(parent, ns, name, null);
		case "configuration-data": //$NON-NLS-1$
			return new ConfigurationDataElement(parent, ns, name, null);
		case "configuration-data-delta": //$NON-NLS-1$
			return new ConfigurationDataDeltaElement(parent, ns, name, null);
		case "modify": //$NON-NLS-1$
			return new ModifyElement(parent, ns, name, null);
		case "set-attribute": //$NON-NLS-1$
			return new SetAttributeElement(parent, ns, name, null);
		case "remove-attribute": //$NON-NLS-1$
			return new RemoveAttributeElement(parent, ns, name, null);
		case "set-text": //$NON-NLS-1$
			return new SetTextElement(parent, ns, name, null);
		case "event": //$NON-NLS-1$
			return new ChangeEventConfiguration(parent, ns, name, null);
		// A role's class follows its parent; a role anywhere else falls through to the plain
		// element.
		case "role": //$NON-NLS-1$
			if (parent instanceof PermissionsElement) {
				return new PermissionsRoleElement(parent, ns, name, null);
			}
			if (parent instanceof BehaviorElement) {
				return new BehaviorRoleElement(parent, ns, name, null);
			}
			break;
		// Operations under a permissions role hold actions; those under a behavior role or an
		// initialization element hold behavior. Under any other parent an operation is plain.
		case "operation": //$NON-NLS-1$
			if (parent instanceof PermissionsRoleElement) {
				return new OperationPermissionsConfiguration(parent, ns, name, null);
			}
			if (parent instanceof BehaviorRoleElement || parent instanceof InitializationElement) {
				return new OperationBehaviorConfiguration(parent, ns, name, null);
			}
			break;
		// An action is typed under any parent that reaches this switch, including another action,
		// which gives the nested actions that AbstractModel.grant builds.
		case "action": //$NON-NLS-1$
			return new PermissionActionElement(parent, ns, name, null);
		default:
			break;
		}
		// Unknown tags, and role or operation elements under an unexpected parent, end up here.
		return new ProcessConfigurationElement(parent, ns, name, null);
	}
}
