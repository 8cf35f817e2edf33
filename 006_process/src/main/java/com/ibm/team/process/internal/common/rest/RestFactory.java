/*
 * Makes each REST transfer object through its own create method; every call returns a new
 * instance, and the factory keeps no state of its own, so callers can share eINSTANCE.
 */
package com.ibm.team.process.internal.common.rest;

/**
 * Creates the REST transfer objects.
 */
public class RestFactory {

	/**
	 * Shared instance; the class declares no constructor, so the implicit public one still lets
	 * code create others, and since no method reads any field every instance behaves the same.
	 */
	public static final RestFactory eINSTANCE = new RestFactory();

	/**
	 * Each create method only calls the no-argument constructor, with no caching, so two calls
	 * never return the same object.
	 */
	public AccessGroupDTO createAccessGroupDTO() {
		return new AccessGroupDTO();
	}

	public ContributorDTO createContributorDTO() {
		return new ContributorDTO();
	}

	public DevelopmentLineDTO createDevelopmentLineDTO() {
		return new DevelopmentLineDTO();
	}

	public ExtensionDTO createExtensionDTO() {
		return new ExtensionDTO();
	}

	public InheritedPermissionsDTO createInheritedPermissionsDTO() {
		return new InheritedPermissionsDTO();
	}

	public IterationDTO createIterationDTO() {
		return new IterationDTO();
	}

	public IterationTypeDTO createIterationTypeDTO() {
		return new IterationTypeDTO();
	}

	public OperationBehaviorConfigurationDTO createOperationBehaviorConfigurationDTO() {
		return new OperationBehaviorConfigurationDTO();
	}

	/**
	 * The new page has an empty members list, a null request token and a total size of 0 until
	 * they are set.
	 */
	public PagedMembersDTO createPagedMembersDTO() {
		return new PagedMembersDTO();
	}

	public PermissionConfigurationDTO createPermissionConfigurationDTO() {
		return new PermissionConfigurationDTO();
	}

	public PermissionConfigurationsForRoleDTO createPermissionConfigurationsForRoleDTO() {
		return new PermissionConfigurationsForRoleDTO();
	}

	public PermissionDTO createPermissionDTO() {
		return new PermissionDTO();
	}

	public PermissionsScopeDTO createPermissionsScopeDTO() {
		return new PermissionsScopeDTO();
	}

	public PermissionsScopesForRoleDTO createPermissionsScopesForRoleDTO() {
		return new PermissionsScopesForRoleDTO();
	}

	public ProcessAreaDTO createProcessAreaDTO() {
		return new ProcessAreaDTO();
	}

	public ProcessDefinitionDTO createProcessDefinitionDTO() {
		return new ProcessDefinitionDTO();
	}

	public ProcessProviderDTO createProcessProviderDTO() {
		return new ProcessProviderDTO();
	}

	public ProcessProviderContainerDTO createProcessProviderContainerDTO() {
		return new ProcessProviderContainerDTO();
	}

	public ProcessProviderContainerInfoDTO createProcessProviderContainerInfoDTO() {
		return new ProcessProviderContainerInfoDTO();
	}

	public ProcessRoleDTO createProcessRoleDTO() {
		return new ProcessRoleDTO();
	}

	/**
	 * The new project area already owns empty admins, members and project links lists, but its
	 * process, process provider and timeline objects stay null until set.
	 */
	public ProjectAreaDTO createProjectAreaDTO() {
		return new ProjectAreaDTO();
	}

	public ProjectLinkDTO createProjectLinkDTO() {
		return new ProjectLinkDTO();
	}

	public RemoteEnterpriseProcessStatusDTO createRemoteEnterpriseProcessStatusDTO() {
		return new RemoteEnterpriseProcessStatusDTO();
	}

	public ResultSetDTO createResultSetDTO() {
		return new ResultSetDTO();
	}

	public TeamAreaDTO createTeamAreaDTO() {
		return new TeamAreaDTO();
	}

	public TeamInvitationVariableDTO createTeamInvitationVariableDTO() {
		return new TeamInvitationVariableDTO();
	}
}
