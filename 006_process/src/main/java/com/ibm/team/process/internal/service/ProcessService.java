/*
 * Saves, validates, deletes, archives and looks up process items such as project and team areas,
 * process definitions, development lines, iterations, iteration types, attachments, read access
 * lists and project links. A save runs in a transaction. Each item first gets its pre-save checks
 * and a context id. Save operations then run under operation advice, and the whole saved set is
 * checked for structural rules before notifications, synchronization and user-context updates.
 * Deletes and archives walk the containment tree and rewrite the parents' handle lists. Change
 * events are fed to server processes starting from a stored checkpoint time.
 */
package com.ibm.team.process.internal.service;

import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.IIterationType;
import com.ibm.team.process.common.IIterationTypeHandle;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAttachment;
import com.ibm.team.process.common.IProcessAttachmentHandle;
import com.ibm.team.process.common.IProcessContainer;
import com.ibm.team.process.common.IProcessContainerHandle;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.IProjectLink;
import com.ibm.team.process.common.IProjectLinkHandle;
import com.ibm.team.process.common.IReadAccessList;
import com.ibm.team.process.common.IReadAccessListHandle;
import com.ibm.team.process.common.service.ProcessDataValidationException;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.process.internal.common.util.ProcessModelCache;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IFetchResult;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import org.eclipse.osgi.util.NLS;
import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ProcessCommon;
import com.ibm.team.process.common.advice.IItemsResponse;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.ProcessRunnable;
import com.ibm.team.process.common.advice.TeamOperationCanceledException;
import com.ibm.team.process.internal.common.ItemHandleAwareHashSet;
import com.ibm.team.process.internal.common.ProjectArea;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.service.IItemServiceIterator;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ItemServiceIteratorFactory;
import com.ibm.team.repository.service.internal.permission.read.IInternalContextManagerService;
import org.eclipse.core.runtime.IProgressMonitor;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.common.ITeamAreaHierarchy;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IProcessReport;
import com.ibm.team.process.common.advice.IReportInfo;
import com.ibm.team.process.internal.common.advice.AdvicePackage;
import com.ibm.team.process.internal.common.advice.OperationReport;
import com.ibm.team.process.internal.common.advice.ProcessReport;
import com.ibm.team.process.internal.common.advice.ReportInfo;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.service.IContextManagerService;
import com.ibm.team.process.common.IProcessDefinitionHandle;
import com.ibm.team.process.internal.common.ProcessArea;
import com.ibm.team.process.internal.common.ProjectLink;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.ILicenseService;
import com.ibm.team.repository.common.IReconcileReport;
import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.model.ReconcileKind;
import com.ibm.team.repository.common.model.ReconcileReport;
import com.ibm.team.repository.common.model.RepositoryFactory;
import java.util.Date;
import com.ibm.team.process.common.IItemChangeReport;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProcessItemHandle;
import com.ibm.team.process.common.IRole;
import com.ibm.team.process.internal.common.query.BaseProjectAreaQueryModel;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.RetryableDatabaseException;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.service.IChangeEventService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.process.internal.common.query.BaseProcessDefinitionQueryModel;
import com.ibm.team.repository.common.query.ast.IItemHandleInputArg;
import com.ibm.team.process.common.advice.IObjectsResponse;
import com.ibm.team.process.common.advice.IOperationConfigurationInfo;
import com.ibm.team.process.internal.common.CurrentIterationInfo;
import com.ibm.team.process.internal.common.DevelopmentLine;
import com.ibm.team.process.internal.common.InvitationUtils;
import com.ibm.team.process.internal.common.Iteration;
import com.ibm.team.process.internal.common.IterationType;
import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.process.internal.common.TeamArea;
import com.ibm.team.process.service.IServerProcess;
import java.net.URI;
import java.util.StringTokenizer;
import com.ibm.team.process.internal.common.ProcessChangeEventCheck;
import com.ibm.team.process.internal.common.ProcessChangeEventCheckHandle;
import com.ibm.team.process.internal.common.advice.ConfigurationElement;
import com.ibm.team.process.internal.common.query.BaseProcessAreaQueryModel;
import com.ibm.team.process.internal.common.query.BaseProcessAttachmentQueryModel;
import com.ibm.team.process.internal.common.query.BaseProcessChangeEventCheckQueryModel;
import com.ibm.team.process.internal.common.query.BaseTeamAreaQueryModel;
import com.ibm.team.process.internal.common.service.IProcessExtensionData;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.model.query.BaseChangeEventQueryModel;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.service.internal.registry.ClientLocalizingExtensionRegistry;
import java.sql.Timestamp;
import java.util.Map;
import org.eclipse.core.runtime.IConfigurationElement;
import com.ibm.team.process.internal.common.advice.OperationAreaInfo;
import com.ibm.team.process.internal.common.advice.OperationConfigurationInfo;
import com.ibm.team.process.internal.common.advice.runtime.OperationAdviceManager;
import com.ibm.team.process.internal.common.query.BaseProjectLinkQueryModel;
import com.ibm.team.process.service.IProcessDefinitionCreator;
import com.ibm.team.repository.common.ILicenseAdminService;
import com.ibm.team.repository.common.IServerLicenseType;
import com.ibm.team.repository.common.model.query.BaseContributorQueryModel;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.service.IMailerService;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.MailSender;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Collection;
import javax.mail.MessagingException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.core.runtime.Status;
import com.ibm.team.process.internal.common.enterprise.IProcessProvider;
import com.ibm.team.process.internal.service.listener.IProjectAreaChangeListener;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.process.internal.service.synchronization.ProcessSynchronizer;
import com.ibm.team.process.internal.service.synchronization.SynchronizationConstants;
import com.ibm.team.process.internal.service.synchronization.utils.SynchronizationUtils;
import com.ibm.team.process.internal.service.util.PublicProcessAreaURIHelper;
import com.ibm.team.jfs.app.distributed.StringValueSerializer;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.vvc.IInternalConfigurationManagementService;
import java.io.ByteArrayOutputStream;
import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import javax.servlet.http.HttpServletRequest;
import org.apache.commons.logging.Log;
import com.ibm.team.process.internal.common.model.specification.DataElement;
import com.ibm.team.process.internal.common.model.specification.ProcessSpecificationModel;

/**
 * Serves three service interfaces from one set of methods. Its instance fields are fModelCache,
 * set in activate, and the per-thread map fEnabledReadAccessContexts. Every other service is
 * looked up with getService at the point of use rather than held in a field.
 */
public class ProcessService
	extends AbstractService 
    implements IProcessService, IProcessServerService, IProcessInternalServerService 
{	
    /**
     * Operation used by the process service to perform an internal save of a template
     */
    private static final String ID_SAVE_TEMPLATE_OPERATION = "com.ibm.team.process.server.saveProcessTemplate"; //$NON-NLS-1$
    
    /**
     * Event categories that signal process changes.
     */
    public static final List<String> fgProcessChangeEventCategories = new ArrayList<String>();
    
	/**
     * Page size used by event queries.
     */
    private static final int EVENT_QUERY_PAGE_SIZE = 100;

    /**
     * Page size used by team area queries.
     */
    private static final int TEAM_AREAS_QUERY_PAGE_SIZE = 100;
    
    /**
     * Number of retries.
     */
    private static final int NUMBER_OF_RETRIES = 5;
    
    /**
     * Created in activate with a capacity read from the "processModelCacheSize" configuration
     * property (100 when that property is unset), and set back to null in deactivate.
     * getModelCache hands this one cache to every ServerProcessContext built for initializers,
     * validators and server processes.
     */
    private ProcessModelCache fModelCache;
    
	static {
		// Eight categories are added once, when the class loads, in this order. Within this class
		// the change-event query builds its category list with getProcessEventCategories instead
		// of reading this list.
		fgProcessChangeEventCategories.add("com.ibm.team.process.service.processCustomizationChanged");
		fgProcessChangeEventCategories.add("com.ibm.team.process.service.processSpecificationChanged");
		fgProcessChangeEventCategories.add("com.ibm.team.process.service.currentIterationChanged");
		fgProcessChangeEventCategories.add("com.ibm.team.process.service.projectAreaCreated");
		fgProcessChangeEventCategories.add("com.ibm.team.process.service.projectAreaDeleted");
		fgProcessChangeEventCategories.add("com.ibm.team.process.service.teamAreaCreated");
		fgProcessChangeEventCategories.add("com.ibm.team.process.service.teamAreaDeleted");
		fgProcessChangeEventCategories.add("com.ibm.team.process.service.membershipChanged");
	}
	
	
	/**
	 * Checks both directions of the container–attachment link for each saved item. A container's
	 * attachments must point back to it and have unique paths, and an attachment must be listed by
	 * its container. Items of other types are skipped, so an empty array or one without containers
	 * or attachments does nothing.
	 */
	protected void validateAttachments(IProcessItem[] savedItems) throws TeamRepositoryException {
		for (int i = 0; i < savedItems.length; i++) {
			IProcessItem item = savedItems[i];
			if (item instanceof IProcessContainer) {
				validateContainerAttachments((IProcessContainer) item);
			} else if (item instanceof IProcessAttachment) {
				validateAttachment((IProcessAttachment) item);
			}
		}
	}

	/**
	 * Same two-way check for project areas and their project links: a project area's links must
	 * point back to it, and a saved link must be listed by its project area. Other item types are
	 * ignored.
	 */
	private void validateProjectLinks(IProcessItem[] savedItems) throws TeamRepositoryException {
		for (int i = 0; i < savedItems.length; i++) {
			IProcessItem item = savedItems[i];
			if (item instanceof IProjectArea) {
				validateProjectLinks((IProjectArea) item);
			} else if (item instanceof IProjectLink) {
				validateProjectLink((IProjectLink) item);
			}
		}		
	}

	/**
	 * Checks that a project area and its read access list name each other. A project area with no
	 * list is accepted here; validateProjectAreaPostSave is where a saved project area without a
	 * list is rejected.
	 */
	protected void validateReadAccessLists(IProcessItem[] savedItems) throws TeamRepositoryException {
		IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		for (int i = 0; i < savedItems.length; i++) {
			IProcessItem item = savedItems[i];
			if (item instanceof IProjectArea) {
				IReadAccessListHandle listHandle = ((IProjectArea) item).getReadAccessList();
				if (listHandle != null) {
					// Get the item to see if it exists
					IReadAccessList accessList = null;
					try {
						// A list that is missing and a list that cannot be read both become
						// ProcessDataValidationException naming the project area. The attachment
						// and link checks instead rethrow a read denial as
						// PermissionDeniedException.
						accessList = (IReadAccessList) itemService.fetchItem(listHandle, IRepositoryItemService.COMPLETE);
					} catch (ItemNotFoundException e) {
						throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.183"),item.getName())); //$NON-NLS-1$
					} catch (PermissionDeniedException e) {
						throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.184"),item.getName())); //$NON-NLS-1$
					}
					
					// The list must name this project area as its owner. A list that exists but
					// belongs to another project area fails here.
					if (!item.sameItemId(accessList.getProjectArea())) {
						throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.185"),item.getName()));						 //$NON-NLS-1$
					}	
				}
			} else if (item instanceof IReadAccessList) {
				
				// Get the project area 
				IProjectArea projectArea;
				try {
					// From the list's side, the owning project area must exist and be readable,
					// and its readAccessList must be this list. A list that claims a project area
					// pointing at some other list is rejected at the throw below.
					projectArea = (IProjectArea) itemService.fetchItem(((IReadAccessList) item).getProjectArea(), IRepositoryItemService.COMPLETE);
				} catch (ItemNotFoundException e) {
					throw new ProcessDataValidationException(Messages.getClientString("ProcessService.186"));  //$NON-NLS-1$
				} catch (PermissionDeniedException e) {
					throw new ProcessDataValidationException(Messages.getClientString("ProcessService.187")); //$NON-NLS-1$
				}
				
				// Make sure the project area is pointing at this list
				if (!item.sameItemId(projectArea.getReadAccessList())) {
					throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.188"),projectArea.getName())); //$NON-NLS-1$
				}
				
			}
		}
	}
	
	
	/**
	 * Attachment side of the link check. The attachment must name a container, that container must
	 * be fetchable, and the container's attachment handles must include this attachment, compared
	 * by item id through containsHandle.
	 */
	private void validateAttachment(IProcessAttachment attachment) throws TeamRepositoryException {
		IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
		
		IProcessContainerHandle containerHandle = attachment.getProcessContainer();
		if (containerHandle == null) {
			throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.0"), attachment.getPath())); //$NON-NLS-1$
		}
		
		IProcessContainer container = null; 
		try {
			container = (IProcessContainer) service.fetchItem(containerHandle, IRepositoryItemService.COMPLETE);
		} catch (ItemNotFoundException e) {
			throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.133"), attachment.getPath())); //$NON-NLS-1$
		} catch (PermissionDeniedException e) {
			// A read denial stays a PermissionDeniedException, now with a message naming the
			// attachment path, so callers can tell an access problem from bad data.
			throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.134"), attachment.getPath())); //$NON-NLS-1$
		}
		
		// Make sure the parent container has a list of all the attachments
		IProcessAttachmentHandle[] containerAttachments = container.getAttachments(); 
		
		// The container may exist and still not list the attachment, for example when the
		// container was saved without it; that case is a data error naming both the path and the
		// container.
		if (!containsHandle(containerAttachments,attachment)) {
			
			// We were not in the list
			throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.1"), attachment.getPath(), container.getName())); //$NON-NLS-1$
		}
	}
	
	
	/**
	 * Fetches every attachment the container lists in one permission-aware call. Any missing
	 * attachment is a data error and any unreadable one a permission error, checked in that order,
	 * before the per-attachment checks run.
	 */
	private void validateContainerAttachments(IProcessContainer container) throws TeamRepositoryException {
		Set paths = new HashSet();
		IProcessAttachmentHandle[] attachmentHandles = container.getAttachments();

		// fetch all attachments
		IFetchResult fetchResult = ((IRepositoryItemService) getService(IRepositoryItemService.class))
											.fetchItemsPermissionAware(attachmentHandles, IRepositoryItemService.COMPLETE);
		
		if (fetchResult.getNotFoundItems().size() > 0) {
			throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.2"), container.getName())); //$NON-NLS-1$
		}
		if (fetchResult.getPermissionDeniedItems().size() > 0) {
			// Process areas and other containers get different permission messages; both throw
			// PermissionDeniedException.
			if (container instanceof IProcessArea) {
				throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.135"), container.getName())); //$NON-NLS-1$
			} else {
				throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.136"), container.getName())); //$NON-NLS-1$
			}
		}
		
		List retrieved = fetchResult.getRetrievedItems();

		for (Iterator iterator = retrieved.iterator(); iterator.hasNext();) {
			IProcessAttachment attachment = (IProcessAttachment) iterator.next();
			
			IProcessContainerHandle attachmentContainer = attachment.getProcessContainer();
			// Each listed attachment must name this container as its owner; an attachment listed
			// by two containers fails here for the one it does not point to.
			if (!container.sameItemId(attachmentContainer)) {
				throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.3"), container.getName())); //$NON-NLS-1$

			}
			
			// No duplicate paths
			String path = attachment.getPath();
			// paths gathers each attachment path, and Set.add returns false on the second
			// occurrence. Two attachments both saved at the same path pass the first add and fail
			// on the second.
			if (paths.add(path)) {
				continue;
			}
			throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.4"), path, container.getName())); //$NON-NLS-1$
		}
	}
	
	
	/**
	 * Link side of the project area: every listed link must exist, be readable and name this
	 * project area as its owner. The loop fails on the first link that points elsewhere.
	 */
	private void validateProjectLinks(IProjectArea projectArea) throws TeamRepositoryException {
		
		// All the links must exist
		IProjectLinkHandle[] projectLinks = projectArea.getProjectLinks();
		
		IFetchResult fetchResult = ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItemsPermissionAware(projectLinks, IRepositoryItemService.COMPLETE);
		
		if (fetchResult.getNotFoundItems().size() > 0) {
			throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.194"), projectArea.getName())); //$NON-NLS-1$
		}
		if (fetchResult.getPermissionDeniedItems().size() > 0) {
			throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.195"), projectArea.getName())); //$NON-NLS-1$
		}
		
		List retrieved = fetchResult.getRetrievedItems();
		for (Iterator iterator = retrieved.iterator(); iterator.hasNext();) {
			IProjectLink link = (IProjectLink) iterator.next();

			// Link's parent must be the same
			IProjectAreaHandle linkProjectArea = link.getProjectArea();
			if (projectArea.sameItemId(linkProjectArea)) {
				continue;
			}
			throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.196"), projectArea.getName())); //$NON-NLS-1$

		}
	}
	
	
	/**
	 * Mirror of validateAttachment for project links. The link must name a project area, that area
	 * must be fetchable, and the area's link list must contain this link by item id.
	 */
	private void validateProjectLink(IProjectLink link) throws TeamRepositoryException {
		IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
		
		IProjectAreaHandle projectAreaHandle = link.getProjectArea();
		if (projectAreaHandle == null) {
			throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.197"), link.getLabel())); //$NON-NLS-1$
		}
		
		IProjectArea projectArea = null; 
		try {
			projectArea = (IProjectArea) service.fetchItem(projectAreaHandle, IRepositoryItemService.COMPLETE);
		} catch (ItemNotFoundException e) {
			throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.198"), link.getLabel())); //$NON-NLS-1$
		} catch (PermissionDeniedException e) {
			throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.199"), link.getLabel())); //$NON-NLS-1$
		}
		
		// Make sure the parent project area lists this link
		IProjectLinkHandle[] projectLinks = projectArea.getProjectLinks(); 
		
		if (!containsHandle(projectLinks,link)) {
			
			// We were not in the list
			throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.200"), link.getLabel(), projectArea.getName())); //$NON-NLS-1$
		}
	}

	
	/**
	 * Runs the iteration-structure checks that fit each saved item's type. A project area gets
	 * both the development-line and the iteration-type checks; types with no branch here are
	 * skipped.
	 */
	private void validateIterationStructure(IProcessItem[] savedItems) throws TeamRepositoryException {
		for (int i = 0; i < savedItems.length; i++) {
			IProcessItem item = savedItems[i];
			if (item instanceof IProjectArea) {
				validateProjectAreaDevelopmentLines((IProjectArea) item);
				validateProjectAreaIterationTypes((IProjectArea) item);
			} else if (item instanceof IDevelopmentLine) {
				validateDevelopmentLine((IDevelopmentLine) item);
			} else if (item instanceof IIteration) {
				validateIteration((IIteration) item);
			} else if (item instanceof IIterationType) {
				validateIterationType((IIterationType) item);
			}
		}
	}

	/**
	 * Order of checks: the owning project area must exist, it must list this type, all of its
	 * types must be fetchable, and their ids must be unique across the project area. Only a
	 * missing owner is turned into a validation error; any other failure of the first fetch is
	 * thrown as the item service raises it.
	 */
	private void validateIterationType(IIterationType type) throws TeamRepositoryException {
		IRepositoryItemService repository = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IProjectArea projectArea = null;
		try {
			projectArea = (IProjectArea) repository.fetchItem(type.getProjectArea(), IRepositoryItemService.COMPLETE);
		} catch (ItemNotFoundException e) {
			ProcessDataValidationException ex = new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.120"), type.getId())); //$NON-NLS-1$
			throw ex;
		}

		IIterationTypeHandle[] iterationTypeHandles = projectArea.getIterationTypes();
		if (!containsHandle(iterationTypeHandles, type)) {
			throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.119"),type.getId(),projectArea.getName())); //$NON-NLS-1$
		}
		
		// Check if all the iteration types exist
		IFetchResult fetchResult = repository.fetchItemsPermissionAware(iterationTypeHandles, IRepositoryItemService.COMPLETE);
		if (fetchResult.getNotFoundItems().size() > 0) {
			throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.145"), projectArea.getName())); //$NON-NLS-1$
		}
		if (fetchResult.getPermissionDeniedItems().size() > 0) {
			throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.146"), projectArea.getName())); //$NON-NLS-1$
		}
		
		// The iteration types should have unique id
		HashSet ids = new HashSet();
		
		// ids gathers the id of every iteration type the project area lists. For example, types
		// with ids "phase", "sprint", "phase" fail on the second "phase", whose id is named in the
		// message.
		List types = fetchResult.getRetrievedItems();
		for (Iterator iterator = types.iterator(); iterator.hasNext();) {
			IIterationType peerType = (IIterationType) iterator.next();
			String id = peerType.getId();
			if (ids.add(id)) {
				continue;
			}
			throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.111"), projectArea.getName(), id)); //$NON-NLS-1$
		}
	}


	/*
	I1. All iteration types are reachable
	I2. All iteration types are known to this project area
	B1. An archived project area may only hold archived iteration types
	 */
	private void validateProjectAreaIterationTypes(IProjectArea area) throws TeamRepositoryException {
		// The archived flag is read once and applied to every type fetched below (rule B1).
		boolean archivedArea = area.isArchived();
		
		IFetchResult fetchResult = ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItemsPermissionAware( 
				area.getIterationTypes(), 
				IRepositoryItemService.COMPLETE);
		
		// Rule I1: a listed type that no longer exists fails the whole save; an unreadable one
		// fails with a permission error next.
		if (fetchResult.getNotFoundItems().size() > 0) {
			throw new ProcessDataValidationException(
					NLS.bind(Messages.getClientString("ProcessService.110"), //$NON-NLS-1$
							area.getName()));
		}
		if (fetchResult.getPermissionDeniedItems().size() > 0) {
			throw new PermissionDeniedException(
					NLS.bind(Messages.getClientString("ProcessService.137"), area.getName())); //$NON-NLS-1$
		}
		
		List types = fetchResult.getRetrievedItems();
		for (Iterator iterator = types.iterator(); iterator.hasNext();) {
			// Rule I2 then rule B1 run on each type. An archived project area that lists a type
			// with isArchived false is rejected, while an unarchived area may hold archived types.
			IIterationType type = (IIterationType) iterator.next();
			
			// I2
			if (!area.sameItemId(type.getProjectArea())) {
				throw new ProcessDataValidationException(
						NLS.bind(Messages.getClientString("ProcessService.116"), //$NON-NLS-1$
								area.getName(),
								type.getId()));				
			}
			
			// B1
			if (archivedArea && !type.isArchived()) {
				throw new ProcessDataValidationException(
						NLS.bind(Messages.getClientString("ProcessService.118"), //$NON-NLS-1$
								area.getName(),
								type.getId()));				
			}
			
		}
	}


	/*
	I1. All development lines are reachable
	I2. All development lines are known to this project area
	I3. The project development line, if set, is one of the area's development lines
	B1. An archived project area may only hold archived development lines
	 */
	private void validateProjectAreaDevelopmentLines(IProjectArea area) throws TeamRepositoryException {

		// Make sure all the development lines exist
		IDevelopmentLineHandle[] devLineHandles = area.getDevelopmentLines();
		// Rule I1 for development lines. It uses one permission-aware fetch of every handle the
		// area lists, with missing lines checked before unreadable ones.
		IFetchResult fetchResult = ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItemsPermissionAware(devLineHandles, IRepositoryItemService.COMPLETE);
		
		if (fetchResult.getNotFoundItems().size() > 0) {
			throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.5"), area.getName())); //$NON-NLS-1$
		}
		if (fetchResult.getPermissionDeniedItems().size() > 0) {
			throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.138"), area.getName())); //$NON-NLS-1$
		}
		
		// Rule B1 applies only one way. In an archived area each line must be archived, while an
		// unarchived area may hold archived lines.
		boolean archivedArea = area.isArchived();
		
		List lines = fetchResult.getRetrievedItems();
		for (Iterator iterator = lines.iterator(); iterator.hasNext();) {
			IDevelopmentLine line = (IDevelopmentLine) iterator.next();
			
			// I2
			if (!area.sameItemId(line.getProjectArea())) {
				throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.6"), area.getName(), line.getLabel())); //$NON-NLS-1$
			}

			// B1
			if (archivedArea && !line.isArchived()) {
				throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.7"), area.getName(), line.getLabel())); //$NON-NLS-1$
			}
		}
		
		// Rule I3 compares against the area's own handle list by item id, not against the fetched
		// lines. A project development line that is set but not among the area's lines fails; a
		// null one is allowed.
		IDevelopmentLineHandle projectDevelopmentLine = area.getProjectDevelopmentLine();
		if (projectDevelopmentLine != null) {
			// Project dev line must be one of the area's lines
			boolean found = false;
			for (int i = 0; i < devLineHandles.length; i++) {
				if (projectDevelopmentLine.sameItemId(devLineHandles[i])) {
					found = true;
					break;
				}
			}
			if (!found) {
				throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.191"), area.getName())); //$NON-NLS-1$
			}
		}
	}


	/**
	 * Checks one saved development line against its owner and its iterations. The owner must exist
	 * and list it, the ids of all lines in the project area must be unique, every top-level
	 * iteration must belong to this line and have no parent, and the current iteration must belong
	 * to this line.
	 */
	private void validateDevelopmentLine(IDevelopmentLine line) throws TeamRepositoryException {
		IRepositoryItemService repository = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IProjectArea projectArea = null;
		try {
			projectArea = (IProjectArea) repository.fetchItem(line.getProjectArea(), IRepositoryItemService.COMPLETE);
		} catch (ItemNotFoundException e) {
			throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.139"), line.getLabel())); //$NON-NLS-1$
		} catch (PermissionDeniedException e) {
			throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.140"), line.getLabel())); //$NON-NLS-1$
		}

		// Make sure this development line is listed by its project area
		IDevelopmentLineHandle[] lineHandles = projectArea.getDevelopmentLines();
		if (!containsHandle(lineHandles, line)) {
			throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.9"),line.getLabel(),projectArea.getName())); //$NON-NLS-1$
		}
		
		// Every sibling line is fetched here only so that its id can be compared below.
		IFetchResult fetchResult = repository.fetchItemsPermissionAware(lineHandles, null);
		if (fetchResult.getNotFoundItems().size() > 0) {
			throw new ProcessDataValidationException(Messages.getClientString("ProcessService.128")); //$NON-NLS-1$
		}
		if (fetchResult.getPermissionDeniedItems().size() > 0) {
			throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.141"), projectArea.getName())); //$NON-NLS-1$
		}
		
		// Development line's ids must be unique
		Set ids = new HashSet();
		List areaLines = fetchResult.getRetrievedItems();
		for (Iterator iterator = areaLines.iterator(); iterator.hasNext();) {
			IDevelopmentLine areaLine = (IDevelopmentLine) iterator.next();
			// Uniqueness covers every line the project area lists, this one included. Two lines
			// with the same id fail even when this line is neither of them.
			if (ids.add(areaLine.getId())) {
				continue;
			}
			throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.8"),areaLine.getId())); //$NON-NLS-1$
		}

		// Make sure first level iterations exist and are parentless and are direct childed
		fetchResult = repository.fetchItemsPermissionAware(line.getIterations(), null);
		if (fetchResult.getNotFoundItems().size() > 0) {
			throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.10"),line.getLabel())); //$NON-NLS-1$
		}
		if (fetchResult.getPermissionDeniedItems().size() > 0) {
			throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.142"), projectArea.getName())); //$NON-NLS-1$
		}
		// Archived state travels down. An archived line may only hold archived top-level
		// iterations, and the check is made only for iterations that passed the owner and parent
		// tests.
		boolean archivedLine = line.isArchived();
		List iterations = fetchResult.getRetrievedItems();
		for (Iterator iterator = iterations.iterator(); iterator.hasNext();) {
			IIteration iteration = (IIteration) iterator.next(); 
			// The three outcomes are: this line with no parent, which is valid; this line but with
			// a parent, which fails the first throw below; another line, which fails the last
			// throw.
			if (iteration.getDevelopmentLine().sameItemId(line)) {
				if (iteration.getParent() == null) {
					// An archived line may only hold archived iterations
					if (archivedLine && !iteration.isArchived()) {
						throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.13"),line.getLabel(),iteration.getLabel())); //$NON-NLS-1$
					}
					continue;
				}
				throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.12"),line.getLabel(),iteration.getLabel())); //$NON-NLS-1$
			}
			throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.11"),line.getLabel(),iteration.getLabel())); //$NON-NLS-1$
		}
		
		// Current iteration must belong to this line
		validateCurrentIteration(line,repository);
	}


	/**
	 * Runs for development lines and for iterations. A line with no current iteration passes.
	 * Otherwise that iteration must exist and be readable, and its development line must be this
	 * line, so a current iteration taken from another line is rejected.
	 */
	private void validateCurrentIteration(IDevelopmentLine line, IRepositoryItemService repository) throws TeamRepositoryException {
		IIterationHandle currentHandle = line.getCurrentIteration();
		if (currentHandle == null) {
			return;	
		}
		IIteration current = null;
		try {
			current = (IIteration) repository.fetchItem(currentHandle, null);
		} catch (ItemNotFoundException e) { 
			throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.143"),line.getName())); //$NON-NLS-1$
		} catch (PermissionDeniedException e) {
			throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.144"),line.getName()));//$NON-NLS-1$
		}			
		IDevelopmentLineHandle handle = current.getDevelopmentLine();
		if (handle == null || !handle.sameItemId(line)) {
			throw new ProcessDataValidationException(Messages.getClientString("ProcessService.14")); //$NON-NLS-1$
		}

	}

    /**
     * Checks one saved iteration against its line, its parent, its siblings, its children and its
     * type, then re-checks the line's current iteration. A nested iteration is checked through its
     * parent's child list and a top-level one through the line's iteration list.
     */
    private void validateIteration(IIteration iteration) throws TeamRepositoryException {
		IRepositoryItemService repository = (IRepositoryItemService)getService(IRepositoryItemService.class);
    	
    	//retrieve the development line associated with the iteration (or fail)
    	IDevelopmentLine line = null;
    	try {
    		line = (IDevelopmentLine) repository.fetchItem(iteration.getDevelopmentLine(), IRepositoryItemService.COMPLETE );
		} catch (ItemNotFoundException e1) {
			throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.147"),iteration.getLabel()));  //$NON-NLS-1$
		} catch (PermissionDeniedException e1) {
			throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.148"),iteration.getLabel()));  //$NON-NLS-1$
		}    	

    	
    	List peerIterations;

    	//if there is a parent iteration, the new iteration must be known by it,
    	//or
    	//if there is no parent iteration, the new iteration must be known by the development line
    	IIterationHandle parentHandle = iteration.getParent();
    	// With a parent, the parent's children are the siblings. The parent must exist, be
    	// readable and list this iteration.
    	if (parentHandle != null) {
    		//fetch the parent iteration to find its sibling iterations
			IIteration parent = null;
			try {
				parent = (IIteration)repository.fetchItem(parentHandle, IRepositoryItemService.COMPLETE);
			} catch (ItemNotFoundException e) {
				throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.149"),iteration.getLabel()));  //$NON-NLS-1$
			} catch (PermissionDeniedException e) {
				throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.150"),iteration.getLabel()));  //$NON-NLS-1$
			}
	    	
			//ensure parent iteration knows iteration
	    	IIterationHandle[] childHandles = parent.getChildren();
	    	// An iteration that names a parent which does not list it among its children fails
	    	// here, before the siblings are fetched.
	    	if ( ! containsHandle(childHandles, iteration)) 
	    		throw new ProcessDataValidationException(
	    				NLS.bind(Messages.getClientString("ProcessService.17"), iteration.getLabel(), parent.getLabel()));  //$NON-NLS-1$
	    	
	    	// Siblings are fetched only so that their ids can be compared below.
	    	IFetchResult fetchResult = repository.fetchItemsPermissionAware(childHandles, null);
	    	if (fetchResult.getNotFoundItems().size()>0) 
				throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.151"),parent.getLabel()));  //$NON-NLS-1$
	    	if (fetchResult.getPermissionDeniedItems().size()>0) 
				throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.152"),line.getLabel()));  //$NON-NLS-1$
	    	peerIterations = fetchResult.getRetrievedItems();
    	}
    	else {
    		//fetch the development line iterations to find the iteration's siblings 
			IIterationHandle[] childHandles = line.getIterations();
	    	
			//ensure development line knows iteration
	    	if ( ! containsHandle(childHandles, iteration)) 
	    		throw new ProcessDataValidationException(
	    				NLS.bind(Messages.getClientString("ProcessService.19"), iteration.getLabel(), line.getLabel()));  //$NON-NLS-1$

	    	// Without a parent, the line's top-level iterations are the siblings. Here an
	    	// unreadable sibling is reported as a ProcessDataValidationException rather than a
	    	// PermissionDeniedException.
	    	IFetchResult fetchResult = repository.fetchItemsPermissionAware(childHandles, null);

	    	if (fetchResult.getNotFoundItems().size()>0)
				throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.153"), line.getLabel())); //$NON-NLS-1$
	    	if (fetchResult.getPermissionDeniedItems().size()>0)
				throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.154"), line.getLabel())); //$NON-NLS-1$
	    	peerIterations = fetchResult.getRetrievedItems();
    	}

    	//ensure the sibling iterations have unique ids
    	Set ids = new HashSet();
    	// The sibling set includes the iteration itself, so ids must be unique among children of
    	// the same parent or of the same line. Iterations under different parents may share an id.
    	Iterator iterator = peerIterations.iterator();
    	while (iterator.hasNext()) {
    		IIteration child = (IIteration) iterator.next();

    		//fail on the first id that appears twice
    		if ( ! ids.add(child.getId()))
	    		throw new ProcessDataValidationException(
	    				NLS.bind(Messages.getClientString("ProcessService.16"), child.getId()));  //$NON-NLS-1$
    	}
    	
    	//if iteration has children, the each child must identify this iteration as the parent.
    	//  The case that the child list contains iteration has already been validated above.
    	IIterationHandle[] childrenHandles = iteration.getChildren();
    	// Children are checked only from the parent's side: each must exist, be readable, name
    	// this iteration as its parent and, when this iteration is archived, be archived as well.
    	if (childrenHandles.length > 0) {
    	    boolean iterationArchived = iteration.isArchived();
			IFetchResult fetchResult = repository.fetchItemsPermissionAware(childrenHandles, IRepositoryItemService.COMPLETE); 
	    	if (fetchResult.getNotFoundItems().size()>0) {
		    	throw new ProcessDataValidationException(
		    			NLS.bind(Messages.getClientString("ProcessService.20"), iteration.getLabel()));  //$NON-NLS-1$
	    	}
	    	if (fetchResult.getPermissionDeniedItems().size()>0) {
		    	throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.155"), line.getLabel())); //$NON-NLS-1$
	    	}
			List children = fetchResult.getRetrievedItems();
    	    Iterator childIterator = children.iterator();
			while (childIterator.hasNext()) {
				IIteration childItem = (IIteration) childIterator.next();
		    	IIterationHandle parent = childItem.getParent();
		    	// A child with no parent, or with another parent, fails even though this iteration
		    	// lists it.
		    	if (parent == null || (!parent.sameItemId(iteration))) {
			    	throw new ProcessDataValidationException(
			    			NLS.bind(Messages.getClientString("ProcessService.21"), iteration.getLabel(), childItem.getName()));  //$NON-NLS-1$
	    	    }
		    	if (iterationArchived && !childItem.isArchived()) {

			    	throw new ProcessDataValidationException(
			    			NLS.bind(Messages.getClientString("ProcessService.22"), iteration.getLabel(), childItem.getLabel()));  //$NON-NLS-1$
		    	}
			}
    	}

    	//if iteration has a type, ensure it exists, and is accessible to the user
    	IIterationTypeHandle typeHandle = iteration.getIterationType();
    	// The iteration type, when one is set, only has to be fetchable. Whether it belongs to the
    	// same project area is not checked here. After this the line's current iteration is
    	// validated again with validateCurrentIteration.
    	if (typeHandle != null) {
    		try {
				((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(typeHandle, IRepositoryItemService.COMPLETE);
			} catch (ItemNotFoundException e) {
				throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.112"), iteration.getLabel()));  //$NON-NLS-1$
			} catch (PermissionDeniedException e) {
				throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.156"), line.getLabel())); //$NON-NLS-1$
			}
    	}

	    //Validate the current iteration of the development line
		validateCurrentIteration(line, repository);
    }




	/**
	 * Gathers the project area of each saved process area, a project area naming itself, and
	 * validates the team area hierarchy of each one with validateHierarchy. This checks archived
	 * state and unique sibling names across the whole tree, not just the saved areas.
	 */
	protected void validateItemHierarchies(IProcessItem[] savedItems) throws TeamRepositoryException {
		ItemHandleAwareHashSet affectedProjectAreas = new ItemHandleAwareHashSet();
		for (int i = 0; i < savedItems.length; i++) {
			IProcessItem item = savedItems[i];
			if (item instanceof IProcessArea) {
				IProjectAreaHandle projectArea = ((IProcessArea) item).getProjectArea();
				affectedProjectAreas.add(projectArea);
			}
		}
		IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		// The areas are fetched through an iterator with complete properties; each one it returns
		// is then passed to validateHierarchy.
		IItemServiceIterator projectAreaIterator = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator(itemService, (IItemHandle[]) affectedProjectAreas
				.toArray(new IItemHandle[affectedProjectAreas.size()]), IRepositoryItemService.COMPLETE);
		while (projectAreaIterator.hasNext()) {
			IProjectArea projectArea = (IProjectArea) projectAreaIterator.next();
			if (projectArea == null) {
				try {
					itemService.fetchItem(projectArea, IRepositoryItemService.COMPLETE);
				} catch (ItemNotFoundException e) {
					throw new ProcessDataValidationException(Messages.getClientString("ProcessService.157")); //$NON-NLS-1$
				} catch (PermissionDeniedException e) {
					throw new PermissionDeniedException(Messages.getClientString("ProcessService.158")); //$NON-NLS-1$
				}
			}
			validateHierarchy(projectArea);
		}
	}

    /**
     * Compares by item id only, so a handle to another state of the same item matches. A null
     * handle and an empty collection both give false.
     */
    private boolean containsHandle(IItemHandle[] collection, IItemHandle handle) {
    	if (handle != null) {
	    	for (int i = 0; i < collection.length; i++) {
				if (handle.sameItemId(collection[i]))
				    return true;
			}
	    	return false;
    	}
    	else
			return false;
	}

    /**
     * Single-item form of saveProcessItems, with the same transaction, checks and response.
     */
    public IItemsResponse saveProcessItem(IProcessItem newItem) throws ProcessDataValidationException, TeamRepositoryException {
		return saveProcessItems(new IProcessItem[] { newItem });
    }

	/**
	 * Default save: no administrative override, and license validation stays on for process
	 * definitions.
	 */
	public IItemsResponse saveProcessItems(IProcessItem[] newItems) throws ProcessDataValidationException, TeamRepositoryException {
		return saveProcessItemsWithOverride(newItems, false, false);
	}

    /**
     * Lets an administrator force the save through advice that would cancel it; see
     * overrideProcess for who may do so.
     */
    public IItemsResponse saveProcessItemWithOverride(IProcessItem newItem, boolean forceOverride) throws ProcessDataValidationException, TeamRepositoryException {
    	return saveProcessItemsWithOverride(new IProcessItem[] { newItem }, forceOverride, false);
    }

	/**
	 * Import path: license validation is skipped, and doSaveProcessItemsWithOverride rejects any
	 * item that is not a process definition or a process attachment.
	 */
	public IItemsResponse saveProcessDefinitionImport(IProcessItem[] newItems) throws ProcessDataValidationException, TeamRepositoryException {
	    return saveProcessItemsWithOverride(newItems, false, true);
    }

	/**
	 * Returns the stored states of the items about to be saved. Items not stored yet, that is new
	 * ones, are simply missing from the list. One unreadable item gets a message chosen by its
	 * type; two or more get a single generic message.
	 */
	private List fetchPreviousItems(IItem[] items) throws TeamRepositoryException {
        IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IFetchResult fetchResult = itemService.fetchItemsPermissionAware(items, IRepositoryItemService.COMPLETE);
		List permissionDeniedItems = fetchResult.getPermissionDeniedItems();
		// Exactly one denied item selects a type-specific message, for example when a team area
		// being saved cannot be read. The checks run from project area down to attachment, and the
		// last branch covers any other type.
		if (permissionDeniedItems.size() == 1) {
			Object item = permissionDeniedItems.get(0);
			String message;
			if (item instanceof IProjectArea) {
				message = Messages.getClientString("ProcessService.173"); //$NON-NLS-1$
			} else if (item instanceof ITeamArea) {
				message = Messages.getClientString("ProcessService.174"); //$NON-NLS-1$
			} else if (item instanceof IDevelopmentLine) {
				message = Messages.getClientString("ProcessService.175"); //$NON-NLS-1$
			} else if (item instanceof IIteration) {
				message = Messages.getClientString("ProcessService.176"); //$NON-NLS-1$
			} else if (item instanceof IIterationType) {
				message = Messages.getClientString("ProcessService.177"); //$NON-NLS-1$
			} else if (item instanceof IProcessDefinition) {
				message = Messages.getClientString("ProcessService.178"); //$NON-NLS-1$
			} else if (item instanceof IProcessAttachment) {
				message = Messages.getClientString("ProcessService.179"); //$NON-NLS-1$
			} else { 
				message = Messages.getClientString("ProcessService.180"); //$NON-NLS-1$
			}
			throw new PermissionDeniedException(message);
		}
		if (permissionDeniedItems.size() > 0) {
			throw new PermissionDeniedException(Messages.getClientString("ProcessService.181")); //$NON-NLS-1$
		}
		return fetchResult.getRetrievedItems();
	}

	/**
	 * The whole batch runs inside a single transaction runnable, so all items of one call are
	 * validated, saved, checked and notified together.
	 */
	private IItemsResponse saveProcessItemsWithOverride(final IProcessItem[] newItems, final boolean forceOverride, final boolean ignoreLicenseValidation) throws ProcessDataValidationException, TeamRepositoryException {

		IItemsResponse response = (IItemsResponse) runInTransaction(false, new ITransactionRunnable() {
		    public Object run() throws TeamRepositoryException {
				return doSaveProcessItemsWithOverride(newItems, forceOverride, ignoreLicenseValidation);
		    }
		});

		return response;
	}

	/**
	 * Flow of a save: type gate for imports, pre-save checks of every item, context ids, stored
	 * previous states, split into operations, save, whole-set structural checks, notifications,
	 * synchronization, user contexts and visibility. The returned response holds the operation
	 * report and the saved items in request order.
	 */
	protected Object doSaveProcessItemsWithOverride(final IProcessItem[] newItems, final boolean forceOverride, final boolean ignoreLicenseValidation) throws TeamRepositoryException, ProcessDataValidationException, TeamOperationCanceledException {
	    // The import path may only carry definitions and attachments; a single item of another
	    // type rejects the whole batch before anything is validated.
	    if (ignoreLicenseValidation) {
	    	//accept only process definitions or attachments
	    	for ( int i = 0; i < newItems.length; i++ ) {
				IProcessItem processItem = newItems[i];
				if ( ! (processItem instanceof IProcessDefinition) && ! (processItem instanceof IProcessAttachment)) {
				    throw new TeamRepositoryException("Illegal argument: Process definition import method may only be called for process definitions and attachments."); //$NON-NLS-1$
				}
			}
	    }
		//validate each item before allowing any items to be saved
		for ( int i = 0; i<newItems.length; i++ ) {
			// Every item is checked before any is written, so an invalid item at index 2 stops the
			// call before items 0 and 1 are saved.
			validatePreSave(newItems[i]);
		}
	    
	    // Context ids are written onto the request items before they are saved, so each saved
	    // state carries its project area's context, or the public context for definitions.
	    setItemContexts(newItems);
	    
		// The previous states are taken before any write, so later steps compare against what was
		// stored when the call began.
		List previousItems = fetchPreviousItems(newItems);

	    final List operations = new ArrayList();
		final List savedList = new ArrayList();
		List definitionsAndNewProjectAreas = new ArrayList();
        IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        // ProcessItemSaveUtil splits the request into save operations that run under operation
        // advice, and a list of items that are saved directly below, outside any operation.
        ProcessItemSaveUtil.computeSaveOperations(newItems, previousItems, operations, definitionsAndNewProjectAreas, itemService, this);
		IOperationReport report = null;

		// Direct saves go first, each through doSaveProcessItem with its own notifications; their
		// results are collected into savedList before any operation runs.
		for (Iterator iterator = definitionsAndNewProjectAreas.iterator(); iterator.hasNext();) {
			IProcessItem item = (IProcessItem) iterator.next();
			item = doSaveProcessItem(item, ignoreLicenseValidation);
			savedList.add(item);
		}


		// A single operation runs on its own and its report becomes the response report. Two or
		// more run together inside one ProcessRunnable, whose report comes from execute; the
		// runnable itself returns null.
		if(operations.size()==1) {
			IItemsResponse response = executeProcessItemSaveOperation((IProcessItemSaveOperation) operations.get(0), forceOverride, false);

			IItem[] saved = response.getClientItems();
			for (int k = 0; k < saved.length; k++) {
				savedList.add(saved[k]);
			}

			report = response.getOperationReport();
		}
		else if (operations.size() > 0) {
			// Operations run in list order, and saved items are added to savedList as each one
			// finishes. An exception from any operation ends the runnable.
			ProcessRunnable runnable = new ProcessRunnable() {
				public IOperationReport run(IProgressMonitor monitor) throws TeamRepositoryException {
					for (Iterator iterator = operations.iterator(); iterator.hasNext();) {
						IProcessItemSaveOperation operation = (IProcessItemSaveOperation) iterator.next();
						IItemsResponse response = executeProcessItemSaveOperation(operation, forceOverride, false);

						IItem[] saved = response.getClientItems();
						for (int i = 0; i < saved.length; i++) {
							savedList.add(saved[i]);
						}
					}
					return null;
				}
			};

			report = execute(runnable, Messages.getClientString("ProcessService.23")); //$NON-NLS-1$
		}

		// The saved states are put back in the order of the request, with any extra saved items
		// appended; the checks below and the response use that order.
		IProcessItem[] savedItems = reorderItems(savedList, newItems);

		//analyze the impact of this save on previously existing project areas
		validateItemHierarchies(savedItems);
		// The structural checks run after every item has been written, inside the same transaction
		// runnable. Rules that span several items, such as a line and its new iterations saved
		// together, see the whole batch.
		validateIterationStructure(savedItems);
		validateAttachments(savedItems);
		validateProjectLinks(savedItems);
		validateReadAccessLists(savedItems);
		generateIterationStructureNotifications(savedItems);
		// The synchronizer gets both the saved states and the states stored before this call.
		getProcessSynchronizer().itemsSaved(savedList, previousItems);
		// Updates the user context of each affected private project area; see updateUserContexts.
		updateUserContexts(savedItems);
		
		//if it is required, update each project area's visibility
		updateProjectAreaVisiblity(savedItems, previousItems);
		
        // The response report is null when no save operation ran, for example when every item was
        // a definition or a new project area saved directly.
        IItemsResponse response = ProcessCommon.createItemsResponse();
        response.setOperationReport(report);        
        response.setClientItems(savedItems);
		return response;
    }




	/**
	 * For each saved project area, setPublic is called when the area is new or when its internal
	 * public flag changed. For example, an existing area saved with the flag going from false to
	 * true is made public, while an unchanged flag does nothing.
	 */
	protected void updateProjectAreaVisiblity(IProcessItem[] savedItems, List previousItems) throws TeamRepositoryException {

		for (int i = 0; i < savedItems.length; i++) {
			IProcessItem item = savedItems[i];
			if (item instanceof IProjectArea) {
				IProjectArea savedItem = (IProjectArea) item;
				IProjectArea previousItem = (IProjectArea) findItem(savedItem, previousItems);
				if (previousItem == null || ((ProjectArea)savedItem).isInternalPublic() != ((ProjectArea)previousItem).isInternalPublic()) {
					setPublic(savedItem, previousItem, ((ProjectArea)savedItem).isInternalPublic());
				}
			}
		}
    }

    /**
     * Stamps each request item with the context that computeContext derives. An item type with no
     * rule in computeContext yields null and stops the whole save with an error naming the item.
     */
    protected void setItemContexts(IProcessItem[] newItems) throws TeamRepositoryException {
    	for (int i = 0; i < newItems.length; i++) {
	        IProcessItem newItem = newItems[i];
	        // The whole batch is passed along so that items whose parents are saved in the same
	        // call can find those parents without fetching them.
	        UUID context = computeContext(newItem, newItems);
	        if (context == null) {
	            //do not allow a null context.
	            throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessService.129"), newItem.getName())); //$NON-NLS-1$
	        }
		    newItem.setContextId(context);
	    }
	}

	/**
	 * Context rules: definitions are public, a project area uses its own item id, and most other
	 * items use their project area's id. Iterations resolve through their development line, and
	 * attachments through their container, by recursion.
	 */
	private UUID computeContext(IProcessItem newItem, IProcessItem[] newItems) throws TeamRepositoryException {
		UUID context = null;
        if (newItem instanceof IProcessDefinition) {
        	context = IContext.PUBLIC;
        }
        else if (newItem instanceof IProjectArea) {
        	context = newItem.getItemId();
        }
        else if (newItem instanceof ITeamArea) {
        	context = ((ITeamArea)newItem).getProjectArea().getItemId();
        }
        else if (newItem instanceof IDevelopmentLine) {
        	context = ((IDevelopmentLine)newItem).getProjectArea().getItemId();
        }
        else if (newItem instanceof IIteration) {
        	IIteration iteration = (IIteration) newItem;
			IDevelopmentLineHandle lineHandle = iteration.getDevelopmentLine();
			// The line is looked for in the batch first, so an iteration saved with its new line
			// resolves without a fetch. A read denial on the stored line becomes an error naming
			// the iteration.
			IDevelopmentLine line = (IDevelopmentLine) findItem(lineHandle, newItems);
			if (line == null) {
	            try {
					line = (IDevelopmentLine) ((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(lineHandle, IRepositoryItemService.COMPLETE);
				} catch (PermissionDeniedException pde) {
					throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.171"), iteration.getLabel())); //$NON-NLS-1$
				}
			}
			context = computeContext(line, newItems);
        }
        else if (newItem instanceof IIterationType) {
        	context = ((IIterationType)newItem).getProjectArea().getItemId();
        }
        else if (newItem instanceof IProcessAttachment) {
            IProcessAttachment attachment = (IProcessAttachment) newItem;
			IProcessContainerHandle containerHandle = attachment.getProcessContainer();
			IProcessContainer container = (IProcessContainer) findItem(containerHandle, newItems);
			if (container == null) {
	            try {
					container = (IProcessContainer) ((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(containerHandle, IRepositoryItemService.COMPLETE);
				} catch (PermissionDeniedException pde) {
					throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.172"), attachment.getPath())); //$NON-NLS-1$
				}
			}
			// Recursion on the container: an attachment of a process definition gets the public
			// context, and one of a project area gets that area's item id.
			context = computeContext(container, newItems);
        }
        else if (newItem instanceof IReadAccessList) {
        	context = ((IReadAccessList)newItem).getProjectArea().getItemId();
        }
        else if (newItem instanceof IProjectLink) {
        	context = ((IProjectLink)newItem).getProjectArea().getItemId();
        }
		return context;
	}


	/**
	 * Changing visibility requires area administration or the JazzProjectAdmins permission. With
	 * no previous state, which is the case for new project areas, the JazzProjectAdmins permission
	 * is asserted; otherwise administrators of the stored area pass without it. The context
	 * manager then sets the project's context to public or private.
	 */
	private void setPublic(IProjectAreaHandle projectArea, IProjectArea previousArea, boolean isPublic) throws TeamRepositoryException {
		//project admin or project area admin only
		if (previousArea == null || !isProcessAreaAdministrator(previousArea)) {
			((IPermissionService)getService(IPermissionService.class)).assertPermissionWithMessage("JazzProjectAdmins", Messages.getClientString("ProcessService.131")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		((IInternalContextManagerService)getService(IInternalContextManagerService.class)).setPublic(projectArea.getItemId(), isPublic);
	}

    
    /**
     * This method updates the user context of the project area of each saved
     * process area.  If the item in question is a project area, that project area
     * is used; otherwise its project area is fetched.  For a project area that is
     * not public, the context users are determined from the project area's read
     * access list and/or its members.
     * 
     * @param savedItems  - a list of process items for which the user context should be
     *   updated. 
     * @throws TeamRepositoryException
     */
    protected void updateUserContexts(IProcessItem[] savedItems) throws TeamRepositoryException {
        // The fetch of a team area's project area may throw if that area is missing or unreadable;
        // it is not caught here.
        IContextManagerService contextService = (IContextManagerService) getService(IContextManagerService.class);
        IInternalContextManagerService internalContextService = (IInternalContextManagerService) getService(IInternalContextManagerService.class);
        IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        ItemHandleAwareHashSet affectedProjectAreas = new ItemHandleAwareHashSet();
        for (int i = 0; i < savedItems.length; i++) {
            IProcessItem processItem = (IProcessItem) savedItems[i];
            // Only process areas change context membership; definitions, lines, iterations and
            // other items are skipped.
            if (processItem instanceof IProcessArea) {
                ProjectArea projectArea;
                if (processItem instanceof IProjectArea) {
                    projectArea = (ProjectArea) processItem;
                } else {
                    projectArea = (ProjectArea) itemService.fetchItem(((IProcessArea) processItem).getProjectArea(), IRepositoryItemService.COMPLETE);
                }
                // The context update runs only when add reports the project area as newly added,
                // and only for areas that are not public. Public areas are left alone here.
                if (affectedProjectAreas.add(projectArea)
                        && !projectArea.isInternalPublic()) {
                    UUID contextId = projectArea.getItemId();
                    ItemHandleAwareHashSet currentUsers = new ItemHandleAwareHashSet();
                    // An area can be visible to its access list, to its members, or to both;
                    // currentUsers is the union of whichever sources apply.
                    if (projectArea.isInternalVisibleToAccessList()) {
                        IReadAccessListHandle accessListHandle = projectArea.getReadAccessList();
                        // get users from read access list
                        if (accessListHandle != null) {
                            IReadAccessList accessList = (IReadAccessList) itemService.fetchItem(accessListHandle, IRepositoryItemService.COMPLETE);
                            IContributorHandle[] handles = accessList.getContributors();
                            for (int j = 0; j < handles.length; j++) {
                                currentUsers.add(handles[j]);
                            }
                        }
                    }
                    // Members here means everyone findUsersInProject gathers: members and
                    // administrators of the project area and of each of its team areas.
                    if (projectArea.isInternalVisibleToMembers()) {
                        // now get the users from project members list
                        IContributorHandle[] handles = findUsersInProject(projectArea);
                        for (int j = 0; j < handles.length; j++) {
                            currentUsers.add(handles[j]);
                        }
                    }
                    // now we have a list of users to update and its the "after" set 
                    // for the transaction.  Now get the "before" set.
                    IContributorHandle[] previousUsers = contextService.fetchMembersInContext(contextId);
                    List<IContributorHandle> added = new ArrayList<IContributorHandle>();
                    List<IContributorHandle> removed = new ArrayList<IContributorHandle>();
                    for (int j = 0; j < previousUsers.length; j++) {
                        IContributorHandle beforeHandle = previousUsers[j];
                        // remove both tests and consumes. For example, before {A, B} and after {B,
                        // C}: A is not in the after set, so it is removed from the context; B is
                        // consumed; C is left in currentUsers and is added below.
                        if (!currentUsers.remove(beforeHandle)) {
                            // when did this become false?  When it was in the before
                            // set but not in the after set, implying that the user was removed
                            removed.add(beforeHandle);
                        }
                    }
                    // at this point we have done a set difference on "after" - "before"
                    // and the results should have items in the after set that are to be
                    // added to the context
                    added.addAll(currentUsers);
                    // now add the users and remove the users.
                    if (added.size() > 0) {
                        // Additions and removals are sent only when non-empty, so an unchanged
                        // membership makes no context calls.
                        internalContextService.addUsersToContext((IContributorHandle[]) added.toArray(new IContributorHandle[added.size()]), contextId);
                    }
                    if (removed.size() > 0) {
                        internalContextService.removeUsersFromContext((IContributorHandle[]) removed.toArray(new IContributorHandle[removed.size()]), contextId);
                    }
                }
            }
        }
    }

    /**
     * This method computes the set of users that are members of a project.
     * This is used for setting up permissions when a project run in internal 
     * and "visible to members".
     * 
     * @param projectAreaHandle - a project area handle that describes which 
     * project whose membership is used to calculate the user set.
     * @return - an array of contributor handles of the users that are associated
     * with a project.  This list includes members and administrators.
     * @throws TeamRepositoryException
     */
    private IContributorHandle[] findUsersInProject(IProjectAreaHandle projectAreaHandle) throws TeamRepositoryException {
        // The set collects each contributor handle gathered below before it is turned into the
        // returned array.
        ItemHandleAwareHashSet contributors = new ItemHandleAwareHashSet();
        IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IProjectArea projectArea = null;
        try {
            projectArea = (IProjectArea) itemService.fetchItem(
                    projectAreaHandle, IRepositoryItemService.COMPLETE);
        } catch (ItemNotFoundException e) {
            // Both failures are rethrown with this service's own messages; the original exception
            // is not attached.
            throw new ItemNotFoundException(
                    Messages
                            .getClientString("ProcessService.160")); //$NON-NLS-1$
        } catch (PermissionDeniedException e) {
            throw new PermissionDeniedException(
                    Messages
                            .getClientString("ProcessService.161")); //$NON-NLS-1$
        }

        // now creat a set of the users visible to the project area.
        // first the members of the project area
        IContributorHandle[] members = projectArea.getMembers();
        for (int i = 0; i < members.length; i++) {
            contributors.add(members[i]);
        }
        // now the administrators
        members = projectArea.getAdministrators();
        for (int i = 0; i < members.length; i++) {
            contributors.add(members[i]);
        }
        // now the members and administrators of all the team area under
        // the project area.
        List teamAreaHandles = projectArea.getTeamAreas();
        
        // Team areas are fetched in one permission-aware call. An unreadable team area fails the
        // whole computation, while a missing one is simply left out.
        IFetchResult fetchResult = itemService.fetchItemsPermissionAware((IItemHandle[]) teamAreaHandles.toArray(new IItemHandle[teamAreaHandles.size()]), IRepositoryItemService.COMPLETE);
        if (fetchResult.getPermissionDeniedItems().size() > 0) {
            throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.162"), projectArea.getName()));
        }
        List teamAreas= fetchResult.getRetrievedItems();
        for (Iterator iterator = teamAreas.iterator(); iterator.hasNext();) {
            ITeamArea teamArea = (ITeamArea) iterator.next();
            members = teamArea.getMembers();
            for (int i = 0; i < members.length; i++) {
                contributors.add(members[i]);
            }
            members = teamArea.getAdministrators();
            for (int i = 0; i < members.length; i++) {
                contributors.add(members[i]);
            }
        }
        return (IContributorHandle[]) contributors
                .toArray(new IContributorHandle[contributors.size()]);
    }

    /**
     * Linear search by item id that returns the first match or null; an empty array gives null.
     */
    private IItem findItem(IItemHandle handle, IItem[] fullItems) {
        for (int i = 0; i < fullItems.length; i++) {
            IItem processItem = fullItems[i];
            if (handle.sameItemId(processItem)) {
                return processItem;
            }
        }
        return null;
    }

    /**
     * List form of the search above, with the same first-match and null rules.
     */
    private IItem findItem(IItemHandle handle, List fullItems) {
        for (Iterator iterator = fullItems.iterator(); iterator.hasNext();) {
            IItem processItem = (IItem) iterator.next();
            if (handle.sameItemId(processItem)) {
                return processItem;
            }
        }
        return null;
    }

    /**
     * Puts saved states in the order of the request and appends any extra saved items. For
     * example, requested [X, Y] and saved [Y', X', Z] give [X', Y', Z]. A requested item with no
     * saved match keeps the request object in its slot.
     */
    private IProcessItem[] reorderItems(List savedItems, IProcessItem[] requestedItems) {
        // The array is as long as the larger of the two inputs, so items saved beyond the request,
        // such as those added by an operation, have room at the end.
        IProcessItem[] ordered = new IProcessItem[Math.max(savedItems.size(), requestedItems.length)];
        for (int i = 0; i < requestedItems.length; i++) {
            IProcessItem requested = requestedItems[i];
            IProcessItem matching = requested;
            for (Iterator iterator = savedItems.iterator(); iterator.hasNext();) {
                IProcessItem saved = (IProcessItem) iterator.next();
                if (requested.sameItemId(saved)) {
                    matching = saved;
                    break;
                }
            }
            ordered[i] = matching;
        }
        // The tail is copied by position in the saved list, from index requestedItems.length
        // onward.
        if (savedItems.size() > requestedItems.length ) {
        	for (int i = requestedItems.length; i < savedItems.size(); i++) {
        		ordered[i] = (IProcessItem) savedItems.get(i);
        	}
        	return ordered;
        }
        return ordered;
    }

    /**
     * Runs one save operation through the server process of its area with advice. Cancellation by
     * advice, a permission denial or an IllegalArgumentException each get one chance at an
     * administrative override; when overrideProcess returns null, the original exception is
     * rethrown.
     */
    protected IItemsResponse executeProcessItemSaveOperation(
    IProcessItemSaveOperation saveOperation, boolean forceOverride, boolean ignoreLicenseValidation) throws
            TeamRepositoryException, ProcessDataValidationException, TeamOperationCanceledException {
        IItemsResponse response = ProcessCommon.createItemsResponse();
		IProcessArea processArea = saveOperation.getProcessArea();
        IProcessItem[] saved;
        OperationReport report = null;
        
        // first execute the operation.
        try {
            // The report of a successful run is set on the response first; an override may replace
            // it later.
            report = (OperationReport) getServerProcess(processArea).adviseAndExecute((AdvisableOperation)saveOperation);
            response.setOperationReport(report);
            saved = saveOperation.getSavedItems();
        } catch (TeamOperationCanceledException e) {
            // if we encounter a TeamOperationCanceledException,
            // check to see if we are overriding it administratively
            saved = overrideProcess(saveOperation, response, forceOverride, ignoreLicenseValidation, e);
            // A null result means the override was refused or failed, so the caller sees the
            // advice's original cancellation.
            if (saved == null)
                throw e;
        } catch (PermissionDeniedException e) {
            // if we encounter a PermissionDeniedException,
            // check to see if we are overriding it administratively
            saved = overrideProcess(saveOperation, response, forceOverride, ignoreLicenseValidation, e);
            if (saved == null)
                throw e;
        } catch (IllegalArgumentException e) {
        	// No exception is passed here, so overrideProcess has no report to inspect and the
        	// override happens only when forceOverride is set.
        	saved = overrideProcess(saveOperation, response, forceOverride, ignoreLicenseValidation, null);
        	if (saved == null)
        		throw e;
        }
        
        // finally, set the items for the response
        response.setClientItems(saved);
        return response;
    }
    
    /**
     * Grants an override only to administrators of the area or its hierarchy, or to holders of
     * JazzProjectAdmins; a refused permission returns null rather than throwing. It then decides
     * from forceOverride or the report whether to override, marks the report with an override
     * entry, and returns the items saved.
     */
    private IProcessItem[] overrideProcess(IProcessItemSaveOperation saveOperation, IItemsResponse response, boolean forceOverride, boolean ignoreLicenseValidation, TeamRepositoryException exception) 
    throws ProcessDataValidationException, TeamRepositoryException, TeamOperationCanceledException {
        IProcessArea processArea = saveOperation.getProcessArea();
        try {
            // The permission assertion throws PermissionDeniedException for a caller with neither
            // right; the catch at the end turns that into null.
            if (!isProcessAreaAdministrator(processArea))
                ((IPermissionService) getService(IPermissionService.class)).assertPermission("JazzProjectAdmins"); //$NON-NLS-1$
                
            OperationReport report = null;
            // The report comes from the cancellation, or from the process report data carried by a
            // permission denial when that data is an OperationReport; otherwise it stays null.
            if (exception instanceof TeamOperationCanceledException) {
                report = (OperationReport) ((TeamOperationCanceledException) exception).getReport();
            } else if (exception instanceof PermissionDeniedException) {
                Object reportData = ((PermissionDeniedException) exception).getProcessReportData();
                if (reportData instanceof OperationReport)
                    report = (OperationReport) reportData;
            }
            
            // Without forceOverride the override is automatic only when the report's sole entry is
            // the internal permission-denied entry.
            boolean allowOverride = false;
            if (forceOverride) {
                allowOverride = true;
            } else if (report != null) {
                IReportInfo[] infos = report.getInfos();
                // For example, a report with that single entry is overridden, while one with that
                // entry plus a second entry is not, and then null is returned.
                allowOverride = infos.length == 1 && infos[0].getIdentifier().equals("com.ibm.team.process.internal.permissionDenied"); //$NON-NLS-1$
            }
            
            if (allowOverride) {
                // With no report, for instance a forced override after an
                // IllegalArgumentException, a complete report is built from the operation, which
                // is cast to ProjectAreaSaveOperation for its operation identifier.
                if (report == null) {
                    report = (OperationReport) AdvicePackage.eINSTANCE.getAdviceFactory().createOperationReport();
                    ProjectAreaSaveOperation operation = (ProjectAreaSaveOperation) saveOperation;
                    report.setOperation(operation);
                    report.setName(Messages.getClientString("ProcessService.24")); //$NON-NLS-1$
                    report.setIdentifier(operation.getOperationIdentifier());
                    report.setMode(3);
                    report.setStartTime(System.currentTimeMillis());
                    report.setComplete(true);
                    report.setWasRun(true);
                } else
                    reduceSeverity(report);
                
                // now add a report info indicating that the admin override was granted
                ReportInfo overrideInfo = (ReportInfo) AdvicePackage.eINSTANCE.getAdviceFactory().createReportInfo();
                overrideInfo.setDescription(Messages.getClientString("ProcessService.25")); //$NON-NLS-1$
                overrideInfo.setSummary(Messages.getClientString("ProcessService.26")); //$NON-NLS-1$
                overrideInfo.setSeverity(2);
                overrideInfo.setIdentifier("com.ibm.team.process.service.administrativeOverride"); //$NON-NLS-1$
                // The override entry is added after any downgrade, so it keeps severity 2; the
                // report as a whole is set to the same value.
                report.addInfos(new IReportInfo[] { overrideInfo });
                report.setSeverity(2);
                response.setOperationReport(report);
                // When advice stopped the operation before it saved anything, the operation's
                // items are saved one by one here; a null result from any item gives up and
                // returns null.
                IProcessItem[] saved = saveOperation.getSavedItems();
                if (saved.length == 0) {
                    List saveList = new ArrayList();
                    IProcessItem[] items = saveOperation.getItems();
                    for (int i = 0; i < items.length; i++) {
                        IProcessItem item = doSaveProcessItem(items[i], ignoreLicenseValidation);
                        if (item == null)
                            return null;
                        else
                            saveList.add(item);
                    }
                    return (IProcessItem[]) saveList.toArray(new IProcessItem[saveList.size()]);
                }
                return saved;
            } else
                return null;
        } catch (PermissionDeniedException e) {
            // A caller who is not allowed to override gets null, and the caller rethrows the
            // original exception.
            return null;
        }
    }
    
    /**
     * Project administrators qualify directly. For a team area the hierarchy is climbed from that
     * team area to the root, and an administrator at any level qualifies.
     */
    private boolean isProcessAreaAdministrator(IProcessArea processArea) throws TeamRepositoryException {
        IProjectAreaHandle projectAreaHandle = processArea.getProjectArea();
        IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
        // Only the two properties this check reads, the team area hierarchy and the
        // administrators, are fetched.
        IProjectArea projectArea = (IProjectArea) service.fetchItem(projectAreaHandle, new String[] {
                ProcessCommon.getPropertyName(IProjectArea.class, "teamAreaHierarchy"), //$NON-NLS-1$
                ProcessCommon.getPropertyName(IProjectArea.class, "administrators") }); //$NON-NLS-1$
        if (internalIsAdministrator(projectArea)) {
            return true;
        } else {
            // A project area whose administrators do not include the caller has no higher level to
            // climb, so the answer is false.
            if (processArea.sameItemId(projectArea))
                return false;
            
            // The hierarchy comes from the project area fetched above, and the team area itself is
            // fetched in full so its administrators can be read.
            ITeamAreaHierarchy hierarchy = projectArea.getTeamAreaHierarchy();
            ITeamArea previous = (ITeamArea) service.fetchItem(processArea, IRepositoryItemService.COMPLETE);
            return isProcessAreaAdministrator(previous, hierarchy);
        }
    }
    
    /**
     * Recursion up the hierarchy. For a team area T under parent P under a root R, with the caller
     * administering only R: T fails, P fails, R succeeds and true is returned. Reaching a root
     * without a match gives false.
     */
    private boolean isProcessAreaAdministrator(ITeamArea teamArea, ITeamAreaHierarchy hierarchy) throws TeamRepositoryException {
        if (internalIsAdministrator(teamArea)) {
            return true;
        } else {
            ITeamAreaHandle parentHandle = hierarchy.getParent(teamArea);
            if (parentHandle != null) {
                IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
                ITeamArea parent = (ITeamArea) service.fetchItem(parentHandle, new String[] {
                        ProcessCommon.getPropertyName(ITeamArea.class, "administrators") }); //$NON-NLS-1$
                return isProcessAreaAdministrator(parent, hierarchy);
            } else {
                return false;
            }
        }
    }
    
    /**
     * Compares the authenticated caller to the area's administrators by item id; a null or empty
     * administrator array gives false.
     */
    private boolean internalIsAdministrator(IProcessArea processArea) {
        IContributorHandle callerHandel = getAuthenticatedContributor();
        IContributorHandle[] handles = processArea.getAdministrators();
        if (handles != null) {
            for (int i = 0; i < handles.length; i++) {
                IContributorHandle handle = handles[i];
                if (handle.sameItemId(callerHandel)) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }
    
    // downgrades error severities to warnings, recursively through nested reports
    private void reduceSeverity(ProcessReport report) {
        // Only severity 4 entries change; entries of other severities keep their values.
        if (report.getSeverity() == 4)
            report.setSeverity(2);
        
        IReportInfo[] infos = report.getInfos();
        for (int i = 0; i < infos.length; i++) {
            ReportInfo reportInfo = (ReportInfo) infos[i];
            if (reportInfo.getSeverity() == 4)
                reportInfo.setSeverity(2);
        }
        
        // Nested reports are walked to any depth, so a downgraded top report has no severity 4
        // entry left below it.
        IProcessReport[] nestedReports = report.getNestedReports();
        for (int i = 0; i < nestedReports.length; i++) {
            reduceSeverity((ProcessReport) nestedReports[i]);
        }
    }

    /**
     * Saves one item through transactionalSaveProcessItem, then raises change events from the old
     * and new states. Entry 0 of the pair is null for a new item, which some notification methods
     * treat as creation.
     */
    protected IProcessItem doSaveProcessItem(IProcessItem newItem, boolean ignoreLicenseValidation)
            throws ProcessDataValidationException, TeamRepositoryException {
        IProcessItem[] itemStates = transactionalSaveProcessItem(newItem, ignoreLicenseValidation);
        generateNotifications(itemStates[0], itemStates[1]);
        return itemStates[1];
    }

    /**
     * The save runs through runInTransaction with its own runnable, whether it is called from the
     * batch save or from overrideProcess.
     */
    private IProcessItem[] transactionalSaveProcessItem(final IProcessItem newItem, final boolean ignoreLicenseValidation) throws TeamRepositoryException {
        return (IProcessItem[]) runInTransaction(false, new ITransactionRunnable() {
            public Object run() throws TeamRepositoryException {
                return doTransactionalSaveProcessItem(newItem,ignoreLicenseValidation);
            }
        });
    }

	/**
	 * Saves one item with permission checks that depend on what changes. It returns a pair of the
	 * stored state before the save (null when new) and the saved state. A stale write is merged
	 * with the current state when the reconciler can resolve it, and is rethrown with the report
	 * otherwise.
	 */
	protected Object doTransactionalSaveProcessItem(IProcessItem newItem, boolean ignoreLicenseValidation) throws ProcessDataValidationException, TeamRepositoryException, LicenseNotGrantedException, PermissionDeniedException, StaleDataException {
		IRepositoryItemService itemService= (IRepositoryItemService)getService(IRepositoryItemService.class);
		IProcessItem previousItem= null;
		try {
			// A missing item leaves previousItem null, which marks it as new for the branches
			// below.
			previousItem= (IProcessItem)itemService.fetchItem(newItem.getItemHandle(), computeProperties(newItem));
		} catch (ItemNotFoundException exc) {
			// an item that is not found leaves previousItem null, which is treated as a new item
		}
		IProcessItem oldState= previousItem;
		IProcessItem newState= newItem;
		IProcessItem savedState;

		try {
			// Checked again here so that every path into this method, overrideProcess included,
			// validates an item before writing it.
			validatePreSave(newState);
			// Computed fields such as the unique name are filled in before the save and before the
			// permission checks that read the item.
			setComputedFields(newItem);

			// Type 1 is the project area. Creating one needs the project-area license and
			// JazzProjectAdmins, then visibility, a context URL mapping, an implied read access
			// list and process initialization, in that order.
			if (1 == newItem.getProcessItemType() && previousItem == null) {
				// inserting project area
				((ILicenseService)getService(ILicenseService.class)).assertLicense("com.ibm.team.process.server.saveProjectArea");
				((IPermissionService)getService(IPermissionService.class)).assertPermissionWithMessage("JazzProjectAdmins", Messages.getClientString("ProcessService.28"));
				// An empty previous list makes the new area count as new in
				// updateProjectAreaVisiblity, so setPublic runs for it with its initial public
				// flag.
				updateProjectAreaVisiblity(new IProcessItem[] { newItem }, new ArrayList());
				addContextURLMapping((IProjectArea)newItem);					
				// The read access list is created and set on the area before initialization saves
				// it. validatePostSave rejects a saved project area without one.
				createImpliedItems((IProjectArea)newItem);
				savedState= initializeProcess((IProjectArea)newItem);
			}
			else {

				// check permissions
				if (newItem instanceof IProcessArea && previousItem instanceof IProcessArea) {
					// updating an existing process area
					// CHECKSTYLE:OFF
					IProcessArea previousArea= (IProcessArea)previousItem;
					// After the project-area-only checks below, a change in administrators of any
					// existing process area (see equalAdministrators) needs area administration
					// rights or JazzProjectAdmins.
					IProcessArea newArea= (IProcessArea)newItem;
					if (previousArea instanceof IProjectArea && newArea instanceof IProjectArea) {
						ProjectArea newProjectArea= (ProjectArea)newArea;
						ProjectArea previousProjectArea= (ProjectArea)previousArea;
						// Flipping the initialized flag, in either direction, needs
						// JazzProjectAdmins; validateProjectAreaPostSave also rejects turning it
						// off.
						if (newProjectArea.isInitialized() != previousProjectArea.isInitialized()) {
							((IPermissionService)getService(IPermissionService.class)).assertPermissionWithMessage("JazzProjectAdmins", Messages.getClientString("ProcessService.29"));
						}
						//Check if we are changing the readAccessList, in this case we need to check
						//if the user administers the project area
						IReadAccessListHandle previousAccess= previousProjectArea.getReadAccessList();
						IReadAccessListHandle newAccess= newProjectArea.getReadAccessList();
						// A change of list means one side is null and the other is not, or both
						// are set to different items. For example, from list L1 to list L2 is a
						// change that requires area administration or JazzProjectAdmins.
						if (
								(previousAccess == null && newAccess != null)
								|| (newAccess == null && previousAccess != null)
								|| (newAccess != null && !newAccess.sameItemId(previousAccess))) {
									//check if user have admin permission on this process
									if (!isProcessAreaAdministrator(previousProjectArea)) {
										((IPermissionService)getService(IPermissionService.class)).assertPermissionWithMessage("JazzProjectAdmins", Messages.getClientString("ProcessService.189"));
								}
						}
					}
					// check if we are changing the administrators
					if (!equalAdministrators(previousArea, newArea)) {
						// check if user have admin permission on this process
						if (!isProcessAreaAdministrator(previousArea)) {
							((IPermissionService)getService(IPermissionService.class)).assertPermissionWithMessage("JazzProjectAdmins", Messages.getClientString("ProcessService.30"));
						}
					}
					// CHECKSTYLE:ON
				}
				// Process definitions, and attachments owned by a definition, need the template
				// license and JazzProjectAdmins on every save. A changed read access list needs
				// administration of its project area or JazzProjectAdmins.
				if (newItem instanceof IProcessDefinition) {
					assertCanSaveProcessDefinition((IProcessDefinition)previousItem);
				}
				else if (newItem instanceof IProcessAttachment && ((IProcessAttachment)newItem).getProcessContainer() instanceof IProcessDefinitionHandle) {
					((ILicenseService)getService(ILicenseService.class)).assertLicense("com.ibm.team.process.server.saveProcessTemplate");
					((IPermissionService)getService(IPermissionService.class)).assertPermissionWithMessage("JazzProjectAdmins", Messages.getClientString("ProcessService.122"));
				}
				// check that if we are allowed to change the the read access list
				else if (newItem instanceof IReadAccessList && previousItem instanceof IReadAccessList && !equalReadAccessLists((IReadAccessList)previousItem, (IReadAccessList)newItem)) {
					// we need to check if user holds admin rights for the parent project area
					IProjectArea projectArea = (IProjectArea) itemService.fetchItem(((IReadAccessList)newItem).getProjectArea(), IRepositoryItemService.COMPLETE);
					// This check runs only when a stored list's contributors differ from the new
					// ones; saving a new list, or an unchanged one, skips it.
					if (!isProcessAreaAdministrator(projectArea)) {
						((IPermissionService)getService(IPermissionService.class)).assertPermissionWithMessage("JazzProjectAdmins", Messages.getClientString("ProcessService.189"));
					}
				}
				// Every item except a new project area is written here; a new project area is
				// written by initializeProcess.
				savedState= (IProcessItem)itemService.saveItem(newState);
			}

			// Post-save checks compare the stored state before the save with the state just
			// written.
			validatePostSave(oldState, savedState, ignoreLicenseValidation);
		} catch (StaleDataException x) {
			// The reconcile report holds the base the client edited, the client's version, and the
			// current stored version, with the merge starting from a working copy of the current
			// version.
			IReconcileReport report= computeReconcileReport(newState);
			StaleDataReconciler reconciler= new StaleDataReconciler();
			boolean isConflictResolved= reconciler.reconcile(report);
			// An unresolved conflict rethrows the stale exception with the report attached as its
			// data, so the caller receives the three states.
			if (!isConflictResolved) {
				x.setData(report);
				throw x;
			}
			// A resolved merge goes through the same pre-save check, save and post-save check as a
			// normal save, but without the permission checks above.
			IProcessItem merged= (IProcessItem)report.getMergeResult();
			validatePreSave(merged);
			savedState= (IProcessItem)itemService.saveItem(merged);
			validatePostSave(oldState, savedState, ignoreLicenseValidation);
		}

		// Attachments, and for project areas links, that the stored state listed but the saved
		// state does not are deleted, so dropping a handle from the list also removes the item.
		if (savedState instanceof IProcessContainer && previousItem instanceof IProcessContainer) {
			// Check if some of the attachments needs to be deleted
			deleteRemovedAttachments((IProcessContainer)savedState, (IProcessContainer)previousItem);
			if (savedState instanceof IProjectArea) {
				// Check if some of the links needs to be deleted
				deleteRemovedLinks((IProjectArea)savedState, (IProjectArea)previousItem);
			}
		}

		return new IProcessItem[] { oldState, savedState, };
	}

	/**
	 * Maps the path "/process/project-areas/" followed by the area's item id to the area's
	 * context, so requests on that path fall under the project's read access.
	 */
	public void addContextURLMapping(
			IProjectArea projectArea) throws TeamRepositoryException{
		StringBuffer buffer = new StringBuffer();
		buffer.append("/process/project-areas/");
		buffer.append(projectArea.getItemId().getUuidValue());
		((IInternalContextManagerService)getService(IInternalContextManagerService.class)).addContextURLMapping(buffer.toString(),projectArea.getItemId());
	}
	
	/**
	 * Creates a read access list only when the area has none. The list gets the area's context and
	 * is saved before the area itself is saved.
	 */
	protected void createImpliedItems(IProjectArea projectArea)
			throws TeamRepositoryException {
		if (projectArea.getReadAccessList() == null) {
			IReadAccessList accesList = (IReadAccessList) IReadAccessList.ITEM_TYPE.createItem();
			accesList.setProjectArea(projectArea);
			accesList.setContextId(projectArea.getItemId());
			((ProjectArea)projectArea).setReadAccessList(accesList);
			IRepositoryItemService itemService = (IRepositoryItemService)getService(IRepositoryItemService.class);
			itemService.saveItem(accesList);
		}
	}

	/**
	 * Compares the two contributor lists as multisets. Each matched entry in the new array is set
	 * to null so it cannot match twice. For example, previous [A, A] and new [A, B]: the first A
	 * uses new[0], the second A finds no match, and false is returned.
	 */
	protected boolean equalReadAccessLists(IReadAccessList previousAccess, IReadAccessList newAccess) throws TeamRepositoryException{
		IContributorHandle[] previousContributors = previousAccess.getContributors();
		IContributorHandle[] newContributors = newAccess.getContributors();
		for (int i = 0; i < previousContributors.length; i++) {
			IContributorHandle previousContributor = previousContributors[i];
			boolean found = false;
			for (int j = 0; j < newContributors.length; j++) {
				if(previousContributor.sameItemId(newContributors[j])){
					// Null marks an entry as used; the final loop treats any non-null entry left
					// as a contributor added by the new list.
					found = true;
					//just mark as used
					newContributors[j] = null;
					break;
				}
			}
			if(!found){
				return false;
			}
		}
		// check that the new array was entirely consumed
		for (int i = 0; i < newContributors.length; i++) {
			// A contributor present only in the new list makes the lists unequal, for example
			// previous [A] and new [A, B].
			if(newContributors[i] != null){
				return false;
			}
		}
		return true;
	}

	/**
	 * Fills fields derived from other fields before a save; only process areas and project links
	 * have any.
	 */
	private void setComputedFields(IProcessItem item) {
		if (item instanceof IProcessArea) {
			setProcessAreaComputedFields((ProcessArea) item);
		}
		else if (item instanceof IProjectLink) {
			setProjectLinkComputedFields((ProjectLink) item);
		}
	}

	private void setProcessAreaComputedFields(ProcessArea processArea) {
		if (processArea instanceof IProjectArea) {
			ProjectArea projectArea= (ProjectArea)processArea;
			// A project area's unique name is its name, and the area names itself as its own
			// project area.
			projectArea.setUniqueName(projectArea.getName());
			projectArea.setProjectArea(projectArea);
		}
		else if (processArea instanceof ITeamArea) {
			// A team area takes its own item id as its unique name, which differs for each team
			// area, so team areas with the same name do not share a unique name.
			processArea.setUniqueName(processArea.getItemId().getUuidValue());
		}
	}

	private void setProjectLinkComputedFields(ProjectLink projectLink) {
		// The parts are joined with no separator: project area item id, link type, target URL and
		// target services URL, in that order.
		projectLink.setUniqueId(projectLink.getProjectArea().getItemId().getUuidValue() + projectLink.getLinkType() + projectLink.getTargetUrl() + projectLink.getTargetServicesUrl());
	}

	/**
	 * The license is asserted before the permission. The message chosen depends on whether this
	 * creates a new definition (null previous) or updates one.
	 */
	private void assertCanSaveProcessDefinition(IProcessDefinition previousDefinition) throws LicenseNotGrantedException, PermissionDeniedException {
		((ILicenseService)getService(ILicenseService.class)).assertLicense("com.ibm.team.process.server.saveProcessTemplate");
		String message= (previousDefinition == null) ?
				Messages.getClientString("ProcessService.31") :
					Messages.getClientString("ProcessService.32");
		((IPermissionService)getService(IPermissionService.class)).assertPermissionWithMessage("JazzProjectAdmins", message);
	}

	/**
	 * Arrays of different lengths are unequal. Otherwise each previous administrator must appear
	 * in the new array; for example, previous [A, B] and new [B, A] are equal, while previous [A,
	 * B] and new [A, C] are not.
	 */
	private boolean equalAdministrators(IProcessArea previousArea, IProcessArea newArea) {
		IContributorHandle[] previousAdministrators = previousArea.getAdministrators();
		IContributorHandle[] newAdministrators = newArea.getAdministrators();
		if (previousAdministrators.length != newAdministrators.length) {
			return false;
		}
		for (int i = 0; i < previousAdministrators.length; i++) {
			IContributorHandle previousMember = previousAdministrators[i];
			boolean found = false;
			for (int j = 0; j < newAdministrators.length; j++) {
				IContributorHandle newMember = newAdministrators[j];
				if (newMember.sameItemId(previousMember)) {
					found = true;
					break;
				}
			}

			if (!found) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Deletes each attachment that the previous container listed and the new one does not,
	 * compared by item id. Attachments that were only added are left to the save.
	 */
	protected void deleteRemovedAttachments(IProcessContainer newContainer, IProcessContainer previousContainer) throws TeamRepositoryException {
		IProcessAttachmentHandle[] previousHandles = previousContainer.getAttachments();
		IProcessAttachmentHandle[] newHandles = newContainer.getAttachments();
		for (int i = 0; i < previousHandles.length; i++) {
			IProcessAttachmentHandle previousHandle = previousHandles[i];
			boolean found = false;
			for (int j = 0; j < newHandles.length; j++) {
				IProcessAttachmentHandle newHandle = newHandles[j];
				if (newHandle.sameItemId(previousHandle)) {
					found = true;
					break;
				}
			}
			if (!found) {
				// the previousAttachemnt has been removed we need to delete it
				IRepositoryItemService itemService= (IRepositoryItemService)getService(IRepositoryItemService.class);
				// The deletion runs in the same transaction as the container save that dropped the
				// handle.
				itemService.deleteItem(previousHandle);
			}
		}
	}

	/**
	 * Same rule for project links: any link handle the stored project area had and the saved one
	 * lacks is deleted.
	 */
	protected void deleteRemovedLinks(IProjectArea newProjectArea, IProjectArea previousProjectArea) throws TeamRepositoryException {
		IProjectLinkHandle[] previousHandles = previousProjectArea.getProjectLinks();
		IProjectLinkHandle[] newHandles = newProjectArea.getProjectLinks();
		for (int i = 0; i < previousHandles.length; i++) {
			IProjectLinkHandle previousHandle = previousHandles[i];
			boolean found = false;
			for (int j = 0; j < newHandles.length; j++) {
				IProjectLinkHandle newHandle = newHandles[j];
				if (newHandle.sameItemId(previousHandle)) {
					found = true;
					break;
				}
			}
			if (!found) {
				// the previousLink has been removed - we need to delete it
				IRepositoryItemService itemService= (IRepositoryItemService)getService(IRepositoryItemService.class);
				itemService.deleteItem(previousHandle);
			}
		}
	}

	/**
	 * Builds a conflicting-update reconcile report for a stale write, which StaleDataReconciler
	 * then tries to resolve.
	 */
	private IReconcileReport computeReconcileReport(IProcessItem newItem) throws TeamRepositoryException {
		IRepositoryItemService itemService= (IRepositoryItemService)getService(IRepositoryItemService.class);

		ReconcileReport report= (ReconcileReport)RepositoryFactory.eINSTANCE.createReconcileReport();

		// fetch the state to which newState was a work copy, and compute the reconcile report
		IAuditableHandle stateHandle= (IAuditableHandle)newItem.getItemType().createItemHandle(newItem.getItemId(), ((Auditable)newItem).getWorkingCopyPredecessor());
		// The base is the exact state the client's working copy was made from, fetched by its
		// predecessor state id.
		report.setBase((IAuditable)itemService.fetchState(stateHandle, IRepositoryItemService.COMPLETE));
		report.setOutgoing((IAuditable)newItem);
		IAuditable incoming= (IAuditable)itemService.fetchItem(newItem.getItemHandle(), IRepositoryItemService.COMPLETE);
		report.setIncoming(incoming);
		// The merge result starts as a working copy of the stored version, so resolving applies
		// the client's changes on top of what is stored now.
		report.setMergeResult((IAuditable)incoming.getWorkingCopy());
		report.setInternalKind(ReconcileKind.CONFLICTING_UPDATE_LITERAL);

		return report;
	}

	private void validatePreSave(IProcessItem newItem) throws ProcessDataValidationException, TeamRepositoryException {
		// Dispatch on item type: 1 project area, 2 team area, 3 process definition, 5 development
		// line, 6 iteration, 7 iteration type, 8 attachment, 9 read access list, 10 project link,
		// as the casts show. Any other type has no pre-save check.
		switch (newItem.getProcessItemType()) {
			case 1:
				validateProjectAreaPreSave((IProjectArea)newItem); break;
			case 2:
				validateTeamAreaPreSave((ITeamArea)newItem); break;
			case 3:
				validateProcessDefinitionPreSave((IProcessDefinition)newItem); break;
			case 7:
				validateIterationTypePreSave((IIterationType)newItem); break;
			case 6:
				validateIterationePreSave((IIteration)newItem); break;
			case 5:
				validateDevelopmentLinePreSave((IDevelopmentLine)newItem); break;
			case 8:
				validateAttachmentPreSave((IProcessAttachment)newItem); break;
			case 9:
				validateReadAccessListPresave((IReadAccessList)newItem); break;
			case 10:
				validateProjectLinkPreSave((IProjectLink)newItem); break;
		}
	}

	/**
	 * A read access list must name its project area.
	 */
	private void validateReadAccessListPresave(IReadAccessList readAccessList) throws ProcessDataValidationException {
		if(readAccessList.getProjectArea() == null){
			throw new ProcessDataValidationException(Messages.getClientString("ProcessService.182"));
		}
	}
	
	/**
	 * A project link needs a project area and a non-blank label, link type, target URL and target
	 * services URL; blank means empty after trim. No other link of the same project area may have
	 * the same type, target and services URL.
	 */
	private void validateProjectLinkPreSave(IProjectLink projectLink) throws TeamRepositoryException {
		if (projectLink.getProjectArea() == null) {
			throw new ProcessDataValidationException(Messages.getClientString("ProcessService.201"));
		}
		String label= projectLink.getLabel();
		if (label == null || label.trim().length() == 0) {
			throw new ProcessDataValidationException(Messages.getClientString("ProcessService.202"));
		}
		String linkType= projectLink.getLinkType();
		if (linkType == null || linkType.trim().length() == 0) {
			throw new ProcessDataValidationException(Messages.getClientString("ProcessService.203"));
		}
		String targetUrl= projectLink.getTargetUrl();
		if (targetUrl == null || targetUrl.trim().length() == 0) {
			throw new ProcessDataValidationException(Messages.getClientString("ProcessService.204"));
		}

		String targetServicesUrl= projectLink.getTargetServicesUrl();
		if (targetServicesUrl == null || targetServicesUrl.trim().length() == 0) {
			throw new ProcessDataValidationException(Messages.getClientString("ProcessService.15"));
		}
		//Check if a project link with same link type, target-URL and target-Services-URL does not exist
		IProjectLink existingProjectLink =  findProjectLink(projectLink.getProjectArea(), linkType, targetUrl, targetServicesUrl);
		// The existing match may be the link itself when it is saved again, so only a match with
		// another item id fails.
		if (existingProjectLink != null && !existingProjectLink.sameItemId(projectLink)){
			throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.18"), new String[]{linkType,targetUrl,targetServicesUrl}));
		}
	}

	/**
	 * An attachment needs a non-empty path, content and a container. The path is not trimmed, so a
	 * path of one space passes this check.
	 */
	private void validateAttachmentPreSave(IProcessAttachment attachment) throws ProcessDataValidationException {
		String path= attachment.getPath();
		if (path == null || path.length() == 0) {
			throw new ProcessDataValidationException(Messages.getClientString("ProcessService.33"));
		}
		IContent content= attachment.getContent();
		if (content == null) {
			throw new ProcessDataValidationException(Messages.getClientString("ProcessService.34"));
		}
		IProcessContainerHandle processContainer= attachment.getProcessContainer();
		if (processContainer == null) {
			throw new ProcessDataValidationException(Messages.getClientString("ProcessService.35"));
		}
	}

	/**
	 * An iteration type needs a non-empty id and a project area.
	 */
	private void validateIterationTypePreSave(IIterationType newType) throws ProcessDataValidationException {
		String id= newType.getId();
		if (id == null || id.length() == 0) {
			throw new ProcessDataValidationException(Messages.getClientString("ProcessService.36"));
		}
		if (newType.getProjectArea() == null) {
			throw new ProcessDataValidationException(Messages.getClientString("ProcessService.115"));
		}
	}

	/**
	 * Runs the save-time checks on an item without saving it, passing the item as both its old and
	 * new state, with license validation off. For process areas the hierarchy of the project area
	 * is also checked, followed by the iteration, attachment, link and read access list checks.
	 */
	public void validateProcessItem(IProcessItem processItem) throws ProcessDataValidationException, TeamRepositoryException {
		validatePreSave(processItem);
		// Using the item as its own previous state means rules about changes, such as an
		// initialized project area not being turned off, pass by construction.
		validatePostSave(processItem, processItem, true);

		if (processItem instanceof IProcessArea) {
			// check hierarchy
			IProjectArea parentProjectArea;
			// A project area is used directly; a team area's project area is fetched in full so
			// its hierarchy can be walked.
			if (processItem instanceof IProjectArea) {
				parentProjectArea= (IProjectArea)processItem;
			}
			else {
				parentProjectArea= (IProjectArea)((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(((IProcessArea)processItem).getProjectArea(), IRepositoryItemService.COMPLETE);
			}
			validateHierarchy(parentProjectArea);
		}

		// check iteration structure
		IProcessItem[] processItems= new IProcessItem[1];
		processItems[0]= processItem;
		// The structural checks run on a one-item array, as in a save of that single item.
		validateIterationStructure(processItems);

		validateAttachments(processItems);
		validateProjectLinks(processItems);
		validateReadAccessLists(processItems);
	}

	private void validatePostSave(IProcessItem previousItem, IProcessItem newItem, boolean ignoreLicenseValidation) throws ProcessDataValidationException, TeamRepositoryException {
		// Only project areas, team areas and process definitions have post-save checks; every
		// other type passes.
		switch (newItem.getProcessItemType()) {
			case 1:
				validateProjectAreaPostSave((IProjectArea)previousItem, (IProjectArea)newItem); break;
			case 2:
				validateTeamAreaPostSave((ITeamArea)previousItem, (ITeamArea)newItem); break;
			case 3:
				validateProcessDefinitionPostSave((IProcessDefinition)previousItem, (IProcessDefinition)newItem, ignoreLicenseValidation); break;
		}
	}

	/**
	 * A development line needs a project area and a non-blank id. An end date requires a start
	 * date that is not after it; the same day for both, or no end date at all, is accepted.
	 */
	private void validateDevelopmentLinePreSave(IDevelopmentLine newLine) throws ProcessDataValidationException {
		if (newLine.getProjectArea() == null) {
			throw new ProcessDataValidationException(Messages.getClientString("ProcessService.37"));
		}
		String id= newLine.getId();
		if (id == null || id.trim().length() == 0) {
			throw new ProcessDataValidationException(Messages.getClientString("ProcessService.38"));
		}
		Date endDate= newLine.getEndDate();
		if (endDate != null) {
			Date startDate= newLine.getStartDate();
			if (startDate == null) {
				throw new ProcessDataValidationException(Messages.getClientString("ProcessService.192"));
			}
			// For example, start on the 10th and end on the 5th fails, while start and end on the
			// same instant passes, since after is false for equal dates.
			if (startDate.after(endDate)) {
				throw new ProcessDataValidationException(Messages.getClientString("ProcessService.193"));
			}
		}
	}

	/**
	 * Same rules as for development lines, with an iteration needing its development line and a
	 * non-blank id, plus the same start and end date ordering.
	 */
	private void validateIterationePreSave(IIteration newIteration) throws ProcessDataValidationException {
		if (newIteration.getDevelopmentLine() == null) {
			throw new ProcessDataValidationException(Messages.getClientString("ProcessService.39"));
		}
		String id= newIteration.getId();
		if (id == null || id.trim().length() == 0) {
			throw new ProcessDataValidationException(Messages.getClientString("ProcessService.40"));
		}
		Date endDate= newIteration.getEndDate();
		if (endDate != null) {
			Date startDate= newIteration.getStartDate();
			if (startDate == null) {
				throw new ProcessDataValidationException(Messages.getClientString("ProcessService.41"));
			}
			if (startDate.after(endDate)) {
				throw new ProcessDataValidationException(Messages.getClientString("ProcessService.42"));
			}
		}
	}



	
	
	/**
	 * Runs the process initializer should it exist
	 * @param projectArea the project area to initialize.
	 * @return The initialized project area
	 * @throws TeamRepositoryException 
	 */
	private IProjectArea initializeProcess(IProjectArea projectArea) throws TeamRepositoryException {
		// A definition handle selects process data initialization from the fetched definition, and
		// the initializer's result is returned. Without one the area is saved as it is.
		IProcessDefinitionHandle processDefinitionHandle = projectArea.getProcessDefinition();
		IRepositoryItemService itemService = (IRepositoryItemService)getService(IRepositoryItemService.class);
		if (processDefinitionHandle != null) {
			IContentService contentService = (IContentService)getService(IContentService.class);
			IContributor authenticatedUser = (IContributor) itemService.fetchItem(getAuthenticatedContributor(), IRepositoryItemService.COMPLETE);
			ILicenseService licenseService = (ILicenseService) getService(ILicenseService.class);
			IQueryService queryService = (IQueryService) getService(IQueryService.class);
			// The initializer gets a full context: this service, item, content, license and query
			// services, the caller as a fetched contributor, the shared model cache and the
			// service context.
			IProcessDataInitializer initializer = new DefaultProcessDataInitializer(
					new ServerProcessContext(
							this,
							itemService, 
							contentService, 
							licenseService, 
							authenticatedUser,
							getModelCache(),
							queryService,
							getServiceContext()
					)
				);
			// Both computeProperties overloads return the complete property set, so the definition
			// is fetched in full.
			IProcessDefinition definition = (IProcessDefinition)itemService.fetchItem(processDefinitionHandle, computeProperties(processDefinitionHandle));
			return initializer.initializeProcessData(projectArea, definition);
		} 
		else {
			return (IProjectArea)itemService.saveItem(projectArea);
		}
	}

	/**
	 * @return the modelCache
	 */
	private ProcessModelCache getModelCache() {
		// Null before activate and after deactivate.
		return fModelCache;
	}
	
	/**
	 * Builds the model cache after the base class activation; capacity is 100 unless
	 * "processModelCacheSize" is set, for example 500 when that property holds 500.
	 */
	@Override
	protected void activate()
	{
		super.activate();
		int capacity = 100;
		Integer cacheSize = getIntegerConfigProperty("processModelCacheSize");
		if (cacheSize != null)
			capacity = cacheSize;
		fModelCache = new ProcessModelCache(capacity);
	}

	@Override
	protected void deactivate() {
		super.deactivate();
		// The cache is dropped so a later activate builds a new one.
		fModelCache = null;
	}
	private void generateNotifications(IProcessItem existingProcessItem,
			IProcessItem savedProcessItem) throws TeamRepositoryException {
		// Case 1 has no break, so a project area runs its own step and then the case 2 steps. That
		// gives it the customization, creation and membership events too, and
		// generateAddedNotifications picks the project-area category for it.
		switch (savedProcessItem.getProcessItemType()) {
		case 1:  {
			IProcessArea existingProjectArea = (IProcessArea)existingProcessItem;
			IProcessArea savedProjectArea = (IProcessArea)savedProcessItem;
			// The specification-changed event is raised only when the compiled specification
			// content id differs between old and new states; see equalTeamData.
			generateTeamDataNotifications(
					existingProjectArea, 
					savedProjectArea, 
					"com.ibm.team.internal.process.compiled.xml", //$NON-NLS-1$
					"com.ibm.team.process.service.processSpecificationChanged", //$NON-NLS-1$
					Messages.getServerString("ProcessService.108")); //$NON-NLS-1$
		} 
		case 2:  {
			IProcessArea existingTeamArea = (IProcessArea)existingProcessItem;
			IProcessArea savedTeamArea = (IProcessArea)savedProcessItem;
			generateTeamDataNotifications(
					existingTeamArea, 
					savedTeamArea, 
					"com.ibm.team.internal.process.settings.xml", //$NON-NLS-1$
					"com.ibm.team.process.service.processCustomizationChanged", //$NON-NLS-1$
					Messages.getServerString("ProcessService.93")); // $NON-NLS-1$
			// Creation and membership events follow the customization event; creation fires only
			// when there was no previous state.
			generateAddedNotifications(existingTeamArea, savedTeamArea);
			generateMembershipNofifications(existingTeamArea, savedTeamArea);
		} 
		// Types other than 1 and 2 raise no event here.
		break;
		}
		
	}

	/**
	 * @param existingProcessArea
	 * @param savedProcessArea
	 */
	private void generateMembershipNofifications(IProcessArea existingProcessArea, IProcessArea savedProcessArea) {
		//We only generate membership modified if the number of members > 0
		//or the membership has changed
		boolean generateEvent = false;
		// A new area raises a membership event only when it has at least one member; an existing
		// area raises one only when ProcessItemSaveUtil reports its members as modified.
		if (existingProcessArea == null) {
			generateEvent = savedProcessArea.getMembers().length > 0;
		} 
		else {
			generateEvent = ProcessItemSaveUtil.membersModified(existingProcessArea, savedProcessArea);
		}
		if (generateEvent)
			generateProcessChangeEvent(savedProcessArea, savedProcessArea, "com.ibm.team.process.service.membershipChanged", //$NON-NLS-1$
				NLS.bind(Messages.getProcessAreaString("ProcessService.27", savedProcessArea, (IRepositoryItemService) getService(IRepositoryItemService.class)), savedProcessArea.getName())); //$NON-NLS-1$
	}

	/**
	 * @param savedProcessItems
	 * @throws TeamRepositoryException
	 */
	protected void generateIterationStructureNotifications(
			IProcessItem[] savedProcessItems) throws TeamRepositoryException {
		// For each saved development line, the state just before it is fetched and compared, so a
		// change of current iteration raises an event.
		IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		for (int i = 0; i < savedProcessItems.length; i++) {
			IProcessItem savedProcessItem = savedProcessItems[i];
			if (savedProcessItem instanceof IDevelopmentLine) {
				IDevelopmentLine savedDevLine = (IDevelopmentLine)savedProcessItem ;
				itemService.fetchAllStates(savedDevLine);
				// A line saved for the first time has no predecessor state and raises no
				// current-iteration event.
				IAuditableHandle predecessorState = savedDevLine.getPredecessorState();
				if (predecessorState != null) {
					IDevelopmentLine existingDevline = (IDevelopmentLine)itemService.fetchState(predecessorState,
							IRepositoryItemService.COMPLETE);
					generateCurrentIterationNotifications(
							existingDevline, 
							savedDevLine);
				}
			}
		}
	}

	/**
	 * @param existingDevLine
	 * @param savedDevLine
	 * @throws TeamRepositoryException
	 */
	private void generateCurrentIterationNotifications(
			IDevelopmentLine existingDevLine, IDevelopmentLine savedDevLine) throws TeamRepositoryException {
		// Either state missing means there is nothing to compare.
		if (existingDevLine == null || savedDevLine == null) {
			return;
		}
		//Check the current iteration has changed
		IIterationHandle existingIterationHandle = existingDevLine.getCurrentIteration();
		IIterationHandle savedIterationHandle = savedDevLine.getCurrentIteration();
		// A change means the iteration was set, cleared, or replaced by another item id. For
		// example, moving from iteration A to iteration B, or from A to none, each raises one
		// event.
		if ((existingIterationHandle == null && savedIterationHandle != null)
				|| (existingIterationHandle != null && savedIterationHandle == null)
				|| (existingIterationHandle != null && savedIterationHandle != null && ! existingIterationHandle.sameItemId(savedIterationHandle))) {
			IProjectAreaHandle projectArea = savedDevLine.getProjectArea();
			String description = null;
			// The event text names the new current iteration, or the line when the current
			// iteration was cleared; the event's process area is the line's project area.
			if (savedIterationHandle != null) {
				IIteration iteration = (IIteration) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(savedIterationHandle, IRepositoryItemService.COMPLETE);
				description = NLS.bind(Messages.getProcessAreaString("ProcessService.94", projectArea, (IRepositoryItemService) getService(IRepositoryItemService.class)), iteration.getLabel()); //$NON-NLS-1$
			} 
			else {
				description = NLS.bind(Messages.getProcessAreaString("ProcessService.95", projectArea, (IRepositoryItemService) getService(IRepositoryItemService.class)), savedDevLine.getLabel()); //$NON-NLS-1$
			}
			generateProcessChangeEvent(
					savedDevLine, 
					projectArea, 
					"com.ibm.team.process.service.currentIterationChanged", //$NON-NLS-1$
					description);
		}
	}

	/**
	 * @param existingProcessArea
	 * @param savedProcessArea
	 * @throws TeamRepositoryException 
	 */
	private void generateAddedNotifications(IProcessArea existingProcessArea, IProcessArea savedProcessArea) throws TeamRepositoryException {
		// Only creation, with no previous state, raises an event. A team area's event is attached
		// to its project area as the event's process area, while the event item stays the team
		// area.
		if (existingProcessArea == null && savedProcessArea != null) {
			IProcessArea eventItem = savedProcessArea;
			String category = "com.ibm.team.process.service.projectAreaCreated"; //$NON-NLS-1$
			String message = Messages.getProcessAreaString("ProcessService.96", eventItem, (IRepositoryItemService) getService(IRepositoryItemService.class)); //$NON-NLS-1$
			if (savedProcessArea instanceof ITeamArea) {
				category = "com.ibm.team.process.service.teamAreaCreated"; //$NON-NLS-1$
				message = Messages.getProcessAreaString("ProcessService.97", eventItem, (IRepositoryItemService) getService(IRepositoryItemService.class)); //$NON-NLS-1$
				eventItem = (IProcessArea) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(savedProcessArea.getProjectArea(), IRepositoryItemService.COMPLETE);
			}
			generateProcessChangeEvent(savedProcessArea, eventItem, category, NLS.bind(message, savedProcessArea.getName()));
		}
	}
	
	/**
	 * @param deletedProcessArea
	 * @throws TeamRepositoryException 
	 */
	private void generateDeletedNotification(IProcessArea deletedProcessArea) throws TeamRepositoryException {
		
			// Same pattern for deletion. Team area events are filed under their project area,
			// which is fetched here and must still exist when the team area is deleted.
			IProcessArea eventItem = deletedProcessArea;
			String category = "com.ibm.team.process.service.projectAreaDeleted"; //$NON-NLS-1$
			String message = Messages.getProcessAreaString("ProcessService.99", eventItem, (IRepositoryItemService) getService(IRepositoryItemService.class)); //$NON-NLS-1$
			if (deletedProcessArea instanceof ITeamArea) {
				category = "com.ibm.team.process.service.teamAreaDeleted"; //$NON-NLS-1$
				message = Messages.getProcessAreaString("ProcessService.100", eventItem, (IRepositoryItemService) getService(IRepositoryItemService.class)); //$NON-NLS-1$
				eventItem = (IProcessArea) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(deletedProcessArea.getProjectArea(), IRepositoryItemService.COMPLETE);
			}
			generateProcessChangeEvent(deletedProcessArea, eventItem, category, NLS.bind(message, deletedProcessArea.getName()));
	}

	/**
	 * @param existingProcessArea
	 * @param savedProcessArea
	 * @throws TeamRepositoryException 
	 */
	private void generateTeamDataNotifications(IProcessArea existingProcessArea,
			IProcessArea savedProcessArea, String contentId, String category, String label) throws TeamRepositoryException {
		// Either state missing means nothing to compare, so newly created areas get no
		// content-change event from here.
		if (existingProcessArea == null || savedProcessArea == null) {
			return;
		}
		// Only the content id stored under contentId is compared; see equalTeamData.
		boolean generateNotification = ! equalTeamData(existingProcessArea, savedProcessArea, contentId);
		
		if (generateNotification) {
			IProcessArea notificationItem = existingProcessArea;
			if (notificationItem == null) {
				notificationItem = savedProcessArea;
			}
			generateProcessChangeEvent(notificationItem, notificationItem, category, NLS.bind(Messages.getProcessAreaString("ProcessService.102", notificationItem, (IRepositoryItemService) getService(IRepositoryItemService.class)), new String[] {label, notificationItem.getName()})); //$NON-NLS-1$		
		}
	}
	
	/**
	 * Saves a change event, retrying when the database asks for it.
	 * @param processItem
	 * @param processAreaHandle
	 * @param category
	 * @param description
	 */
	private void generateProcessChangeEvent(IItem processItem, IProcessAreaHandle processAreaHandle, String category, String description)
		{
		// Builds one change event for the item and saves it. Up to five attempts are made when the
		// database signals a retryable failure, and any other failure stops at once. Problems are
		// logged, never thrown, so the save that raised the event goes on.
		IChangeEventService changeEventService = (IChangeEventService) getService(IChangeEventService.class);
		IChangeEvent changeEvent = IChangeEvent.FACTORY.newInstance(processItem);
		IContributorHandle contributor = getAuthenticatedContributor();
		changeEvent.setAuthor(contributor);
		changeEvent.setCategory(category);
		changeEvent.setTitle(description);
		changeEvent.setDescription(description);
		changeEvent.setProcessArea(processAreaHandle);
		// The event takes the item's context id, so it falls under the same read access as the
		// item.
		changeEvent.setContextId(processItem.getContextId());
		TeamRepositoryException saveException = null;
		int attempt = 0;
    	// At most five attempts: attempts 0 to 4 each end in a retryable failure, or in a break on
    	// success or on another failure.
    	while (attempt < 5)
    	{
			try
			{
				changeEventService.save(changeEvent);
				// Notification is scheduled to run after the outermost transaction; it is not sent
				// here.
				NotifyEventServiceTask.executeAfterCurrentOutermostTransaction(changeEvent, getPublicRepositoryURL(), (ITransactionService) getService(ITransactionService.class));
				break;
			}
			catch (RetryableDatabaseException x)
			{
				saveException = x;
				++attempt;
			}
			catch (TeamRepositoryException x)
			{
				saveException = x;
				break;
			}
    	}
    	// saveException holds the last exception caught, if any, and is logged rather than thrown.
    	if (saveException != null)
    	{
    		getLog().error(Messages.getServerString("ProcessService.103"), saveException); //$NON-NLS-1$
    	}
	}
	
	/**
	 * @param existingProcessArea
	 * @param savedProcessArea
	 * @param contentId
	 * @return
	 */
	private boolean equalTeamData(IProcessArea existingProcessArea,
			IProcessArea savedProcessArea, String contentId) {
		
		// Both missing counts as equal, one missing as unequal; otherwise the stored content ids
		// are compared.
		IContent existingSettings = (IContent)existingProcessArea.getProcessData().get(contentId);
		IContent savedSettings = (IContent)savedProcessArea.getProcessData().get(contentId);
		if (existingSettings == null) {
			if (savedSettings == null) {
				return true;
			} 
			else {
				return false;
			}
		} 
		else {
			if (savedSettings == null) {
				return false;
			} 
			else {
				return existingSettings.getContentId().equals(savedSettings.getContentId());
			}
		}
	}

	/**
	 * @param savedProcessDefinition
	 * @throws ProcessDataValidationException
	 * @throws TeamRepositoryException 
	 */
	private void validateProcessDefinitionPreSave(IProcessDefinition savedProcessDefinition) throws ProcessDataValidationException, TeamRepositoryException {
		//1. check the process definition has a process id
		String processId = savedProcessDefinition.getProcessId();
		// A process definition needs a non-blank process id, and no other stored definition may
		// have the same id.
		if (processId == null || processId.trim().length() == 0) {
			throw new ProcessDataValidationException(Messages.getClientString("ProcessService.56")); //$NON-NLS-1$
		}		

		//2. Check the process id is unique
		IProcessDefinition foundProcessDefinition = findProcessDefinition(processId, null);
		// findProcessDefinition returns a definition only when exactly one matches, so the
		// definition found is compared by item id and a match with itself passes.
		if (foundProcessDefinition != null && ! foundProcessDefinition.sameItemId(savedProcessDefinition)) {
			throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.109"), processId)); //$NON-NLS-1$
		}
		
	}
	
	private void validateProcessDefinitionPostSave (
			IProcessDefinition existingProcessDefinition,
			IProcessDefinition savedProcessDefinition, 
			boolean ignoreLicenseValidation) throws ProcessDataValidationException, TeamRepositoryException {

	
		//Finally lets validate using process data validators that have been registered
		DelegatingProcessDataValidator processDataValidator = getProcessDataValidator();
		// Registered validators check the definition. An IllegalArgumentException from them is
		// wrapped, so callers see a ProcessDataValidationException.
		try {
			processDataValidator.validateProcessDefinition(
					existingProcessDefinition, 
					savedProcessDefinition,
					ignoreLicenseValidation);
		}
		catch (IllegalArgumentException x) {
			throw new ProcessDataValidationException(x);
		}
	}

	/**
	 * Validates a team area before it is saved
	 * @param teamArea The team area
	 * @throws TeamRepositoryException 
	 * @throws ProcessDataValidationException 
	 */
	private void validateTeamAreaPreSave(ITeamArea teamArea) throws ProcessDataValidationException, TeamRepositoryException {

		// The name rules shared with project areas come first, then the team area must name its
		// project area.
		validateProcessAreaPreSave(teamArea);
		IProjectAreaHandle projectArea = teamArea.getProjectArea();
		if (projectArea == null) {
			throw new ProcessDataValidationException(Messages.getClientString("ProcessService.132")); //$NON-NLS-1$
		}
	}
	
	/**
	 * Validates a project area before it is saved
	 * @param projectArea
	 * @throws ProcessDataValidationException
	 * @throws TeamRepositoryException 
	 */
	private void validateProjectAreaPreSave(IProjectArea projectArea) throws ProcessDataValidationException, TeamRepositoryException {
		// Name rules, then a name unique among project areas, then a process definition is
		// required.
		validateProcessAreaPreSave(projectArea);
		
		//Check the unique project area name
		validateUniqueProjectAreaName(projectArea);
		
		//Check the project area has a process definition
		if (projectArea.getProcessDefinition() == null) {
			throw new ProcessDataValidationException(Messages.getClientString("ProcessService.61")); //$NON-NLS-1$
		}
		
	}

	/**
	 * @param processArea
	 * @throws ProcessDataValidationException
	 * @throws TeamRepositoryException 
	 */
	private void validateProcessAreaPreSave(IProcessArea processArea)
			throws ProcessDataValidationException, TeamRepositoryException {
		// Names must be non-blank and free of '/'. findProcessArea splits URI paths on '/' to find
		// areas by name, so a name containing one could not be found.
		String name = processArea.getName();
		//Check the area has a name
		if (name == null || name.trim().length() == 0) {
			throw new ProcessDataValidationException(Messages.getClientString("ProcessService.59")); //$NON-NLS-1$
		}
		
		//Check the area has a valid name
		if (name.indexOf('/') != -1) {
			throw new ProcessDataValidationException(Messages.getClientString("ProcessService.60")); //$NON-NLS-1$
		}
	}

	/**
	 * @param existingProjectArea
	 * @param savedProjectArea
	 * @throws ProcessDataValidationException
	 * @throws TeamRepositoryException 
	 */
	private void validateProjectAreaPostSave(IProjectArea existingProjectArea,
			IProjectArea savedProjectArea) throws ProcessDataValidationException, TeamRepositoryException {
		// Post-save rules: an initialized area cannot become uninitialized, a read access list
		// must be set, and registered validators check the process data and customization against
		// the roles of the saved area.
		try {
			
		    // can't be turned off
			if (existingProjectArea != null && existingProjectArea.isInitialized() && ! savedProjectArea.isInitialized()) {
				// For example, a stored area with initialized true saved with initialized false
				// fails here, while false to true passes.
				throw new ProcessDataValidationException(Messages.getClientString("ProcessService.62")); //$NON-NLS-1$
			}

		    // Every project area must keep a read access list; createImpliedItems gives new areas
		    // one before their first save.
		    if (savedProjectArea.getReadAccessList() == null) {
				throw new ProcessDataValidationException(Messages.getClientString("ProcessService.190")); //$NON-NLS-1$
			}

			DelegatingProcessDataValidator delegatingProcessDataValidator = getProcessDataValidator();
	
		    //If we get this far we have been through all our validation and we are
		    //good to go
			{
				// Roles come from the server process of the saved state, so validators see roles
				// as defined after this save.
				IRole[] roles = getServerProcess(savedProjectArea).getRoles(savedProjectArea);
		    	delegatingProcessDataValidator.validateProcessData(existingProjectArea, savedProjectArea, roles);
				delegatingProcessDataValidator.validateProcessCustomization(existingProjectArea, savedProjectArea, roles);
			}
		}
		catch (IllegalArgumentException x) {
			throw new ProcessDataValidationException(x);
		}
	}

	/**
	 * @param existingTeamArea
	 * @param savedTeamArea
	 * @throws ProcessDataValidationException
	 * @throws TeamRepositoryException 
	 */
	private void validateTeamAreaPostSave(ITeamArea existingTeamArea,
			ITeamArea savedTeamArea) throws ProcessDataValidationException, TeamRepositoryException {
		// A team area cannot move to another project area; then registered validators check only
		// its customization.
		try {
		    //Lets check the project area has not changed
			if (existingTeamArea != null && ! existingTeamArea.getProjectArea().sameItemId(savedTeamArea.getProjectArea())) {
				throw new ProcessDataValidationException(Messages.getClientString("ProcessService.130")); //$NON-NLS-1$
			}

			DelegatingProcessDataValidator delegatingProcessDataValidator = getProcessDataValidator();

		    //If we get this far we have been through all our validation and we are
		    //good to go
			{
				// Roles come from the server process of the saved team area.
				IRole[] roles = getServerProcess(savedTeamArea).getRoles(savedTeamArea);
				delegatingProcessDataValidator.validateProcessCustomization(existingTeamArea, savedTeamArea, roles);
			}
		}
		catch (IllegalArgumentException x) {
			throw new ProcessDataValidationException(x);
		}
	}
	
	/**
	 * @param projectAreaInfo
	 * @throws TeamRepositoryException 
	 */
	private void validateHierarchy(IProjectArea projectAreaInfo) throws TeamRepositoryException {
		// Walks the whole team area tree from its roots, passing the project area's archived flag
		// as the parent flag of the roots.
		ITeamAreaHierarchy hierarchy = projectAreaInfo.getTeamAreaHierarchy();
		validatePeers(hierarchy, hierarchy.getRoots(), projectAreaInfo.isArchived());
	}

	/**
	 * @param hierarchy
	 * @param peerHandles The peers to validate
	 * @param isParentArchived
	 * @throws TeamRepositoryException 
	 */
	private void validatePeers(ITeamAreaHierarchy hierarchy, Set peerHandles, boolean isParentArchived) throws TeamRepositoryException {
		// Fetches one sibling set at a time and recurses into each child set. Sibling names must
		// be unique within a set, not across the tree, and a child of an archived parent must be
		// archived.
		IItemServiceIterator peerIterator = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator(
				(IRepositoryItemService) getService(IRepositoryItemService.class),
				(IItemHandle[]) peerHandles.toArray(new IItemHandle[peerHandles.size()]),
				IRepositoryItemService.COMPLETE);
		Set peerNames = new HashSet();

		while (peerIterator.hasNext()) {
			ITeamArea teamArea = (ITeamArea) peerIterator.next();
			//1. Check we haven't got a null peer
			if (teamArea == null) {
				// A null from the iterator means a listed team area could not be fetched; it fails
				// the whole hierarchy.
				throw new ProcessDataValidationException(Messages.getClientString("ProcessService.121")); //$NON-NLS-1$
			}
			
			//2. Check an archived parent has no unarchived children
			if (isParentArchived && ! teamArea.isArchived()) {
				throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.63"), teamArea.getName())); //$NON-NLS-1$
			}
			
			//3. Check we have unique peer names
			if (! peerNames.add(teamArea.getName())) {
				// For example, two root team areas named "Build" fail, while "Build" under two
				// different parents passes.
				throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.64"), teamArea.getName())); //$NON-NLS-1$
			}
			
			//4. Validate the next level of peers
			Set children = hierarchy.getChildren(teamArea);
			// The child's own archived flag becomes the rule for its children, so an archived team
			// area under an unarchived parent still forces its subtree to be archived.
			validatePeers(hierarchy, children, teamArea.isArchived());
		}
	}

	/**
	 * @param projectArea
	 * @throws ProcessDataValidationException
	 * @throws TeamRepositoryException 
	 */
	private void validateUniqueProjectAreaName(IProjectArea projectArea)
			throws TeamRepositoryException {
		
		//Lets check the uniqueness of the name by querying the project areas and checking that there
		//is not one with the same name.
		BaseProjectAreaQueryModel.ProjectAreaQueryModel model = BaseProjectAreaQueryModel.ProjectAreaQueryModel.ROOT;
		// Queries project areas by exact name; two results are enough, since at most one can be
		// this area.
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
		query.filter(model.name()._eq(projectArea.getName()));
		IQueryService queryService = (IQueryService)getService(IQueryService.class);
		// 2 is enough as we are looking for duplicates
		IItemQueryPage page = queryService.queryItems(query, IQueryService.EMPTY_PARAMETERS, 2);
		List resultHandles = page.getItemHandles();
		for (Iterator iter = resultHandles.iterator(); iter.hasNext();) {
			IProjectAreaHandle projectAreaHandle = (IProjectAreaHandle) iter.next();
			
			// Any match with another item id is a duplicate; for a new area every match is a
			// duplicate.
			if (! projectAreaHandle.getItemId().equals(projectArea.getItemId())) {
				throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.65"), projectArea.getName())); //$NON-NLS-1$
			}
		}
	}
	
	/**
	 * Builds a new validator each call, with the caller fetched in full and the shared model
	 * cache.
	 */
	private DelegatingProcessDataValidator getProcessDataValidator() throws TeamRepositoryException {
		IRepositoryItemService repositoryItemService = (IRepositoryItemService)getService(IRepositoryItemService.class);
		IContentService contentService = (IContentService)getService(IContentService.class);
		IContributor authenticatedUser = (IContributor) repositoryItemService.fetchItem(getAuthenticatedContributor(), IRepositoryItemService.COMPLETE);
		ILicenseService licenseService = (ILicenseService) getService(ILicenseService.class);
		IQueryService queryService = (IQueryService) getService(IQueryService.class);
		DelegatingProcessDataValidator processDataValidator = 
			new DelegatingProcessDataValidator(
					new ServerProcessContext(
							this,
							repositoryItemService, 
							contentService, 
							licenseService, 
							authenticatedUser, 
							getModelCache(),
							queryService, getServiceContext())
					);
		return processDataValidator;
	}

	/**
	 * Retries the whole deletion, each attempt in a new transaction, on RetryableDatabaseException
	 * only, at most five times. Any other exception propagates at once. After five retryable
	 * failures the last one is thrown.
	 */
	public IItemChangeReport deleteProcessItem(
			final IProcessItemHandle processItemHandle, final boolean recursively) throws TeamRepositoryException {
	    RetryableDatabaseException saveException = null;
        int attempt = 0;
        while (attempt < 5)
        {
            try
            {
                return (IItemChangeReport) runInTransaction(false, new ITransactionRunnable()
                {
                	public Object run() throws TeamRepositoryException {
                		return doDeleteProcessItem(processItemHandle, recursively);
                	}
				});
            }
            catch (RetryableDatabaseException x)
            {
                saveException = x;
                ++attempt;
            }
            
        }
        throw saveException;
	}


    /**
     * Fetches the item, checks a permission that depends on its type, deletes it and what it owns
     * through the type-specific method, then tells the synchronizer about every deleted item in
     * the change report.
     */
    protected Object doDeleteProcessItem(IProcessItemHandle processItemHandle, boolean recursively) throws TeamRepositoryException, PermissionDeniedException {
        final IItemChangeReport changeReport = ProcessCommon.createItemChangeReport();

        IProcessItem processItem = (IProcessItem) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(processItemHandle, IRepositoryItemService.COMPLETE);
        // Most types need JazzAdmins, while process definitions need JazzProjectAdmins. Type 4 is
        // deleted directly with no permission check or cascade here.
        switch (processItem.getProcessItemType()) {
        case 8:
            ((IPermissionService) getService(IPermissionService.class)).assertPermissionWithMessage("JazzAdmins", Messages.getClientString("ProcessService.71"));
            deleteAttachment((IProcessAttachment) processItem, recursively, changeReport);
            break;
        case 5:
            ((IPermissionService) getService(IPermissionService.class)).assertPermissionWithMessage("JazzAdmins", Messages.getClientString("ProcessService.69"));
            deleteDevelopmentLine((IDevelopmentLine) processItem, recursively, changeReport);
            break;
        case 6:
            ((IPermissionService) getService(IPermissionService.class)).assertPermissionWithMessage("JazzAdmins", Messages.getClientString("ProcessService.70"));
            deleteIteration((IIteration) processItem, recursively, changeReport);
            break;

        case 1:
            ((IPermissionService) getService(IPermissionService.class)).assertPermissionWithMessage("JazzAdmins", Messages.getClientString("ProcessService.66"));
            deleteProjectArea((IProjectArea) processItem, recursively, changeReport);
            break;
        case 10:
            ((IPermissionService) getService(IPermissionService.class)).assertPermissionWithMessage("JazzAdmins", Messages.getClientString("ProcessService.205"));
            deleteProjectLink((IProjectLink) processItem, recursively, changeReport);
            break;

        case 3:
            ((IPermissionService) getService(IPermissionService.class)).assertPermissionWithMessage("JazzProjectAdmins", Messages.getClientString("ProcessService.68"));
            deleteProcessDefinition((IProcessDefinition) processItem, recursively, changeReport);
            break;

        case 2:
            ((IPermissionService) getService(IPermissionService.class)).assertPermissionWithMessage("JazzAdmins", Messages.getClientString("ProcessService.67"));
            deleteTeamArea((ITeamArea) processItem, recursively, changeReport);
            break;

        case 4:
            ((IRepositoryItemService) getService(IRepositoryItemService.class)).deleteItem(processItemHandle);
            changeReport.addDeleted(processItem);
            break;
        }
        // The synchronizer sees the full change report, including updated parents and cascaded
        // children.
        getProcessSynchronizer().itemsDeleted(changeReport, recursively);
        return changeReport;
    }

    /** Posts the change events of the synchronization feed, authored by the caller. */
    private ProcessSynchronizer getProcessSynchronizer() {
        // A new synchronizer is built for each call, bound to the repository's public URL and the
        // caller as author.
        return new ProcessSynchronizer((IChangeEventService) getService(IChangeEventService.class),
                (IRepositoryItemService) getService(IRepositoryItemService.class), getPublicRepositoryURL(), getAuthenticatedContributor());
    }

    /**
     * Removes the attachment from its container's list first, saving and reporting the container,
     * then deletes the attachment. An attachment without a container is just deleted.
     */
    private void deleteAttachment(IProcessAttachment attachment, boolean recursively, IItemChangeReport changeReport) throws TeamRepositoryException {

        final IProcessContainerHandle containerHandle = attachment.getProcessContainer();
        final IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
        if (containerHandle != null) {
            IProcessContainer container = (IProcessContainer) service.fetchItem(containerHandle, IRepositoryItemService.COMPLETE);
            // The fetched container is replaced by a working copy before it is changed, so the
            // stored state is only changed through the save.
            container = (IProcessContainer) container.getWorkingCopy();
            container.removeAttachment(attachment);
            changeReport.addUpdated(service.saveItem(container));
        }

        // delete the attachment
        changeReport.addDeleted(attachment);
        service.deleteItem(attachment);
    }

    /**
     * Same pattern as deleteAttachment for project links, with the project area taking the role of
     * container.
     */
    private void deleteProjectLink(IProjectLink link, boolean recursively, IItemChangeReport changeReport) throws TeamRepositoryException {

        final IProjectAreaHandle projectHandle = link.getProjectArea();
        final IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
        if (projectHandle != null) {
            IProjectArea projectArea = (IProjectArea) service.fetchItem(projectHandle, IRepositoryItemService.COMPLETE);
            projectArea = (IProjectArea) projectArea.getWorkingCopy();
            projectArea.removeProjectLink(link);
            changeReport.addUpdated(service.saveItem(projectArea));

        }

        // delete the link
        changeReport.addDeleted(link);
        service.deleteItem(link);
    }

    /**
     * A line with iterations can only be deleted recursively. Then every iteration below it is
     * gathered, parents before children, and deleted; the line is removed from its project area's
     * list, and the line itself is deleted last.
     */
    private void deleteDevelopmentLine(IDevelopmentLine line, boolean recursively, IItemChangeReport changeReport) throws TeamRepositoryException {
        final IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IIterationHandle[] iterHandles = line.getIterations();
        if (iterHandles.length > 0) {
            // A non-recursive delete of a line that has iterations fails before anything is
            // changed.
            if (recursively) {
                ArrayList allChildren = new ArrayList();
                for (int i = 0; i < iterHandles.length; i++) {
                    IIterationHandle iterHandle = iterHandles[i];
                    IIteration child = (IIteration) service.fetchItem(iterHandle, IRepositoryItemService.COMPLETE);
                    allChildren.add(child);
                    addAllChildren(child, allChildren, service);
                }
                Iterator iter = allChildren.iterator();
                while (iter.hasNext()) {
                    IIteration childIteration = (IIteration) iter.next();
                    changeReport.addDeleted(childIteration);
                    service.deleteItem(childIteration);
                }
            } else {
                throw new TeamRepositoryException(Messages.getClientString("ProcessService.72")); //$NON-NLS-1$
            }
        }
        // The project area is fetched again even during a project area deletion, so each line
        // removes itself from the stored list.
        IProjectArea area = (IProjectArea) service.fetchItem(line.getProjectArea(), IRepositoryItemService.COMPLETE);
        IDevelopmentLineHandle[] currents = area.getDevelopmentLines();
        if (currents.length > 0) {
            // The list is sized one smaller than currents, since one entry is expected to be this
            // line; currents.length is at least 1 here.
            List<IDevelopmentLineHandle> remaining = new ArrayList<IDevelopmentLineHandle>(currents.length - 1);
            for (int i = 0; i < currents.length; i++) {
                IDevelopmentLineHandle currentHandle = currents[i];

                if (!line.sameItemId(currentHandle))
                    remaining.add(currentHandle);
            }

            area = (IProjectArea) area.getWorkingCopy();
            area.setDevelopmentLines(remaining.toArray(new IDevelopmentLineHandle[remaining.size()]));
            // Clearing the project development line keeps rule I3 of
            // validateProjectAreaDevelopmentLines true for the saved area.
            if (line.sameItemId(area.getProjectDevelopmentLine()))
                area.setProjectDevelopmentLine(null);
            changeReport.addUpdated(service.saveItem(area));
        }

        // delete the development line
        changeReport.addDeleted(line);
        service.deleteItem(line);
    }

    /**
     * An iteration with children can only be deleted recursively. Descendants are deleted first,
     * then the iteration is removed from its parent's child list, or from its line's list when it
     * is top level, and finally deleted.
     */
    private void deleteIteration(IIteration iteration, boolean recursively, IItemChangeReport changeReport) throws TeamRepositoryException {
        final IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);

        // delete all descendant iterations first
        IIterationHandle[] childHandles = iteration.getChildren();
        if (childHandles.length > 0) {
            if (recursively) {
                ArrayList allChildren = new ArrayList();
                // Gathers descendants only, in pre-order; the iteration itself is deleted at the
                // end of this method.
                addAllChildren(iteration, allChildren, service);
                Iterator iter = allChildren.iterator();
                while (iter.hasNext()) {
                    IIteration childIteration = (IIteration) iter.next();
                    changeReport.addDeleted(childIteration);
                    service.deleteItem(childIteration);
                }
            } else {
                throw new TeamRepositoryException(Messages.getClientString("ProcessService.73")); //$NON-NLS-1$
            }

        }
        // remove this iteration from its parent's list.
        IIterationHandle parentHandle = iteration.getParent();
        // A nested iteration is removed from its parent's children; the branch below handles
        // top-level iterations through the line.
        if (parentHandle != null) {
            IIteration parent = (IIteration) service.fetchItem(parentHandle, IRepositoryItemService.COMPLETE);

            IIterationHandle[] currents = parent.getChildren();
            if (currents.length > 0) {
                List<IIterationHandle> remaining = new ArrayList<IIterationHandle>(currents.length - 1);
                for (int i = 0; i < currents.length; i++) {
                    IIterationHandle currentHandle = currents[i];

                    if (!iteration.sameItemId(currentHandle))
                        remaining.add(currentHandle);
                }
                parent = (IIteration) parent.getWorkingCopy();
                parent.setChildren(remaining.toArray(new IIterationHandle[remaining.size()]));
                changeReport.addUpdated(service.saveItem(parent));
            }
        } else // top level iteration
        {
            // A top-level iteration's line is fetched and saved without it.
            IDevelopmentLine line = (IDevelopmentLine) service.fetchItem(iteration.getDevelopmentLine(), IRepositoryItemService.COMPLETE);

            IIterationHandle[] currents = line.getIterations();
            if (currents.length > 0) {
                List<IIterationHandle> remaining = new ArrayList<IIterationHandle>(currents.length - 1);
                for (int i = 0; i < currents.length; i++) {
                    IIterationHandle currentHandle = currents[i];

                    if (!iteration.sameItemId(currentHandle))
                        remaining.add(currentHandle);
                }
                line = (IDevelopmentLine) line.getWorkingCopy();
                line.setIterations(remaining.toArray(new IIterationHandle[remaining.size()]));
                changeReport.addUpdated(service.saveItem(line));
            }

        }

        // delete the iteration
        changeReport.addDeleted(iteration);
        service.deleteItem(iteration);
    }

    /**
     * Gathers every descendant in pre-order, a child followed by its own subtree. Unreadable
     * children fail the walk, and children that no longer exist are left out.
     */
    private void addAllChildren(IIteration iteration, List collector, IRepositoryItemService service) throws TeamRepositoryException {
        IFetchResult fetchResult = service.fetchItemsPermissionAware(iteration.getChildren(), IRepositoryItemService.COMPLETE);
        if (fetchResult.getPermissionDeniedItems().size() > 0)
            throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.163"), iteration));
        List children = fetchResult.getRetrievedItems();
        Iterator iterator = children.iterator();
        while (iterator.hasNext()) {
            IIteration child = (IIteration) iterator.next();
            collector.add(child);
            addAllChildren(child, collector, service);
        }
    }

    /**
     * A non-recursive delete fails at the first kind of content the area still holds. A recursive
     * one removes team areas, development lines, attachments, iteration types, the read access
     * list and links, then the area itself.
     */
    private void deleteProjectArea(IProjectArea projectArea, boolean recursively, IItemChangeReport changeReport) throws TeamRepositoryException {
        final IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
        ITeamAreaHierarchy hierarchy = projectArea.getTeamAreaHierarchy();
        List/* <ITeamAreaHandle> */teamAreaHandles = hierarchy.getTeamAreas();
        // Team areas are deleted one by one without reparenting, since the whole hierarchy goes
        // with the project area.
        if (!teamAreaHandles.isEmpty()) {
            if (recursively) {
                IItemHandle[] handles = (IItemHandle[]) teamAreaHandles.toArray(new IItemHandle[teamAreaHandles.size()]);
                IItemServiceIterator itemIterator = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator((IRepositoryItemService) getService(IRepositoryItemService.class), handles, IRepositoryItemService.COMPLETE);
                while (itemIterator.hasNext()) {
                    IItem area = itemIterator.next();
                    // A null from the iterator means a listed team area could not be fetched, and
                    // it is skipped.
                    if (area != null)
                        deleteProcessArea((IProcessArea) area, changeReport);
                }
            } else
                throw new TeamRepositoryException(Messages.getClientString("ProcessService.74")); //$NON-NLS-1$
        }

        // Each line is deleted with its iterations through deleteDevelopmentLine, which also saves
        // the project area without that line each time.
        IDevelopmentLineHandle[] devLineHandles = projectArea.getDevelopmentLines();
        if (devLineHandles.length > 0) {
            if (recursively) {
                for (int i = 0; i < devLineHandles.length; i++) {
                    IDevelopmentLine line = (IDevelopmentLine) service.fetchItem(devLineHandles[i], IRepositoryItemService.COMPLETE);
                    deleteDevelopmentLine(line, recursively, changeReport);
                }
            } else {
                throw new TeamRepositoryException(Messages.getClientString("ProcessService.75")); //$NON-NLS-1$
            }
        }

        // Attachments and iteration types of the area are deleted by handle only, without being
        // added to the change report.
        IProcessAttachmentHandle[] attachmentHandles = projectArea.getAttachments();
        if (attachmentHandles.length > 0) {
            if (recursively) {
                for (int i = 0; i < attachmentHandles.length; i++)
                    service.deleteItem(attachmentHandles[i]);
            } else
                throw new TeamRepositoryException(Messages.getClientString("ProcessService.76"));
        }

        IIterationTypeHandle[] iterationTypeHandles = projectArea.getIterationTypes();
        if (iterationTypeHandles.length > 0) {
            if (recursively) {
                for (int i = 0; i < iterationTypeHandles.length; i++)
                    service.deleteItem(iterationTypeHandles[i]);
            } else
                throw new TeamRepositoryException(Messages.getClientString("ProcessService.117"));
        }

        // The read access list is deleted even when the delete is not recursive; it is removed
        // with its project area.
        IReadAccessListHandle readAccessList = projectArea.getReadAccessList();
        if (readAccessList != null)
            service.deleteItem(readAccessList);

        // Internal project link of the project area
        IProjectLinkHandle[] links = projectArea.getProjectLinks();
        // Links follow the same recursive rule as attachments.
        if (links.length > 0) {
            if (recursively) {
                for (int i = 0; i < links.length; i++)
                    service.deleteItem(links[i]);
            } else
                throw new TeamRepositoryException(Messages.getClientString("ProcessService.206"));
        }

        // The area itself goes last, with its deletion notification.
        deleteProcessArea(projectArea, changeReport);
    }

    /**
     * Attachments first, then the team area is removed from a working copy of its project area's
     * hierarchy, and that copy is saved once after every removal.
     */
    private void deleteTeamArea(ITeamArea teamArea, boolean recursively, IItemChangeReport changeReport) throws TeamRepositoryException {
        final IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IProcessAttachmentHandle[] attachmentHandles = teamArea.getAttachments();
        if (attachmentHandles.length > 0) {
            if (recursively) {
                for (int i = 0; i < attachmentHandles.length; i++) {
                    service.deleteItem(attachmentHandles[i]);
                }
            } else {
                throw new TeamRepositoryException(Messages.getClientString("ProcessService.77")); //$NON-NLS-1$
            }
        }

        IProjectArea projectArea = (IProjectArea) service.fetchItem(teamArea.getProjectArea(), IRepositoryItemService.COMPLETE);
        // All changes in the hierarchy, including those of recursive calls, are made on this one
        // working copy before the single save below.
        IProjectArea mutableCopy = (IProjectArea) projectArea.getWorkingCopy();
        ITeamAreaHierarchy hierarchy = mutableCopy.getTeamAreaHierarchy();
        deleteTeamArea(teamArea, recursively, hierarchy.getParent(teamArea), hierarchy, mutableCopy, changeReport);
        changeReport.addUpdated(service.saveItem(mutableCopy));
    }

    /**
     * Recursive case: children are deleted first, each with this team area as their parent, and
     * this area then has none left to move. Non-recursive case: the children are kept and moved
     * up.
     */
    private void deleteTeamArea(ITeamArea teamArea, boolean recursively, ITeamAreaHandle parentHandle, ITeamAreaHierarchy hierarchy, IProjectArea projectArea, IItemChangeReport changeReport) throws TeamRepositoryException {
        Set/* <ITeamAreaHandle> */childHandles = hierarchy.getChildren((ITeamAreaHandle) teamArea.getItemHandle());
        if (recursively && (!childHandles.isEmpty())) {
            final IItemHandle[] children = (IItemHandle[]) childHandles.toArray(new IItemHandle[childHandles.size()]);
            final IItemServiceIterator childIterator = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator((IRepositoryItemService) getService(IRepositoryItemService.class),
                                                                                                                    children,
                                                                                                                    IRepositoryItemService.COMPLETE);
            while (childIterator.hasNext()) {
                final IItem item = childIterator.next();
                if (item != null) {
                    deleteTeamArea((ITeamArea) item, recursively, (ITeamAreaHandle) teamArea.getItemHandle(), hierarchy, projectArea, changeReport);
                }
            }
            // null stands for no children to move, since they were deleted above.
            deleteTeamArea(teamArea, parentHandle, null, hierarchy, projectArea, changeReport);
        } else {
            // Children of a non-recursive delete move to this area's parent, or become roots when
            // this area is a root.
            deleteTeamArea(teamArea, parentHandle, childHandles, hierarchy, projectArea, changeReport);
        }
    }

    /**
     * Moves each child to the given parent, or makes it a root when the parent is null, then
     * removes the team area from the hierarchy and deletes it.
     */
    private void deleteTeamArea(ITeamArea teamArea, ITeamAreaHandle parentHandle, Set/* <ITeamAreaHandle> */childHandles, ITeamAreaHierarchy hierarchy, IProjectArea projectArea, IItemChangeReport changeReport) throws TeamRepositoryException {
        if (childHandles != null && (!childHandles.isEmpty())) {
            for (Iterator e = childHandles.iterator(); e.hasNext();) {
                ITeamAreaHandle child = (ITeamAreaHandle) e.next();
                if (parentHandle != null)
                    hierarchy.reparent(parentHandle, child);
                else
                    hierarchy.promoteToRoot(child);
            }
        }
        // The hierarchy entry is removed after the children have moved, so none of them points to
        // the removed area.
        hierarchy.remove((ITeamAreaHandle) teamArea.getItemHandle());

        deleteProcessArea(teamArea, changeReport);
    }

    /**
     * Deletes the area, records it in the change report and raises the deleted event, in that
     * order.
     */
    private void deleteProcessArea(IProcessArea processArea, IItemChangeReport changeReport) throws TeamRepositoryException {
        final IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
        service.deleteItem(processArea.getItemHandle());
        changeReport.addDeleted(processArea);
        generateDeletedNotification(processArea);
    }

    /**
     * A definition still used by any project area cannot be deleted; the first such area is named
     * in the error. Its attachments go only with a recursive delete, and the definition itself
     * last.
     */
    private void deleteProcessDefinition(IProcessDefinition definition, boolean recursively, IItemChangeReport changeReport) throws TeamRepositoryException {
        IItemQuery query = null;

        BaseProjectAreaQueryModel.ProjectAreaQueryModel paqm = BaseProjectAreaQueryModel.ProjectAreaQueryModel.ROOT;

        query = (IItemQuery) IItemQuery.FACTORY.newInstance(paqm);

        IItemHandleInputArg definitionHandleInputArg = query.newItemHandleArg();
        query.filter(paqm.processDefinition()._eq(definitionHandleInputArg));

        // A page of one is enough to know whether any project area uses the definition.
        IItemQueryPage page1 = ((IQueryService) getService(IQueryService.class)).queryItems(query, new Object[] { definition }, 1);

        final IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
        if (page1.getResultSize() > 0) {

            IProjectArea area = (IProjectArea) service.fetchItem((IProjectAreaHandle) page1.getItemHandles().get(0), IRepositoryItemService.COMPLETE);

            throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessService.78"), area.getName())); //$NON-NLS-1$
        }

        IProcessAttachmentHandle[] attachmentHandles = definition.getAttachments();
        if (attachmentHandles.length > 0) {
            if (recursively) {
                for (int i = 0; i < attachmentHandles.length; i++) {
                    service.deleteItem(attachmentHandles[i]);
                }
            } else {
                throw new TeamRepositoryException(Messages.getClientString("ProcessService.79")); //$NON-NLS-1$
            }
        }

        service.deleteItem(definition);
        changeReport.addDeleted(definition);
    }

    /**
     * Returns the definition with this process id only when exactly one matches. A page of two
     * tells one match apart from several; none or several give null.
     */
    public IProcessDefinition findProcessDefinition(String processId, String[] properties) throws TeamRepositoryException {
        IItemQuery query = null;

        BaseProcessDefinitionQueryModel.ProcessDefinitionQueryModel pdqm = BaseProcessDefinitionQueryModel.ProcessDefinitionQueryModel.ROOT;
        query = (IItemQuery) IItemQuery.FACTORY.newInstance(pdqm);
        query.filter(pdqm.processId()._eq(processId));

        IItemQueryPage page1 = ((IQueryService) getService(IQueryService.class)).queryItems(query, IQueryService.EMPTY_PARAMETERS, 2);

        if (page1.getResultSize() == 1) {
            return (IProcessDefinition) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem((IItemHandle) page1.getItemHandles().get(0), properties);
        }

        return null;
    }


    /**
     * Builds a new server process bound to the area's project area and the calling contributor on
     * each call, so its view of the caller is the current request's.
     */
    public IServerProcess getServerProcess(IProcessArea processArea) throws TeamRepositoryException {
        IProjectAreaHandle projectAreaHandle = processArea.getProjectArea();
        IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IProjectArea projectArea = (IProjectArea) itemService.fetchItem(projectAreaHandle, computeProperties(projectAreaHandle));
        IContentService contentService = (IContentService) getService(IContentService.class);
        IContributor contributor = (IContributor)itemService.fetchItem(getAuthenticatedContributor(), IRepositoryItemService.COMPLETE);
        ILicenseService licenseService = (ILicenseService) getService(ILicenseService.class);
        IQueryService queryService = (IQueryService)getService(IQueryService.class);
        IServerProcess process = new ServerProcess(projectArea, new ServerProcessContext(this, itemService, contentService, licenseService, contributor, getModelCache(), queryService, getServiceContext()));
        return process;
    }

    /**
     * A team area's line comes from the project area's team area hierarchy, and a project area's
     * from its project development line. Null when none is set.
     */
    public IDevelopmentLine getDevelopmentLine(IProcessArea processArea) throws TeamRepositoryException {
        IDevelopmentLineHandle handle;
        if (processArea instanceof ITeamArea) {
            IProjectArea projectArea = (IProjectArea)((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(processArea.getProjectArea(), IRepositoryItemService.COMPLETE);
            handle = projectArea.getTeamAreaHierarchy().getDevelopmentLine((ITeamArea)processArea);
        }
        else
            handle = ((IProjectArea)processArea).getProjectDevelopmentLine();
        if (handle == null)
            return null;
        return (IDevelopmentLine)((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(handle, IRepositoryItemService.COMPLETE);
    }

    /**
     * Splits the URI path on '/'. The first segment names a project area, and each further segment
     * names a team area below the previous one, starting at the roots; for example "/P/T1/T2"
     * gives team area T2 under T1 in project area P. Any unknown name gives null.
     */
    public IProcessArea findProcessArea(String areaURI, String[] properties) throws TeamRepositoryException {
        try {
            URI uri = URI.create(areaURI);
            StringTokenizer projectAreaNameTokens = new StringTokenizer(uri.getPath(), "/"/*NOT NLS*/);
            if (!projectAreaNameTokens.hasMoreTokens())
                return null;
            String projectAreaName = projectAreaNameTokens.nextToken();
            IProjectArea projectArea = getProjectAreaByName(projectAreaName, properties);
            if (projectArea == null) return null;
            if (!projectAreaNameTokens.hasMoreTokens())
                return projectArea;
            ITeamAreaHierarchy hierarchy = projectArea.getTeamAreaHierarchy();
            return getTeamArea(hierarchy, hierarchy.getRoots(), projectAreaNameTokens, properties);
        }
        catch (IllegalArgumentException x) {
            // A malformed URI string becomes a TeamRepositoryException.
            throw new TeamRepositoryException(x);
        }
    }

    /**
     * Exact-name query for project areas with a page of one; validateUniqueProjectAreaName keeps
     * names unique, so the first hit is the area.
     */
    private IProjectArea getProjectAreaByName(String projectAreaName, String[] properties) throws TeamRepositoryException {
        if (projectAreaName != null) {
            BaseProjectAreaQueryModel.ProjectAreaQueryModel model = BaseProjectAreaQueryModel.ProjectAreaQueryModel.ROOT;
            IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance(model);
            query.filter(model.name()._eq(projectAreaName));
            IItemQueryPage page = ((IQueryService)getService(IQueryService.class)).queryItems(query, IQueryService.EMPTY_PARAMETERS, 1);
            List itemHandles = page.getItemHandles();
            if (itemHandles.size() > 0) {
                return (IProjectArea)((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem((IItemHandle)itemHandles.get(0), properties);
            }
        }
        return null;
    }

    /**
     * Consumes one segment per level and recurses into the children of the area found; the search
     * stops at the first missing name.
     */
    private ITeamArea getTeamArea(ITeamAreaHierarchy hierarchy, Set potentialRoots, StringTokenizer strippedPathNames, String[] properties) throws TeamRepositoryException {
        String teamAreaName = strippedPathNames.nextToken();
        ITeamArea teamArea = findTeamArea(potentialRoots, teamAreaName, properties);
        if (teamArea != null) {
            if (!strippedPathNames.hasMoreElements()) return teamArea;
            return getTeamArea(hierarchy, hierarchy.getChildren(teamArea), strippedPathNames, properties);
        }
        return null;
    }

    /**
     * Fetches the candidates with the requested properties and returns the first one whose name
     * equals the segment exactly; candidates that cannot be fetched are skipped.
     */
    private ITeamArea findTeamArea(Set potentialTeamAreas, String teamAreaName, String[] properties) throws TeamRepositoryException {
        ITeamAreaHandle[] areaHandles = (ITeamAreaHandle[])potentialTeamAreas.toArray(new ITeamAreaHandle[potentialTeamAreas.size()]);
        IItemServiceIterator resolvedAreaIterator = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator((IRepositoryItemService) getService(IRepositoryItemService.class), areaHandles, properties);
        while (resolvedAreaIterator.hasNext()) {
            ITeamArea teamArea = (ITeamArea)resolvedAreaIterator.next();
            if (teamArea != null && teamAreaName.equals(teamArea.getName()))
                return teamArea;
        }
        return null;
    }

    /**
     * Both overloads ignore their argument and return the complete property set.
     */
    private String[] computeProperties(IItemHandle handle) {
        return IRepositoryItemService.COMPLETE;
    }

    private String[] computeProperties(IItem item) {
        return IRepositoryItemService.COMPLETE;
    }

    /**
     * Refuses an area that is already initialized, raising StaleDataException with the current
     * area attached as its data. The source, when given, is validated before the initializer runs,
     * and the area is fetched again afterwards.
     */
    public IItemsResponse initializeProjectArea(IProjectArea area, IOperationConfigurationInfo source) throws TeamRepositoryException {
        IRepositoryItemService itemService = (IRepositoryItemService)getService(IRepositoryItemService.class);
        IProjectArea projectArea = (IProjectArea)itemService.fetchItem(area.getItemHandle(), IRepositoryItemService.COMPLETE);
        if (projectArea.isInitialized()) {
            StaleDataException exception = new StaleDataException(Messages.getClientString("ProcessService.80")); 
            exception.setData(projectArea);
            throw exception;
        }
        IServerProcess serverProcess = getServerProcess(projectArea);
        if (source != null) {
            serverProcess.validateInitializationSource(source);
        }
        InitializeProjectAreaOperation operation = new InitializeProjectAreaOperation(projectArea, this);
        IOperationReport report = serverProcess.executeInitializer(operation);
        // The initializer saves the area, so the state returned to the client is fetched again
        // after it has run.
        projectArea = (IProjectArea)itemService.fetchItem(projectArea, IRepositoryItemService.COMPLETE);

        IItemsResponse response = ProcessCommon.createItemsResponse();
        response.setOperationReport(report);
        response.setClientItems(new IItem[] { projectArea });
        return response;
    }

    /**
     * The invitation operation runs with advice; the response carries only the report, without
     * client items.
     */
    public IItemsResponse acceptTeamInvitation(ITeamArea area) throws TeamRepositoryException {
        ITeamArea teamArea = (ITeamArea)((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(area.getItemHandle(), IRepositoryItemService.COMPLETE);
        IServerProcess serverProcess = getServerProcess(teamArea);
        IOperationReport report = serverProcess.adviseAndExecute(new AcceptTeamInvitationOperation(teamArea));
        IItemsResponse response = ProcessCommon.createItemsResponse();
        response.setOperationReport(report);
        return response;
    }

    /**
     * Fetches the sender and the area, mapping a read denial on the area to this service's
     * message, then runs the invitation operation under advice with this service passed in.
     */
    public IObjectsResponse generateTeamInvitation(String subject,
            String text, String cc,
            IContributorHandle[] recipientHandles, IProcessAreaHandle area)
            throws TeamRepositoryException {
        IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IContributor sender = (IContributor) service.fetchItem(getAuthenticatedContributor(), IRepositoryItemService.COMPLETE);
        IProcessArea processArea = null;
        try {
            processArea = (IProcessArea) service.fetchItem(area, IRepositoryItemService.COMPLETE);
        } catch (PermissionDeniedException e) {
            throw new PermissionDeniedException(Messages.getClientString("ProcessService.164")); //$NON-NLS-1$
        }
        
        IObjectsResponse response = ProcessCommon.createObjectsResponse();
        IOperationReport report = null;
        GenerateTeamInvitationOperation operation = new GenerateTeamInvitationOperation(
                processArea, subject, text, cc, recipientHandles, sender, this);
        IServerProcess serverProcess = getServerProcess(processArea);
        report = serverProcess.adviseAndExecute(operation);
        response.setOperationReport(report);
        return response;
    }

    /**
     * A team area's invitation lists the team area and every parent up to its root; a project
     * area's invitation lists no team areas.
     */
    protected String createInvitationBody(IContributor newTeamMember,
            IProcessArea processArea) throws TeamRepositoryException {
        IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IProjectArea projectArea = (IProjectArea) service.fetchItem(processArea.getProjectArea(), IRepositoryItemService.COMPLETE);
        List teamAreaList = null;
        if (processArea instanceof ITeamArea) {
            // in case of a teamArea include all parents in the email
            ITeamArea teamArea = (ITeamArea) processArea;
            teamAreaList = createTeamAreaList(teamArea, projectArea);
        }
        String invitation = InvitationUtils.generateInvitationContent(
                newTeamMember, teamAreaList, projectArea,
                getPublicRepositoryURL());
        return invitation;
    }

    /**
     * Returns the team area followed by its parents, nearest first; for example T, then P, then
     * root R.
     */
    private List createTeamAreaList(ITeamArea teamArea, IProjectArea projectArea)
            throws TeamRepositoryException {
        List teamAreas = new ArrayList();
        teamAreas.add(teamArea);
        IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
        // collect parents
        ITeamAreaHierarchy teamAreaHierarchy = projectArea
                .getTeamAreaHierarchy();
        ITeamAreaHandle parentHandle = teamAreaHierarchy.getParent(teamArea);
        while (parentHandle != null) {
            teamArea = (ITeamArea) service.fetchItem(parentHandle,
                    IRepositoryItemService.COMPLETE);
            teamAreas.add(teamArea);
            parentHandle = teamAreaHierarchy.getParent(teamArea);
        }
        return teamAreas;
    }

    /**
     * Runs the archive in one transaction, and doArchiveProcessItem saves all changed items in one
     * batch.
     */
    public IObjectsResponse archiveProcessItem(final IProcessItem processItem) throws TeamRepositoryException {
        return (IObjectsResponse) runInTransaction(false, new ITransactionRunnable() {
            public Object run() throws TeamRepositoryException {
                return doArchiveProcessItem(processItem);
            }
        });
    }

    /**
     * Gathers archived working copies of the item and everything below it, then saves them
     * together through saveProcessItems. Item types without a branch produce an empty save.
     */
    protected Object doArchiveProcessItem(IProcessItem processItem)
            throws TeamRepositoryException, ProcessDataValidationException {
        List /*<IProcessItem>*/ itemsToSave = new ArrayList();
        if (processItem instanceof IProcessArea) {
            archiveProcessArea((IProcessArea)processItem, itemsToSave);
        } else if (processItem instanceof IDevelopmentLine) {
            archiveDevelopmentLine((IDevelopmentLine)processItem, itemsToSave);
        } else if (processItem instanceof IIteration) {
            archiveIteration((IIteration)processItem, itemsToSave);
        } else if (processItem instanceof IIterationType) {
            // The iteration type is passed as a handle and fetched again inside
            // archiveIterationType.
            archiveIterationType((IIterationTypeHandle)processItem, itemsToSave);
        } 

        // The batch save runs the same validation as any save, so archived-state rules such as B1
        // are checked on the whole set together.
        IItemsResponse saveResponse = saveProcessItems((IProcessItem[])itemsToSave.toArray(new IProcessItem[itemsToSave.size()]));
        IItemChangeReport changeReport = ProcessCommon.createItemChangeReport();
        changeReport.addUpdated(saveResponse.getClientItems());
        
        IObjectsResponse response = ProcessCommon.createObjectsResponse();
        response.setClientObjects(new Object[] { changeReport });
        response.setOperationReport(saveResponse.getOperationReport());
        return response;
    }
    
    /**
     * Archives the line and, through archiveIteration, every iteration below it. A missing
     * iteration is reported as stale data and an unreadable one as a permission error.
     */
    private void archiveDevelopmentLine(IDevelopmentLineHandle handle, List /*<IProcessItem>*/ itemsToSave) throws TeamRepositoryException {
        DevelopmentLine line = (DevelopmentLine)((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(handle, IRepositoryItemService.COMPLETE);
        line = (DevelopmentLine)line.getWorkingCopy();
        line.setArchived(true);
        itemsToSave.add(line);
        // The children are read from the working copy of the line fetched just above.
        IFetchResult fetchResult = ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItemsPermissionAware(line.getIterations(), IRepositoryItemService.COMPLETE);
        if (fetchResult.getNotFoundItems().size() > 0) {
            throw new StaleDataException(Messages.getClientString("ProcessService.81")); 
        } else if (fetchResult.getPermissionDeniedItems().size() > 0) {
            throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.165"), line.getLabel())); //$NON-NLS-1$
        }
        List children = fetchResult.getRetrievedItems();
        for (Iterator iter = children.iterator(); iter.hasNext();) {
            IIteration  child = (IIteration)iter.next();
            archiveIteration(child, itemsToSave);
        }
    }

    private void archiveIteration(IIteration iter, List /*<IProcessItem>*/ itemsToSave) throws TeamRepositoryException {
        // The iteration passed in is copied, not fetched again, so this archives the state given
        // by the caller or by the fetch of its parent.
        Iteration iteration = (Iteration)iter.getWorkingCopy();
        iteration.setArchived(true);
        itemsToSave.add(iteration);
        IFetchResult fetchResult = ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItemsPermissionAware(iteration.getChildren(), IRepositoryItemService.COMPLETE);
        if (fetchResult.getNotFoundItems().size() > 0) {
            throw new StaleDataException(Messages.getClientString("ProcessService.82")); 
        } else if (fetchResult.getPermissionDeniedItems().size() > 0) {
            throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.166"), iteration.getLabel())); //$NON-NLS-1$
        }
        List children = fetchResult.getRetrievedItems();
        for (Iterator iterator = children.iterator(); iterator.hasNext();) {
            IIteration child = (IIteration) iterator.next();
            archiveIteration(child, itemsToSave);
        }
    }

    /**
     * A project area archives itself, its lines, its iteration types and the whole team area tree.
     * A team area archives itself and its subtree.
     */
    private void archiveProcessArea(IProcessArea processArea,
            List /*<IProcessItem>*/ itemsToSave) throws TeamRepositoryException {
        ITeamAreaHierarchy hierarchy;
        Set childTeamAreaHandles;
        // For a project area the walk starts at the roots of the hierarchy; for a team area it
        // starts at the children of that team area.
        if (processArea instanceof IProjectArea) {
            ProjectArea projectArea = (ProjectArea)processArea.getWorkingCopy();
            projectArea.setArchived(true);
            itemsToSave.add(projectArea);
            // archive development lines
            IDevelopmentLineHandle[] developmentLines = projectArea.getDevelopmentLines();
            for (int i = 0; i < developmentLines.length; i++) {
                archiveDevelopmentLine(developmentLines[i], itemsToSave);
            }
            IIterationTypeHandle[] iterationTypes = projectArea.getIterationTypes();
            for (int i = 0; i < iterationTypes.length; i++) {
                archiveIterationType(iterationTypes[i], itemsToSave);
            }
            hierarchy = projectArea.getTeamAreaHierarchy();
            childTeamAreaHandles = hierarchy.getRoots();
        } else {
            // The hierarchy comes from the stored project area, which is not itself archived or
            // saved here.
            TeamArea teamArea = (TeamArea)processArea.getWorkingCopy();
            teamArea.setArchived(true);
            itemsToSave.add(teamArea);
            IProjectArea projectArea = (IProjectArea)((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(teamArea.getProjectArea(), IRepositoryItemService.COMPLETE);
            hierarchy = projectArea.getTeamAreaHierarchy();
            childTeamAreaHandles = hierarchy.getChildren(teamArea);
        }
        
        // Each team area reached below is fetched, archived and added to the batch.
        archiveTeamAreas(childTeamAreaHandles, hierarchy, itemsToSave);
    }

    /**
     * Fetches the type, makes a working copy, sets it archived and adds it to the batch.
     */
    private void archiveIterationType(IIterationTypeHandle handle, List /*<IProcessItem>*/ itemsToSave) throws TeamRepositoryException {
        IterationType type = (IterationType) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(handle, IRepositoryItemService.COMPLETE).getWorkingCopy();
        type.setArchived(true);
        itemsToSave.add(type);
    }

    /**
     * Recursion over the hierarchy from the given set down to the leaves; the same hierarchy
     * object is used at every level.
     */
    private void archiveTeamAreas(Set childTeamAreaHandles,
            ITeamAreaHierarchy parentHierarchy, List /*<IProcessItem>*/ itemsToSave) throws TeamRepositoryException {
        for (Iterator iter = childTeamAreaHandles.iterator(); iter.hasNext();) {
            TeamArea teamArea = (TeamArea)((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem((IItemHandle)iter.next(), IRepositoryItemService.COMPLETE).getWorkingCopy();
            teamArea.setArchived(true);
            itemsToSave.add(teamArea);
            ITeamAreaHierarchy hierarchy;
            hierarchy = parentHierarchy;
            archiveTeamAreas(hierarchy.getChildren(teamArea), hierarchy, itemsToSave);
        }
    }

    /**
     * Returns the path from the top-level iteration down to the current one. For example, current
     * C under B under A gives [A, B, C]. A null handle, or a line with no current iteration, gives
     * an empty array.
     */
    public IIteration[] getCurrentIterations(IDevelopmentLineHandle handle) throws TeamRepositoryException {
        List currents = new ArrayList(3);
        if (handle != null) {
            IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
            IDevelopmentLine line = (IDevelopmentLine) service.fetchItem(handle, IRepositoryItemService.COMPLETE);
            IIterationHandle currentIteration = line.getCurrentIteration();
            if (currentIteration != null) {
                IIteration iteration = (IIteration) service.fetchItem(currentIteration, IRepositoryItemService.COMPLETE);
                // Inserting at index 0 while climbing parents puts the topmost iteration first.
                while (iteration != null) {
                    currents.add(0, iteration);
                    IIterationHandle parentHandle = iteration.getParent();
                    iteration = parentHandle == null ? null : (IIteration) service.fetchItem(parentHandle, IRepositoryItemService.COMPLETE);
                }
            }
        }
        return (IIteration[]) currents.toArray(new IIteration[currents.size()]);
    }

    /**
     * Same root-first path as getCurrentIterations, with each entry also holding its iteration
     * type when one is set and fetchable.
     */
    public CurrentIterationInfo[] getCurrentIterationsInfo(IDevelopmentLineHandle handle) throws TeamRepositoryException {
        IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IDevelopmentLine line = (IDevelopmentLine) service.fetchItem(handle, IRepositoryItemService.COMPLETE);
        List infos = new ArrayList();
        IIterationHandle iterationHandle = line.getCurrentIteration();
        // The loop climbs from the current iteration to the top through getParent, stopping when a
        // parent is null.
        while (iterationHandle != null) {
            IIteration iteration = (IIteration) service.fetchItem(iterationHandle, IRepositoryItemService.COMPLETE);
            if (iteration == null) {
                throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessService.83"), line.getId()));
            }
            CurrentIterationInfo iterationInfo = ProcessPackage.eINSTANCE.getProcessFactory().createCurrentIterationInfo();
            iterationInfo.setIteration(iteration);
            infos.add(0, iterationInfo);
            IIterationTypeHandle typeHandle = iteration.getIterationType();
            if (typeHandle != null) {
                IIterationType type = (IIterationType)service.fetchItem(typeHandle, IRepositoryItemService.COMPLETE);
                if (type != null) {
                    iterationInfo.setIterationType(type);
                }
            }
            iterationHandle = iteration.getParent();
        }
        return (CurrentIterationInfo[]) infos.toArray(new CurrentIterationInfo[infos.size()]);
    }

 

// ========================= Search Services =========================


	/**
	 * Returns the attachment with the given path in the given container, or null if there is none.
	 */
	public IProcessAttachment getProcessAttachment(IProcessContainerHandle containerHandle, String attachmentPath) throws TeamRepositoryException {
		// Finds the attachment by owning container id and exact path; a page of one is enough.
		BaseProcessAttachmentQueryModel.ProcessAttachmentQueryModel queryModel = BaseProcessAttachmentQueryModel.ProcessAttachmentQueryModel.ROOT;
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(queryModel);
		query.filter(queryModel.internalOwningItem().itemId()._eq(containerHandle.getItemId())
				._and(queryModel.path()._eq(attachmentPath)));
		IItemQueryPage page = ((IQueryService) getService(IQueryService.class)).queryItems(query, new Object[0], 1);
		if (page.getResultSize() > 0) {
			IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
			return (IProcessAttachment) itemService.fetchItem((IItemHandle) page.getItemHandles().get(0), IRepositoryItemService.COMPLETE);
		}
		return null;
	}

	/** 
	 * Get the process extensions
	 */
	public IProcessExtensionData getProcessExtensions() throws TeamRepositoryException {
		// Gathers four extension points of the process service into serializable configuration
		// elements, keyed by point name.
		IProcessExtensionData data = AdvicePackage.eINSTANCE.getAdviceFactory().createProcessExtensionData();
		data.setConfigurationElements("configurationPoints", getConfigurationElements("configurationPoints"));
		data.setConfigurationElements("operationParticipants", getConfigurationElements("operationParticipants"));
		data.setConfigurationElements("operationAdvisors", getConfigurationElements("operationAdvisors"));
		data.setConfigurationElements("eventHandlers", getConfigurationElements("eventHandlers"));
		return data;
	}

	/**
	 * Each element of the point becomes a transfer object, in registry order.
	 */
	private List getConfigurationElements(String point) throws TeamRepositoryException {
		List elements;
		elements = new ArrayList();
		IConfigurationElement[] configElements = ClientLocalizingExtensionRegistry.getDefault().getConfigurationElementsFor("com.ibm.team.process.service", point);
		for (int i=0; i<configElements.length; i++) {
			elements.add(createConfigurationElementDTO(configElements[i]));
		}
		return elements;
	}
	
	/**
	 * Copies name, namespace, value and attributes, then recurses into children, so the whole
	 * element subtree is carried over.
	 */
	private ConfigurationElement createConfigurationElementDTO(IConfigurationElement configElement) {
		ConfigurationElement dto = AdvicePackage.eINSTANCE.getAdviceFactory().createConfigurationElement();
		dto.setName(configElement.getName());
		dto.setInternalNamespaceIdentifier(configElement.getNamespaceIdentifier());
		dto.setValue(configElement.getValue());
		String[] attrs = configElement.getAttributeNames();
		Map dtoAttrs = dto.getAttributes();
		for (int i=0; i<attrs.length; i++) {
			dtoAttrs.put(attrs[i], configElement.getAttribute(attrs[i]));
		}
		IConfigurationElement[] children = configElement.getChildren();
		List dtoChildren = dto.getInternalChildren();
		for (int i=0; i<children.length; i++) {
			dtoChildren.add(createConfigurationElementDTO(children[i]));
		}
		return dto;
	}

	/**
	 * Returns the direct children of a team area, or the roots for a project area, that have the
	 * user as a member in their own subtree. A matching grandchild is represented by its top
	 * ancestor among those children.
	 */
	public ITeamArea[] findTeamAreaHierarchies(IContributor user, IProcessAreaHandle area, String[] propertyIds) throws TeamRepositoryException {
		IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IProcessArea fullArea = (IProcessArea) itemService.fetchItem(area, computeProperties(area));
		IProjectArea projectArea;
		if (fullArea instanceof ITeamArea) {
			IProjectAreaHandle projHandle = ((ITeamArea)fullArea).getProjectArea();
			projectArea = (IProjectArea) itemService.fetchItem(projHandle, 
					computeProperties(projHandle));
		} else {//	must be a project area
			projectArea = (IProjectArea)fullArea;
		}
		ITeamAreaHierarchy hierarchy = projectArea.getTeamAreaHierarchy();
		Set children;
		if (fullArea instanceof ITeamArea)//	if it's a team area
			children = hierarchy.getChildren((ITeamArea)fullArea);
		else
			children = hierarchy.getRoots();
		Iterator it = children.iterator();
		List cland = new ArrayList(children.size());
		while (it.hasNext()) {
			ITeamAreaHandle child = (ITeamAreaHandle)it.next();
			ITeamArea fullChild = (ITeamArea) itemService.fetchItem(child, 
					computeProperties(child));
			// Searches the child's subtree depth first and stops at the first area where the user
			// is a member.
			if (hasMemberInHierarchy(user, fullChild, hierarchy))
				cland.add(fullChild);
		}
		return (ITeamArea[])cland.toArray(new ITeamArea[cland.size()]);
	}

	public ITeamArea[] findTeamAreas(IContributor user, IProjectAreaHandle projectAreaHandle, 
							String[] propertyIds)	throws TeamRepositoryException {
		//	Query for the team areas we're looking for
		BaseTeamAreaQueryModel.TeamAreaQueryModel queryModel = BaseTeamAreaQueryModel.TeamAreaQueryModel.ROOT;
		// Queries team areas that list the user among their contributors, limited to one project
		// area when a handle is given and across all project areas otherwise.
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(queryModel);
		IPredicate memberScope = queryModel.contributors()._contains(user.getItemHandle());
		if (projectAreaHandle == null) {
			query.filter(memberScope);
		} else {
			IPredicate projectScope = queryModel.projectArea()._eq(projectAreaHandle);
			query.filter(projectScope._and(memberScope));
		}
		// distinct keeps an area from appearing once for each matching contributor row.
		query.distinct();
		
		//	Execute the query
		IItemQueryPage page = ((IQueryService) getService(IQueryService.class)).queryItems(query, new Object[0], 100);

		List userTeamAreas = new ArrayList();
		IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		if (page.getResultSize() > 0) {
			List result = page.getItemHandles();
			
			IItemServiceIterator iter = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator(
					itemService, 
					(IItemHandle[]) result.toArray(new IItemHandle[result.size()]), 
					IRepositoryItemService.COMPLETE);
			
			while (iter.hasNext()) {
				userTeamAreas.add(iter.next());
			}
					
			// Further pages of 100 are fetched and resolved one page at a time until the query has
			// no next page.
			while (page.hasNext()) {		
				page = (IItemQueryPage) ((IQueryService)getService(IQueryService.class)).fetchPage(page.getToken(), page.getNextStartPosition(), 100);
				
				//	Process only the results in this page
				result = page.getItemHandles();
				iter = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator(
						itemService, 
						(IItemHandle[]) result.toArray(new IItemHandle[result.size()]), 
						IRepositoryItemService.COMPLETE);
				
				while (iter.hasNext()) {
					userTeamAreas.add(iter.next());
				}
			}
		}
		return (ITeamArea[]) userTeamAreas.toArray(new ITeamArea[userTeamAreas.size()]);
	}

	public IProcessArea[] findProcessAreas(IContributor user, IProjectAreaHandle projectAreaHandle, 
							String[] propertyIds)	throws TeamRepositoryException {
		//	Query for the process areas we're looking for
		BaseProcessAreaQueryModel.ProcessAreaQueryModel queryModel = BaseProcessAreaQueryModel.ProcessAreaQueryModel.ROOT;
		// Same query and paging as findTeamAreas, over process areas of both kinds.
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(queryModel);
		IPredicate memberScope = queryModel.contributors()._contains(user.getItemHandle());
		if (projectAreaHandle == null) {
			query.filter(memberScope);
		} else {
			IPredicate projectScope = queryModel.projectArea()._eq(projectAreaHandle);
			query.filter(projectScope._and(memberScope));
		}
		query.distinct();
		
		//	Execute the query
		IItemQueryPage page = ((IQueryService) getService(IQueryService.class)).queryItems(query, new Object[0], 100);

		List userProcessAreas = new ArrayList();
		IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		if (page.getResultSize() > 0) {
			List result = page.getItemHandles();
			
			IItemServiceIterator iter = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator(
					itemService, 
					(IItemHandle[]) result.toArray(new IItemHandle[result.size()]), 
					IRepositoryItemService.COMPLETE);
			
			while (iter.hasNext()) {
				userProcessAreas.add(iter.next());
			}
					
			while (page.hasNext()) {		
				page = (IItemQueryPage) ((IQueryService)getService(IQueryService.class)).fetchPage(page.getToken(), page.getNextStartPosition(), 100);
				
				//	Process only the results in this page
				result = page.getItemHandles();
				iter = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator(
						itemService, 
						(IItemHandle[]) result.toArray(new IItemHandle[result.size()]), 
						IRepositoryItemService.COMPLETE);
				
				while (iter.hasNext()) {
					userProcessAreas.add(iter.next());
				}
			}
		}
		return (IProcessArea[]) userProcessAreas.toArray(new IProcessArea[userProcessAreas.size()]);
	}


	/**
	 * Depth-first search: true at the first area in the subtree that has the user as a member,
	 * false when the whole subtree has been searched.
	 */
	private boolean hasMemberInHierarchy(IContributor user, ITeamArea area, ITeamAreaHierarchy hierarchy) throws TeamRepositoryException {
		//	If the given user is a member, then terminate search
		if (area.hasMember(user))
			return true;
		
		IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		
		//	Search children areas for the user
		Iterator children = hierarchy.getChildren(area).iterator();
		while (children.hasNext()) {
			ITeamAreaHandle childHandle = (ITeamAreaHandle)children.next();
			ITeamArea childArea = (ITeamArea)itemService.fetchItem(childHandle, 
					computeProperties(childHandle));
			if (hasMemberInHierarchy(user, childArea, hierarchy))
				return true;
		}
		//	Didn't find the user as a member
		return false;
	}

// ========================= Handling advice processing event queue =========================

	/**
	 * Process a batch of changes in the event queue, rendering appropriate advice.
	 */
	public void processChangeEvents() {
		// The checkpoint is read and the query run before the transaction, and the events are
		// processed inside it. Failures are logged and not thrown, since this method declares no
		// exception.
		try {
			final ProcessChangeEventCheck eventCheck = getEventCheck();
			final IItemQueryPage page = queryNewChangeEvents(eventCheck);
			runInTransaction(false, new ITransactionRunnable() {
				public Object run() throws TeamRepositoryException {
					doProcessChangeEvents(page, eventCheck);
					return null;
				}
			});
		} catch (TeamRepositoryException e) {
			getLog().error(Messages.getServerString("ProcessService.106"), e); //$NON-NLS-1$
		}
	}
	
	/**
	 * Events with a modified time after the checkpoint and with a category declared by extensions
	 * are returned oldest first, in pages of 100.
	 */
	public IItemQueryPage queryNewChangeEvents(ProcessChangeEventCheck eventCheck)
		throws TeamRepositoryException {
		Timestamp lastTime = eventCheck.getNextCheckTime();
		BaseChangeEventQueryModel.ChangeEventQueryModel queryModel = BaseChangeEventQueryModel.ChangeEventQueryModel.ROOT;
		IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance(queryModel);
		// The comparison is strictly later, so an event modified exactly at the checkpoint time is
		// skipped.
		IPredicate postCheckTime = queryModel.modified()._gt(query.newDateTimeArg());
		String[] processEventCategories = getProcessEventCategories();
		IPredicate eventPredicate = queryModel.eventCategory()._in(processEventCategories);
		query.filter(postCheckTime._and(eventPredicate))
			.orderByAsc(queryModel.modified());

		// Uncommitted change events are included in the query
		return ((IQueryService)getService(IQueryService.class))
			.uncommittedQueryItems(query, new Object[] {lastTime}, 100);
	}

	/**
	 * Returns a list of event categories that process needs to react to.  The categories are
	 * defined in extensions by looking at elements with name "event" or "projectEvent" in the
	 * configuration points.
	 */
	private String[] getProcessEventCategories() {
		// Gathers the ids of "event" and "projectEvent" elements under the configuration points;
		// duplicates are merged and elements without an id are skipped.
		Set eventCategories = new HashSet();
		IConfigurationElement[] configPoints = ClientLocalizingExtensionRegistry.getDefault().getConfigurationElementsFor("com.ibm.team.process.service", "configurationPoints"); //$NON-NLS-1$ //$NON-NLS-2$;
		for (int i = 0; i < configPoints.length; i++) {
			IConfigurationElement configPoint = configPoints[i];
			final String name = configPoint.getName();
			if ("event".equals(name) || "projectEvent".equals(name)) { //$NON-NLS-1$ //$NON-NLS-2$
				final String id = configPoint.getAttribute("id"); //$NON-NLS-1$
				if (id != null)
					eventCategories.add(id);
			}
		}
		return (String[])eventCategories.toArray(new String[eventCategories.size()]);
	}

	public void doProcessChangeEvents(IItemQueryPage page, ProcessChangeEventCheck eventCheck)
					throws TeamRepositoryException {
		//	Track anything new since our last batch
		long lastModified = eventCheck.getNextCheckTime().getTime();
		// lastModified starts at the checkpoint and moves to the latest modified time among the
		// processed events; for example, a checkpoint at t=100 and events at 120 and 150 save a
		// checkpoint of 150.
		IRepositoryItemService repoSvs = (IRepositoryItemService) getService(IRepositoryItemService.class);
		if (page.getResultSize() > 0) {
			List result = page.getItemHandles();
			IItemServiceIterator iter = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator(
					repoSvs, 
					(IItemHandle[]) result.toArray(new IItemHandle[result.size()]), 
					IRepositoryItemService.COMPLETE);
			while (iter.hasNext()) {
				// Each iterator step processes one event and returns the updated latest time.
				lastModified = processChangeEvent(lastModified, repoSvs, iter);
			}
			
			while (page.hasNext()) {		
				page = (IItemQueryPage) ((IQueryService)getService(IQueryService.class)).fetchPage(page.getToken(), page.getNextStartPosition(), 100);
				
				//	Process only the results in this page
				result = page.getItemHandles();
				iter = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator(
						repoSvs, 
						(IItemHandle[]) result.toArray(new IItemHandle[result.size()]), 
						IRepositoryItemService.COMPLETE);
				while (iter.hasNext()) {
					lastModified = processChangeEvent(lastModified, repoSvs, iter);
				}
			}
		}
		//	Update the event checkpoint so we don't reprocess this batch
		Timestamp newTime = new Timestamp(lastModified);
		// The checkpoint is saved even when there were no events, keeping its time unchanged in
		// that case.
		eventCheck = (ProcessChangeEventCheck) eventCheck.getWorkingCopy();
		eventCheck.setNextCheckTime(newTime);
		repoSvs.saveItem(eventCheck);
	}

	/**
	 * Process the next item of the iterator if it is an IChangeEvent.  Returns the later of the
	 * given timestamp and the modification time of the processed event.
	 */
	private long processChangeEvent(long lastModified, IRepositoryItemService repoSvs, IItemServiceIterator iter) throws TeamRepositoryException {
		// The next item is taken from the iterator. Only change events are processed and move the
		// latest time forward. Items that cannot be found are skipped without moving it.
		try {
			IItem item = iter.next();
			if (item instanceof IChangeEvent) {
				processChangeEvent((IChangeEvent)item, repoSvs);
				// Time taken from this event when it is later than the time found so far.
				long modified = item.modified().getTime();
				if (modified > lastModified)
					lastModified = item.modified().getTime();
			}
		} catch (ItemNotFoundException e) {
			// Just ignore and keep on processing
		}
		return lastModified;
	}

	/**
	 * Process an event for a particular process area, by passing it to the server process
	 * of that area.
	 */
	private void processChangeEvent(final IChangeEvent event, final IRepositoryItemService repoSvs) throws TeamRepositoryException {
		//	Get the area the event belongs to
		final IAuditableHandle areaHandle = event.getProcessArea();
		
		//	Only events of process areas are handled
		if (areaHandle instanceof IProcessAreaHandle) {
			// Each event is handled in its own transaction by the server process of its area;
			// events whose process area is not a process area handle are skipped, and an area that
			// no longer exists is ignored.
			try {
				//	Get the correct server process for this area type
				runInTransaction(false, new ITransactionRunnable() {
					public Object run() throws TeamRepositoryException {
						IProcessArea processArea = (IProcessArea) repoSvs.fetchItem(areaHandle, IRepositoryItemService.COMPLETE);
						IServerProcess serverProcess = getServerProcess(processArea);
						serverProcess.handleChangeEvent(event, processArea);
						return null;
					}});
			} catch (ItemNotFoundException e) {
				//	Nothing to do if it is gone
			}
		}
	}


	/**
	 * Uses the first stored checkpoint, or creates and saves one with time 0, so the first run
	 * picks up every stored event. Both get the public context.
	 */
	public ProcessChangeEventCheck getEventCheck() throws TeamRepositoryException {
		ProcessChangeEventCheck eventCheck = null;
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(BaseProcessChangeEventCheckQueryModel.ProcessChangeEventCheckQueryModel.ROOT);
		IItemQueryPage page = ((IQueryService)getService(IQueryService.class)).queryItems(query, IQueryService.EMPTY_PARAMETERS, 1);
		IRepositoryItemService repoSvs = (IRepositoryItemService) getService(IRepositoryItemService.class);
		if (page.getResultSize() > 0) {
			eventCheck = (ProcessChangeEventCheck) repoSvs.fetchItem((ProcessChangeEventCheckHandle) page.getItemHandles().get(0), IRepositoryItemService.COMPLETE);
			// The public context is set on the fetched state as well; it takes effect only when
			// the checkpoint is saved later.
			eventCheck.setContextId(IContext.PUBLIC);
		}	else {
			IItemType eventCheckType = IItemType.IRegistry.INSTANCE.getItemType(ProcessPackage.eINSTANCE.getProcessChangeEventCheck().getName(), "com.ibm.team.process"); //$NON-NLS-1$
			eventCheck = (ProcessChangeEventCheck) eventCheckType.createItem();
			eventCheck.setNextCheckTime(new Timestamp(0));
			eventCheck.setContextId(IContext.PUBLIC);
			eventCheck = (ProcessChangeEventCheck) repoSvs.saveItem(eventCheck);
		}
		return eventCheck;
	}
	
	/**
	 * Moves the checkpoint to one millisecond before now, so events modified before now are
	 * skipped from here on.
	 */
	public void resetChangeEventQueue() throws TeamRepositoryException {
		ProcessChangeEventCheck eventCheck = getEventCheck();
		Timestamp newTime = new Timestamp((new Date()).getTime()-1);
		eventCheck = (ProcessChangeEventCheck) eventCheck.getWorkingCopy();
		eventCheck.setNextCheckTime(newTime);
		IRepositoryItemService repoSvs = (IRepositoryItemService) getService(IRepositoryItemService.class);
		repoSvs.saveItem(eventCheck);
	}

	/**
	 * Walks back through up to numPredecessors earlier states, newest first, stopping early when a
	 * state has no predecessor.
	 */
	public IAuditable[] fetchPredecessorStates(IAuditable state, final int numPredecessors, String[] propertyIds)
			throws TeamRepositoryException {
		IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		List predecessors = new ArrayList();
		while (predecessors.size() < numPredecessors) {
			// Make sure there is a predecessor
			IAuditableHandle predecessorHandle = state.getPredecessorState();
			if (predecessorHandle == null) {
				break;
			}
			
			state = itemService.fetchState(predecessorHandle, propertyIds);
			predecessors.add(state);
		}
		return (IAuditable[]) predecessors.toArray(new IAuditable[predecessors.size()]);
	}
	
	/**
	 * Walks back through earlier states of the container and collects a state each time the
	 * content under contentKey differs from the state before it, plus the oldest state reached.
	 * For example, states S3 (c2), S2 (c1), S1 (c1, first state) give [S3, S1].
	 */
	public IProcessContainer[] fetchContentPredecessorStates(IProcessContainer state, final int numPredecessors, 
			String contentKey, String[] propertyIds) throws TeamRepositoryException {
		IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IProcessContainer predecessor = null;
		List predecessors = new ArrayList();
		// The content id of the state most recently added or started from, compared with each
		// earlier state.
		String stateContentUuid = getContentUuid(state, contentKey);
		while (predecessors.size() < numPredecessors) {
			// Make sure there is a predecessor
			IAuditableHandle predecessorHandle = state.getPredecessorState();
			// The oldest state is added when the walk reaches it within the limit.
			if (predecessorHandle == null) {
				predecessors.add(state);
				break;
			}
			
			predecessor = (IProcessContainer) itemService.fetchState(predecessorHandle, propertyIds);
			
			String predContentUuid = getContentUuid(predecessor, contentKey);
			// A difference counts when the newer state had content and the earlier one has none,
			// or when the earlier one has content with another id.
			if ((stateContentUuid != null && predContentUuid == null) ||
					(predContentUuid != null && !predContentUuid.equals(stateContentUuid))) {
				predecessors.add(state);
				stateContentUuid = predContentUuid;
			}
			
			state = predecessor;
		}
		return (IProcessContainer[]) predecessors.toArray(new IProcessContainer[predecessors.size()]);
	}

	/**
	 * Reads the content id stored under the key, or null when the key is null or no content is
	 * stored.
	 */
	private String getContentUuid(IProcessContainer area, String contentKey) {
		if (contentKey != null) {
			IContent content = (IContent) area.getProcessData().get(contentKey);
			if (content != null)
				return content.getContentId().getUuidValue();
		}
		return null;
	}

	/**
	 * Runs the runnable under the plugin's operation advice manager, without its own transaction.
	 */
	public IOperationReport execute(final ProcessRunnable runnable, String siteId) throws TeamRepositoryException {
		OperationAdviceManager manager =
			(OperationAdviceManager) ProcessServicePlugin.getDefault().getOperationAdviceManager();
		return manager.execute(runnable, siteId, null);
	}
	
	/**
	 * Same as execute, but wrapped in a non-read-only transaction.
	 */
	public IOperationReport executeInTransaction(final ProcessRunnable runnable, final String siteId) throws TeamRepositoryException {
		return (IOperationReport) runInTransaction(false, new ITransactionRunnable() {
			public Object run() throws TeamRepositoryException {
				OperationAdviceManager manager =
					(OperationAdviceManager) ProcessServicePlugin.getDefault().getOperationAdviceManager();
				return manager.execute(runnable, siteId, null);
			}
		});
	}
	
	/**
	 * Delegates to the repository transaction service.
	 */
	public Object runInTransaction(boolean readOnly, ITransactionRunnable runnable) throws TeamRepositoryException {	
		return ((ITransactionService) getService(ITransactionService.class))
			.runInTransaction(readOnly, runnable);
	}

	/**
	 * Shorthand for a transaction that is not read-only.
	 */
	public Object runInTransaction(ITransactionRunnable runnable) throws TeamRepositoryException {
		return runInTransaction(false, runnable);
	}

	/**
	 * Returns the project area, then its iteration types, then each development line followed by
	 * its iterations in pre-order. Unreadable types, lines or iterations fail the call, while
	 * missing ones are left out.
	 */
	public IProcessItem[] fetchCompleteIterationStructure(IProjectAreaHandle projectAreaHandle, String[] projectAreaProperties, String[] developmentLineProperties, String[] iterationProperties)
			throws TeamRepositoryException {
		IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		List<IProcessItem> iterationStructure = new ArrayList<IProcessItem>();
		IProjectArea projectArea = (IProjectArea) itemService.fetchItem(projectAreaHandle, IRepositoryItemService.COMPLETE);
		iterationStructure.add(projectArea);

		IIterationTypeHandle[] iterationTypeHandles = projectArea.getIterationTypes();
		if (iterationTypeHandles != null && iterationTypeHandles.length > 0) {
			IFetchResult fetchResult = itemService.fetchItemsPermissionAware(iterationTypeHandles, IRepositoryItemService.COMPLETE);
			if (fetchResult.getPermissionDeniedItems().size() > 0) {
				throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.167"), projectArea.getName())); //$NON-NLS-1$
			}
			List iterationTypes = fetchResult.getRetrievedItems();
			for (Iterator iterator = iterationTypes.iterator(); iterator.hasNext();) {
				IIterationType iterationType = (IIterationType) iterator.next();
				iterationStructure.add(iterationType);
			}
		}

		// The line lists are read from the project area fetched above.
		IDevelopmentLineHandle[] developmentLineHandles = projectArea.getDevelopmentLines();
		if (developmentLineHandles != null && developmentLineHandles.length > 0) {
			IFetchResult fetchResult = itemService.fetchItemsPermissionAware(developmentLineHandles, IRepositoryItemService.COMPLETE);
			if (fetchResult.getPermissionDeniedItems().size() > 0) {
				throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.168"), projectArea.getName())); //$NON-NLS-1$
			}
			List developmentLines = fetchResult.getRetrievedItems();
			for (Iterator iterator = developmentLines.iterator(); iterator.hasNext();) {
				IDevelopmentLine developmentLine = (IDevelopmentLine) iterator.next();
				iterationStructure.add(developmentLine);
				fetchAllIterations(developmentLine.getIterations(), iterationStructure, itemService);
			}
		}
		return (IProcessItem[]) iterationStructure.toArray(new IProcessItem[iterationStructure.size()]);
	}

	/**
	 * Adds each iteration and then its subtree, so parents come before their children; a null or
	 * empty array stops the recursion.
	 */
	private void fetchAllIterations(IIterationHandle[] iterationHandles, List<IProcessItem> iterationStructure, IRepositoryItemService itemService)
			throws TeamRepositoryException {
		if (iterationHandles == null || iterationHandles.length == 0)
			return;

		IFetchResult fetchResult = itemService.fetchItemsPermissionAware(iterationHandles, IRepositoryItemService.COMPLETE);
		if (fetchResult.getPermissionDeniedItems().size() > 0) {
			throw new PermissionDeniedException(Messages.getClientString("ProcessService.169")); //$NON-NLS-1$
		}
		List iterations = fetchResult.getRetrievedItems();
		for (Iterator iterator = iterations.iterator(); iterator.hasNext();) {
			IIteration iteration = (IIteration) iterator.next();
			iterationStructure.add(iteration);
			fetchAllIterations(iteration.getChildren(), iterationStructure, itemService);
		}
	}

	/**
	 * Sends one mail per recipient, each made of the given message, a newline and an invitation
	 * body built for that recipient. The owner's address and name are used as sender and return
	 * address.
	 */
	protected void sendTeamInvitation(String subject, String message, String cc, IProcessArea processArea, IContributorHandle[] teamMemberHandles, IContributor owner) throws TeamRepositoryException {
		try {
			IMailerService service = (IMailerService) getService(IMailerService.class);
			// With no mailer, or mail turned off, nothing is sent and an error is thrown.
			if ((service == null) || (!service.isMailEnabled())) {
				throw new TeamRepositoryException(Messages.getClientString("ProcessService.87")); //$NON-NLS-1$
			}
			String fromMail = owner.getEmailAddress();
			String fromName = owner.getName();
			String returnMail = owner.getEmailAddress();
			MailSender sender = new MailSender(returnMail, fromName, fromMail);
			IFetchResult fetchResult = ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItemsPermissionAware(teamMemberHandles, IRepositoryItemService.COMPLETE);
			if (fetchResult.getPermissionDeniedItems().size() > 0) {
				throw new PermissionDeniedException(Messages.getClientString("ProcessService.170")); //$NON-NLS-1$
			}
			List members = fetchResult.getRetrievedItems();
			// Recipients that cannot be fetched are left out; unreadable ones fail the call before
			// any mail is sent.
			for (Iterator iterator = members.iterator(); iterator.hasNext();) {
				IContributor member = (IContributor) iterator.next();
				StringBuffer msg = new StringBuffer(message);
				msg.append("\n");
				msg.append(createInvitationBody(member, processArea));
				service.sendMail(sender, member.getEmailAddress(), subject, msg.toString(), cc);
			}
		} catch (UnsupportedEncodingException e) {
			getLog().error(e.getMessage(), e);
			throw new TeamRepositoryException(e);
		} catch (MessagingException e) {
			getLog().error(e.getMessage(), e);
			throw new TeamRepositoryException(e);
		}
	}

	/**
	 * ProcessDefinitionCreator builds the new definition from the project area, with this service
	 * and the item and content services passed to it.
	 */
	public IItemsResponse createProcessDefinitionFromProjectArea(IProjectAreaHandle projectAreaHandle, String newDefinitionName, String newProcessId, String summary) throws TeamRepositoryException {
		IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IContentService contentService = (IContentService) getService(IContentService.class);
		return ProcessDefinitionCreator.createFrom(projectAreaHandle, newDefinitionName, newProcessId, summary, itemService, contentService, this);
	}
	
	/**
	 * For a team area with no administrators, climbs to the nearest ancestor that has some, then
	 * falls back to the project area's administrators. Contributors that cannot be fetched or read
	 * are left out of the result.
	 */
	public IContributor[] findAdministratorsFor(IProcessAreaHandle areaHandle) throws TeamRepositoryException {
		IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IProcessArea area = (IProcessArea) itemService.fetchItem(areaHandle, IRepositoryItemService.COMPLETE);
		IProjectAreaHandle projectAreaHandle = area.getProjectArea();
		IProjectArea projectArea;
		if (area.sameItemId(projectAreaHandle))
			projectArea = (IProjectArea) area;
		else {
			projectArea = (IProjectArea) itemService.fetchItem(projectAreaHandle, IRepositoryItemService.COMPLETE);
		}
		IContributorHandle[] adminHandles = area.getAdministrators();
		if (area instanceof ITeamArea) {
			// Walk up the team area hierarchy until an area with administrators is found
			ITeamAreaHierarchy hierarchy = projectArea.getTeamAreaHierarchy();
			ITeamAreaHandle parentHandle = hierarchy.getParent((ITeamAreaHandle) area);
			// For example, team T with no administrators under P with [A] gives [A]; with no
			// administrators anywhere in the chain, the project area's administrators are used.
			while (adminHandles.length == 0 && parentHandle != null) {
				area = (IProcessArea) itemService.fetchItem(parentHandle, IRepositoryItemService.COMPLETE);
				adminHandles = area.getAdministrators();
				parentHandle = hierarchy.getParent((ITeamAreaHandle) area);
			}
			if (adminHandles.length == 0) {
				adminHandles = projectArea.getAdministrators();
			}
		}
		List admins = new ArrayList();
		IFetchResult fetchResult = itemService.fetchItemsPermissionAware(adminHandles, IRepositoryItemService.COMPLETE);
		List items = fetchResult.getRetrievedItems();
		for (Iterator iterator = items.iterator(); iterator.hasNext();) {
			IItem item = (IItem) iterator.next();
			admins.add(item);
		}
		return (IContributor[]) admins.toArray(new IContributor[admins.size()]);
	}

	/**
	 * Matches project area, link type and target URL exactly, and the services URL through the
	 * string extension under the services key. A page of one returns the first match.
	 */
	private IProjectLink findProjectLink(IProjectAreaHandle projectAreaHandle, String linkType, String targetUrl, String targetServicesUrl) throws TeamRepositoryException {
		BaseProjectLinkQueryModel.ProjectLinkQueryModel model = BaseProjectLinkQueryModel.ProjectLinkQueryModel.ROOT;
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
		query.filter(model.projectArea()._eq(projectAreaHandle)._and(model.linkType()._eq(linkType)._and(model.targetUrl()._eq(targetUrl)._and(model.stringExtensions()._eqKeyValue("com.ibm.team.process.internal.projectlink.services", targetServicesUrl)))));
		IItemQueryPage page = ((IQueryService) getService(IQueryService.class)).queryItems(query, IQueryService.EMPTY_PARAMETERS, 1);
		if (page.getResultSize() > 0)
			return (IProjectLink) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem((IItemHandle) page.getItemHandles().get(0), IRepositoryItemService.COMPLETE);
		return null;
	}

	/**
	 * Asserts the template license and permission once, then runs each matching creator inside
	 * SafeRunner. Every creator runs even after a failure; the first failure is kept and thrown
	 * after all of them, and definitions created before it stay created.
	 */
	public IProcessDefinition[] deployPredefinedProcessDefinitions(String[] processIds) throws ProcessDataValidationException, TeamRepositoryException {
		assertCanSaveProcessDefinition(null);

		final ArrayList<IProcessDefinition> definitions = new ArrayList<IProcessDefinition>();
		final Collection<IProcessDefinitionCreator> creators = loadCreators(processIds);
		final IProcessDefinitionCreator.ICreationContext context = new IProcessDefinitionCreator.ICreationContext() {
			public IProcessServerService getProcessService() {
				return ProcessService.this;
			}

			public IContentService getContentService() {
				return (IContentService) ProcessService.this.getService(IContentService.class);
			}
		};
		// A one-element array lets the anonymous handlers record the first exception.
		final TeamRepositoryException[] tre = new TeamRepositoryException[1];
		for (final IProcessDefinitionCreator creator : creators)
			SafeRunner.run(new ISafeRunnable() {
				public void run() throws Exception {
					IProcessDefinition processDefinition = creator.create(context);
					if (processDefinition != null)
						definitions.add(processDefinition);
				}

				// Only the first failure is kept; a non-repository exception is wrapped in a
				// TeamRepositoryException.
				public void handleException(Throwable e) {
					if (tre[0] == null) {
						if (!(e instanceof TeamRepositoryException))
							tre[0] = new TeamRepositoryException(e);
						else
							tre[0] = (TeamRepositoryException) e;
					}
				}
			});
		if (tre[0] != null)
			throw tre[0];

		return (IProcessDefinition[]) definitions.toArray(new IProcessDefinition[definitions.size()]);
	}

	/**
	 * Instantiates the "creator" elements of the processDefinitionCreators point whose non-blank
	 * process-id is requested. A null or empty id list selects every creator, and a creator that
	 * cannot be created is logged and skipped.
	 */
	private Collection<IProcessDefinitionCreator> loadCreators(String[] processIds) {
		HashSet<String> ids = new HashSet<String>();
		if (processIds != null)
			ids.addAll(Arrays.asList(processIds));
		List<IProcessDefinitionCreator> creators = new ArrayList<IProcessDefinitionCreator>();
		IExtensionRegistry xr = Platform.getExtensionRegistry();
		IExtensionPoint xp = xr.getExtensionPoint("com.ibm.team.process.service", "processDefinitionCreators");
		IConfigurationElement ice[] = xp.getConfigurationElements();
		for (int i = 0; i < ice.length; i++) {
			IConfigurationElement ce = ice[i];
			if (!"creator".equals(ce.getName()))
				continue;
			try {
				String processId = ce.getAttribute("process-id");
				if (processId != null && processId.trim().length() != 0) {
					// For example, ids {"a"} select only the creator with process-id "a", and no
					// ids select all of them.
					if (ids.isEmpty() || ids.contains(processId)) {
						IProcessDefinitionCreator creator = (IProcessDefinitionCreator) ce.createExecutableExtension("class");
						creator.setProcessId(processId);
						creators.add(creator);
					}
				}
			} catch (CoreException e) {
				int severity = IStatus.ERROR;
				String message = Messages.getClientString("ProcessService.91");
				Throwable exception = e;
				ProcessServicePlugin.getDefault().getLog().log(new Status(severity, "com.ibm.team.process.service", message, exception));
			}
		}

		return creators;
	}

	/**
	 * Check the server license expiration time. If the license will expire within
	 * 15 days, send an email to the internal administrators of the project areas
	 * warning about the expiration date.
	 */
	public void checkServerLicenseExpiration() {
		// Reads the license type, logging and returning when that fails, and works out the days
		// left. Mail goes to the distinct emails of all project areas' internal administrators
		// only when 15 or fewer days remain.
		ILicenseAdminService service = (ILicenseAdminService) getService(ILicenseAdminService.class);
		IServerLicenseType serverLicenseType;
		
		try {
			serverLicenseType = service.getServerLicenseType();
		} catch (TeamRepositoryException e) {
			ProcessServicePlugin.getDefault().getLog().log(new Status(IStatus.ERROR, "com.ibm.team.process.service", Messages.getServerString("ProcessService.123"), e)); //$NON-NLS-1$
			return;
		}

		Date expirationDate = serverLicenseType.getExpirationTime();
		Date currentTime = new Date();
		// A null expiration date, or one already in the past, does nothing.
		if (expirationDate != null && (!expirationDate.before(currentTime))) {
			long msRemaining = expirationDate.getTime() - currentTime.getTime();
			final long msPerDay = 24 * 60 * 60 * 1000;
			// Days are rounded up: for example, 36 hours left gives 1.5, which becomes 2 days, and
			// 15 days and 1 hour gives 16, which sends nothing.
			int daysRemaining = (int) Math.ceil(((double) msRemaining) / msPerDay);
			if (daysRemaining > 15) {
				return;
			}

			// If the expiration time is at most 15 days away, send email to all project administrators
			BaseProjectAreaQueryModel.ProjectAreaQueryModel queryModel = BaseProjectAreaQueryModel.ProjectAreaQueryModel.ROOT;
			IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(queryModel); 
			BaseContributorQueryModel.ManyContributorQueryModel internalAdmins = BaseProjectAreaQueryModel.ProjectAreaQueryModel.ROOT.internalAdmins();
			// Distinct addresses are read in pages of 512.
			query = (IDataQuery) query.select(internalAdmins.emailAddress()).distinct();
			try {
				IQueryService queryService = (IQueryService) getService(IQueryService.class);
				IDataQueryPage dataQueryPage = queryService.queryData(query, IQueryService.EMPTY_PARAMETERS, 512);
				String message;
				// Exactly one day left uses a message without a day count; otherwise the count is
				// included.
				if (daysRemaining == 1) {
					message = NLS.bind(Messages.getServerString("ProcessService.124"), getPublicRepositoryURL()); //$NON-NLS-1$
				} else {
					message = NLS.bind(Messages.getServerString("ProcessService.125"), getPublicRepositoryURL(), Integer.valueOf(daysRemaining)); //$NON-NLS-1$
				}
				if (dataQueryPage.getResultSize() > 0) {
					String subject = Messages.getServerString("ProcessService.126"); //$NON-NLS-1$
					IMailerService mailService = (IMailerService) getService(IMailerService.class);
					// A failure to send one mail is logged and the loop goes on to the next
					// address.
					if (mailService != null && mailService.isMailEnabled()) {
						MailSender sender = mailService.getDefaultSender();
						while (dataQueryPage != null) {
							int size = dataQueryPage.getSize();
							for (int i = 0; i < size; ++i) {
								String dataQueryResult = dataQueryPage.getRow(i).getString(0);
								try {
									mailService.sendMail(sender, dataQueryResult, subject, message, null);
								} catch (MessagingException e) {
									getLog().error(e.getMessage(), e);
								}
							}
							if (dataQueryPage.hasNext()) {
								dataQueryPage = (IDataQueryPage) queryService.fetchPage(dataQueryPage.getToken(), dataQueryPage.getNextStartPosition(), 512);
							} else {
								dataQueryPage = null;
							}
						}
					} else {
						// When mail is not available the warning message is logged instead, once.
						ProcessServicePlugin.getDefault().getLog().log(new Status(IStatus.WARNING, "com.ibm.team.process.service", message, null));
					}
				}
			} catch (TeamRepositoryException e) {
				ProcessServicePlugin.getDefault().getLog().log(new Status(IStatus.ERROR, "com.ibm.team.process.service", Messages.getServerString("ProcessService.127"), e)); //$NON-NLS-1$
				return;
			}
		}
	}

	/**
	 * Rebuilds a handle for the primary area from its stored id and kind, fetches it, and has that
	 * area's server process validate the source; without a primary area nothing is checked.
	 */
	public void validateConfigurationInfo(
			IOperationConfigurationInfo configurationInfo)
			throws TeamRepositoryException {
		OperationConfigurationInfo info = (OperationConfigurationInfo) configurationInfo;
		OperationAreaInfo primaryAreaInfo = info.getPrimaryAreaInfo();
		if (primaryAreaInfo != null) {
			UUID areaItemUuid = UUID.valueOf(primaryAreaInfo
					.getAreaItemUuid());
			IProcessAreaHandle areaHandle;
			if (primaryAreaInfo.isAreaIsTeamArea())
				areaHandle = (IProcessAreaHandle)ITeamArea.ITEM_TYPE.createItemHandle(areaItemUuid, null);
			else
				areaHandle = (IProcessAreaHandle)IProjectArea.ITEM_TYPE.createItemHandle(areaItemUuid, null);

			IProcessArea processArea = (IProcessArea) ((IRepositoryItemService) getService(IRepositoryItemService.class))
					.fetchItem(areaHandle, IRepositoryItemService.COMPLETE);
			getServerProcess(processArea).validateSource(info);
		}
	}

	// Members the service interfaces declare.

	private static final String SPECIFICATION_30_KEY = "com.ibm.team.internal.process.compiled.xml"; //$NON-NLS-1$

	/**
	 * The 3.0 key is also the compiled specification key used for specification-change events; the
	 * 4.0 key is only removed, by set30Specification.
	 */
	private static final String SPECIFICATION_40_KEY = "com.ibm.team.internal.process.40.compiled.xml"; //$NON-NLS-1$

	/**
	 * Name of the distributed map that holds recently changed project areas, made unique by this
	 * class name.
	 */
	private static final String RECENTLY_CHANGED_PROJECT_AREAS = ProcessService.class.getName() + ".recentlyChangedProjectAreas"; //$NON-NLS-1$

	/** The read access context clients a team area is enabled for, per calling thread. */
	private final ThreadLocal<Map<UUID, Set<String>>> fEnabledReadAccessContexts = new ThreadLocal<Map<UUID, Set<String>>>();

	/**
	 * Same as the three-argument save, with license validation on.
	 */
	public IItemsResponse saveProcessItemsWithOverride(IProcessItem[] items, boolean forceOverride) throws ProcessDataValidationException, TeamRepositoryException {
		return saveProcessItemsWithOverride(items, forceOverride, false);
	}

	/**
	 * Clears the archived flag of the item alone; archived children stay archived.
	 */
	public IObjectsResponse unarchiveProcessItem(final IProcessItem processItem) throws TeamRepositoryException {
		// Fetches a working copy of the item, clears the archived flag on it alone and saves it
		// through saveProcessItems. Because of rule B1, unarchiving a child of an archived parent
		// fails validation.
		return (IObjectsResponse) runInTransaction(false, new ITransactionRunnable() {
			public Object run() throws TeamRepositoryException {
				IItem workingCopy = ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(processItem.getItemHandle(), IRepositoryItemService.COMPLETE).getWorkingCopy();
				if (workingCopy instanceof ProcessArea) {
					((ProcessArea) workingCopy).setArchived(false);
				} else if (workingCopy instanceof DevelopmentLine) {
					((DevelopmentLine) workingCopy).setArchived(false);
				} else if (workingCopy instanceof Iteration) {
					((Iteration) workingCopy).setArchived(false);
				} else if (workingCopy instanceof IterationType) {
					((IterationType) workingCopy).setArchived(false);
				}
				IItemsResponse saveResponse = saveProcessItems(new IProcessItem[] { (IProcessItem) workingCopy });
				IItemChangeReport changeReport = ProcessCommon.createItemChangeReport();
				changeReport.addUpdated(saveResponse.getClientItems());
				IObjectsResponse response = ProcessCommon.createObjectsResponse();
				response.setClientObjects(new Object[] { changeReport });
				response.setOperationReport(saveResponse.getOperationReport());
				return response;
			}
		});
	}

	/**
	 * The extensions this server's registry holds; they are the owning application's when the
	 * application is this server.
	 */
	public IProcessExtensionData getProcessExtensions(String owningApplicationKey) throws TeamRepositoryException {
		// The key is ignored; the server's own registry is read.
		return getProcessExtensions();
	}

	/**
	 * Both the key and the project area id are ignored.
	 */
	public IProcessExtensionData getProcessExtensions(String owningApplicationKey, String projectAreaItemId) throws TeamRepositoryException {
		return getProcessExtensions(owningApplicationKey);
	}

	/**
	 * The members of the area, sorted by name, at most max of them.
	 */
	public IContributor[] fetchMembersSortedByUserName(IProcessArea area, int max) throws TeamRepositoryException {
		// Members that cannot be fetched are dropped before sorting, and names are compared with
		// the default locale's collator.
		IItem[] fetched = ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItems(area.getMembers(), IRepositoryItemService.COMPLETE);
		List<IContributor> members = new ArrayList<IContributor>();
		for (IItem item : fetched) {
			if (item != null) {
				members.add((IContributor) item);
			}
		}
		final Collator collator = Collator.getInstance();
		Collections.sort(members, new Comparator<IContributor>() {
			public int compare(IContributor a, IContributor b) {
				return collator.compare(a.getName(), b.getName());
			}
		});
		// Returns at most max members; a max of 0 gives an empty array.
		return members.subList(0, Math.min(max, members.size())).toArray(new IContributor[0]);
	}

	/**
	 * The URI of the project area's read access context, the path that addContextURLMapping maps.
	 */
	public String getAccUriForProject(String projectAreaItemId) {
		// Builds the same path that addContextURLMapping maps, on the repository URL without its
		// trailing slash.
		return getServiceContext().getTeamRepositoryURL() + PublicProcessAreaURIHelper.PROCESS_PROJECT_AREAS_SEGMENT + projectAreaItemId;
	}

	/**
	 * Scans all project areas in pages of 100 and keeps those marked as process providers.
	 */
	public IProjectArea[] getAllProcessProviders() throws TeamRepositoryException {
		BaseProjectAreaQueryModel.ProjectAreaQueryModel model = BaseProjectAreaQueryModel.ProjectAreaQueryModel.ROOT;
		IItemQuery query = IItemQuery.FACTORY.newInstance(model);
		IQueryService queryService = (IQueryService) getService(IQueryService.class);
		IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		List<IProjectArea> providers = new ArrayList<IProjectArea>();
		IItemQueryPage page = queryService.queryItems(query, IQueryService.EMPTY_PARAMETERS, TEAM_AREAS_QUERY_PAGE_SIZE);
		while (page != null) {
			for (IItem item : itemService.fetchItems(page.handlesAsArray(), IRepositoryItemService.COMPLETE)) {
				if (item instanceof ProjectArea && ((ProjectArea) item).isProcessProvider()) {
					providers.add((IProjectArea) item);
				}
			}
			page = page.hasNext() ? (IItemQueryPage) queryService.fetchPage(page.getToken(), page.getNextStartPosition(), TEAM_AREAS_QUERY_PAGE_SIZE) : null;
		}
		return providers.toArray(new IProjectArea[providers.size()]);
	}

	/** On unless the service's configuration property "accessGroupEnabled" is false. */
	public boolean isAccessGroupEnabled() throws TeamRepositoryException {
		// An unset property counts as on.
		Boolean enabled = getBooleanConfigProperty("accessGroupEnabled"); //$NON-NLS-1$
		return enabled == null || enabled.booleanValue();
	}

	/**
	 * Delegates to the configuration management service.
	 */
	public boolean isConfigurationManagementEnabledForProject(IProjectAreaHandle projectArea) throws TeamRepositoryException {
		return ((IInternalConfigurationManagementService) getService(IInternalConfigurationManagementService.class)).isConfigurationManagementEnabledForProjectArea(projectArea);
	}

	/** Off unless the service's configuration property "webUIOperationBehaviorConfigurationEnabled" is true. */
	public boolean isWebUIOperationBehaviorConfigurationEnabled() throws TeamRepositoryException {
		// An unset property counts as off.
		Boolean enabled = getBooleanConfigProperty("webUIOperationBehaviorConfigurationEnabled"); //$NON-NLS-1$
		return enabled != null && enabled.booleanValue();
	}

	/**
	 * Builds the area URI on the service context's repository URL.
	 */
	public String getURIForProcessArea(IProcessAreaHandle processArea) throws TeamRepositoryException {
		return getProcessAreaURI(processArea, getServiceContext().getTeamRepositoryURL());
	}

	/**
	 * Builds the area URI on the public repository URL without its trailing slash.
	 */
	public String getFixedURIForProcessArea(IProcessAreaHandle processAreaHandle) throws TeamRepositoryException {
		return getProcessAreaURI(processAreaHandle, getFixedRepositoryURL());
	}

	/**
	 * Only one trailing slash is removed; a URL that does not end in a slash is returned as it is.
	 */
	private String getFixedRepositoryURL() {
		String url = getPublicRepositoryURL();
		return url.endsWith("/") ? url.substring(0, url.length() - 1) : url; //$NON-NLS-1$
	}

	/**
	 * A project area URI names only the project area; a team area URI names its project area and
	 * itself.
	 */
	private String getProcessAreaURI(IProcessAreaHandle handle, String repositoryURL) throws TeamRepositoryException {
		IProcessArea area = (IProcessArea) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(handle, IRepositoryItemService.COMPLETE);
		if (area instanceof IProjectArea) {
			return PublicProcessAreaURIHelper.constructProcessAreaURI(repositoryURL, (IProjectAreaHandle) area.getItemHandle(), null, null);
		}
		return PublicProcessAreaURIHelper.constructProcessAreaURI(repositoryURL, area.getProjectArea(), (ITeamAreaHandle) area.getItemHandle(), null);
	}

	/**
	 * Enables the context through the updater, then records the client string for this team area
	 * in the calling thread's map, creating the map and the set on first use.
	 */
	public ITeamArea enableTeamAreaReadAccessContext(ITeamAreaHandle teamArea, String context) throws TeamRepositoryException {
		ITeamArea enabled = getContextUpdater().enableTeamAreaContext(teamArea, context);
		Map<UUID, Set<String>> contexts = fEnabledReadAccessContexts.get();
		if (contexts == null) {
			contexts = new HashMap<UUID, Set<String>>();
			fEnabledReadAccessContexts.set(contexts);
		}
		Set<String> clients = contexts.get(teamArea.getItemId());
		if (clients == null) {
			clients = new HashSet<String>();
			contexts.put(teamArea.getItemId(), clients);
		}
		clients.add(context);
		return enabled;
	}

	/**
	 * Removes the record for this thread first, when there is one, then disables through the
	 * updater.
	 */
	public ITeamArea disableTeamAreaReadAccessContext(ITeamAreaHandle teamArea, String context) throws TeamRepositoryException {
		Map<UUID, Set<String>> contexts = fEnabledReadAccessContexts.get();
		if (contexts != null && contexts.get(teamArea.getItemId()) != null) {
			contexts.get(teamArea.getItemId()).remove(context);
		}
		return getContextUpdater().disableTeamAreaContext(teamArea, context);
	}

	/**
	 * Whether the calling thread enabled the context for the team area.
	 */
	public boolean isTeamAreaReadAccessContextEnabled(ITeamAreaHandle teamArea, String context) throws TeamRepositoryException {
		// Reads only the calling thread's record; enabling on another thread is not seen here.
		Map<UUID, Set<String>> contexts = fEnabledReadAccessContexts.get();
		return contexts != null && contexts.get(teamArea.getItemId()) != null && contexts.get(teamArea.getItemId()).contains(context);
	}

	/**
	 * The data the participant stored in the definition when it was made, or null when it stored none.
	 */
	public byte[] getTemplatizationData(IProcessDefinitionHandle definitionHandle, String participantId) throws TeamRepositoryException {
		// Looks the data up as an attachment of the definition at the participant's attachment
		// path and reads its whole content into memory.
		IProcessAttachment attachment = getProcessAttachment(definitionHandle, ProcessTemplatizationParticipantUtil.createProcessAttachmentPath(participantId));
		if (attachment == null || attachment.getContent() == null) {
			return null;
		}
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		((IContentService) getService(IContentService.class)).retrieveContent(attachment.getContent(), stream);
		return stream.toByteArray();
	}

	/**
	 * The handle the last two segments of a resource URL name ("<item segment>/<item id>"), or
	 * null when they don't name an item of the type.
	 */
	public IProcessItemHandle getProcessItemHandleForResourceURL(String resourceURL, IItemType itemType) throws TeamRepositoryException {
		// For example, "<segment>/<uuid>" at the end of the URL gives a handle when the segment
		// matches the entry for this item type in SynchronizationConstants. A malformed id or a
		// URL with fewer than two segments gives null.
		String[] segments = resourceURL.split("/"); //$NON-NLS-1$
		if (segments.length < 2) {
			return null;
		}
		for (int i = 0; i < SynchronizationConstants.ITEM_TYPES.length; i++) {
			if (SynchronizationConstants.ITEM_TYPES[i].equals(itemType) && SynchronizationConstants.ITEM_SEGMENTS[i].equals(segments[segments.length - 2])) {
				try {
					return (IProcessItemHandle) itemType.createItemHandle(UUID.valueOf(segments[segments.length - 1]), null);
				} catch (IllegalArgumentException e) {
					return null;
				}
			}
		}
		return null;
	}

	/**
	 * Resource URL on the service context's repository URL.
	 */
	public String getResourceURLForProcessItemHandle(IProcessItemHandle processItemHandle) throws TeamRepositoryException {
		return getResourceURL(processItemHandle, getServiceContext().getTeamRepositoryURL());
	}

	/**
	 * Resource URL on the public repository URL without its trailing slash.
	 */
	public String getFixedResourceURLForProcessItemHandle(IProcessItemHandle processItemHandle) throws TeamRepositoryException {
		return getResourceURL(processItemHandle, getFixedRepositoryURL());
	}

	/**
	 * Fetches the item in full, since the URL is built from the item rather than from the handle.
	 */
	private String getResourceURL(IProcessItemHandle handle, String repositoryURL) throws TeamRepositoryException {
		IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		return SynchronizationUtils.createURL(repositoryURL, (IProcessItem) itemService.fetchItem(handle, IRepositoryItemService.COMPLETE), itemService);
	}

	/**
	 * Delegates to a new context updater.
	 */
	public void updateUserContexts(IItem[] oldItems, List newItems) throws TeamRepositoryException {
		getContextUpdater().updateUserContexts(oldItems, newItems);
	}

	/**
	 * Deletes the item on this server only; with validateNeeded the delete checks permissions and
	 * follows the item's type as deleteProcessItem does, else the item alone is removed.
	 */
	public IItemChangeReport deleteProcessItemLocally(final IProcessItemHandle item, boolean validateNeeded) throws TeamRepositoryException {
		// With validation the full deleteProcessItem runs, not recursive, with its retries and
		// permission checks; otherwise the item is fetched, deleted and reported alone in a
		// transaction.
		if (validateNeeded) {
			return deleteProcessItem(item, false);
		}
		return (IItemChangeReport) runInTransaction(false, new ITransactionRunnable() {
			public Object run() throws TeamRepositoryException {
				IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
				IItem fetched = itemService.fetchItem(item, IRepositoryItemService.COMPLETE);
				itemService.deleteItem(item);
				IItemChangeReport changeReport = ProcessCommon.createItemChangeReport();
				changeReport.addDeleted(fetched);
				return changeReport;
			}
		});
	}

	/**
	 * This service as the context of REST resources and process contexts: peer services, the
	 * repository URL without its trailing slash, the log and transactions.
	 */
	public IServiceContext getServiceContext() {
		// A new context is built each call. Its repository URL has no trailing slash, and its
		// other methods delegate to this service.
		return new IServiceContext() {
			public <T> T getPeerService(Class<T> serviceInterface) {
				return getService(serviceInterface);
			}

			public String getTeamRepositoryURL() {
				return getFixedRepositoryURL();
			}

			public Log getLog() {
				return ProcessService.this.getLog();
			}

			public Object runInTransaction(boolean readOnly, ITransactionRunnable runnable) throws TeamRepositoryException {
				return ProcessService.this.runInTransaction(readOnly, runnable);
			}
		};
	}

	/**
	 * Every call looks up the distributed map by name and uses string values.
	 */
	private IDistributedOperationService.IDistributedMap<String, String> getRecentlyChangedProjectAreasCache() throws TeamRepositoryException {
		return ((IDistributedOperationService) getService(IDistributedOperationService.class)).getStringKeyedMap(RECENTLY_CHANGED_PROJECT_AREAS, new StringValueSerializer());
	}

	/**
	 * Records each project area's state and the time of the change, "<state id> <millis>", under
	 * its item id.
	 */
	public void updateRecentlyChangedProjectAreasGlobalCache(IProjectArea[] projectAreas) throws TeamRepositoryException {
		// The value holds the state id and the current time separated by one space, which
		// getRecentlyChangedProjectAreas and cleanRecentlyChangedProjectAreasGlobalCache split on.
		IDistributedOperationService.IDistributedMap<String, String> cache = getRecentlyChangedProjectAreasCache();
		long now = System.currentTimeMillis();
		for (IProjectArea projectArea : projectAreas) {
			cache.put(projectArea.getItemId().getUuidValue(), projectArea.getStateId().getUuidValue() + ' ' + now);
		}
	}

	/**
	 * The project areas whose recorded state differs from the state in the caller's map (item id
	 * to state id); the map is brought up to date.
	 */
	public IProjectAreaHandle[] getRecentlyChangedProjectAreas(Map<String, String> parameters) throws TeamRepositoryException {
		// For example, the map records state S2 for area P while the caller's map holds S1 for P:
		// P's handle with state S2 is returned and the caller's entry becomes S2. Areas the caller
		// has not seen yet are always returned.
		List<IProjectAreaHandle> changed = new ArrayList<IProjectAreaHandle>();
		for (Map.Entry<String, String> entry : getRecentlyChangedProjectAreasCache().snapshot().entrySet()) {
			String state = entry.getValue().substring(0, entry.getValue().indexOf(' '));
			if (!state.equals(parameters.get(entry.getKey()))) {
				parameters.put(entry.getKey(), state);
				changed.add((IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(entry.getKey()), UUID.valueOf(state)));
			}
		}
		return changed.toArray(new IProjectAreaHandle[changed.size()]);
	}

	/**
	 * Drops the entries recorded more than timestamp milliseconds ago.
	 */
	public void cleanRecentlyChangedProjectAreasGlobalCache(long timestamp) throws TeamRepositoryException {
		// For example, a timestamp of 60000 removes every entry recorded more than a minute ago.
		long oldest = System.currentTimeMillis() - timestamp;
		IDistributedOperationService.IDistributedMap<String, String> cache = getRecentlyChangedProjectAreasCache();
		for (Map.Entry<String, String> entry : cache.snapshot().entrySet()) {
			String value = entry.getValue();
			if (Long.parseLong(value.substring(value.indexOf(' ') + 1)) < oldest) {
				cache.remove(entry.getKey());
			}
		}
	}

	/**
	 * Clears the whole map for every project area.
	 */
	public void removeAllDataFromRecentlyChangedProjectAreasGlobalCache() throws TeamRepositoryException {
		getRecentlyChangedProjectAreasCache().clear();
	}

	/**
	 * Listeners care when some listener is registered and one of the changes is a previous state of
	 * the provider's own item.
	 */
	public boolean isChangeOfInterestToListeners(IProcessProvider processProvider, List changes) throws TeamRepositoryException {
		// Without registered listeners every change is uninteresting; a registry failure is
		// wrapped in a TeamRepositoryException.
		try {
			if (ProjectAreaChangeListenerRegistry.INSTANCE.getListeners().length == 0) {
				return false;
			}
		} catch (CoreException e) {
			throw new TeamRepositoryException(e);
		}
		for (Object previous : changes) {
			if (previous instanceof IItem && ((IItem) previous).sameItemId((IItem) processProvider)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Tells the listeners of one node now, and records the project areas for the listeners of
	 * every node; null or no project areas tell nobody.
	 */
	public void notifyProjectAreaChangeListeners(Collection projectAreaIDs) {
		// Listeners are called one by one and a failing one is logged. The cache update then
		// records only the project areas that still exist, and all errors are logged rather than
		// thrown.
		if (projectAreaIDs == null || projectAreaIDs.isEmpty()) {
			return;
		}
		try {
			IProjectAreaHandle[] handles = (IProjectAreaHandle[]) projectAreaIDs.toArray(new IProjectAreaHandle[projectAreaIDs.size()]);
			for (IProjectAreaChangeListener listener : ProjectAreaChangeListenerRegistry.INSTANCE.getCalledOnOneNodeListeners()) {
				try {
					listener.projectAreasChanged(handles);
				} catch (TeamRepositoryException e) {
					getLog().error(listener.getClass().getName(), e);
				}
			}
			IItem[] projectAreas = ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItems(handles, IRepositoryItemService.COMPLETE);
			List<IProjectArea> existing = new ArrayList<IProjectArea>();
			for (IItem projectArea : projectAreas) {
				if (projectArea != null) {
					existing.add((IProjectArea) projectArea);
				}
			}
			updateRecentlyChangedProjectAreasGlobalCache(existing.toArray(new IProjectArea[existing.size()]));
		} catch (TeamRepositoryException e) {
			getLog().error(e.getMessage(), e);
		} catch (CoreException e) {
			getLog().error(e.getMessage(), e);
		}
	}

	/**
	 * A new updater for each call, built on the item and context services.
	 */
	public ProcessAreaContextUpdater getContextUpdater() {
		return new ProcessAreaContextUpdater(this, (IRepositoryItemService) getService(IRepositoryItemService.class),
				(IContextManagerService) getService(IContextManagerService.class), (IInternalContextManagerService) getService(IInternalContextManagerService.class));
	}

	/**
	 * Gives clients before 4.0 the specification under the key they read; with removeSpec the
	 * project area's own 4.0 specification is dropped.
	 */
	public void set30Specification(IContent spec, IProjectArea projectArea, boolean removeSpec) throws TeamRepositoryException {
		// The specification is written into the area's process data map under the 3.0 key; the
		// area is not saved here.
		Map data = projectArea.getProcessData();
		data.put(SPECIFICATION_30_KEY, spec);
		if (removeSpec) {
			data.remove(SPECIFICATION_40_KEY);
		}
	}

	/**
	 * Whether the current request comes from a client of version 3, as its
	 * "X-com-ibm-team-client-version" header says.
	 */
	public boolean is3xClient() {
		// No current request, or no header, counts as not a version 3 client.
		HttpServletRequest request = TeamServiceContext.getCurrent().getHttpServletRequest();
		String version = request == null ? null : request.getHeader("X-com-ibm-team-client-version"); //$NON-NLS-1$
		return version != null && version.startsWith("3."); //$NON-NLS-1$
	}

	/**
	 * The subject and body of an invitation to the area, as JSON {"subject": ..., "body": ...}.
	 */
	public String generateEmailSubjectAndBody(String processAreaId, String repositoryUrl) throws TeamRepositoryException {
		// The id is tried as a project area first and as a team area otherwise, and the sender is
		// the calling contributor.
		IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
		UUID id = UUID.valueOf(processAreaId);
		IProcessArea processArea;
		if (service.itemExists(IProjectArea.ITEM_TYPE.createItemHandle(id, null))) {
			processArea = (IProcessArea) service.fetchItem(IProjectArea.ITEM_TYPE.createItemHandle(id, null), IRepositoryItemService.COMPLETE);
		} else {
			processArea = (IProcessArea) service.fetchItem(ITeamArea.ITEM_TYPE.createItemHandle(id, null), IRepositoryItemService.COMPLETE);
		}
		IProjectArea projectArea = (IProjectArea) service.fetchItem(processArea.getProjectArea(), IRepositoryItemService.COMPLETE);
		IContributor sender = (IContributor) service.fetchItem(getAuthenticatedContributor(), IRepositoryItemService.COMPLETE);
		List teamAreas = processArea instanceof ITeamArea ? createTeamAreaList((ITeamArea) processArea, projectArea) : null;
		JSONObject result = new JSONObject();
		result.put("subject", NLS.bind(Messages.getClientString("ProcessService.InvitationSubject"), processArea.getName())); //$NON-NLS-1$ //$NON-NLS-2$
		result.put("body", InvitationUtils.generateInvitationContent(sender, teamAreas, projectArea, repositoryUrl)); //$NON-NLS-1$
		return result.toString();
	}

	/**
	 * The iteration types the project area takes from the project area that provides its process;
	 * none when it has no such provider on this server.
	 */
	public IIterationType[] getInheritedIterationTypes(IProjectAreaHandle projectArea) throws TeamRepositoryException {
		// No provider gives an empty array; provider types that cannot be fetched are left out.
		IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IProjectAreaHandle providerHandle = ((ProjectArea) itemService.fetchItem(projectArea, IRepositoryItemService.COMPLETE)).getProcessProvider();
		if (providerHandle == null) {
			return new IIterationType[0];
		}
		IProjectArea provider = (IProjectArea) itemService.fetchItem(providerHandle, IRepositoryItemService.COMPLETE);
		List<IIterationType> types = new ArrayList<IIterationType>();
		for (IItem type : itemService.fetchItems(provider.getIterationTypes(), IRepositoryItemService.COMPLETE)) {
			if (type != null) {
				types.add((IIterationType) type);
			}
		}
		return types.toArray(new IIterationType[types.size()]);
	}

	/**
	 * Whether the specification's project configuration data holds configuration data deltas.
	 */
	public static boolean hasConfigDataDelta(IContent specification, IServiceContext context) throws TeamRepositoryException {
		// A null specification has no deltas.
		if (specification == null) {
			return false;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		((IContentService) context.getPeerService(IContentService.class)).retrieveContent(specification, bytes);
		ProcessSpecificationModel model = new ProcessSpecificationModel();
		Exception exception;
		try {
			// The content's own character encoding is used, or UTF-8 when it has none; a model
			// initialization error is wrapped and thrown.
			exception = model.initialize(bytes.toString(specification.getCharacterEncoding() != null ? specification.getCharacterEncoding() : "UTF-8")); //$NON-NLS-1$
		} catch (UnsupportedEncodingException e) {
			throw new TeamRepositoryException(e);
		}
		if (exception != null) {
			throw new TeamRepositoryException(exception);
		}
		DataElement data = model.getProjectConfiguration() == null ? null : model.getProjectConfiguration().getData();
		return data != null && data.getConfigurationDataDeltas().length > 0;
	}

	/**
	 * As findProcessDefinition(String, String[]), among the definitions the application owns (any
	 * application's when the key is null).
	 */
	public IProcessDefinition findProcessDefinition(String processId, String owningApplicationKey, String[] properties) throws TeamRepositoryException {
		// The owning application key narrows the query only when it is given; as before, only a
		// single match is returned.
		BaseProcessDefinitionQueryModel.ProcessDefinitionQueryModel pdqm = BaseProcessDefinitionQueryModel.ProcessDefinitionQueryModel.ROOT;
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(pdqm);
		IPredicate predicate = pdqm.processId()._eq(processId);
		if (owningApplicationKey != null) {
			predicate = predicate._and(pdqm.owningApplicationKey()._eq(owningApplicationKey));
		}
		query.filter(predicate);
		IItemQueryPage page = ((IQueryService) getService(IQueryService.class)).queryItems(query, IQueryService.EMPTY_PARAMETERS, 2);
		if (page.getResultSize() == 1) {
			return (IProcessDefinition) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem((IItemHandle) page.getItemHandles().get(0), properties);
		}
		return null;
	}

	/**
	 * Runs the registered creators of the ids; each creator gives its definition the owning
	 * application it finds for this server.
	 */
	public IProcessDefinition[] deployPredefinedProcessDefinitions(String owningApplicationKey, String[] processIds) throws ProcessDataValidationException, TeamRepositoryException {
		// The key is ignored, and the creators of the ids run as in the one-argument form.
		return deployPredefinedProcessDefinitions(processIds);
	}
}
