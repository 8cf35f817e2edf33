/*
 * Holds the element tree read from process XML and edits it: role definitions, and permissions and
 * operation behavior at the team, timeline, iteration type and iteration level. Each public edit
 * finds or creates the chain of elements down to its target, changes it, and returns rootChange():
 * one change that replaces the root's source range with the whole tree written out again. Edits
 * need a root, so initialize must have succeeded first. Subclasses may supply their own generator,
 * tag-to-class mapping and existing team configuration.
 */
package com.ibm.team.process.internal.common.model;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

import com.ibm.team.process.common.IRole2;
import com.ibm.team.process.internal.common.model.customization.IterationTypeConfiguration;
import com.ibm.team.process.internal.common.model.settings.BehaviorElement;
import com.ibm.team.process.internal.common.model.settings.BehaviorRoleElement;
import com.ibm.team.process.internal.common.model.settings.ConfiguredElement;
import com.ibm.team.process.internal.common.model.settings.IterationConfiguration;
import com.ibm.team.process.internal.common.model.settings.OperationBehaviorConfiguration;
import com.ibm.team.process.internal.common.model.settings.OperationPermissionsConfiguration;
import com.ibm.team.process.internal.common.model.settings.PermissionActionElement;
import com.ibm.team.process.internal.common.model.settings.PermissionsElement;
import com.ibm.team.process.internal.common.model.settings.PermissionsRoleElement;
import com.ibm.team.process.internal.common.model.specification.DevelopmentLineConfiguration;
import com.ibm.team.process.internal.common.model.specification.TeamConfigurationElement;
import com.ibm.team.process.internal.common.rest.PermissionDTO;
import com.ibm.team.process.internal.common.util.PermissionPath;
import com.ibm.team.process.internal.common.model.settings.RoleDefinition;
import com.ibm.team.process.internal.common.model.settings.RoleDefinitions;
import javax.xml.transform.TransformerException;
import java.io.IOException;

/** A process model read from XML; subclasses name the element class of each tag. */
public abstract class AbstractModel {

	public static final String NAMESPACE_URI = "http://com.ibm.team.process"; //$NON-NLS-1$

	private AbstractElement fRoot;
	private PermissionDTO[] fTeamPermissions;
	private PermissionDTO[] fProjectPermissions;

	/** Reads the text; returns the failure instead of throwing it. */
	public Exception initialize(String xml) {
		try {
			fRoot = createModelGenerator().generate(xml);
			return null;
		} catch (Exception e) {
			// A failed read clears the root, so no earlier tree survives; callers check the
			// returned exception for null rather than catching anything.
			fRoot = null;
			return e;
		}
	}

	/**
	 * The generator is given this model; overriding here swaps the reader without touching the
	 * edit methods.
	 */
	protected ModelGenerator createModelGenerator() {
		return new ModelGenerator(this);
	}

	public AbstractElement getRootElement() {
		return fRoot;
	}

	protected void setRootElement(AbstractElement root) {
		fRoot = root;
	}

	/** The element class for a tag under a parent (null for the root). */
	protected AbstractElement createElement(AbstractElement parent, String namespaceURI, String name) {
		// Default mapping by tag and parent class; subclasses override it to map tags of their
		// own.
		return ModelElements.create(parent, namespaceURI, name);
	}

	/** The team configuration the team-level changes apply to (null if the model has none). */
	protected TeamConfigurationElement getTeamConfigurationElement() {
		// With this default of null, teamConfiguration() appends a new team-configuration child to
		// the root on every call, so a model that already holds one must return it here.
		return null;
	}

	/** The permissions the extensions declare; kept for the changes that follow. */
	public void setTeamPermissions(PermissionDTO[] permissions) {
		fTeamPermissions = permissions;
	}

	public void setProjectPermissions(PermissionDTO[] permissions) {
		fProjectPermissions = permissions;
	}

	/**
	 * The four arrays are parallel and read by index up to ids.length, so each must be at least
	 * that long. A null name or description leaves that attribute out. No check for an existing id
	 * is made, so a repeated id adds a second definition. The role-definitions element is created
	 * under the root when absent.
	 */
	public ProcessModelChange[] addRoleDefinitions(String[] ids, String[] names, String[] descriptions, boolean[] singleCardinality) {
		RoleDefinitions definitions = getRoleDefinitionsElement();
		if (definitions == null) {
			definitions = new RoleDefinitions(fRoot, fRoot.getNamespaceURI(), "role-definitions", null); //$NON-NLS-1$
			fRoot.addChildElement(definitions);
		}
		for (int i = 0; i < ids.length; i++) {
			RoleDefinition role = new RoleDefinition(definitions, definitions.getNamespaceURI(), "role-definition", ids[i]); //$NON-NLS-1$
			role.modifyAttribute("name", names[i]); //$NON-NLS-1$
			role.modifyAttribute("description", descriptions[i]); //$NON-NLS-1$
			// For example, true gives cardinality="single" and false gives "many".
			role.modifyAttribute("cardinality", singleCardinality[i] ? "single" : "many"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			definitions.addChildElement(role);
		}
		return rootChange();
	}

	public ProcessModelChange[] removeRoleDefinitions(String[] ids) {
		RoleDefinitions definitions = getRoleDefinitionsElement();
		if (definitions != null) {
			for (String id : ids) {
				// Every role whose id matches is removed, not just the first; ids with no match
				// are ignored, and a null entry in ids throws.
				for (RoleDefinition role : definitions.getRoles()) {
					if (id.equals(role.getId())) {
						definitions.removeChildElement(role);
					}
				}
			}
		}
		return rootChange();
	}

	/**
	 * The grant, revoke and change methods below each pick their target, creating it and its
	 * ancestors when absent, then hand it to grant, revoke or changeOperation.
	 */
	public ProcessModelChange[] grantTeamConfigurationPermissions(String roleId, PermissionPath[] paths) {
		return grant(teamConfiguration(), roleId, paths);
	}

	public ProcessModelChange[] revokeTeamConfigurationPermissions(String roleId, PermissionPath[] paths, boolean wholeOperation) {
		return revoke(teamConfiguration(), roleId, paths, wholeOperation);
	}

	public ProcessModelChange[] grantDevelopmentLinePermissions(String lineId, String roleId, PermissionPath[] paths) {
		return grant(line(lineId), roleId, paths);
	}

	public ProcessModelChange[] revokeDevelopmentLinePermissions(String lineId, String roleId, PermissionPath[] paths, boolean wholeOperation) {
		return revoke(line(lineId), roleId, paths, wholeOperation);
	}

	public ProcessModelChange[] grantIterationTypePermissions(String typeId, String roleId, PermissionPath[] paths) {
		return grant(iterationType(typeId), roleId, paths);
	}

	public ProcessModelChange[] revokeIterationTypePermissions(String typeId, String roleId, PermissionPath[] paths, boolean wholeOperation) {
		return revoke(iterationType(typeId), roleId, paths, wholeOperation);
	}

	/**
	 * A null lineId puts the iteration path under the team configuration instead of a timeline.
	 */
	public ProcessModelChange[] grantIterationPermissions(String lineId, PermissionPath iterationPath, String roleId, PermissionPath[] paths) {
		return grant(iteration(lineId, iterationPath), roleId, paths);
	}

	public ProcessModelChange[] revokeIterationPermissions(String lineId, PermissionPath iterationPath, String roleId, PermissionPath[] paths, boolean wholeOperation) {
		return revoke(iteration(lineId, iterationPath), roleId, paths, wholeOperation);
	}

	public ProcessModelChange[] changeTeamConfigurationOperation(String roleId, String operationId, boolean isFinal, String explanation) {
		return changeOperation(teamConfiguration(), roleId, operationId, isFinal, explanation);
	}

	public ProcessModelChange[] changeDevelopmentLineOperation(String lineId, String roleId, String operationId, boolean isFinal, String explanation) {
		return changeOperation(line(lineId), roleId, operationId, isFinal, explanation);
	}

	public ProcessModelChange[] changeIterationTypeOperation(String typeId, String roleId, String operationId, boolean isFinal, String explanation) {
		return changeOperation(iterationType(typeId), roleId, operationId, isFinal, explanation);
	}

	public ProcessModelChange[] changeIterationOperation(String lineId, PermissionPath iterationPath, String roleId, String operationId, boolean isFinal, String explanation) {
		return changeOperation(iteration(lineId, iterationPath), roleId, operationId, isFinal, explanation);
	}

	/** Grants the actions of each path (operation, then nested actions) to a role. */
	protected ProcessModelChange[] grant(ConfiguredElement target, String roleId, PermissionPath[] paths) {
		// New elements take the target's namespace, so toXML writes no xmlns declaration for them.
		String ns = target.getNamespaceURI();
		PermissionsElement permissions = target.getPermissions();
		if (permissions == null) {
			permissions = new PermissionsElement(target, ns, "permissions", null); //$NON-NLS-1$
			target.addChildElement(permissions);
		}
		PermissionsRoleElement role = permissions.getRoleElement(roleId);
		if (role == null) {
			role = new PermissionsRoleElement(permissions, ns, "role", roleId); //$NON-NLS-1$
			permissions.addChildElement(role);
		}
		// Segment 0 names the operation and each later segment an action nested in the previous
		// one; segments ["op", "a", "b"] give operation op > action a > action b. Existing
		// elements are reused, so granting the same path twice adds nothing.
		for (PermissionPath path : paths) {
			OperationPermissionsConfiguration operation = role.getOperation(path.segment(0));
			if (operation == null) {
				operation = new OperationPermissionsConfiguration(role, ns, "operation", path.segment(0)); //$NON-NLS-1$
				role.addChildElement(operation);
			}
			AbstractElement parent = operation;
			for (int i = 1; i < path.segmentCount(); i++) {
				// At the first level the parent is the operation, deeper it is an action; both
				// look up child actions by id.
				PermissionActionElement action = parent instanceof OperationPermissionsConfiguration
						? ((OperationPermissionsConfiguration) parent).getAction(path.segment(i))
						: ((PermissionActionElement) parent).getAction(path.segment(i));
				if (action == null) {
					action = new PermissionActionElement(parent, ns, "action", path.segment(i)); //$NON-NLS-1$
					parent.addChildElement(action);
				}
				parent = action;
			}
		}
		return rootChange();
	}

	/** Takes back the last action of each path, or the whole operation of the path. */
	protected ProcessModelChange[] revoke(ConfiguredElement target, String roleId, PermissionPath[] paths, boolean wholeOperation) {
		PermissionsElement permissions = target.getPermissions();
		PermissionsRoleElement role = permissions == null ? null : permissions.getRoleElement(roleId);
		if (role != null) {
			for (PermissionPath path : paths) {
				OperationPermissionsConfiguration operation = role.getOperation(path.segment(0));
				if (operation == null) {
					continue;
				}
				// A one-segment path names only an operation, so it is removed whole, with all its
				// actions, just as with wholeOperation.
				if (wholeOperation || path.segmentCount() == 1) {
					role.removeChildElement(operation);
					continue;
				}
				AbstractElement parent = operation;
				AbstractElement action = null;
				// The parent stops advancing at the last segment, so it ends as the holder of the
				// action to remove: for ["op", "a", "b"], i=1 finds a and moves the parent to a,
				// i=2 finds b under a and leaves the parent at a.
				for (int i = 1; i < path.segmentCount() && parent != null; i++) {
					action = parent instanceof OperationPermissionsConfiguration
							? ((OperationPermissionsConfiguration) parent).getAction(path.segment(i))
							: ((PermissionActionElement) parent).getAction(path.segment(i));
					if (i < path.segmentCount() - 1) {
						parent = action;
					}
				}
				// When an intermediate action is missing, the parent becomes null, the loop stops,
				// and nothing is removed. Removing the last action leaves its now-empty ancestors
				// in place.
				if (action != null && parent != null) {
					parent.removeChildElement(action);
				}
			}
		}
		return rootChange();
	}

	/** Marks the behavior of an operation for a role final (or not), with its explanation. */
	protected ProcessModelChange[] changeOperation(ConfiguredElement target, String roleId, String operationId, boolean isFinal, String explanation) {
		String ns = target.getNamespaceURI();
		BehaviorElement behavior = target.getBehavior();
		if (behavior == null) {
			behavior = new BehaviorElement(target, ns, "behavior", null); //$NON-NLS-1$
			target.addChildElement(behavior);
		}
		BehaviorRoleElement role = behavior.getRoleElement(roleId);
		if (role == null) {
			role = new BehaviorRoleElement(behavior, ns, "role", roleId); //$NON-NLS-1$
			behavior.addChildElement(role);
		}
		OperationBehaviorConfiguration operation = role.getOperation(operationId);
		if (operation == null) {
			operation = new OperationBehaviorConfiguration(role, ns, "operation", operationId); //$NON-NLS-1$
			role.addChildElement(operation);
		}
		// A false flag removes the attribute rather than writing "false"; a null explanation
		// likewise removes any existing one.
		operation.modifyAttribute("final", isFinal ? Boolean.TRUE.toString() : null); //$NON-NLS-1$
		operation.modifyAttribute("explanation", explanation); //$NON-NLS-1$
		return rootChange();
	}

	/** The whole root, written anew in place of its source text. */
	protected ProcessModelChange[] rootChange() {
		// Offsets stay -1 unless the generator recorded them; fRoot must be non-null here.
		return new ProcessModelChange[] { new ProcessModelChange(fRoot.getStartOffset(), fRoot.getEndOffset(), fRoot.toXML("", "\n")) }; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Find-or-create; with the default getTeamConfigurationElement each call adds another element.
	 */
	private TeamConfigurationElement teamConfiguration() {
		TeamConfigurationElement team = getTeamConfigurationElement();
		if (team == null) {
			team = new TeamConfigurationElement(fRoot, fRoot.getNamespaceURI(), "team-configuration", null); //$NON-NLS-1$
			fRoot.addChildElement(team);
		}
		return team;
	}

	private DevelopmentLineConfiguration line(String lineId) {
		TeamConfigurationElement team = teamConfiguration();
		DevelopmentLineConfiguration line = team.getDevelopmentLineConfiguration(lineId);
		if (line == null) {
			// Development lines are written with the tag "timeline", which ModelElements maps back
			// to this class.
			line = new DevelopmentLineConfiguration(team, team.getNamespaceURI(), "timeline", lineId); //$NON-NLS-1$
			team.addChildElement(line);
		}
		return line;
	}

	private IterationTypeConfiguration iterationType(String typeId) {
		TeamConfigurationElement team = teamConfiguration();
		IterationTypeConfiguration type = team.getIterationTypeConfiguration(typeId);
		if (type == null) {
			type = new IterationTypeConfiguration(team, team.getNamespaceURI(), "iteration-type", typeId); //$NON-NLS-1$
			team.addChildElement(type);
		}
		return type;
	}

	/** The iteration the path names (ids from the top), under a line or, without one, the team. */
	private IterationConfiguration iteration(String lineId, PermissionPath iterationPath) {
		// Each segment is an iteration id one level deeper; for line "main" and path [r1, s2] the
		// result is timeline main > iteration r1 > iteration s2, created as needed.
		AbstractElement parent = lineId == null ? teamConfiguration() : line(lineId);
		for (int i = 0; i < iterationPath.segmentCount(); i++) {
			IterationConfiguration found = null;
			// No break: when two children share an id, the later one is used.
			for (AbstractElement child : parent.getChildElements()) {
				if (child instanceof IterationConfiguration && iterationPath.segment(i).equals(child.getId())) {
					found = (IterationConfiguration) child;
				}
			}
			if (found == null) {
				found = new IterationConfiguration(parent, parent.getNamespaceURI(), "iteration", iterationPath.segment(i)); //$NON-NLS-1$
				parent.addChildElement(found);
			}
			parent = found;
		}
		// The path needs at least one segment; with none, the parent here is still the line or
		// team element and the cast fails.
		return (IterationConfiguration) parent;
	}

	/** The role definitions element of the root, if any. */
	protected RoleDefinitions getRoleDefinitionsElement() {
		// Before a successful initialize this yields null, so getRoleDefinitions returns an empty
		// array.
		if (fRoot == null) {
			return null;
		}
		// Only the first role-definitions child of the root is consulted.
		for (AbstractElement child : fRoot.getChildElements()) {
			if (child instanceof RoleDefinitions) {
				return (RoleDefinitions) child;
			}
		}
		return null;
	}

	/** The roles the model defines, in document order. */
	public IRole2[] getRoleDefinitions() {
		RoleDefinitions definitions = getRoleDefinitionsElement();
		if (definitions == null) {
			return new IRole2[0];
		}
		java.util.List<RoleDefinition> roles = definitions.getRoles();
		return roles.toArray(new IRole2[roles.size()]);
	}

	public static String serializeDocument(Document document) throws TransformerException, IOException {
		// An identity transform: the DOM is written out unchanged, with an XML declaration naming
		// UTF-8 though the result is a Java String.
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8"); //$NON-NLS-1$
		StringWriter writer = new StringWriter();
		transformer.transform(new DOMSource(document), new StreamResult(writer));
		// Closing a StringWriter has no effect; it is still the declared source of IOException.
		writer.close();
		return writer.toString();
	}
}
