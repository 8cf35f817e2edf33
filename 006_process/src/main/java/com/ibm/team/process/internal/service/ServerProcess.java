/*
 * Server-side process runtime bound to one project area, which fills in the repository-dependent
 * hooks of AbstractProcess (item fetching, content reading, development lines, iterations,
 * licenses, attachments) by delegating to the services of its IServerProcessContext. Operation
 * advice runs through the inherited doAdvise; adviseAndExecute wraps it in a repository
 * transaction, and both rewrite the resulting report for 3.x clients. The validation methods
 * recompute the current behavior configuration and throw StaleConfigurationDataException when a
 * client-supplied configuration source no longer matches it. handleChangeEvent dispatches a change
 * event first to follow-up handlers declared in process configuration, then to registry-declared
 * hard-coded handlers. Most public overloads forward to inherited variants with a null progress
 * monitor.
 */
package com.ibm.team.process.internal.service;

import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProcessAttachment;
import com.ibm.team.process.common.IProcessConfigurationData;
import com.ibm.team.process.common.IProcessConfigurationElement;
import com.ibm.team.process.common.IProcessContainer;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.IRole;
import com.ibm.team.process.common.IRole2;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IAdvisorDeclaration;
import com.ibm.team.process.common.advice.IOperationConfigurationInfo;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.ProjectOperation;
import com.ibm.team.process.common.advice.TeamOperationCanceledException;
import com.ibm.team.process.common.service.StaleConfigurationDataException;
import com.ibm.team.process.internal.common.CurrentIterationInfo;
import com.ibm.team.process.internal.common.IProcessProviderCacheItem;
import com.ibm.team.process.internal.common.ProcessProviderCacheItem;
import com.ibm.team.process.internal.common.advice.ConfigurationSource;
import com.ibm.team.process.internal.common.advice.OperationAreaInfo;
import com.ibm.team.process.internal.common.advice.OperationConfigurationInfo;
import com.ibm.team.process.internal.common.advice.OperationReport;
import com.ibm.team.process.internal.common.advice.PermissionSource;
import com.ibm.team.process.internal.common.advice.runtime.IDynamicActionProvider;
import com.ibm.team.process.internal.common.advice.runtime.IDynamicActionProviderInitializer;
import com.ibm.team.process.internal.common.advice.runtime.ILicenseChecker;
import com.ibm.team.process.internal.common.advice.runtime.OperationAdviceManager;
import com.ibm.team.process.internal.common.enterprise.IProcessProvider;
import com.ibm.team.process.internal.common.model.settings.ChangeEventConfiguration;
import com.ibm.team.process.internal.common.model.settings.OperationBehaviorConfiguration;
import com.ibm.team.process.internal.common.model.settings.OperationConfiguration;
import com.ibm.team.process.internal.common.model.specification.ConfigurationDataDeltaElement;
import com.ibm.team.process.internal.common.model.specification.ConfigurationDataElement;
import com.ibm.team.process.internal.common.util.AbstractProcess;
import com.ibm.team.process.internal.service.events.registry.ChangeEventHandlerRegistry;
import com.ibm.team.process.internal.service.events.registry.ChangeEventHandlerRegistryReader;
import com.ibm.team.process.internal.service.events.registry.HardCodedChangeEventHandlerRegistry;
import com.ibm.team.process.internal.service.events.registry.HardCodedChangeEventHandlerRegistryReader;
import com.ibm.team.process.internal.service.util.ProcessMergeLogUtil;
import com.ibm.team.process.service.AbstractDynamicActionProvider;
import com.ibm.team.process.service.IChangeEventHandler;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcessContext;
import com.ibm.team.process.service.ProcessServer;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.util.NLS;

/**
 * Every service lookup goes through fContext; the only per-instance mutable state is the lazily
 * created merge log helper.
 */
public class ServerProcess extends AbstractProcess implements IInternalServerProcess {
    
	/**
	 * Extension point name looked up under the "com.ibm.team.process.service" namespace in
	 * isTeamEvent to find change event categories that can be configured per team.
	 */
	public static final String   EXT_POINT_ID_CONFIGURATION_POINTS= "configurationPoints";
	private static final String TAG_EVENT= "event";
	/**
	 * Attribute read both from extension elements (the category id in isTeamEvent) and from
	 * follow-up handler elements (the handler id).
	 */
	private static final String ATTR_ID= "id";
    /**
     * Path segment placed between the repository URL and a project area UUID in
     * getProcessProviderURL.
     */
    private static final String PROCESS_PROJECT_AREAS_SEGMENT = "/process/project-areas/";
    
    private final IServerProcessContext fContext;
    /**
     * Stays null until startLoggingDeltaConfigMerge first sees a non-null delta; it is then reused
     * for later merges of this instance.
     */
    private ProcessMergeLogUtil fProcessMergeLogUtil;

    public ServerProcess(final IProjectArea projectArea, IServerProcessContext context) {
		// The cast means only a ServerProcessContext can be passed; any other implementation fails
		// with ClassCastException before fContext is assigned.
		super(projectArea, ((ServerProcessContext)context).getModelCache());
		fContext= context;
	}

	protected final IServerProcessContext getContext() {
		return fContext;
	}

	// public methods
	public IOperationReport executeInitializer( final ProjectOperation initializer) throws TeamRepositoryException, TeamOperationCanceledException {
	    // basic sanity
	    assertSameProjectArea(initializer.getProcessArea());
		// assertSameProjectArea runs before the transaction, so an initializer for another project
		// area is rejected without opening one; the inherited initializer then runs inside the
		// transaction and its report is the result.
		return (IOperationReport) fContext.getProcessService().runInTransaction(new ITransactionRunnable() {
			
			public Object run() throws TeamRepositoryException {
		    	// ServerProcess.super reaches the AbstractProcess implementation from inside the
		    	// anonymous runnable; a null monitor is passed because server calls report no
		    	// progress.
		    	return ServerProcess.super.executeInitializer(initializer,  null);
			}
			
		});
	}

	public IOperationReport advise(AdvisableOperation operation) throws TeamRepositoryException {
	    // Unlike adviseAndExecute this passes 0 to doAdvise and runs outside a transaction; the
	    // report is rewritten for 3.x clients before being returned.
	    IOperationReport report = doAdvise( operation, 0, null, null) ;
	    fixReportFor3XClientIfNeeded((OperationReport) report);
	    return report;
	}

	public IOperationReport adviseAndExecute(final AdvisableOperation operation) throws TeamRepositoryException {
		// The advice and its execution share one transaction, so whatever the operation does runs
		// in the same unit of work as the advice.
		return (IOperationReport) fContext.getProcessService().runInTransaction(new ITransactionRunnable() {
			
			public Object run() throws TeamRepositoryException {
				try {
					IOperationReport report = doAdvise(operation, 1, null, null);
					fixReportFor3XClientIfNeeded((OperationReport) report);
					return report;
				} catch (TeamOperationCanceledException e) {
		    		// A canceled operation still carries its report; it is rewritten and stored as
		    		// the exception's data so a 3.x caller receives the same UUID mapping as on
		    		// success, and the exception is rethrown so the transaction runnable fails.
		    		OperationReport report = (OperationReport) e.getReport();
		    		if(report!= null) {
		    		    fixReportFor3XClientIfNeeded(report);
			    		e.setData(report);
		    		}
		    		throw e;
				}
			}
		});
	}
	

	// protected methods
    protected IDevelopmentLine getDevelopmentLine(IProcessArea processArea, IProgressMonitor monitor) throws TeamRepositoryException {
    	// The monitor is ignored; the process service resolves the development line.
    	return  fContext.getProcessService().getDevelopmentLine(processArea);
    }
    
    protected OperationAdviceManager getOperationAdviceManager() {
        // The cast requires the globally registered advice manager to be an
        // OperationAdviceManager.
        return (OperationAdviceManager) ProcessServer.getOperationAdviceManager();
    }
    
    protected IItem fetchCompleteItem(IItemHandle handle, IProgressMonitor monitor) throws TeamRepositoryException {
    	// Fetches with the COMPLETE property set so callers get every attribute; the monitor is
    	// not used.
    	return getContext().getRepositoryItemService().fetchItem(handle, IRepositoryItemService.COMPLETE); 
    }
    
    protected String createStringFromContent(IContent content, IProgressMonitor monitor) throws TeamRepositoryException {
        IContentService service = getContext().getContentService();  
        // The whole content is buffered in memory before decoding, so memory use grows with the
        // content size.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        service.retrieveContent(content, stream);
        try {
            // Decodes with the encoding recorded on the content itself; an encoding the JVM does
            // not support is wrapped in a TeamRepositoryException.
            return new String(stream.toByteArray(), content.getCharacterEncoding());
        } catch (UnsupportedEncodingException e) {
            throw new TeamRepositoryException(e); //This should never happen, but just in case...
        }
    }
    
    protected CurrentIterationInfo[] getCurrentIterationInfos(IDevelopmentLine line, IProgressMonitor monitor) throws TeamRepositoryException {
        // The monitor is not used; the process service computes the current iterations of the
        // line.
        return getContext().getProcessService().getCurrentIterationsInfo(line);
    }

    protected IContributorHandle getContributor() {
        return getContext().getAuthenticatedContributor();
    }

    protected ILicenseChecker getLicenseChecker() {
        // A new checker is created on each call; every check asks the license service to assert
        // the license for the operation id and assign it.
        return new ILicenseChecker() {
			public void assertLicense(String operationId, IProgressMonitor monitor) throws LicenseNotGrantedException,
					TeamRepositoryException {
				fContext.getLicenseService().assertLicenseAndAssign(operationId);
			}
        };
    }

    protected IDynamicActionProviderInitializer getDynamicActionInitializer() {
        return new IDynamicActionProviderInitializer() {
			public void initialize(IDynamicActionProvider provider) {
				// Only providers derived from AbstractDynamicActionProvider receive the project
				// area and services; any other provider is left uninitialized.
				if(provider instanceof AbstractDynamicActionProvider) {
                    IProcessContainer processContainer = getProjectArea();
                    IProcessServerService processService = fContext.getProcessService();
                    IRepositoryItemService repositoryService = fContext.getRepositoryItemService();
                    IContentService contentService = fContext.getContentService();
                    // The query service is not exposed directly by the context and is fetched as a
                    // peer service of the service context.
                    IQueryService queryService = (IQueryService) fContext.getServiceContext().getPeerService(IQueryService.class);
                    ((AbstractDynamicActionProvider) provider).initialize(processContainer, processService, repositoryService, contentService, queryService);
				} 
			}
        };
    }
	
	/**
	 * Like the overloads below, this forwards to the inherited variant with a null progress
	 * monitor.
	 */
	public IProcessConfigurationData getProjectConfigurationData(String configDataId) throws TeamRepositoryException {
		return getProjectConfigurationData( configDataId, null);
	}
	
	public IAdvisorDeclaration[] getAdvisorDeclarations(IProcessArea processArea, String operationId) throws TeamRepositoryException {
		return getAdvisorDeclarations(processArea, operationId, null);
	}
	
	public IAdvisorDeclaration[] getAdvisorDeclarations(String projectOperationId) throws TeamRepositoryException {
		return getAdvisorDeclarations( projectOperationId, null);
	}

	public boolean[] getPermittedActions(IProcessArea processArea, String operationId, String[] actions) throws TeamRepositoryException {
		return getPermittedActions(processArea, operationId, actions, null);
	}
	
	public boolean[] getPermittedActions(String projectOperationId, String[] actions) throws TeamRepositoryException {
		return getPermittedActions( projectOperationId, actions, null);
	}

	public IRole[] getRoles(IProcessArea startingArea) throws TeamRepositoryException {
		return getRoles(startingArea, null);
	}

	public IContributorHandle[] getContributorsWithRole(IContributorHandle[] contributors, IProcessAreaHandle processArea,
			String[] roleIds) throws TeamRepositoryException {
		return getContributorsWithRole(contributors, processArea, roleIds, null);
	}

	public IRole2[] getContributorRoles(IContributorHandle contributor, IProcessArea startingArea) throws TeamRepositoryException {
		return getContributorRoles(contributor, startingArea, null);
	}
	
	public void validateInitializationSource(IOperationConfigurationInfo infoFacade)
			throws TeamRepositoryException {
	    // The cast requires the facade to be an OperationConfigurationInfo, the type produced by
	    // this runtime.
	    OperationConfigurationInfo source = (OperationConfigurationInfo)infoFacade;
		String operationId = source.getOperationId();
		// Initializer behavior is computed project-wide by operation id, so the project area
		// serves as the starting area for the comparison.
		OperationBehaviorConfiguration current = getInitializationBehaviorConfiguration(operationId, null);

		validateConfigurationSources(current, source.getBehaviorSource(), fProjectArea);
	}
	
	
	public void validateSource(IOperationConfigurationInfo infoFacade)
		throws TeamRepositoryException {
	        
	    OperationConfigurationInfo info = (OperationConfigurationInfo)infoFacade;
		OperationAreaInfo primaryAreaInfo = info.getPrimaryAreaInfo();
		
		// Without primary area information there is nothing to compare, so validation passes
		// silently.
		if( primaryAreaInfo == null) {
			return;
		}
		String startingAreaUuid = primaryAreaInfo.getAreaItemUuid();
	    // The starting area is refetched completely from the repository; if it no longer exists
	    // the client's configuration is reported as stale.
	    IProcessArea startingArea = findCurrentProcessArea( startingAreaUuid, IRepositoryItemService.COMPLETE);
	    if( startingArea == null) {
	    	throw new StaleConfigurationDataException( Messages.getClientString("ServerProcess.1"), null);
	    }
		String operationId = info.getOperationId();
		OperationBehaviorConfiguration current = null;
		// Project-level operations use the static project configuration; all others use the
		// configuration of the starting area, optionally narrowed by a development line.
		if( info.isProjectConfiguration()) {
			current = getStaticBehaviorConfiguration( (IProjectArea) startingArea, operationId, null);
		} else {
			IDevelopmentLine line = null;
			String lineUuid = info.getDevelopmentLineItemUuid();
			// A null or empty line UUID means the client used no development line, so null is
			// passed; a non-empty UUID that no longer resolves is stale.
			if( lineUuid != null && lineUuid.length() > 0) { 
				line = findCurrentDevelopmentLine( info.getDevelopmentLineItemUuid(), IRepositoryItemService.COMPLETE);
			    if( line == null) {
			    	throw new StaleConfigurationDataException( Messages.getClientString("ServerProcess.2"), null);
			    }
			}
			current = getBehaviorConfiguration( startingArea, line, operationId, null);
		}
		
	    validateConfigurationSources(current, info.getBehaviorSource(), startingArea);
	}
	
	
	/**
	 * Throws StaleConfigurationDataException unless the current and client sources agree: both
	 * null passes, exactly one null fails, and otherwise key, content UUID, role and source area
	 * are checked, with looser rules for 3.x clients.
	 */
	private void validateConfigurationSources(OperationConfiguration current,
			ConfigurationSource toValidate, IProcessArea startingArea)
			throws TeamRepositoryException {
			    
	    if( current == null && toValidate == null) {
	    	return;
	    } else if( current == null && toValidate != null) {
	    	throw new StaleConfigurationDataException( Messages.getClientString("ServerProcess.6"), startingArea);
	    } else if( toValidate == null && current != null){
	    	throw new StaleConfigurationDataException( Messages.getClientString("ServerProcess.7"), startingArea);
	    }
	    
	    // ok, both are not null
	    ConfigurationSource currentSource = current.getSource();
		// The 3.x flag comes from the process service and switches how the content key and UUID
		// are compared.
		boolean isFrom3x = ((IProcessInternalServerService)fContext.getProcessService()).is3xClient();

	    if( isFrom3x) {
    		boolean isTeamArea = currentSource.getSourceArea() instanceof ITeamArea;
			if(isTeamArea ) { 
	    		// For a team area the client's content UUID must match the content stored under
	    		// the settings key of that team area, and the role must match; the client's
	    		// content key is not compared.
	    		String sourceContentUuid = ((IContent)currentSource.getSourceArea().getProcessData().get("com.ibm.team.internal.process.settings.xml")).getContentId().getUuidValue();
	    		if(	!sourceContentUuid.equals(toValidate.getContentUuid()) || 
	    		    !currentSource.getRoleId().equals( toValidate.getRoleId())
	    		) {
	    	    	throw new StaleConfigurationDataException( Messages.getClientString("ServerProcess.4"), startingArea);
	    		}
	    	} else {
		        // For a project-level source a 3.x client must name the compiled content key, and
		        // its UUID must equal that content's UUID in the source area.
		        String threeOhOneContentKey = "com.ibm.team.internal.process.compiled.xml";

		        // A source without an area falls back to the starting area for reading the
		        // compiled content.
		        IProcessArea sourceArea = currentSource.getSourceArea() == null ? startingArea : currentSource.getSourceArea();
	    		String sourceContentUuid = ((IContent)sourceArea.getProcessData().get(threeOhOneContentKey)).getContentId().getUuidValue();
	    		
	    		if(	!threeOhOneContentKey.equals(toValidate.getContentKey()) || 
	    			!sourceContentUuid.equals(toValidate.getContentUuid()) ||
    		    	!currentSource.getRoleId().equals( toValidate.getRoleId())
			    ) {
	    	    	throw new StaleConfigurationDataException( Messages.getClientString("ServerProcess.3"), startingArea);
	    		}
	    	}
	    } else {
		    // Non-3.x clients must match key, content UUID and role exactly; any difference fails.
		    if( 
		    	!currentSource.getContentKey().equals( toValidate.getContentKey()) ||
		    	!currentSource.getContentUuid().equals( toValidate.getContentUuid()) ||
		    	!currentSource.getRoleId().equals( toValidate.getRoleId())
		    ) 
		    {
		    	throw new StaleConfigurationDataException( Messages.getClientString("ServerProcess.8"), startingArea);
		    }
	    }
	    // if not found the source information is stale
	    IProcessContainer sourceContainer = findProcessContainer(toValidate.getSourceAreaItemUuid(), IRepositoryItemService.COMPLETE);
	    if( sourceContainer == null) {
	    	throw new StaleConfigurationDataException( Messages.getClientString("ServerProcess.9"), startingArea);	    	
	    }
        // For example, a report rewritten by fixReportFor3XClientIfNeeded carries the project area
        // UUID where the current source holds the provider's UUID; that difference passes here
        // only because the current source has no area and the client is 3.x.
        if( !currentSource.getSourceAreaItemUuid().equals(toValidate.getSourceAreaItemUuid())) {
		    // a differing source area item is tolerated for 3.x clients when no source area is set
		    if( currentSource.getSourceArea() != null || !isFrom3x) {
		    	throw new StaleConfigurationDataException( Messages.getClientString("ServerProcess.10"), startingArea);
		    }
	    }
	}
	
	/**
	 * Resolves a UUID to a handle: this project area's own id yields its handle, and any other id
	 * is treated as a team area; a missing item yields null instead of an exception.
	 */
	private IProcessContainer findProcessContainer(String uuidString, String[] properties) throws TeamRepositoryException {
        UUID uuid = UUID.valueOf(uuidString);
        
        IProjectAreaHandle projectAreaHandle = getProjectArea();
        IProcessAreaHandle handle;
        if( projectAreaHandle.getItemId().equals(uuid)) {
        	handle = (IProcessAreaHandle) projectAreaHandle;
        } else {
        	// Every UUID other than this project area's is assumed to be a team area, so items of
        	// other types are not found through this lookup.
        	handle = (IProcessAreaHandle) ITeamArea.ITEM_TYPE.createItemHandle(uuid, null);
        }
        
        try {
        	return (IProcessContainer) getContext().getRepositoryItemService().fetchItem(handle, properties);
        } catch( ItemNotFoundException e) {
        	return null;
        }
    }
	
	/**
	 * Same lookup as findProcessContainer, typed as a process area; null when the item no longer
	 * exists.
	 */
	private IProcessArea findCurrentProcessArea(String processAreaUuid, String[] properties) throws TeamRepositoryException {
        UUID uuid = UUID.valueOf(processAreaUuid);
        
        IProjectAreaHandle projectAreaHandle = getProjectArea();
        IProcessAreaHandle handle;
        if( projectAreaHandle.getItemId().equals(uuid)) {
        	handle = (IProcessAreaHandle) projectAreaHandle;
        } else {
        	handle = (IProcessAreaHandle) ITeamArea.ITEM_TYPE.createItemHandle(uuid, null);
        }
        
        try {
	        return (IProcessArea) getContext().getRepositoryItemService().fetchItem(handle, properties);
        } catch( ItemNotFoundException e) {
        	return null;
        }
	}
	
	private IDevelopmentLine findCurrentDevelopmentLine(String developmentLineUuid, String[] properties) throws TeamRepositoryException {
        UUID uuid = UUID.valueOf(developmentLineUuid);
        // Builds a development line handle from the UUID and fetches it; a deleted line yields
        // null.
        IDevelopmentLineHandle handle = (IDevelopmentLineHandle) IDevelopmentLine.ITEM_TYPE.createItemHandle(uuid, null);
        try {
            return (IDevelopmentLine) getContext().getRepositoryItemService().fetchItem(handle, properties);
        } catch( ItemNotFoundException e) {
        	return null;
        }
	}

	/**
	 * Categories declared as event configuration points use the area's configuration together with
	 * its development line; other categories use static configuration and only for project areas;
	 * hard-coded handlers run for every event afterwards.
	 */
	public void handleChangeEvent(IChangeEvent event, IProcessArea processArea) throws TeamRepositoryException {
		String eventCategory = event.getCategory();
		boolean isTeamEvent= isTeamEvent(eventCategory);
		if (isTeamEvent) {
			IDevelopmentLine line= getDevelopmentLine(processArea, null);
			// Malformed follow-up configuration throws here, before any handler runs, and aborts
			// the whole dispatch, hard-coded handlers included.
			IProcessConfigurationElement[] handlers= getChangeEventHandlers(processArea, line, event);
			for (int k= 0; k < handlers.length; k++) {
				IProcessConfigurationElement handlerElement= handlers[k];
				String id= handlerElement.getAttribute(ATTR_ID);
				// An id with no registered extension yields null and is skipped silently; a
				// handler that cannot be instantiated throws and stops the dispatch.
				IChangeEventHandler eventHandler= getEventHandler(id);
				if (eventHandler != null) {
					try {
						eventHandler.handleEvent(event, handlerElement);
					} catch(Exception e) {
						// Handler failures are logged and the loop continues, so one failing
						// handler does not keep the rest from running.
						fContext.getLog().error(NLS.bind(Messages.getServerString("ServerProcess.11"), id), e); //$NON-NLS-1$
					}
				}
			}
		} else {
			// For a team area, events outside the team-configurable categories get no configured
			// handlers at all.
			if( processArea instanceof IProjectArea) {
				IProjectArea projectArea = (IProjectArea) processArea;
				IProcessConfigurationElement[] handlers= getStaticChangeEventHandlers(projectArea, event);
				for (int k= 0; k < handlers.length; k++) {
					IProcessConfigurationElement handlerElement= handlers[k];
					String id= handlerElement.getAttribute(ATTR_ID);
					IChangeEventHandler eventHandler= getEventHandler(id);
					if (eventHandler != null) {
						try {
							eventHandler.handleEvent(event, handlerElement);
						} catch(Exception e) {
							fContext.getLog().error(NLS.bind(Messages.getServerString("ServerProcess.12"), id), e); //$NON-NLS-1$
						}
					}
				}
			}
			
		}
		// Hard-coded handlers get a null configuration element because they are not declared in
		// process configuration.
		List eventHandlers = getHardCodedEventHandlers( eventCategory);
		for (Iterator iterator = eventHandlers.iterator(); iterator
				.hasNext();) {
			IChangeEventHandler eventHandler = (IChangeEventHandler) iterator
					.next();
			try {
				eventHandler.handleEvent(event, null);
			} catch (Exception e) {
				fContext.getLog().error(NLS.bind(Messages.getServerString("ServerProcess.17"), eventHandler.getClass().getCanonicalName()), e); //$NON-NLS-1$
			}

		}
	}
	
	/**
	 * New handler instances are created on every call; one that fails to instantiate is logged
	 * with its contributor's name and left out, so the list may be shorter than the extensions
	 * found.
	 */
	private List getHardCodedEventHandlers( String categoryId) {
		List handlers = new ArrayList();
		HardCodedChangeEventHandlerRegistryReader registry = getHardCodedChangeEventHandlerRegistry();
		IConfigurationElement[] elements = registry.getEventHandlerExtensions(categoryId);
		for (int i = 0; i < elements.length; i++) {
			IConfigurationElement element = elements[i];
			try {
				IChangeEventHandler eventHandler = registry.createEventHandler(element);
				handlers.add( eventHandler);
			} catch (CoreException e) {
				fContext.getLog().error(NLS.bind(Messages.getServerString("ServerProcess.0"), element.getContributor().getName()), e); //$NON-NLS-1$
			}
		}
		return handlers;
	}
	
	/**
	 * Scans every configuration-point element on each call; a category counts as a team event when
	 * an "event" element carries it as its id.
	 */
	private boolean isTeamEvent(String category) {
		IExtensionRegistry registry= Platform.getExtensionRegistry();
		IConfigurationElement[] elements= registry.getConfigurationElementsFor("com.ibm.team.process.service", EXT_POINT_ID_CONFIGURATION_POINTS);
		for (int i= 0; i < elements.length; i++) {
			IConfigurationElement element= elements[i];
			if (TAG_EVENT.equals(element.getName())) {
				if (category.equals(element.getAttribute(ATTR_ID))) {
					return true;
				}
			}
		}
		return false;
	}

	
	/**
	 * Collects the children of each "followup-actions" element in configuration order; for
	 * example, children [followup-action id=a, foo] make the call throw at foo, so handler a is
	 * never returned.
	 */
	private IProcessConfigurationElement[] getChangeEventHandlers(IProcessArea processArea, IDevelopmentLine line, IChangeEvent event) throws TeamRepositoryException {
		List handlerElements= new ArrayList();
		String category= event.getCategory();
		ChangeEventConfiguration eventConfiguration = getChangeEventConfiguration(processArea, line, category);
		if (eventConfiguration != null) {
			IProcessConfigurationElement[] elements = eventConfiguration.getElements();
			for (int i = 0; i < elements.length; i++) {
				IProcessConfigurationElement child = elements[i];
				if (child.getName().equals("followup-actions")) {
					IProcessConfigurationElement[] handlers = child.getChildren();
					for (int k = 0; k < handlers.length; k++) {
						IProcessConfigurationElement handlerElement = handlers[k];
						if (!handlerElement.getName().equals("followup-action"))
							throw new TeamRepositoryException(NLS.bind(Messages.getServerString("ServerProcess.13"), new Object[] {handlerElement.getName(), category})); //$NON-NLS-1$
						if (handlerElement.getAttribute(ATTR_ID)==null)
							throw new TeamRepositoryException(NLS.bind(Messages.getServerString("ServerProcess.14"), new Object[] {ATTR_ID, category})); //$NON-NLS-1$
						handlerElements.add(handlerElement);
					}
				}
			}
		}
		return (IProcessConfigurationElement[])handlerElements.toArray(new IProcessConfigurationElement[handlerElements.size()]);
	}
	
	/**
	 * Same collection as getChangeEventHandlers, but from the project area's static configuration,
	 * with the project area name added to error messages.
	 */
	private IProcessConfigurationElement[] getStaticChangeEventHandlers(IProjectArea projectArea, IChangeEvent event) throws TeamRepositoryException {
		List handlerElements= new ArrayList();
		String category= event.getCategory();
		ChangeEventConfiguration eventConfiguration = getStaticChangeEventConfiguration( projectArea , category, null);
		
		if (eventConfiguration != null) {
			IProcessConfigurationElement[] elements = eventConfiguration.getElements();
			for (int i = 0; i < elements.length; i++) {
				IProcessConfigurationElement child = elements[i];
				if (child.getName().equals("followup-actions")) {
					IProcessConfigurationElement[] handlers = child.getChildren();
					for (int k = 0; k < handlers.length; k++) {
						IProcessConfigurationElement handlerElement = handlers[k];
						if (!handlerElement.getName().equals("followup-action"))
							throw new TeamRepositoryException(NLS.bind(Messages.getServerString("ServerProcess.15"), new Object[] {handlerElement.getName(), category, projectArea.getName()})); //$NON-NLS-1$
						if (handlerElement.getAttribute(ATTR_ID)==null)
							throw new TeamRepositoryException(NLS.bind(Messages.getServerString("ServerProcess.16"), new Object[] {ATTR_ID, category, projectArea.getName()})); //$NON-NLS-1$
						handlerElements.add(handlerElement);
					}
				}
			}
		}
		return (IProcessConfigurationElement[])handlerElements.toArray(new IProcessConfigurationElement[handlerElements.size()]);
	}

	/**
	 * Returns null when no extension is registered for the id; otherwise a new handler instance,
	 * with creation failures wrapped in TeamRepositoryException.
	 */
	private IChangeEventHandler getEventHandler(String id) throws TeamRepositoryException {
		ChangeEventHandlerRegistryReader registry= getChangeEventHandlerRegistry();
		IConfigurationElement extension= registry.getEventHandlerExtension(id);
		if (extension != null) {
			try {
				return registry.createEventHandler(extension);
			} catch (CoreException e) {
				throw new TeamRepositoryException(e);
			}
		}
		return null;
	}
	
	/**
	 * Both registries are shared singletons, so every instance reads the same extension data.
	 */
	private ChangeEventHandlerRegistryReader getChangeEventHandlerRegistry() {
		return ChangeEventHandlerRegistry.INSTANCE;
	}

	private HardCodedChangeEventHandlerRegistryReader getHardCodedChangeEventHandlerRegistry() {
		return HardCodedChangeEventHandlerRegistry.INSTANCE;
	}

	public IProcessAttachment getProcessAttachment(IProcessArea processArea, String attachmentPath) throws TeamRepositoryException {
		return getProcessAttachment(processArea, attachmentPath, null);
	}
	
    /**
     * The monitor is ignored; the process service locates the attachment by path.
     */
    protected IProcessAttachment doGetProcessAttachment(IProcessContainer processArea, String attachmentPath, IProgressMonitor monitor) throws TeamRepositoryException {
    	return fContext.getProcessService().getProcessAttachment(processArea, attachmentPath);
    }

	public String getProcessProviderName() throws TeamRepositoryException {
		// Returns null when the project area has no process provider.
		IProcessProvider provider = getProcessProvider(fProjectArea, null);
		if(provider != null) {
			return provider.getName();
		}
		return null;
	}

	public String getProcessProviderURL() throws TeamRepositoryException {
		IProcessProvider provider = getProcessProvider(fProjectArea, null);
		if(provider!= null) {
			// A project area acting as provider gets a URL built from the repository URL, the
			// segment and its UUID, such as repository URL + "/process/project-areas/" + uuid; any
			// other provider must be a ProcessProviderCacheItem, which stores its own URL.
			if(provider instanceof IProjectArea) {
				return new StringBuilder(String.valueOf(fContext.getServiceContext().getTeamRepositoryURL())).append(PROCESS_PROJECT_AREAS_SEGMENT).append(provider.getItemId().getUuidValue()).toString();
			} else {
				return ((ProcessProviderCacheItem)provider).getProcessProviderUrl();
			}
		}
		return null;
	}

	public boolean isProcessProviderFinal(String configDataId) throws TeamRepositoryException {
		// True only when a provider exists and its configuration data for the id is present and
		// marked final; every other case is false.
		IProcessProvider provider = getProcessProvider(fProjectArea, null);
		if(provider != null) {
			ConfigurationDataElement data = getProjectConfigurationData(provider, configDataId, null); 
			if( data != null && data.isFinal()) {
				return true;
			}
			return false;
		}
		return false;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.team.process.internal.common.util.AbstractProcess#fetchCompleteItems(com.ibm.team.repository.common.IItemHandle[], org.eclipse.core.runtime.IProgressMonitor)
	 */
	protected IItem[] fetchCompleteItems(IItemHandle[] handles, IProgressMonitor monitor) throws TeamRepositoryException {
        // Fetches all handles in one service call with the COMPLETE property set; the monitor is
        // not used.
        return fContext.getRepositoryItemService().fetchItems(handles, IRepositoryItemService.COMPLETE);
	}
	
	public IProcessAttachment[] getProcessAttachments(IProcessArea processArea) throws TeamRepositoryException {
	    return getProcessAttachments(processArea, null);
	}
	
	/**
	 * Misspelled variant that delegates to {@link #getProcessAttachments(IProcessArea)}.
	 */
	public IProcessAttachment[] getProcessAttacments(IProcessArea processArea) throws TeamRepositoryException {
		return getProcessAttachments(processArea);
	}

	/**
	 * For 3.x clients, replaces the process provider's item UUID in the permission and behavior sources
	 * that have no source area with the UUID of this project area.
	 */
	private void fixReportFor3XClientIfNeeded(OperationReport report) throws TeamRepositoryException {
	    if(report == null) {
	        return;
	    }
		if(!((IProcessInternalServerService)fContext.getProcessService()).is3xClient()) {
	        return;
	    }
		
		// The project area is read once to supply the replacement UUID.
		IProjectArea projectArea = getProjectArea();
		IProcessProvider provider = getProcessProvider(getProjectArea(), null);
		// Only cached providers trigger rewriting; a provider that is a project area leaves the
		// report unchanged.
		if(!(provider instanceof IProcessProviderCacheItem)) {
			return;
		}

		OperationConfigurationInfo configurationInfo = (OperationConfigurationInfo) report.getOperationConfigurationInfo();
		if(configurationInfo != null) {
			OperationAreaInfo primaryAreaInfo = configurationInfo.getPrimaryAreaInfo();
			if(primaryAreaInfo != null) {
				PermissionSource[] permissionSources = primaryAreaInfo.getPermissionSources();
				for (int i = 0; i < permissionSources.length; i++) {
					PermissionSource permissionsSource = permissionSources[i];
					if(permissionsSource!= null) {
						IProcessArea sourceArea = permissionsSource.getSourceArea();
						if(sourceArea == null) {
							String itemUuid = permissionsSource.getSourceAreaItemUuid();
							// For example, a permission source with no area whose UUID equals the
							// provider's gets this project area's UUID; sources with an area, or
							// with another UUID, stay as they are.
							if(provider.getItemId().getUuidValue().equals(itemUuid)) {
								// The entry is changed in place, so the report passed in is itself
								// modified rather than copied.
								permissionSources[i].setSourceAreaItemUuid(projectArea.getItemId().getUuidValue());
							}
						}
					}
				}
			}
			ConfigurationSource behaviorSource = configurationInfo.getBehaviorSource();
			if(behaviorSource != null) {
				IProcessArea behaviorSourceArea = behaviorSource.getSourceArea();
				if(behaviorSourceArea == null) {
					String sourceAreaUuid = behaviorSource.getSourceAreaItemUuid();
					if(provider.getItemId().getUuidValue().equals(sourceAreaUuid)) {
						// The behavior source gets the same rewrite as the permission sources,
						// changing the report in place.
						behaviorSource.setSourceAreaItemUuid(projectArea.getItemId().getUuidValue());
					}
				}
			}
		}
	}
	
	public boolean isProcessConfigurationDataUsingDeltas(String configDataId) throws TeamRepositoryException {
		// True exactly when the project area defines a delta for this configuration data id,
		// regardless of what the delta contains.
		ConfigurationDataDeltaElement projectConfigurationDataDelta = getProjectConfigurationDataDelta(getProjectArea(), configDataId, null);
		if(projectConfigurationDataDelta != null) {
			return true;
		}
		return false;
	}
	
	protected void startLoggingDeltaConfigMerge(ConfigurationDataDeltaElement consumerDelta) {
		// Must be paired with finishLoggingDeltaConfigMerge for the same delta; nothing is logged
		// when the delta is null.
		if( consumerDelta != null) {
			if( fProcessMergeLogUtil == null) {
				fProcessMergeLogUtil = new ProcessMergeLogUtil(fContext.getServiceContext(), "Apply configuration-data-delta when computing effective configuration-data"); //$NON-NLS-1$
			}
			fProcessMergeLogUtil.enterRequest();
		}
	}
	
	protected void finishLoggingDeltaConfigMerge(ConfigurationDataDeltaElement consumerDelta) {
		if( consumerDelta != null) {
			// Relies on the helper created by startLoggingDeltaConfigMerge, so this must follow a
			// start call made with the same non-null delta.
			fProcessMergeLogUtil.leaveRequest();
		}
	}
}
