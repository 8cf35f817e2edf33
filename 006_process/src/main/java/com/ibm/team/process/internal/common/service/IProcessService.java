package com.ibm.team.process.internal.common.service;

import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IItemChangeReport;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.process.common.IIterationType;
import com.ibm.team.process.common.IProcessAttachment;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessContainerHandle;
import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProcessItemHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.advice.IItemsResponse;
import com.ibm.team.process.common.advice.IObjectsResponse;
import com.ibm.team.process.common.advice.IOperationConfigurationInfo;
import com.ibm.team.process.common.service.ProcessDataValidationException;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.TeamRepositoryException;

/** The process service: saves, archives and deletes process items, and reads process definitions and extensions. */
public interface IProcessService {

	/**
	 * Saves one process item. It throws ProcessDataValidationException when the item's data does
	 * not validate.
	 */
	IItemsResponse saveProcessItem(IProcessItem item) throws ProcessDataValidationException, TeamRepositoryException;

	/**
	 * Saves several process items in one call.
	 */
	IItemsResponse saveProcessItems(IProcessItem[] items) throws ProcessDataValidationException, TeamRepositoryException;

	/** Saves; with forceOverride an administrator's save goes through advisors that would stop it. */
	IItemsResponse saveProcessItemsWithOverride(IProcessItem[] items, boolean forceOverride) throws ProcessDataValidationException, TeamRepositoryException;

	/**
	 * The save used for the items of an imported process definition.
	 */
	IItemsResponse saveProcessDefinitionImport(IProcessItem[] items) throws ProcessDataValidationException, TeamRepositoryException;

	IObjectsResponse archiveProcessItem(IProcessItem item) throws TeamRepositoryException;

	IObjectsResponse unarchiveProcessItem(IProcessItem item) throws TeamRepositoryException;

	/**
	 * Deletes an item. recursively is passed on and decides how far the delete reaches.
	 */
	IItemChangeReport deleteProcessItem(IProcessItemHandle item, boolean recursively) throws TeamRepositoryException;

	/**
	 * Initializes a new project area with the configuration of an operation source.
	 */
	IItemsResponse initializeProjectArea(IProjectArea area, IOperationConfigurationInfo source) throws TeamRepositoryException;

	/** The process definition with the id among those of an owning application (null: any). */
	IProcessDefinition findProcessDefinition(String processId, String owningApplicationKey, String[] properties) throws TeamRepositoryException;

	/** Deploys the predefined process definitions of an owning application (null ids: all). */
	IProcessDefinition[] deployPredefinedProcessDefinitions(String owningApplicationKey, String[] processIds) throws ProcessDataValidationException, TeamRepositoryException;

	/** The process area a uri names. */
	IProcessArea findProcessArea(String areaURI, String[] properties) throws TeamRepositoryException;

	/** The iteration types a project area takes from its process provider. */
	IIterationType[] getInheritedIterationTypes(IProjectAreaHandle projectArea) throws TeamRepositoryException;

	/**
	 * The attachment at a path in a process container.
	 */
	IProcessAttachment getProcessAttachment(IProcessContainerHandle container, String path) throws TeamRepositoryException;

	IProcessExtensionData getProcessExtensions() throws TeamRepositoryException;

	/** The extensions for the applications an owning application key names. */
	IProcessExtensionData getProcessExtensions(String owningApplicationKey) throws TeamRepositoryException;

	/** The extensions for an owning application key, as they apply to one project area. */
	IProcessExtensionData getProcessExtensions(String owningApplicationKey, String projectAreaItemId) throws TeamRepositoryException;

	/** The team areas of a project area (null: of all) the user is a member of. */
	ITeamArea[] findTeamAreas(IContributor user, IProjectAreaHandle projectArea, String[] properties) throws TeamRepositoryException;

	/** The current iterations of a development line, the outermost first. */
	IIteration[] getCurrentIterations(IDevelopmentLineHandle line) throws TeamRepositoryException;

	/** Sends the team invitation to the recipients, advised as the process area configures it. */
	IObjectsResponse generateTeamInvitation(String subject, String text, String cc, IContributorHandle[] recipients, IProcessAreaHandle area) throws TeamRepositoryException;

	/** The subject and body of an invitation mail for a process area, as one text. */
	String generateEmailSubjectAndBody(String processAreaId, String repositoryUrl) throws TeamRepositoryException;

	/** Members of a process area, sorted by user name, at most max of them. */
	IContributor[] fetchMembersSortedByUserName(IProcessArea area, int max) throws TeamRepositoryException;

	/** The access context uri of a project area (by item id). */
	String getAccUriForProject(String projectAreaItemId);

	/** The project areas that share their process. */
	IProjectArea[] getAllProcessProviders() throws TeamRepositoryException;

	/**
	 * Whether access groups are enabled on this server.
	 */
	boolean isAccessGroupEnabled() throws TeamRepositoryException;

	/**
	 * Whether configuration management is enabled for the project area.
	 */
	boolean isConfigurationManagementEnabledForProject(IProjectAreaHandle projectArea) throws TeamRepositoryException;

	boolean isWebUIOperationBehaviorConfigurationEnabled() throws TeamRepositoryException;
}
