/*
 * Declares the process component's REST calls as methods paired with parameter classes. The nested
 * Parms classes implement IParameterWrapper and hold request parameters as public fields, and
 * every method takes exactly one such object. Methods answer with a DTO, an array of DTOs, a paged
 * ResultSetDTO, a string or nothing. Many lookups keyed by a single item share ParmsUUID rather
 * than having a class of their own.
 */
package com.ibm.team.process.internal.common.service;

import com.ibm.team.process.internal.common.rest.DevelopmentLineDTO;
import com.ibm.team.process.internal.common.rest.IterationDTO;
import com.ibm.team.process.internal.common.rest.IterationTypeDTO;
import com.ibm.team.process.internal.common.rest.PermissionConfigurationDTO;
import com.ibm.team.process.internal.common.rest.PermissionDTO;
import com.ibm.team.process.internal.common.rest.ProcessAreaDTO;
import com.ibm.team.process.internal.common.rest.ProcessDefinitionDTO;
import com.ibm.team.process.internal.common.rest.ProcessProviderDTO;
import com.ibm.team.process.internal.common.rest.ProjectAreaDTO;
import com.ibm.team.process.internal.common.rest.ResultSetDTO;
import com.ibm.team.process.internal.common.rest.TeamAreaDTO;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.IParameterWrapper;

/**
 * The REST service of the process component: each method answers GET or POST on its name (less the
 * get/post prefix); its parameter object's public fields carry the request parameters.
 */
public interface IProcessRestService {

	/**
	 * Parameters for sending team invitations: the invitees as a single string, the project area
	 * and team area by UUID, and the mail's subject, message and cc.
	 */
	public static final class ParmsGenerateTeamInvitations implements IParameterWrapper {
		public String jsonInvitees;
		public String projectAreaUuid;
		public String teamAreaUuid;
		public String subject;
		public String message;
		public String cc;
	}

	public static final class ParmsGetAllProcessDefinitions implements IParameterWrapper {
		public String owningApplicationKey;
	}

	public static final class ParmsGetAllProcessProviders implements IParameterWrapper {
		public String owningApplicationKey;
	}

	/**
	 * hideArchivedProjects and onlyArchivedProjects are independent booleans that default to
	 * false, passed alongside the owning application key and a user id.
	 */
	public static final class ParmsGetAllProjectAreas implements IParameterWrapper {
		public String owningApplicationKey;
		public boolean hideArchivedProjects;
		public boolean onlyArchivedProjects;
		public String userId;
	}

	/**
	 * The paging fields are boxed Integers, so unlike the int fields elsewhere they can hold null
	 * when unset; the three hide flags are booleans defaulting to false.
	 */
	public static final class ParmsGetContributors implements IParameterWrapper {
		public String searchTerm;
		public String searchField;
		public Integer pageNum;
		public Integer pageSize;
		public boolean hideArchivedUsers;
		public boolean hideAdminGuest;
		public boolean hideUnassigned;
		public String filterOutUsers;
	}

	public static final class ParmsGetDevelopmentLines implements IParameterWrapper {
		public String uuid;
	}

	/**
	 * Carries the two inputs getEmailSubjectAndBody needs, a process area id and a repository URL,
	 * which it answers with one string.
	 */
	public static final class ParmsGetEmailSubjectAndBody implements IParameterWrapper {
		public String processAreaId;
		public String repositoryUrl;
	}

	public static final class ParmsGetExtensions implements IParameterWrapper {
		public int processAreaContext;
		public String processAreaItemId;
		public String owningApplicationKey;
	}

	/**
	 * The int processAreaContext is 0 unless set; it accompanies the item id of the process area
	 * whose iteration types getIterationTypes answers.
	 */
	public static final class ParmsGetIterationTypes implements IParameterWrapper {
		public int processAreaContext;
		public String processAreaItemId;
	}

	/**
	 * Used by getMembersWithReadAccess, which answers a paged ResultSetDTO; pageSize and pageNum
	 * are boxed, so either may be null.
	 */
	public static final class ParmsGetMembersWithReadAccess implements IParameterWrapper {
		public String projectAreaItemId;
		public String searchTerm;
		public Integer pageSize;
		public Integer pageNum;
	}

	/**
	 * Holds two distinct int fields, processAreaContext and context, both 0 unless set, besides
	 * the process area item id, the owning application key, a context id and a role id.
	 */
	public static final class ParmsGetPermissions implements IParameterWrapper {
		public int processAreaContext;
		public String processAreaItemId;
		public String owningApplicationKey;
		public int context;
		public String contextId;
		public String roleId;
	}

	/**
	 * Both a user id and an item id are passed, and getProcessAreasForUser answers an array of
	 * process area DTOs.
	 */
	public static final class ParmsGetProcessAreasForUser implements IParameterWrapper {
		public String userId;
		public String itemId;
	}

	public static final class ParmsGetProcessDefinitionById implements IParameterWrapper {
		public String definitionId;
	}

	/**
	 * The paged way to list process definitions: getProcessDefinitions answers a ResultSetDTO,
	 * whereas getAllProcessDefinitions, given only the owning application key, answers a plain
	 * array.
	 */
	public static final class ParmsGetProcessDefinitions implements IParameterWrapper {
		public String owningApplicationKey;
		public Integer pageSize;
		public Integer pageNum;
	}

	/**
	 * Used by getPermissionExtensions; its int context is 0 unless set.
	 */
	public static final class ParmsPermissionContext implements IParameterWrapper {
		public int context;
		public String processAreaItemId;
		public String owningApplicationKey;
	}

	/**
	 * Only the owning application key is carried, so the deploy call is given no list of process
	 * ids.
	 */
	public static final class ParmsPostPredefinedProcessDefinitions implements IParameterWrapper {
		public String owningApplicationKey;
	}

	/**
	 * Carries the item id and state id of the definition along with its name, id and summary;
	 * postProcessDefinition answers the resulting definition as a DTO.
	 */
	public static final class ParmsPostProcessDefinition implements IParameterWrapper {
		public String itemId;
		public String stateId;
		public String name;
		public String id;
		public String summary;
	}

	/**
	 * The largest parameter set: plain project area fields, three independent visibility booleans,
	 * a process provider flag, and many json-named strings and string arrays covering members,
	 * admins, timelines, iterations, links, roles, permissions and configuration data instances.
	 */
	public static final class ParmsPostProjectArea implements IParameterWrapper {
		public String itemId;
		public String stateId;
		public String name;
		public String summary;
		public String description;
		public boolean publicVisible;
		public boolean memberVisible;
		public boolean specificUserVisible;
		public boolean isProcessProvider;
		public String owningApplicationKey;
		public String jsonMembers;
		public String jsonAdmins;
		/**
		 * Read access is given and removed through two separate arrays, one for each direction, so
		 * both can be sent in the same request.
		 */
		public String[] membersToGiveReadAccess;
		public String[] membersToRemoveReadAccess;
		public String[] jsonTimelines;
		public String[] jsonIterations;
		public String processUuid;
		public String internalProcessProviderUUID;
		public String processLocale;
		public String contentPath;
		public String jsonLinks;
		public String jsonRoles;
		/**
		 * Permissions are sent as one string array per kind: project configuration, team
		 * configuration, development line, iteration type and iteration.
		 */
		public String[] jsonProjectConfigurationPermissions;
		public String[] jsonTeamConfigurationPermissions;
		public String[] jsonDevelopmentLinePermissions;
		public String[] jsonIterationTypePermissions;
		public String[] jsonIterationPermissions;
		public String[] jsonConfigurationDataTypeInstances;
	}

	/**
	 * Mirrors the project area parameters for a team area: it adds a parent process area and a
	 * development line UUID, and sends permissions only for team configuration, iteration types
	 * and iterations.
	 */
	public static final class ParmsPostTeamArea implements IParameterWrapper {
		public String jsonRoles;
		public String itemId;
		public String stateId;
		public String name;
		public String summary;
		public String description;
		public String jsonMembers;
		public String jsonAdmins;
		public String contentPath;
		public String jsonParentProcessArea;
		public String developmentLineUuid;
		public String[] jsonTeamConfigurationPermissions;
		public String[] jsonIterationTypePermissions;
		public String[] jsonIterationPermissions;
	}

	/**
	 * Carries one uuid for the area lookups, both hierarchy calls, development lines, both
	 * iteration calls, archiving a project area and deleting a process definition.
	 */
	public static final class ParmsUUID implements IParameterWrapper {
		public String uuid;
	}

	ResultSetDTO getMembersWithReadAccess(ParmsGetMembersWithReadAccess parms) throws TeamRepositoryException;
	PermissionConfigurationDTO[] getPermissions(ParmsGetPermissions parms) throws TeamRepositoryException;
	ProcessAreaDTO[] getProcessAreasForUser(ParmsGetProcessAreasForUser parms) throws TeamRepositoryException;
	/**
	 * This call and getProjectHierarchy both take one uuid and answer a single ProcessAreaDTO, not
	 * an array.
	 */
	ProcessAreaDTO getHierarchyForTeamArea(ParmsUUID parms) throws TeamRepositoryException;
	ProjectAreaDTO[] getAllProjectAreas(ParmsGetAllProjectAreas parms) throws TeamRepositoryException;
	ProcessDefinitionDTO getProcessDefinitionById(ParmsGetProcessDefinitionById parms) throws TeamRepositoryException;
	ProjectAreaDTO getProjectAreaByUUID(ParmsUUID parms) throws TeamRepositoryException;
	TeamAreaDTO getTeamAreaByUUID(ParmsUUID parms) throws TeamRepositoryException;
	ProcessAreaDTO getProjectHierarchy(ParmsUUID parms) throws TeamRepositoryException;
	/**
	 * Answers a paged ResultSetDTO shaped by the search term, the search field and the page
	 * fields.
	 */
	ResultSetDTO getContributors(ParmsGetContributors parms) throws TeamRepositoryException;
	ProcessDefinitionDTO[] getAllProcessDefinitions(ParmsGetAllProcessDefinitions parms) throws TeamRepositoryException;
	ResultSetDTO getProcessDefinitions(ParmsGetProcessDefinitions parms) throws TeamRepositoryException;
	DevelopmentLineDTO[] getProjectDevelopmentLines(ParmsUUID parms) throws TeamRepositoryException;
	IterationTypeDTO[] getIterationTypes(ParmsGetIterationTypes parms) throws TeamRepositoryException;
	IterationDTO[] getTeamAreaIterations(ParmsUUID parms) throws TeamRepositoryException;
	IterationDTO[] getIterations(ParmsUUID parms) throws TeamRepositoryException;
	ProcessDefinitionDTO postProcessDefinition(ParmsPostProcessDefinition parms) throws TeamRepositoryException;
	/**
	 * Answers a String rather than a DTO, as postTeamArea also does.
	 */
	String postProjectArea(ParmsPostProjectArea parms) throws TeamRepositoryException;
	PermissionDTO[] getPermissionExtensions(ParmsPermissionContext parms) throws TeamRepositoryException;
	String postTeamArea(ParmsPostTeamArea parms) throws TeamRepositoryException;
	/**
	 * Answers nothing, so a failure surfaces only as TeamRepositoryException.
	 */
	void postDeployPredefinedProcessDefinitions(ParmsPostPredefinedProcessDefinitions parms) throws TeamRepositoryException;
	void postArchiveProjectArea(ParmsUUID parms) throws TeamRepositoryException;
	void postGenerateTeamInvitations(ParmsGenerateTeamInvitations parms) throws TeamRepositoryException;
	/**
	 * Although it deletes, this call still answers a ProcessDefinitionDTO.
	 */
	ProcessDefinitionDTO postDeleteProcessDefinition(ParmsUUID parms) throws TeamRepositoryException;
	ProcessProviderDTO[] getAllProcessProviders(ParmsGetAllProcessProviders parms) throws TeamRepositoryException;
	String getEmailSubjectAndBody(ParmsGetEmailSubjectAndBody parms) throws TeamRepositoryException;
}
