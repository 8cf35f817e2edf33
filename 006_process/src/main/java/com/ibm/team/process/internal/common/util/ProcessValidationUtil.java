/*
 * Each public entry point parses XML or takes a parsed model, then runs shared checks and throws
 * ProcessDataValidationException at the first rule broken. Parse errors returned by initialize are
 * raised the same way. readState parses a state and checks its timelines and iteration trees, and
 * assertRolesDefined gathers the known role ids and walks a model's element tree.
 * validateProcessDefinitionData runs both, then matches the specification's timeline
 * configurations against the state's timeline ids.
 */
package com.ibm.team.process.internal.common.util;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.ibm.team.process.common.IDevelopmentLineState;
import com.ibm.team.process.common.IIterationState;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IRole;
import com.ibm.team.process.common.service.ProcessDataValidationException;
import com.ibm.team.process.internal.common.NLS;
import com.ibm.team.process.internal.common.ProjectArea;
import com.ibm.team.process.internal.common.model.AbstractElement;
import com.ibm.team.process.internal.common.model.AbstractModel;
import com.ibm.team.process.internal.common.model.customization.TeamCustomizationModel;
import com.ibm.team.process.internal.common.model.settings.BehaviorRoleElement;
import com.ibm.team.process.internal.common.model.settings.PermissionsRoleElement;
import com.ibm.team.process.internal.common.model.specification.DataElement;
import com.ibm.team.process.internal.common.model.specification.DevelopmentLineConfiguration;
import com.ibm.team.process.internal.common.model.specification.ProcessSpecificationModel;
import com.ibm.team.process.internal.common.model.specification.TeamConfigurationElement;
import com.ibm.team.process.internal.common.model.state.IterationTypeDefinition;
import com.ibm.team.process.internal.common.model.state.ProcessStateModel;

/**
 * The rules process data must keep: a state's timelines and iterations have ids, unique where they
 * must be, at most one timeline is the project's, and iterations name defined types; every role a
 * specification or customization configures is defined; a specification configures only timelines
 * its state has; a process provider gives its data in full and takes no process from another.
 */
public class ProcessValidationUtil {

	private ProcessValidationUtil() {
	}

	/**
	 * Only the checks matter here; the parsed state is discarded.
	 */
	public static void validateProcessState(String stateXML) throws ProcessDataValidationException {
		readState(stateXML);
	}

	public static void validateProcessSpecification(ProcessSpecificationModel model, IRole[] roles) throws ProcessDataValidationException {
		assertRolesDefined(model, roles);
	}

	/**
	 * State checks run before role checks, so a broken state is reported even when roles are also
	 * wrong.
	 */
	public static void validateProcessDefinitionData(ProcessSpecificationModel model, String stateXML, IRole[] roles) throws ProcessDataValidationException {
		ProcessStateModel state = readState(stateXML);
		assertRolesDefined(model, roles);
		// These ids come from a state readState has already checked, so they are non-blank and
		// unique.
		Set<String> lineIds = new HashSet<String>();
		for (IDevelopmentLineState line : state.getDevelopmentLineStates()) {
			lineIds.add(line.getId());
		}
		// A specification with no team configuration passes this check whatever timelines the
		// state has.
		TeamConfigurationElement team = model.getTeamConfiguration();
		if (team != null) {
			for (DevelopmentLineConfiguration line : team.getDevelopmentLineConfigurations()) {
				if (!lineIds.contains(line.getId())) {
					throw new ProcessDataValidationException(NLS.bind("The specification configures the timeline \"{0}\", which the process state does not define", line.getId())); //$NON-NLS-1$
				}
			}
		}
	}

	/**
	 * initialize returns a parse error instead of throwing it; wrapping it gives callers one
	 * exception type.
	 */
	public static void validateTeamCustomization(String customizationXML, IRole[] roles) throws ProcessDataValidationException {
		TeamCustomizationModel model = new TeamCustomizationModel();
		Exception exception = model.initialize(customizationXML);
		if (exception != null) {
			throw new ProcessDataValidationException(exception);
		}
		assertRolesDefined(model, roles);
	}

	/**
	 * The handle is cast to ProjectArea, so any other implementation throws ClassCastException.
	 * isNewProvider limits the first check to a project that is starting to share its process.
	 */
	public static void validateProcessProvider(IProjectArea projectArea, String specificationXML, boolean isNewProvider) throws ProcessDataValidationException {
		ProjectArea area = (ProjectArea) projectArea;
		// A project area that already uses a local or a remote provider is refused before the
		// specification is parsed.
		if (isNewProvider && (area.getProcessProvider() != null || area.getRemoteProcessProvider() != null)) {
			throw new ProcessDataValidationException(NLS.bind("The project area \"{0}\" uses the process of another project area and cannot share its own", projectArea.getName())); //$NON-NLS-1$
		}
		ProcessSpecificationModel model = new ProcessSpecificationModel();
		Exception exception = model.initialize(specificationXML);
		if (exception != null) {
			throw new ProcessDataValidationException(exception);
		}
		// Without a project configuration or a data element there are no deltas, and the check
		// passes.
		DataElement data = model.getProjectConfiguration() == null ? null : model.getProjectConfiguration().getData();
		if (data != null && data.getConfigurationDataDeltas().length > 0) {
			throw new ProcessDataValidationException(NLS.bind("The process of \"{0}\" is shared, so its configuration data must be given in full, not as deltas", projectArea.getName())); //$NON-NLS-1$
		}
	}

	private static ProcessStateModel readState(String stateXML) throws ProcessDataValidationException {
		ProcessStateModel state = new ProcessStateModel();
		Exception exception = state.initialize(stateXML);
		if (exception != null) {
			throw new ProcessDataValidationException(exception);
		}
		// Type ids are collected first so an iteration in any timeline may name any defined type;
		// an iteration with no type passes.
		Set<String> typeIds = new HashSet<String>();
		for (IterationTypeDefinition type : state.getIterationTypeDefinitions()) {
			typeIds.add(type.getTypeId());
		}
		Set<String> lineIds = new HashSet<String>();
		// Set by the first project timeline, so a second one throws.
		boolean projectLine = false;
		for (IDevelopmentLineState line : state.getDevelopmentLineStates()) {
			assertId(line.getId(), "timeline"); //$NON-NLS-1$
			if (!lineIds.add(line.getId())) {
				throw new ProcessDataValidationException(NLS.bind("The timeline id \"{0}\" is used twice", line.getId())); //$NON-NLS-1$
			}
			if (line.isProjectDevelopmentLine()) {
				if (projectLine) {
					throw new ProcessDataValidationException("Only one timeline can be the project timeline"); //$NON-NLS-1$
				}
				projectLine = true;
			}
			// Each timeline gets a fresh id set, so iteration ids need only be unique within one
			// timeline. The set is shared down that timeline's whole iteration tree, so a child
			// cannot reuse its parent's id or one used in a sibling subtree.
			checkIterations(line.getIterations(), new HashSet<String>(), typeIds);
		}
		return state;
	}

	private static void checkIterations(IIterationState[] iterations, Set<String> ids, Set<String> typeIds) throws ProcessDataValidationException {
		for (IIterationState iteration : iterations) {
			assertId(iteration.getId(), "iteration"); //$NON-NLS-1$
			if (!ids.add(iteration.getId())) {
				throw new ProcessDataValidationException(NLS.bind("The iteration id \"{0}\" is used twice in a timeline", iteration.getId())); //$NON-NLS-1$
			}
			String type = iteration.getIterationTypeId();
			if (type != null && !typeIds.contains(type)) {
				throw new ProcessDataValidationException(NLS.bind("The iteration \"{0}\" has the undefined type \"{1}\"", iteration.getId(), type)); //$NON-NLS-1$
			}
			checkIterations(iteration.getChildIterations(), ids, typeIds);
		}
	}

	/**
	 * A blank id counts as missing: "  " fails the same way null does.
	 */
	private static void assertId(String id, String kind) throws ProcessDataValidationException {
		if (id == null || id.trim().length() == 0) {
			throw new ProcessDataValidationException(NLS.bind("A {0} has no id", kind)); //$NON-NLS-1$
		}
	}

	/**
	 * A role counts as defined when either the given roles or the model's own role definitions
	 * list its id. roles must not be null.
	 */
	private static void assertRolesDefined(AbstractModel model, IRole[] roles) throws ProcessDataValidationException {
		Set<String> defined = new HashSet<String>();
		for (IRole role : roles) {
			defined.add(role.getId());
		}
		for (IRole role : model.getRoleDefinitions()) {
			defined.add(role.getId());
		}
		checkRoles(model.getRootElement(), defined);
	}

	/**
	 * Depth-first over the whole element tree. Only permission and behavior role elements are
	 * checked, by their getId value; all other elements are only descended into.
	 */
	private static void checkRoles(AbstractElement element, Set<String> defined) throws ProcessDataValidationException {
		if (element == null) {
			return;
		}
		if ((element instanceof PermissionsRoleElement || element instanceof BehaviorRoleElement) && !defined.contains(element.getId())) {
			throw new ProcessDataValidationException(NLS.bind("The role \"{0}\" is configured but not defined", element.getId())); //$NON-NLS-1$
		}
		for (AbstractElement child : (List<? extends AbstractElement>) element.getChildElements()) {
			checkRoles(child, defined);
		}
	}
}
