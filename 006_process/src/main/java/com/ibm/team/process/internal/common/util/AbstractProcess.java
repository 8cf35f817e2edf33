/*
 * Resolves, for one project area and the current user, which permissions, operation behavior,
 * change-event handlers, roles, configuration data and attachments apply. Repository fetches,
 * development lines, current iterations, licensing and advice execution are left to subclasses
 * through abstract methods. Each request builds an ordered list of scopes and the user's roles,
 * then walks that list with decide, findBehavior or findEvent. doAdvise and executeInitializer
 * pass the resulting denied actions, behavior and sources to the operation advice manager. Parsed
 * models are shared through an optional cache keyed by content id, and sources are written onto
 * those shared model elements.
 */
package com.ibm.team.process.internal.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProcessAttachment;
import com.ibm.team.process.common.IProcessAttachmentHandle;
import com.ibm.team.process.common.IProcessConfigurationData;
import com.ibm.team.process.common.IProcessContainer;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.IRole;
import com.ibm.team.process.common.IRole2;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IAdvisorDeclaration;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.IParticipantDeclaration;
import com.ibm.team.process.common.advice.ProjectOperation;
import com.ibm.team.process.common.IProcessConfigurationElement;
import com.ibm.team.process.internal.common.CurrentIterationInfo;
import com.ibm.team.process.internal.common.NLS;
import com.ibm.team.process.internal.common.ProjectArea;
import com.ibm.team.process.internal.common.advice.ConfigurationSource;
import com.ibm.team.process.internal.common.advice.OperationAreaInfo;
import com.ibm.team.process.internal.common.advice.OperationConfigurationInfo;
import com.ibm.team.process.internal.common.advice.PermissionSource;
import com.ibm.team.process.internal.common.advice.runtime.Declaration;
import com.ibm.team.process.internal.common.advice.runtime.ILicenseChecker;
import com.ibm.team.process.internal.common.advice.runtime.OperationAdviceManager;
import com.ibm.team.process.internal.common.enterprise.IProcessProvider;
import com.ibm.team.process.internal.common.model.AbstractElement;
import com.ibm.team.process.internal.common.model.AbstractModel;
import com.ibm.team.process.internal.common.model.customization.IterationTypeConfiguration;
import com.ibm.team.process.internal.common.model.customization.TeamCustomizationModel;
import com.ibm.team.process.internal.common.model.settings.BehaviorElement;
import com.ibm.team.process.internal.common.model.settings.BehaviorRoleElement;
import com.ibm.team.process.internal.common.model.settings.ChangeEventConfiguration;
import com.ibm.team.process.internal.common.model.settings.ConfiguredElement;
import com.ibm.team.process.internal.common.model.settings.IterationConfiguration;
import com.ibm.team.process.internal.common.model.settings.OperationBehaviorConfiguration;
import com.ibm.team.process.internal.common.model.settings.OperationConfiguration;
import com.ibm.team.process.internal.common.model.settings.OperationPermissionsConfiguration;
import com.ibm.team.process.internal.common.model.settings.PermissionsElement;
import com.ibm.team.process.internal.common.model.settings.PermissionsRoleElement;
import com.ibm.team.process.internal.common.model.specification.ConfigurationDataDeltaElement;
import com.ibm.team.process.internal.common.model.specification.ConfigurationDataElement;
import com.ibm.team.process.internal.common.model.specification.DataElement;
import com.ibm.team.process.internal.common.model.specification.DevelopmentLineConfiguration;
import com.ibm.team.process.internal.common.model.specification.ProcessSpecificationModel;
import com.ibm.team.process.internal.common.model.specification.ProjectConfigurationElement;
import com.ibm.team.process.internal.common.model.specification.TeamConfigurationElement;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * The process of a project area: what its specification (its own, else its process provider's) and
 * its team areas' customizations say about roles, permissions, operation behavior, change events
 * and configuration data.
 * <p>
 * A member's roles in a process area are those assigned in the nearest area of the chain (the area,
 * its parent team areas, the project area) that has the member, followed by the default role that
 * everybody has. Team configuration is looked up in scopes, nearest first: the customizations of
 * the team areas of the chain, the current iterations of the development line (innermost first,
 * each followed by its iteration type), the line, and the specification's team configuration.
 * Project operations are configured in the project configuration alone. For permissions, the first
 * scope that configures an operation for any role decides: the operation's actions are permitted as
 * far as that scope grants them to one of the member's roles; an operation no scope configures is
 * open. For behavior, the first scope that configures the operation for one of the member's roles
 * gives it.
 */
public abstract class AbstractProcess {

	/**
	 * Key under which a process container's data map holds the compiled specification; a project
	 * area holding it is its own specification container.
	 */
	public static final String SPECIFICATION_KEY = "com.ibm.team.internal.process.40.compiled.xml"; //$NON-NLS-1$
	/**
	 * Key of a team area's customization content in that team area's process data.
	 */
	public static final String CUSTOMIZATION_KEY = "com.ibm.team.internal.process.settings.xml"; //$NON-NLS-1$

	/** The role every user has in every process area, after the roles assigned to him. */
	public static final IRole2 fgDefaultRole = new IRole2() {
		// This id is the map key that getRoles and getContributorRoles check, and the role id
		// recorded for initialization behavior sources.
		public String getId() {
			return "default"; //$NON-NLS-1$
		}

		public String getDescription() {
			return "Everyone"; //$NON-NLS-1$
		}

		public int getCardinality() {
			return 0;
		}

		public String getRoleName() {
			return "default"; //$NON-NLS-1$
		}

		public String getRoleLabel() {
			return "Everyone"; //$NON-NLS-1$
		}
	};

	/**
	 * The project area this process answers for; assertSameProjectArea rejects areas of any other
	 * project, and getAreaChain always ends with this area.
	 */
	protected final IProjectArea fProjectArea;
	/**
	 * May be null, in which case readModel parses the content anew on every call.
	 */
	private final ProcessModelCache fModelCache;

	protected AbstractProcess(IProjectArea projectArea, ProcessModelCache modelCache) {
		fProjectArea = projectArea;
		fModelCache = modelCache;
	}

	public IProjectArea getProjectArea() {
		return fProjectArea;
	}

	// --- what the host provides

	protected abstract IDevelopmentLine getDevelopmentLine(IProcessArea processArea, IProgressMonitor monitor) throws TeamRepositoryException;

	/**
	 * Runs the advice, and its registries resolve the advisor and participant extensions named by
	 * configuration ids.
	 */
	protected abstract OperationAdviceManager getOperationAdviceManager();

	/**
	 * Used to load team area parents, process providers and the area named by a handle.
	 */
	protected abstract IItem fetchCompleteItem(IItemHandle handle, IProgressMonitor monitor) throws TeamRepositoryException;

	protected abstract IItem[] fetchCompleteItems(IItemHandle[] handles, IProgressMonitor monitor) throws TeamRepositoryException;

	/**
	 * Gives the text that readModel passes to a model's initialize.
	 */
	protected abstract String createStringFromContent(IContent content, IProgressMonitor monitor) throws TeamRepositoryException;

	/** The current iterations of a line, outermost first. */
	protected abstract CurrentIterationInfo[] getCurrentIterationInfos(IDevelopmentLine line, IProgressMonitor monitor) throws TeamRepositoryException;

	/** The user on whose behalf the process is asked. */
	protected abstract IContributorHandle getContributor();

	/**
	 * Consulted only when a behavior configures at least one advisor or participant.
	 */
	protected abstract ILicenseChecker getLicenseChecker();

	/**
	 * Reached only after a container is found, so it is never called with a null container.
	 */
	protected abstract IProcessAttachment doGetProcessAttachment(IProcessContainer container, String path, IProgressMonitor monitor) throws TeamRepositoryException;

	// --- advice

	/** Runs a project area initializer with the initialization behavior of the specification. */
	public IOperationReport executeInitializer(ProjectOperation initializer, IProgressMonitor monitor) throws TeamRepositoryException {
		// An initializer for another project area fails with IllegalArgumentException before any
		// scope or role lookup.
		assertSameProjectArea(initializer.getProcessArea());
		String operationId = initializer.getOperationIdentifier();
		// As for any project operation, permissions come from the project configuration alone.
		Permissions permissions = getStaticPermissions(fProjectArea, operationId, initializer.getActions(), monitor);
		// Unlike doAdvise, behavior is read from the initialization section rather than from the
		// role behavior of the project configuration.
		OperationBehaviorConfiguration behavior = getInitializationBehaviorConfiguration(operationId, monitor);
		// Always advises and runs, with no development line and the project-configuration flag
		// set.
		return advise(initializer, OperationAdviceManager.MODE_ADVISE_AND_RUN, permissions, null, behavior, true, monitor);
	}

	/**
	 * Advises (mode 0) or advises and runs (mode 1) an operation in its process area.
	 *
	 * @param line the development line whose configuration applies; null for the operation's own or
	 *            the process area's line
	 */
	protected IOperationReport doAdvise(AdvisableOperation operation, int mode, IDevelopmentLine line, IProgressMonitor monitor) throws TeamRepositoryException {
		IProcessArea area = operation.getProcessArea();
		assertSameProjectArea(area);
		String operationId = operation.getOperationIdentifier();
		// Project operations skip the development line and the secondary areas entirely.
		if (operation instanceof ProjectOperation) {
			Permissions permissions = getStaticPermissions((IProjectArea) area, operationId, operation.getActions(), monitor);
			OperationBehaviorConfiguration behavior = getStaticBehaviorConfiguration((IProjectArea) area, operationId, monitor);
			return advise(operation, mode, permissions, null, behavior, true, monitor);
		}
		// Line precedence: the explicit argument first, then the operation's own line, then the
		// area's line from the host.
		if (line == null) {
			line = operation.getDevelopmentLine() != null ? operation.getDevelopmentLine() : getDevelopmentLine(area, monitor);
		}
		Permissions permissions = getPermissions(area, line, operationId, operation.getActions(), monitor);
		// Each secondary area's denied actions are appended to the primary list with the area name
		// attached, e.g. action "modify" denied in area "Team B" becomes "modify (Team B)".
		for (IProcessArea secondary : operation.getSecondaryProcessAreas()) {
			String[] actions = operation.getSecondaryActions(secondary);
			// Secondary areas with no actions are skipped, so their permissions are never
			// computed.
			if (actions.length > 0) {
				// Uses the secondary area's own development line from the host, not the line
				// chosen for the primary area.
				Permissions other = getPermissions(secondary, getDevelopmentLine(secondary, monitor), operationId, actions, monitor);
				for (String action : other.denied) {
					permissions.denied.add(NLS.bind("{0} ({1})", action, secondary.getName())); //$NON-NLS-1$
				}
			}
		}
		// Behavior comes from the primary area only; secondary areas add denied actions but
		// contribute no advisors, participants or permission sources.
		OperationBehaviorConfiguration behavior = getBehaviorConfiguration(area, line, operationId, monitor);
		return advise(operation, mode, permissions, line, behavior, false, monitor);
	}

	private IOperationReport advise(AdvisableOperation operation, int mode, Permissions permissions, IDevelopmentLine line,
			OperationBehaviorConfiguration behavior, boolean projectConfiguration, IProgressMonitor monitor) throws TeamRepositoryException {
		OperationConfigurationInfo info = new OperationConfigurationInfo();
		info.setOperationId(operation.getOperationIdentifier());
		info.setProjectConfiguration(projectConfiguration);
		// The line's UUID is recorded only when there is a line; project operations pass null
		// here.
		info.setDevelopmentLineItemUuid(line == null ? null : line.getItemId().getUuidValue());
		OperationAreaInfo areaInfo = new OperationAreaInfo();
		areaInfo.setAreaItemUuid(operation.getProcessArea().getItemId().getUuidValue());
		areaInfo.setAreaIsTeamArea(operation.getProcessArea() instanceof ITeamArea);
		// decide set each configuration's source to a PermissionSource, and this cast relies on
		// that.
		List<PermissionSource> sources = new ArrayList<PermissionSource>();
		for (OperationPermissionsConfiguration configuration : permissions.configurations) {
			sources.add((PermissionSource) configuration.getSource());
		}
		areaInfo.setPermissionSources(sources.toArray(new PermissionSource[sources.size()]));
		info.setPrimaryAreaInfo(areaInfo);
		info.setBehaviorSource(behavior == null ? null : behavior.getSource());
		// A missing behavior gives empty advisor and participant arrays, so the license check
		// below is skipped.
		IAdvisorDeclaration[] advisors = behavior == null ? new IAdvisorDeclaration[0] : getAdvisorDeclarations(behavior);
		IParticipantDeclaration[] participants = behavior == null ? new IParticipantDeclaration[0] : getParticipantDeclarations(behavior);
		if (advisors.length > 0 || participants.length > 0) {
			// the behavior a process configures for an operation needs the operation's license
			getLicenseChecker().assertLicense(operation.getOperationIdentifier(), monitor);
		}
		// The manager receives the denied action names, including the suffixed secondary-area
		// entries, alongside the behavior, the declarations and the info.
		return getOperationAdviceManager().advise(operation, mode, permissions.denied, behavior, advisors, participants, info, monitor);
	}

	/**
	 * Uses the area's own line and the current user's roles; empty when no scope configures
	 * behavior for any of those roles.
	 */
	public IAdvisorDeclaration[] getAdvisorDeclarations(IProcessArea processArea, String operationId, IProgressMonitor monitor) throws TeamRepositoryException {
		OperationBehaviorConfiguration behavior = getBehaviorConfiguration(processArea, getDevelopmentLine(processArea, monitor), operationId, monitor);
		return behavior == null ? new IAdvisorDeclaration[0] : getAdvisorDeclarations(behavior);
	}

	/**
	 * The project-operation counterpart, which reads only the project configuration.
	 */
	public IAdvisorDeclaration[] getAdvisorDeclarations(String projectOperationId, IProgressMonitor monitor) throws TeamRepositoryException {
		OperationBehaviorConfiguration behavior = getStaticBehaviorConfiguration(fProjectArea, projectOperationId, monitor);
		return behavior == null ? new IAdvisorDeclaration[0] : getAdvisorDeclarations(behavior);
	}

	/** The preconditions a behavior configures ("preconditions" / "precondition"). */
	public IAdvisorDeclaration[] getAdvisorDeclarations(OperationBehaviorConfiguration behavior) {
		List<IAdvisorDeclaration> result = new ArrayList<IAdvisorDeclaration>();
		for (IProcessConfigurationElement element : behavior.getAdvisors()) {
			// An element without an id still yields a declaration, with a null extension instead
			// of a registry lookup.
			String id = element.getAttribute("id"); //$NON-NLS-1$
			result.add(new Declaration(element, id == null ? null : getOperationAdviceManager().getAdvisorRegistry().getAdvisorExtension(id)));
		}
		return result.toArray(new IAdvisorDeclaration[result.size()]);
	}

	/** The follow-up actions a behavior configures ("followup-actions" / "followup-action"). */
	public IParticipantDeclaration[] getParticipantDeclarations(OperationBehaviorConfiguration behavior) {
		List<IParticipantDeclaration> result = new ArrayList<IParticipantDeclaration>();
		for (IProcessConfigurationElement element : behavior.getParticipants()) {
			String id = element.getAttribute("id"); //$NON-NLS-1$
			// As for advisors, a missing id gives a declaration with a null extension.
			result.add(new Declaration(element, id == null ? null : getOperationAdviceManager().getParticipantRegistry().getParticipantExtension(id)));
		}
		return result.toArray(new IParticipantDeclaration[result.size()]);
	}

	// --- permissions

	public boolean[] getPermittedActions(IProcessArea processArea, String operationId, String[] actions, IProgressMonitor monitor) throws TeamRepositoryException {
		// Flags line up with the actions array by index; when no scope configures the operation,
		// nothing is denied and every flag is true.
		return toFlags(actions, getPermissions(processArea, getDevelopmentLine(processArea, monitor), operationId, actions, monitor));
	}

	/**
	 * The same flags for a project operation, taken from the project configuration alone.
	 */
	public boolean[] getPermittedActions(String projectOperationId, String[] actions, IProgressMonitor monitor) throws TeamRepositoryException {
		return toFlags(actions, getStaticPermissions(fProjectArea, projectOperationId, actions, monitor));
	}

	/**
	 * One flag per action, e.g. actions [a, b] with denied [b] give [true, false]; a repeated
	 * action name gets the same flag each time.
	 */
	private static boolean[] toFlags(String[] actions, Permissions permissions) {
		boolean[] result = new boolean[actions.length];
		for (int i = 0; i < actions.length; i++) {
			result[i] = !permissions.denied.contains(actions[i]);
		}
		return result;
	}

	/**
	 * Answers only the deciding scope's configurations for the user's roles, which are empty when
	 * no scope configures the operation and also when the deciding scope configures it only for
	 * other roles.
	 */
	public OperationPermissionsConfiguration[] getPermissionConfigurations(IProcessArea processArea, IDevelopmentLine line, String operationId, String[] actions,
			IProgressMonitor monitor) throws TeamRepositoryException {
		return getPermissions(processArea, line, operationId, actions, monitor).configurations;
	}

	public OperationPermissionsConfiguration[] getStaticPermissionConfigurations(IProjectArea projectArea, String operationId, String[] actions, IProgressMonitor monitor)
			throws TeamRepositoryException {
		return getStaticPermissions(projectArea, operationId, actions, monitor).configurations;
	}

	/** The configurations of the deciding scope for the user's roles, and the actions they leave denied. */
	private static final class Permissions {
		/**
		 * Starts empty, so an operation no scope configures yields no configurations and no denied
		 * actions.
		 */
		OperationPermissionsConfiguration[] configurations = new OperationPermissionsConfiguration[0];
		/**
		 * decide replaces this list when a scope configures the operation, and doAdvise appends
		 * secondary-area entries afterwards.
		 */
		List<String> denied = new ArrayList<String>();
	}

	private Permissions getPermissions(IProcessArea area, IDevelopmentLine line, String operationId, String[] actions, IProgressMonitor monitor)
			throws TeamRepositoryException {
		// Scopes come nearest first, and roles come in assignment order with the default role
		// last.
		return decide(getTeamScopes(area, line, monitor), getContributorRoles(getContributor(), area, monitor), operationId, actions);
	}

	private Permissions getStaticPermissions(IProjectArea projectArea, String operationId, String[] actions, IProgressMonitor monitor) throws TeamRepositoryException {
		// Only the project area's role assignments count here, because a project area's chain
		// holds just itself.
		return decide(getProjectScopes(projectArea, monitor), getContributorRoles(getContributor(), projectArea, monitor), operationId, actions);
	}

	private Permissions decide(List<Scope> scopes, IRole2[] roles, String operationId, String[] actions) {
		Permissions result = new Permissions();
		// Scopes are tried nearest first, and the first whose permissions name the operation for
		// any role decides the result.
		for (Scope scope : scopes) {
			PermissionsElement permissions = scope.element.getPermissions();
			// A scope that configures the operation only for other roles still ends the search,
			// e.g. a customization granting it to role lead leaves a user with only role dev with
			// no configurations from outer scopes.
			if (permissions == null || !configures(permissions, operationId)) {
				continue;
			}
			List<OperationPermissionsConfiguration> found = new ArrayList<OperationPermissionsConfiguration>();
			// Collects one configuration for each of the user's roles that this scope configures,
			// in role order.
			for (IRole role : roles) {
				PermissionsRoleElement roleElement = permissions.getRoleElement(role.getId());
				OperationPermissionsConfiguration operation = roleElement == null ? null : roleElement.getOperation(operationId);
				if (operation != null) {
					PermissionSource source = new PermissionSource();
					scope.describe(source, role.getId(), operation);
					// The source records the subset of the asked actions that this one
					// configuration permits.
					source.setPermittedActions(OperationAdviceManager.getPermittedActions(Arrays.asList(actions), operation).toArray(new String[0]));
					// This writes onto the model's own element, which the cache shares between
					// calls, so each call replaces the source left by the previous one.
					operation.setSource(source);
					found.add(operation);
				}
			}
			result.configurations = found.toArray(new OperationPermissionsConfiguration[found.size()]);
			// Denied actions are worked out from all collected configurations at once.
			result.denied = OperationAdviceManager.getDeniedActions(actions, result.configurations);
			return result;
		}
		return result;
	}

	/**
	 * True when any role element of the scope names the operation, whichever role it is.
	 */
	private static boolean configures(PermissionsElement permissions, String operationId) {
		for (PermissionsRoleElement role : permissions.getRoleElements()) {
			if (role.getOperation(operationId) != null) {
				return true;
			}
		}
		return false;
	}

	// --- behavior

	public OperationBehaviorConfiguration getBehaviorConfiguration(IProcessArea processArea, IDevelopmentLine line, String operationId, IProgressMonitor monitor)
			throws TeamRepositoryException {
		// Uses the same team scopes and roles as permissions, but findBehavior's first-match rule
		// instead of decide's.
		return findBehavior(getTeamScopes(processArea, line, monitor), getContributorRoles(getContributor(), processArea, monitor), operationId);
	}

	/**
	 * The project-operation counterpart, with a single project scope and the project area's roles.
	 */
	public OperationBehaviorConfiguration getStaticBehaviorConfiguration(IProjectArea projectArea, String operationId, IProgressMonitor monitor) throws TeamRepositoryException {
		return findBehavior(getProjectScopes(projectArea, monitor), getContributorRoles(getContributor(), projectArea, monitor), operationId);
	}

	/** The behavior of a project initialization operation ("initialization" / "operation"). */
	public OperationBehaviorConfiguration getInitializationBehaviorConfiguration(String operationId, IProgressMonitor monitor) throws TeamRepositoryException {
		// Project scopes hold at most one scope, the project configuration, so this loop runs once
		// or not at all.
		for (Scope scope : getProjectScopes(fProjectArea, monitor)) {
			// The cast holds because getProjectScopes builds its only scope from a
			// ProjectConfigurationElement.
			ProjectConfigurationElement project = (ProjectConfigurationElement) scope.element;
			OperationBehaviorConfiguration operation = project.getInitialization() == null ? null : project.getInitialization().getOperation(operationId);
			if (operation != null) {
				ConfigurationSource source = new ConfigurationSource();
				// The lookup ignores roles, so the source is recorded under the default role's id.
				scope.describe(source, fgDefaultRole.getId(), operation);
				operation.setSource(source);
				return operation;
			}
		}
		return null;
	}

	private OperationBehaviorConfiguration findBehavior(List<Scope> scopes, IRole2[] roles, String operationId) {
		// Unlike decide, a scope that configures the operation only for other roles does not stop
		// the search; the first matching scope and role pair wins.
		for (Scope scope : scopes) {
			BehaviorElement behavior = scope.element.getBehavior();
			if (behavior == null) {
				continue;
			}
			// Roles are tried within each scope before moving outward, so a nearer scope's
			// default-role entry beats an outer scope's entry for an assigned role.
			for (IRole role : roles) {
				BehaviorRoleElement roleElement = behavior.getRoleElement(role.getId());
				OperationBehaviorConfiguration operation = roleElement == null ? null : roleElement.getOperation(operationId);
				if (operation != null) {
					ConfigurationSource source = new ConfigurationSource();
					scope.describe(source, role.getId(), operation);
					operation.setSource(source);
					return operation;
				}
			}
		}
		return null;
	}

	// --- change events

	/** The handlers configured for a change event category in the nearest scope that has any. */
	public ChangeEventConfiguration getChangeEventConfiguration(IProcessArea processArea, IDevelopmentLine line, String category) throws TeamRepositoryException {
		// Passes a null monitor to the scope lookup, since this method takes none.
		return findEvent(getTeamScopes(processArea, line, null), category);
	}

	public ChangeEventConfiguration getStaticChangeEventConfiguration(IProjectArea projectArea, String category, IProgressMonitor monitor) throws TeamRepositoryException {
		return findEvent(getProjectScopes(projectArea, monitor), category);
	}

	/**
	 * Ignores roles entirely: the first scope with an element for the category wins, so a team
	 * customization's entry hides those of the line and the specification.
	 */
	private static ChangeEventConfiguration findEvent(List<Scope> scopes, String category) {
		for (Scope scope : scopes) {
			BehaviorElement behavior = scope.element.getBehavior();
			ChangeEventConfiguration event = behavior == null ? null : behavior.getChangeEventElement(category);
			if (event != null) {
				return event;
			}
		}
		return null;
	}

	// --- roles

	/** The roles defined for a process area: the specification's, its team areas' own, and the default role. */
	public IRole[] getRoles(IProcessArea processArea, IProgressMonitor monitor) throws TeamRepositoryException {
		// LinkedHashMap keeps each id at its first position while a later put replaces the role,
		// so a team area's redefinition of a specification role keeps that role's place in the
		// order.
		Map<String, IRole> roles = new LinkedHashMap<String, IRole>();
		ProcessSpecificationModel specification = getSpecificationModel(fProjectArea, monitor);
		if (specification != null) {
			for (IRole role : specification.getRoleDefinitions()) {
				roles.put(role.getId(), role);
			}
		}
		List<IProcessArea> chain = getAreaChain(processArea, monitor);
		// The chain runs nearest first; reversing it applies outer team areas first so that the
		// nearest area's definitions win.
		Collections.reverse(chain);
		for (IProcessArea area : chain) {
			if (area instanceof ITeamArea) {
				TeamCustomizationModel customization = getCustomizationModel((ITeamArea) area, monitor);
				if (customization != null) {
					for (IRole role : customization.getRoleDefinitions()) {
						roles.put(role.getId(), role);
					}
				}
			}
		}
		// The built-in default role is added last only when no definition already uses its id;
		// otherwise the defined role stands in its place.
		if (!roles.containsKey(fgDefaultRole.getId())) {
			roles.put(fgDefaultRole.getId(), fgDefaultRole);
		}
		return roles.values().toArray(new IRole[roles.size()]);
	}

	/** A user's roles in a process area, in assignment order, the default role last. */
	public IRole2[] getContributorRoles(IContributorHandle contributor, IProcessArea processArea, IProgressMonitor monitor) throws TeamRepositoryException {
		List<IRole2> result = new ArrayList<IRole2>();
		// A null contributor gets only the default role.
		if (contributor != null) {
			for (IProcessArea area : getAreaChain(processArea, monitor)) {
				// Only the nearest area that has the member counts, e.g. a member of both a team
				// area and the project area gets just the team area's roles.
				if (area.hasMember(contributor)) {
					Map<String, IRole> defined = new LinkedHashMap<String, IRole>();
					for (IRole role : getRoles(area, monitor)) {
						defined.put(role.getId(), role);
					}
					// Assignment ids are resolved against the roles defined for that area, so an
					// id with no definition is dropped.
					for (String id : area.getRoleAssignmentIds(contributor)) {
						IRole role = defined.get(id);
						// Roles that are not IRole2 and repeated roles are skipped, and the order
						// follows the assignment ids.
						if (role instanceof IRole2 && !result.contains(role)) {
							result.add((IRole2) role);
						}
					}
					break;
				}
			}
		}
		// contains compares with the built-in role's own equals, which is identity, so a defined
		// role that only shares the id "default" does not prevent this append.
		if (!result.contains(fgDefaultRole)) {
			result.add(fgDefaultRole);
		}
		return result.toArray(new IRole2[result.size()]);
	}

	/** The users of a list that hold one of the roles in a process area. */
	public IContributorHandle[] getContributorsWithRole(IContributorHandle[] contributors, IProcessAreaHandle processArea, String[] roleIds,
			IProgressMonitor monitor) throws TeamRepositoryException {
		// The area is fetched once; roleIds holding "default" match every user, because each
		// user's roles end with the default role.
		IProcessArea area = (IProcessArea) fetchCompleteItem(processArea, monitor);
		List<String> wanted = Arrays.asList(roleIds);
		List<IContributorHandle> result = new ArrayList<IContributorHandle>();
		for (IContributorHandle contributor : contributors) {
			for (IRole2 role : getContributorRoles(contributor, area, monitor)) {
				// The break keeps each user at most once per occurrence in the input array, at the
				// first wanted role found.
				if (wanted.contains(role.getId())) {
					result.add(contributor);
					break;
				}
			}
		}
		return result.toArray(new IContributorHandle[result.size()]);
	}

	// --- configuration data

	/**
	 * A configuration-data element of the project's process: the project area's own, else its
	 * provider's with the project's delta applied, else the provider's as it is.
	 */
	public IProcessConfigurationData getProjectConfigurationData(String configDataId, IProgressMonitor monitor) throws TeamRepositoryException {
		// The project's own specification wins outright, with no delta applied and no inherited
		// flag set.
		ConfigurationDataElement own = getConfigurationData(getOwnModel(fProjectArea, monitor), configDataId);
		if (own != null) {
			return own;
		}
		IProcessProvider provider = getProcessProvider(fProjectArea, monitor);
		// The provider may be null, and the delta is still looked up in that case.
		ConfigurationDataElement inherited = provider == null ? null : getProjectConfigurationData(provider, configDataId, monitor);
		ConfigurationDataDeltaElement delta = getProjectConfigurationDataDelta(fProjectArea, configDataId, monitor);
		if (delta != null) {
			// ProcessDelta merges the delta onto the provider's element, which itself may be null
			// when the provider lacks that id.
			inherited = new ProcessDelta(inherited, delta).getMergedConfigurationData();
		}
		// The flag is set only when a provider exists; without one, a result merged from the delta
		// alone comes back unflagged.
		if (inherited != null && provider != null) {
			inherited.setInheritedFromProcessProvider(true);
		}
		return inherited;
	}

	/** A configuration-data element of a provider's own specification. */
	protected ConfigurationDataElement getProjectConfigurationData(IProcessProvider provider, String configDataId, IProgressMonitor monitor) throws TeamRepositoryException {
		// Reads the specification held directly in the provider's data, through the model cache.
		IContent content = provider.getProcessData().get(SPECIFICATION_KEY);
		return content == null ? null : getConfigurationData((ProcessSpecificationModel) readModel(content, true, monitor), configDataId);
	}

	/** The delta a project area's own specification gives to a configuration-data element, if any. */
	protected ConfigurationDataDeltaElement getProjectConfigurationDataDelta(IProjectArea projectArea, String configDataId, IProgressMonitor monitor) throws TeamRepositoryException {
		// Searches only the project area's own specification, where the first delta whose id
		// matches wins.
		ProcessSpecificationModel model = getOwnModel(projectArea, monitor);
		DataElement data = model == null || model.getProjectConfiguration() == null ? null : model.getProjectConfiguration().getData();
		if (data != null) {
			for (ConfigurationDataDeltaElement delta : data.getConfigurationDataDeltas()) {
				if (configDataId.equals(delta.getConfigurationDataId())) {
					return delta;
				}
			}
		}
		return null;
	}

	private static ConfigurationDataElement getConfigurationData(ProcessSpecificationModel model, String configDataId) {
		// Every step allows null: a missing model, project configuration or data element each give
		// null.
		DataElement data = model == null || model.getProjectConfiguration() == null ? null : model.getProjectConfiguration().getData();
		return data == null ? null : data.getConfigurationData(configDataId);
	}

	// --- attachments

	public IProcessAttachment getProcessAttachment(IProcessArea processArea, String path, IProgressMonitor monitor) throws TeamRepositoryException {
		// Attachments come from the container whose specification the project area runs, its own
		// or else its provider's; with neither, the result is null.
		IProcessContainer container = getSpecificationContainer(fProjectArea, monitor);
		return container == null ? null : doGetProcessAttachment(container, path, monitor);
	}

	public IProcessAttachment[] getProcessAttachments(IProcessArea processArea, IProgressMonitor monitor) throws TeamRepositoryException {
		IProcessContainer container = getSpecificationContainer(fProjectArea, monitor);
		// Without a container the answer is an empty array, not null.
		if (container == null) {
			return new IProcessAttachment[0];
		}
		IProcessAttachmentHandle[] handles = container.getAttachments();
		// All attachment items are fetched together in one batch call.
		IItem[] items = fetchCompleteItems(handles, monitor);
		return Arrays.asList(items).toArray(new IProcessAttachment[items.length]);
	}

	// --- the process, its provider, and the scopes

	/** The process provider of a project area: a project area on this server, or the cache of a remote one. */
	protected IProcessProvider getProcessProvider(IProjectArea projectArea, IProgressMonitor monitor) throws TeamRepositoryException {
		// The local provider is preferred over a remote one when both are set.
		ProjectArea area = (ProjectArea) projectArea;
		if (area.getProcessProvider() != null) {
			return (IProcessProvider) fetchCompleteItem(area.getProcessProvider(), monitor);
		}
		if (area.getRemoteProcessProvider() != null) {
			return (IProcessProvider) fetchCompleteItem(area.getRemoteProcessProvider(), monitor);
		}
		return null;
	}

	/** The container whose specification a project area runs: its own when it has one, else its provider. */
	protected IProcessContainer getSpecificationContainer(IProjectArea projectArea, IProgressMonitor monitor) throws TeamRepositoryException {
		// A project area with its own compiled specification is its own container, even when it
		// also has a provider.
		if (projectArea.getProcessData().get(SPECIFICATION_KEY) != null) {
			return projectArea;
		}
		return getProcessProvider(projectArea, monitor);
	}

	protected ProcessSpecificationModel getSpecificationModel(IProjectArea projectArea, IProgressMonitor monitor) throws TeamRepositoryException {
		IProcessContainer container = getSpecificationContainer(projectArea, monitor);
		IContent content = container == null ? null : container.getProcessData().get(SPECIFICATION_KEY);
		// Null when neither the area nor its provider holds a specification.
		return content == null ? null : (ProcessSpecificationModel) readModel(content, true, monitor);
	}

	private ProcessSpecificationModel getOwnModel(IProjectArea projectArea, IProgressMonitor monitor) throws TeamRepositoryException {
		// Looks only at the area's own data and never at a provider.
		IContent content = projectArea.getProcessData().get(SPECIFICATION_KEY);
		return content == null ? null : (ProcessSpecificationModel) readModel(content, true, monitor);
	}

	protected TeamCustomizationModel getCustomizationModel(ITeamArea teamArea, IProgressMonitor monitor) throws TeamRepositoryException {
		IContent content = teamArea.getProcessData().get(CUSTOMIZATION_KEY);
		return content == null ? null : (TeamCustomizationModel) readModel(content, false, monitor);
	}

	/** Reads a model once per content (the model cache keeps it). */
	private AbstractModel readModel(IContent content, boolean specification, IProgressMonitor monitor) throws TeamRepositoryException {
		// The kind prefix keeps a specification and a customization that share a content UUID
		// apart under separate keys.
		String key = (specification ? "specification:" : "customization:") + content.getContentId().getUuidValue(); //$NON-NLS-1$ //$NON-NLS-2$
		AbstractModel model = fModelCache == null ? null : fModelCache.get(key);
		if (model == null) {
			model = specification ? new ProcessSpecificationModel() : new TeamCustomizationModel();
			// initialize returns an exception instead of throwing; it is wrapped and thrown before
			// the put, so a failed parse is never cached.
			Exception exception = model.initialize(createStringFromContent(content, monitor));
			if (exception != null) {
				throw new TeamRepositoryException(exception);
			}
			if (fModelCache != null) {
				fModelCache.put(key, model);
			}
		}
		return model;
	}

	/** A process area, its parent team areas up to the root, and the project area. */
	protected List<IProcessArea> getAreaChain(IProcessArea processArea, IProgressMonitor monitor) throws TeamRepositoryException {
		List<IProcessArea> chain = new ArrayList<IProcessArea>();
		IProcessArea area = processArea;
		// Climbs the project area's team hierarchy snapshot until a team area has no parent; a
		// project area passed in yields a chain of one element.
		while (area instanceof ITeamArea) {
			chain.add(area);
			ITeamAreaHandle parent = fProjectArea.getTeamAreaHierarchySnapshot().getParent((ITeamAreaHandle) area);
			// Each parent is fetched from the repository, one call per level.
			area = parent == null ? null : (IProcessArea) fetchCompleteItem(parent, monitor);
		}
		// The chain always ends with this process's project area, e.g. [team B, its parent team A,
		// project area].
		chain.add(fProjectArea);
		return chain;
	}

	protected void assertSameProjectArea(IProcessArea processArea) {
		IProjectAreaHandle projectArea = processArea.getProjectArea();
		// A process area with a null owning project area also fails.
		if (projectArea == null || !projectArea.sameItemId(fProjectArea)) {
			throw new IllegalArgumentException(NLS.bind("The process area \"{0}\" is not in the project area \"{1}\"", processArea.getName(), fProjectArea.getName())); //$NON-NLS-1$
		}
	}

	/** A place where operations may be configured, with where it was read from. */
	private static final class Scope {
		/**
		 * The model element searched for permissions, behavior or change events in this scope.
		 */
		final ConfiguredElement element;
		/**
		 * Null when the specification comes from a provider rather than from this project area.
		 */
		final IProcessArea area;
		/**
		 * The item holding the content; its item id is recorded even when area is null.
		 */
		final IProcessItem container;
		/**
		 * The container's process data, in which contentKey finds the content whose UUID is
		 * recorded.
		 */
		final Map<String, IContent> data;
		final String contentKey;

		Scope(ConfiguredElement element, IProcessArea area, IProcessItem container, Map<String, IContent> data, String contentKey) {
			this.element = element;
			this.area = area;
			this.container = container;
			this.data = data;
			this.contentKey = contentKey;
		}

		/** Fills a source: the area (none for a remote provider's), role, content, and whether the operation is final. */
		void describe(ConfigurationSource source, String roleId, OperationConfiguration operation) {
			source.setSourceArea(area);
			source.setSourceAreaItemUuid(container.getItemId().getUuidValue());
			// instanceof on a null area is false, so provider scopes are reported as not being
			// team areas.
			source.setAreaIsTeamArea(area instanceof ITeamArea);
			source.setRoleId(roleId);
			source.setContentKey(contentKey);
			// The content UUID is null when the data map has nothing under the key.
			IContent content = data.get(contentKey);
			source.setContentUuid(content == null ? null : content.getContentId().getUuidValue());
			source.setFinal(operation.isFinal());
		}
	}

	private List<Scope> getTeamScopes(IProcessArea processArea, IDevelopmentLine line, IProgressMonitor monitor) throws TeamRepositoryException {
		List<Scope> scopes = new ArrayList<Scope>();
		// Team customizations come first, nearest area first; areas with no customization model or
		// no root are skipped.
		for (IProcessArea area : getAreaChain(processArea, monitor)) {
			if (area instanceof ITeamArea) {
				TeamCustomizationModel customization = getCustomizationModel((ITeamArea) area, monitor);
				if (customization != null && customization.getRoot() != null) {
					scopes.add(new Scope(customization.getRoot(), area, area, area.getProcessData(), CUSTOMIZATION_KEY));
				}
			}
		}
		IProcessContainer container = getSpecificationContainer(fProjectArea, monitor);
		ProcessSpecificationModel specification = getSpecificationModel(fProjectArea, monitor);
		TeamConfigurationElement team = specification == null ? null : specification.getTeamConfiguration();
		// With no team configuration in the specification, only the customization scopes remain,
		// and the line and iterations are never consulted.
		if (team == null) {
			return scopes;
		}
		// An identity test: the container is this project area only when the area holds its own
		// specification.
		IProcessArea sourceArea = container == fProjectArea ? fProjectArea : null;
		// A null line or a line id with no configuration skips all line and iteration scopes.
		DevelopmentLineConfiguration lineConfiguration = line == null ? null : team.getDevelopmentLineConfiguration(line.getId());
		if (lineConfiguration != null) {
			List<Scope> iterations = new ArrayList<Scope>();
			AbstractElement parent = lineConfiguration;
			// Iterations come outermost first, and each is looked for among the children of the
			// previous match, so the walk descends the configured iteration tree.
			for (CurrentIterationInfo info : getCurrentIterationInfos(line, monitor)) {
				IterationConfiguration iteration = null;
				// The loop does not break, so when several children share an id the last one wins.
				for (AbstractElement child : parent.getChildElements()) {
					if (child instanceof IterationConfiguration && info.getIteration().getId().equals(child.getId())) {
						iteration = (IterationConfiguration) child;
					}
				}
				// The walk stops at the first current iteration that has no configuration, and
				// inner iterations below it are not considered.
				if (iteration == null) {
					break;
				}
				// Inserting at index 0 places each deeper iteration ahead of those found before
				// it, giving innermost first.
				iterations.add(0, new Scope(iteration, sourceArea, container, container.getProcessData(), SPECIFICATION_KEY));
				IterationTypeConfiguration type = info.getIterationType() == null ? null : team.getIterationTypeConfiguration(info.getIterationType().getId());
				if (type != null) {
					iterations.add(1, new Scope(type, sourceArea, container, container.getProcessData(), SPECIFICATION_KEY));
				}
				parent = iteration;
			}
			scopes.addAll(iterations);
			// The line scope follows all iteration and iteration type scopes.
			scopes.add(new Scope(lineConfiguration, sourceArea, container, container.getProcessData(), SPECIFICATION_KEY));
		}
		// The specification's team configuration is always the outermost team scope.
		scopes.add(new Scope(team, sourceArea, container, container.getProcessData(), SPECIFICATION_KEY));
		return scopes;
	}

	private List<Scope> getProjectScopes(IProjectArea projectArea, IProgressMonitor monitor) throws TeamRepositoryException {
		IProcessContainer container = getSpecificationContainer(projectArea, monitor);
		ProcessSpecificationModel specification = getSpecificationModel(projectArea, monitor);
		ProjectConfigurationElement project = specification == null ? null : specification.getProjectConfiguration();
		if (project == null) {
			// Empty when there is no specification or it has no project configuration.
			return Collections.emptyList();
		}
		// The only scope; its area is null when the specification comes from the provider.
		return Collections.singletonList(new Scope(project, container == projectArea ? projectArea : null, container, container.getProcessData(), SPECIFICATION_KEY));
	}
}
