/*
 * Finalizes an application's migration in two places, the application itself and the JTS. Each
 * step first runs every registered finalize handler, logging any handler failure and moving on. It
 * then changes process items: project areas, process definitions and access groups. On the
 * application side, items owned by applicationId are re-keyed to "JTS-Sentinel-Id" and saved,
 * items already carrying that key are kept, and all others are deleted. On the JTS side, only the
 * items owned by applicationId are found and deleted. Both methods return at once on null
 * arguments and get their services from AbstractService.getService.
 */
package com.ibm.team.process.internal.service.migration;

import com.ibm.team.process.common.IAccessGroup;
import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.common.IProcessDefinitionHandle;
import com.ibm.team.process.common.IProcessItemHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.internal.common.AccessGroup;
import com.ibm.team.process.internal.common.query.BaseAccessGroupQueryModel;
import com.ibm.team.process.internal.common.query.BaseProcessDefinitionQueryModel;
import com.ibm.team.process.internal.common.query.BaseProjectAreaQueryModel;
import com.ibm.team.process.internal.common.service.IProcessMigrationService;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.internal.permission.read.IInternalContextManagerService;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProcessMigrationService
		extends AbstractService
		implements IProcessMigrationService {
	protected static final Log logger = LogFactory.getLog(ProcessMigrationService.class);

	/**
	 * The item changes always run after the handlers, even when a handler or the registry lookup
	 * throws, because those exceptions are only logged.
	 */
	public void finalizeApplicationMigration(String applicationId) throws TeamRepositoryException {
		if (applicationId == null) {
			return;
		}
		logger.debug("Begin finalizing the migration of the application " + applicationId); //$NON-NLS-1$
		try {
			IFinalizeApplicationMigrationHandler[] migrationHanlders = 
				FinalizeApplicationMigrationHandlerRegistry.INSTANCE.getMigrationHandlers();
			if (migrationHanlders != null && migrationHanlders.length > 0) {
				logger.debug("Found " + migrationHanlders.length + " migration handlers "); //$NON-NLS-1$ //$NON-NLS-2$ 
				for (IFinalizeApplicationMigrationHandler handler : migrationHanlders) {
					// Each handler has its own try block, so one failing handler does not stop the
					// ones after it.
					try {
						handler.finalizeApplicationMigration(applicationId);
					} catch (Exception e) {
						// log errors, but continue with the next handler...
						logger.error(e.getMessage(), e);
					}
				}
			}
		} catch (Exception e) {
			// log errors, but continue...
			logger.error(e.getMessage(), e);
		}


		IRepositoryItemService itemService = (IRepositoryItemService) this
				.getService(IRepositoryItemService.class);
		IProcessService processService = (IProcessService) this
				.getService(IProcessService.class);
		BaseProjectAreaQueryModel.ProjectAreaQueryModel projectAreaQuery = BaseProjectAreaQueryModel.ProjectAreaQueryModel.ROOT;
		// No filter is used, so every project area in the repository is loaded as a working copy.
		// That lets the owner key be changed and saved in place.
		List<IProjectArea> projectAreas = MigrationUtils.fetchAllWorkingCopies((IQueryService)this
				.getService(IQueryService.class), (IRepositoryItemService)this
						.getService(IRepositoryItemService.class), projectAreaQuery, null);
		for (IProjectArea projectArea : projectAreas) {
			// Take applicationId "A". Key "A" is re-keyed to the sentinel and saved; the sentinel
			// key is left alone. Any other key, including null, leads to deletion, because both
			// equals calls are false for null.
			if (applicationId.equals(projectArea.getOwningApplicationKey())) {
				logger.debug("updating the application key of the project area: " + projectArea.getName()); //$NON-NLS-1$
				projectArea.setOwningApplicationKey("JTS-Sentinel-Id");
				itemService.saveItem(projectArea);
			} 
			else if (!"JTS-Sentinel-Id".equals(projectArea.getOwningApplicationKey())) {
				logger.debug("deleting the project area " + projectArea.getName() + " that does not belong to this application."); //$NON-NLS-1$
				processService.deleteProcessItem(projectArea, true);
			}
			else {
				logger.debug("Will not delete project area " + projectArea.getName() + " because it is has the sentinel application id as owner" );
			}
			}
		BaseProcessDefinitionQueryModel.ProcessDefinitionQueryModel processDefQuery = BaseProcessDefinitionQueryModel.ProcessDefinitionQueryModel.ROOT;
		List<IProcessDefinition> processDefinitions = MigrationUtils.fetchAllWorkingCopies((IQueryService)this
				.getService(IQueryService.class), (IRepositoryItemService)this
						.getService(IRepositoryItemService.class), processDefQuery, null);
		// The branches are in a different order than for project areas, but the outcome per key is
		// the same: re-key, keep, or delete.
		for (IProcessDefinition processDef : processDefinitions) {
			if (applicationId.equals(processDef.getOwningApplicationKey())) {
				logger.debug("updating the application key of the process template: " + processDef.getName());  //$NON-NLS-1$
				processDef.setOwningApplicationKey("JTS-Sentinel-Id");
				itemService.saveItem(processDef);
			}
			else if ("JTS-Sentinel-Id".equals(processDef.getOwningApplicationKey())) {
				logger.debug("Will not delete process template " + processDef.getName() + " because it is has the sentinel application id as owner" );
			}	
			else {
				logger.debug("deleting the process template " + processDef.getName() + " that does not belong to this application."); //$NON-NLS-1$
				processService.deleteProcessItem(processDef, true);
			}
		}
		BaseAccessGroupQueryModel.AccessGroupQueryModel accessGroupQuery = BaseAccessGroupQueryModel.AccessGroupQueryModel.ROOT;
		List<IAccessGroup> accessGroups = MigrationUtils.fetchAllWorkingCopies((IQueryService)this
				.getService(IQueryService.class), (IRepositoryItemService)this
						.getService(IRepositoryItemService.class), accessGroupQuery, null);
		// Access groups follow the same three-way rule. The setter is reached through the
		// AccessGroup class, so every element must be of that type or the cast throws.
		for (IAccessGroup accessGroup : accessGroups) {
			if (applicationId.equals(accessGroup.getOwningApplicationKey())) {
				logger.debug("updating the application key of the access group: " + accessGroup.getName());  //$NON-NLS-1$
				((AccessGroup) accessGroup).setOwningApplicationKey("JTS-Sentinel-Id");
				itemService.saveItem(accessGroup);
			}
			else if ("JTS-Sentinel-Id".equals(accessGroup.getOwningApplicationKey())) {
				logger.debug("Will not delete process template " + accessGroup.getName() + " because it is has the sentinel application id as owner" );
			}	
			else {
				logger.debug("deleting the access group " + accessGroup.getName() + " that does not belong to this application."); //$NON-NLS-1$
				// Access groups are deleted through the item service, not the process service.
				// Their group context is then removed by the id read from the in-memory copy,
				// which is still available after the item is deleted.
				itemService.deleteItem(accessGroup);
				((IInternalContextManagerService)getService(IInternalContextManagerService.class)).removeContext(accessGroup.getGroupContextId());
			}
		}

		logger.debug("End finalizing the migration of the application " + applicationId); //$NON-NLS-1$
	}

	/**
	 * Runs on the JTS. Every handler gets the normalized admin URI, then all project areas,
	 * process definitions and access groups whose owner key equals applicationId are deleted.
	 * Items carrying the sentinel key or another application's key are not matched and stay
	 * untouched.
	 */
	public void finalizeHybridApplicationMigrationOnJTS(String applicationId, String publicAdminUri)
			throws TeamRepositoryException {
		if (applicationId == null || publicAdminUri == null) {
			return;
		}
		logger.debug("Begin finalizing the migration of application " + applicationId + " on JTS"); //$NON-NLS-1$
		// Only one trailing slash is removed: "a/b/" becomes "a/b", and "a//" becomes "a/".
		if (publicAdminUri.endsWith("/")) {
			publicAdminUri = publicAdminUri.substring(0,
					publicAdminUri.length() - 1);
		}
		try {
			IFinalizeApplicationMigrationHandler[] migrationHanlders = 
				FinalizeApplicationMigrationHandlerRegistry.INSTANCE.getMigrationHandlers();
			if (migrationHanlders != null && migrationHanlders.length > 0) {
				logger.debug("Found " + migrationHanlders.length + " migration handlers "); //$NON-NLS-1$ //$NON-NLS-2$ 
				for (IFinalizeApplicationMigrationHandler handler : migrationHanlders) {
					try {
						handler.finalizeHybridApplicationMigrationOnJTS(applicationId, publicAdminUri);
					} catch (Exception e) {
						// log errors, but continue with the next handler...
						logger.error(e.getMessage(), e);
					}
				}
			}
		} catch (Exception e) {
			// log errors, but continue...
			logger.error(e.getMessage(), e);
		}

		BaseProjectAreaQueryModel.ProjectAreaQueryModel projectAreaQuery = BaseProjectAreaQueryModel.ProjectAreaQueryModel.ROOT;
		// This predicate limits the query to items owned by applicationId, unlike the unfiltered
		// scans in finalizeApplicationMigration.
		IPredicate predicate = projectAreaQuery
				.owningApplicationKey()._eq(applicationId);
		// Both handle lists are fully gathered before any deletion starts, so the deletions cannot
		// change the pages being read.
		List projectAreaHandles = MigrationUtils.fetchAllItemHandles((IQueryService)this
				.getService(IQueryService.class), projectAreaQuery, predicate);
		BaseProcessDefinitionQueryModel.ProcessDefinitionQueryModel processDefQuery = BaseProcessDefinitionQueryModel.ProcessDefinitionQueryModel.ROOT;
		predicate = processDefQuery
				.owningApplicationKey()._eq(applicationId);
		List processDefinitionHandles = MigrationUtils.fetchAllItemHandles((IQueryService)this
				.getService(IQueryService.class), processDefQuery, predicate);
		IProcessService processService = (IProcessService) this
				.getService(IProcessService.class);
		// Handles are enough here because deleteProcessItem takes a handle, so no full fetch is
		// needed.
		for (Object obj : projectAreaHandles) {
			IProcessItemHandle handle = (IProcessItemHandle) obj;
			logger.debug("deleting the project area " + handle.getItemId().getUuidValue() + " that belongs to this application from JTS."); //$NON-NLS-1$
			processService.deleteProcessItem(handle, true);
		}
		for (Object obj : processDefinitionHandles) {
			IProcessDefinitionHandle handle = (IProcessDefinitionHandle) obj;
			logger.debug("deleting the process template " + handle.getItemId().getUuidValue() + " that belongs to this application from JTS."); //$NON-NLS-1$
			processService.deleteProcessItem(handle, true);
		}
		BaseAccessGroupQueryModel.AccessGroupQueryModel accessgroupQuery = BaseAccessGroupQueryModel.AccessGroupQueryModel.ROOT;
		// The predicate variable is reused for a third model; each query gets a predicate built
		// from its own model.
		predicate = accessgroupQuery.owningApplicationKey()._eq(applicationId);
		List accessGroupHandles = MigrationUtils.fetchAllItemHandles((IQueryService)this
				.getService(IQueryService.class), accessgroupQuery, predicate);
		IRepositoryItemService itemService = (IRepositoryItemService)getService(IRepositoryItemService.class);
		for (Object obj : accessGroupHandles) {
			// A complete fetch is needed because the deletion logs the name and then needs
			// getGroupContextId to remove the group's context.
			IAccessGroup accessGroup = (IAccessGroup) itemService.fetchItem(
					(IItemHandle) obj, IRepositoryItemService.COMPLETE);
			logger.debug("deleting the access group " +accessGroup.getName() + " that belongs to this application from JTS.");//$NON-NLS-1$
			itemService.deleteItem(accessGroup);
			((IInternalContextManagerService)getService(IInternalContextManagerService.class)).removeContext(accessGroup.getGroupContextId());
		}

		logger.debug("End finalizing the migration of application " + applicationId + " on JTS"); //$NON-NLS-1$
	}
}
