/*
 * Works out, for one operation and role, where the permissions shown for the process area being
 * edited are inherited from. The constructor builds an ordered list of per-area configurations.
 * Entry 0 is the edited area, taken from the request flags. After it come its ancestor team areas
 * nearest first, then the project area when the edited area is a team area, and last any local or
 * remote process provider. Each entry holds one state per active scope, read through a
 * configuration reader. getInheritedPermissionResult scans these states, picks the winning scope
 * and area, and reports whether a final setting in a parent blocks the edited values.
 */
package com.ibm.team.process.internal.service.web;

import com.ibm.team.process.common.IProcessContainer;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.common.ITeamAreaHierarchy;
import com.ibm.team.process.internal.common.IProcessProviderCacheItem;
import com.ibm.team.process.internal.common.IProcessProviderCacheItemHandle;
import com.ibm.team.process.internal.common.ProjectArea;
import com.ibm.team.process.internal.common.rest.InheritedPermissionsDTO;
import com.ibm.team.process.internal.common.rest.PermissionConfigurationDTO;
import com.ibm.team.process.internal.common.rest.RestFactory;
import com.ibm.team.process.internal.common.service.IProcessExtensionData;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.util.ArrayList;
import java.util.List;

public class InheritedPermissionsCalculator {
	
	/**
	 * Pairs a scope context kind with its id; the array of these is index-aligned with every
	 * PermissionsState array.
	 */
	private class ScopeContext {
		public int fContext;
		public String fContextId;
	}
	
	/**
	 * Per-scope result for one process area: whether permissions are configured there, whether the
	 * first of them is marked final, and the permissions themselves, which stay null when nothing
	 * was read.
	 */
	public static final class PermissionsState {
		private boolean fConfigured=false;
		private boolean fIsFinal=false;
		private PermissionConfigurationDTO[] permissions = null;
		
		public boolean isConfigured() {
			return fConfigured;
		}
		public void setConfigured(boolean configured) {
			fConfigured = configured;
		}
		public boolean isFinal() {
			return fIsFinal;
		}
		public void setFinal(boolean isFinal) {
			fIsFinal = isFinal;
		}

		public PermissionConfigurationDTO[] getPermissions() {
			return permissions;
		}

		public void setPermissions(PermissionConfigurationDTO[] permissions) {
			this.permissions = permissions;
		}
	}
	
	/**
	 * One entry of the ordered area list; fPermissionStates has exactly fNumberOfScopes slots,
	 * indexed like fScopeContexts.
	 */
	private class PermissionsConfiguration {
		public int fProcessAreaKind;
		public String fProcessAreaId;
		public String fProcessAreaName;
		public PermissionsState[] fPermissionStates;
	}

	private IProcessWebUIService.ParmsGetInheritedPermissions fParams;
	private IServiceContext fServiceContext;
	private ScopeContext[] fScopeContexts;
	/**
	 * Order matters: index 0 is the edited area, higher indexes are farther ancestors, and the
	 * calculation walks the list from the end.
	 */
	private List<PermissionsConfiguration> fPermissionConfigurations=new ArrayList<PermissionsConfiguration>();
	private final int fNumberOfScopes;
	
	/*------------------------------------------------------------------------------------------------
	 * Main interface
	 */
	public InheritedPermissionsCalculator(IProcessWebUIService.ParmsGetInheritedPermissions params, IServiceContext context) throws TeamRepositoryException {
		fParams=params;
		fServiceContext=context;
		// The scope count comes from the id array, so activeScopeContexts,
		// activeScopePermissionDefined and activeScopePermissionFinal must be at least this long.
		// The three steps must run in this order, because the later ones read fScopeContexts and
		// fill in the name of entry 0.
		fNumberOfScopes = params.activeScopeContextIds.length;
		createScopeContextArray();
		createConfigurationForProcessAreaBeingEdited();
		createConfigurationForParentProcessAreas();
	}
	
	private void createScopeContextArray() {
		fScopeContexts = new ScopeContext[fNumberOfScopes];
		for (int i=0;i<fNumberOfScopes;++i) {
			fScopeContexts[i]=new ScopeContext();
			fScopeContexts[i].fContext=fParams.activeScopeContexts[i];
			fScopeContexts[i].fContextId=fParams.activeScopeContextIds[i];
		}		
	}
	
	
	/**
	 * The edited area's states come straight from the request flags instead of a reader, so its
	 * own permissions are never loaded; its name is filled in later by the parent walk.
	 */
	private void createConfigurationForProcessAreaBeingEdited() {
		PermissionsConfiguration configuration = new PermissionsConfiguration();
		configuration.fProcessAreaId	= fParams.processAreaItemId;
		configuration.fProcessAreaKind	= fParams.processAreaContext;
		configuration.fPermissionStates	= new PermissionsState[fNumberOfScopes];
		for (int i=0;i<fNumberOfScopes;++i) {
			PermissionsState state = new PermissionsState();
			state.setConfigured(fParams.activeScopePermissionDefined[i]);
			state.setFinal(fParams.activeScopePermissionFinal[i]);
			configuration.fPermissionStates[i]=state;
		}
		fPermissionConfigurations.add(configuration);
	}
	
	private void createConfigurationForParentProcessAreas() throws TeamRepositoryException {
		int currentProcessAreaContext = fParams.processAreaContext;
		ITeamArea currentTeamArea     = null;
		ProjectArea currentProjectArea = null;
		String currentProcessAreaItemId;
		ITeamAreaHierarchy teamHierarchy = null;
		ProjectArea	   enclosingProjectArea;
		
		currentProcessAreaItemId = fParams.processAreaItemId;
		// 2 = team area, 1 = project area
		if (currentProcessAreaContext==2) {
			// For a team area, the enclosing project area and its team hierarchy snapshot are
			// fetched once here; the loop below uses the snapshot to find each parent.
			ITeamAreaHandle teamAreaHandle = (ITeamAreaHandle) ITeamArea.ITEM_TYPE.createItemHandle(UUID.valueOf(currentProcessAreaItemId), null);
			currentTeamArea = (ITeamArea) getRepoItemService().fetchItem(teamAreaHandle, IRepositoryItemService.COMPLETE);
			fPermissionConfigurations.get(0).fProcessAreaName=currentTeamArea.getName();
			IProjectAreaHandle projectAreaHandle = currentTeamArea.getProjectArea();
			enclosingProjectArea = (ProjectArea) getRepoItemService().fetchItem(projectAreaHandle, IRepositoryItemService.COMPLETE);
			teamHierarchy        = enclosingProjectArea.getTeamAreaHierarchySnapshot();
		}
		else {
			// A project area is its own enclosing area, so the loop starts directly in the
			// provider branch without adding the project a second time.
			IProjectAreaHandle projectAreaHandle = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(currentProcessAreaItemId), null);
			currentProjectArea = (ProjectArea) getRepoItemService().fetchItem(projectAreaHandle, IRepositoryItemService.COMPLETE);
			enclosingProjectArea = currentProjectArea;
			fPermissionConfigurations.get(0).fProcessAreaName=currentProjectArea.getName();
		}

		// The following loop is used to walk up the process area hierarchy.
		boolean allAncestorsProcessed = false;
		while (!allAncestorsProcessed) {
			
			// While in team context, each pass adds one parent team area. When the hierarchy
			// reports no parent, the walk switches to context 1 and adds the enclosing project
			// area, so the next pass handles providers. Example: editing team C under B under
			// project P gives entries C, B, P, then P's provider if it has one.
			if (currentProcessAreaContext == 2) {

				ITeamAreaHandle parentTeamHandle = teamHierarchy.getParent(currentTeamArea);
				if (parentTeamHandle != null) {
					currentTeamArea = (ITeamArea) getRepoItemService().fetchItem(parentTeamHandle, IRepositoryItemService.COMPLETE);
					createConfigurationFromTeamArea(currentTeamArea);
				} else {
					currentTeamArea = null;
					currentProcessAreaContext = 1;
					currentProjectArea = enclosingProjectArea;

					createConfigurationFromProjectArea(currentProjectArea, false);
				}
			}

			else {
				// Only one provider level is followed. A local provider project area is preferred;
				// otherwise a remote provider given by URL is read from its cache item; with
				// neither, nothing is added. The loop ends after this branch in every case.
				IProjectAreaHandle providerHandle = currentProjectArea.getProcessProvider();
				if (providerHandle!=null) {
					IProjectArea providerProjectArea = (IProjectArea) getRepoItemService().fetchItem(providerHandle, IRepositoryItemService.COMPLETE);
					createConfigurationFromProjectArea(providerProjectArea, true);
				} else {
					String providerURL = currentProjectArea.getRemoteProcessProviderUrl();
					if (providerURL != null) {
						IProcessProviderCacheItemHandle remoteProviderHandle = currentProjectArea.getRemoteProcessProvider();
						IProcessProviderCacheItem remoteProvider = (IProcessProviderCacheItem) getRepoItemService().fetchItem(remoteProviderHandle, IRepositoryItemService.COMPLETE);
						createConfigurationFromCacheItem(providerURL, remoteProvider);
					}
				}
				allAncestorsProcessed=true;
			}
		}
	}

	private void createConfigurationFromProjectArea(IProjectArea projectArea, boolean isProcessProvider) throws TeamRepositoryException {
		String projectAreaItemId = projectArea.getItemId().getUuidValue();
		IProcessExtensionData processExtensions = getProcessService().getProcessExtensions(fParams.owningApplicationKey, projectAreaItemId);
		ProjectAreaConfigurationReader configurationReader = new ProjectAreaConfigurationReader(processExtensions, fServiceContext);
		createConfiguration(projectArea, projectAreaItemId, null, configurationReader, isProcessProvider);
	}

	private void createConfigurationFromTeamArea(ITeamArea teamArea) throws TeamRepositoryException {
		String teamAreaItemId = teamArea.getItemId().getUuidValue();
		IProcessExtensionData processExtensions = getProcessService().getProcessExtensions(fParams.owningApplicationKey, teamAreaItemId);
		TeamAreaConfigurationReader configurationReader = new TeamAreaConfigurationReader(processExtensions, fServiceContext, teamAreaItemId);
		createConfiguration(teamArea, teamAreaItemId, null, configurationReader, false);
	}
	

	private void createConfigurationFromCacheItem(String providerURL, IProcessProviderCacheItem cacheItem) throws TeamRepositoryException {
		String cacheItemId = cacheItem.getItemId().getUuidValue();
		IProcessExtensionData processExtensions = getProcessService().getProcessExtensions(fParams.owningApplicationKey, cacheItemId);
		ProjectAreaConfigurationReader configurationReader = new ProjectAreaConfigurationReader(processExtensions, fServiceContext);
		// The cache item is recorded with no item id and with the provider URL instead, so the
		// reader's request addresses the remote provider by URL.
		createConfiguration(cacheItem, null, providerURL, configurationReader, true);
	}
	
	private void createConfiguration(IProcessContainer processArea, String processAreaItemId, String processProviderUrl, AbstractConfigurationReader configurationReader, boolean isProcessProvider) throws TeamRepositoryException {
		PermissionsConfiguration configuration = new PermissionsConfiguration();
		configuration.fProcessAreaId = processAreaItemId;
		// Any container that is not a team area, including a provider cache item, is recorded as
		// kind 1.
		if (processArea instanceof ITeamArea)
			configuration.fProcessAreaKind=2;
		else
			configuration.fProcessAreaKind=1;
		configuration.fProcessAreaName=processArea.getName();
		configuration.fPermissionStates = new PermissionsState[fNumberOfScopes];

		for (int i=0;i<fNumberOfScopes;++i) {
			
			IProcessWebUIService.ParmsGetConfiguration parmsGetConfiguration = new IProcessWebUIService.ParmsGetConfiguration();
			int context = fScopeContexts[i].fContext;
			parmsGetConfiguration.context	    =context;
			parmsGetConfiguration.contextId	    =fScopeContexts[i].fContextId;
			parmsGetConfiguration.owningApplicationKey = fParams.owningApplicationKey;
			// The request always asks with process area context 1, whatever kind of area this is.
			parmsGetConfiguration.processAreaContext   = 1;
			parmsGetConfiguration.processAreaItemId	   = processAreaItemId;
			parmsGetConfiguration.processProviderUrl   = processProviderUrl;
			parmsGetConfiguration.roleId			   = fParams.roleId;
			
			PermissionsState state = new PermissionsState();
			// Tweak the display in case we are looking at the process provider or the team area. 
			// This is done in order to display the permissions as they would appear in the editor.
			boolean skipThisContext =
					(isProcessProvider && (context==3 || context==5))
					||
					(configurationReader instanceof TeamAreaConfigurationReader && (context==3));
			
			// Skipped contexts keep a fresh state that is not configured, not final and has null
			// permissions, so the calculation passes over them.
			if (!skipThisContext) {
				// Not a team area & process provider for all project scope contexts. Process for all other cases
				PermissionConfigurationDTO[] permissions = configurationReader.getPermissionsForOperation(parmsGetConfiguration, fParams.operationId);
				// Finality is taken from the first returned permission only; an empty result
				// leaves the state unconfigured.
				if (permissions.length>0) {
					state.setPermissions(permissions);
					state.setConfigured(true);
					if (permissions[0].isFinalOp())
						state.setFinal(true);
				}
			}
			configuration.fPermissionStates[i]=state;
		}
		
		fPermissionConfigurations.add(configuration);
	}
	
	/*------------------------------------------------------------------------------------------------
	 * Calculations
	 */
	public InheritedPermissionsDTO getInheritedPermissionResult() throws TeamRepositoryException {
		
		boolean finalInParent = false;
		
		// Set initial winning scope & process area to be the last in the arrays
		int winningScope = fNumberOfScopes-1;
		int winningProcessAreaIndex = fPermissionConfigurations.size()-1;
		
		// Scopes run from the last index down to 0, and within each scope the areas run from the
		// farthest ancestor down to the edited area. Every configured state overwrites the winner,
		// so the last one visited (innermost scope, nearest area) wins unless a final state stops
		// the scan first. At least one active scope is expected, since winningScope is used as an
		// array index below.
		for (int scope=fNumberOfScopes-1;scope>=0 && !finalInParent;scope--) {
			boolean isInnermostScope = scope==0;
			
			boolean finalIterationType = false;
			
			for (int processAreaIndex=fPermissionConfigurations.size()-1;processAreaIndex>=0 && !finalInParent && !finalIterationType;processAreaIndex--) {
				
				boolean isLastProcessArea = processAreaIndex==0;
				

				PermissionsConfiguration configuration = fPermissionConfigurations.get(processAreaIndex);
				if (configuration.fPermissionStates[scope].isConfigured()) {
					winningScope = scope;
					winningProcessAreaIndex = processAreaIndex;
				} 
				
				// A final state in the edited area's innermost scope is ignored, since that is the
				// value being edited. A final state in a scope of context 4 only ends the area
				// scan for that scope, and sets finalInParent when that scope is the innermost. In
				// any other scope it sets finalInParent and ends both loops. Example: with two
				// scopes and the areas edited, parent and project, scope 0 starts at the project;
				// if that state is configured and final, it wins and finalInParent is true.
				if (configuration.fPermissionStates[scope].isFinal() && !(isLastProcessArea && isInnermostScope)) {
					// 4 = type scope context
					if (fScopeContexts[scope].fContext==4) {
						finalIterationType=true;
						if (isInnermostScope) {
							finalInParent = true;
						} 						
					} 
					else 
						finalInParent=true;
				} 
			} 
		} 

		InheritedPermissionsDTO inheritedPermissions = RestFactory.eINSTANCE.createInheritedPermissionsDTO();
		
		PermissionsConfiguration winningProcessAreaConfiguration = fPermissionConfigurations.get(winningProcessAreaIndex);
		
		ScopeContext winningScopeContext = fScopeContexts[winningScope];
		
		inheritedPermissions.setContextId(winningScopeContext.fContextId);
		inheritedPermissions.setContext(winningScopeContext.fContext);
		inheritedPermissions.setFinalInParent(finalInParent);
		inheritedPermissions.setProcessAreaContext(winningProcessAreaConfiguration.fProcessAreaKind);
		inheritedPermissions.setProcessAreaId(winningProcessAreaConfiguration.fProcessAreaId);
		inheritedPermissions.setProcessAreaName(winningProcessAreaConfiguration.fProcessAreaName);
		
		// First process area in the list is always the current one being edited
		boolean permissionsDefinedInEditor = winningProcessAreaIndex == 0;
		// Permissions are copied only when the winner is an ancestor and no final setting blocks
		// it. When the winner is the edited area or finalInParent is set, the list stays empty and
		// only the location fields are filled.
		if (!finalInParent && !permissionsDefinedInEditor) {
			PermissionConfigurationDTO[] permissions = winningProcessAreaConfiguration.fPermissionStates[winningScope].getPermissions();
			if (permissions!=null) {
				for (PermissionConfigurationDTO permission:permissions)
					inheritedPermissions.getPermissions().add(permission);
			}
		}
		
		return inheritedPermissions;
	}
	
	/**
	 * Both services are looked up from the service context on every call rather than cached.
	 */
	protected IRepositoryItemService getRepoItemService() {
		return (IRepositoryItemService) fServiceContext.getPeerService(IRepositoryItemService.class);
	}
	
	protected IProcessService getProcessService() {
		return (IProcessService) fServiceContext.getPeerService(IProcessService.class);
	}
	
}
