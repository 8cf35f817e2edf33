package com.ibm.team.process.internal.service;

import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.IIterationType;
import com.ibm.team.process.common.IIterationTypeHandle;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProcessContainer;
import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.IProjectLink;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.common.ITeamAreaHierarchy;
import com.ibm.team.process.common.advice.IItemsResponse;
import com.ibm.team.process.common.advice.IOperationConfigurationInfo;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.ProcessRunnable;
import com.ibm.team.process.common.service.ProcessDataValidationException;
import com.ibm.team.process.internal.common.advice.OperationAreaInfo;
import com.ibm.team.process.internal.common.advice.OperationConfigurationInfo;
import com.ibm.team.process.internal.common.advice.runtime.OperationAdviceManager;
import com.ibm.team.process.internal.common.query.BaseProjectAreaQueryModel;
import com.ibm.team.process.internal.common.query.BaseProjectLinkQueryModel;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.process.service.IProcessDefinitionCreator;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IFetchResult;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ILicenseAdminService;
import com.ibm.team.repository.common.IServerLicenseType;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.query.BaseContributorQueryModel;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IMailerService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.MailSender;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.mail.MessagingException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;

public class ProcessService extends AbstractService implements IProcessService, IProcessServerService, IProcessInternalServerService {

	/**
	 * A null key or an absent entry yields null rather than throwing.
	 */
	private String getContentUuid(IProcessContainer area, String contentKey) {
		if (contentKey != null) {
			IContent content = (IContent) area.getProcessData().get(contentKey);
			if (content != null)
				return content.getContentId().getUuidValue();
		}
		return null;
	}

	public IOperationReport execute(final ProcessRunnable runnable, String siteId) throws TeamRepositoryException {
		OperationAdviceManager manager =
			(OperationAdviceManager) ProcessServicePlugin.getDefault().getOperationAdviceManager();
		return manager.execute(runnable, siteId, null);
	}
	
	/**
	 * Unlike execute, this runs the advice manager inside a read-write transaction.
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
	
	public Object runInTransaction(boolean readOnly, ITransactionRunnable runnable) throws TeamRepositoryException {	
		return ((ITransactionService) getService(ITransactionService.class))
			.runInTransaction(readOnly, runnable);
	}

	/**
	 * Defaults to a read-write transaction.
	 */
	public Object runInTransaction(ITransactionRunnable runnable) throws TeamRepositoryException {
		return runInTransaction(false, runnable);
	}

	/**
	 * The result starts with the project area, then its iteration types, then each development
	 * line followed by all its iterations in depth-first preorder. Any unreadable item throws, and
	 * nothing is returned.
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
	 * Recurses once per nesting level of iterations. Null or empty handles end that branch. Each
	 * iteration is added before its children.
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
	 * Mail must be enabled before anything is fetched. All members are fetched first, so a member
	 * the caller may not read stops the call before any mail goes out. A send failure stops the
	 * remaining members.
	 */
	protected void sendTeamInvitation(String subject, String message, String cc, IProcessArea processArea, IContributorHandle[] teamMemberHandles, IContributor owner) throws TeamRepositoryException {
		try {
			IMailerService service = (IMailerService) getService(IMailerService.class);
			if ((service == null) || (!service.isMailEnabled())) {
				throw new TeamRepositoryException(Messages.getClientString("ProcessService.87")); //$NON-NLS-1$
			}
			String fromMail = owner.getEmailAddress();
			String fromName = owner.getName();
			String returnMail = owner.getEmailAddress();
			// The owner's address serves as both sender and return address.
			MailSender sender = new MailSender(returnMail, fromName, fromMail);
			IFetchResult fetchResult = ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItemsPermissionAware(teamMemberHandles, IRepositoryItemService.COMPLETE);
			if (fetchResult.getPermissionDeniedItems().size() > 0) {
				throw new PermissionDeniedException(Messages.getClientString("ProcessService.170")); //$NON-NLS-1$
			}
			List members = fetchResult.getRetrievedItems();
			for (Iterator iterator = members.iterator(); iterator.hasNext();) {
				IContributor member = (IContributor) iterator.next();
				// A fresh buffer per member keeps one member's invitation body out of the next
				// member's mail.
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

	public IItemsResponse createProcessDefinitionFromProjectArea(IProjectAreaHandle projectAreaHandle, String newDefinitionName, String newProcessId, String summary) throws TeamRepositoryException {
		IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IContentService contentService = (IContentService) getService(IContentService.class);
		return ProcessDefinitionCreator.createFrom(projectAreaHandle, newDefinitionName, newProcessId, summary, itemService, contentService, this);
	}
	
	public IContributor[] findAdministratorsFor(IProcessAreaHandle areaHandle) throws TeamRepositoryException {
		IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IProcessArea area = (IProcessArea) itemService.fetchItem(areaHandle, IRepositoryItemService.COMPLETE);
		IProjectAreaHandle projectAreaHandle = area.getProjectArea();
		IProjectArea projectArea;
		// When the area is itself the project area, it is reused instead of fetched a second time.
		if (area.sameItemId(projectAreaHandle))
			projectArea = (IProjectArea) area;
		else {
			projectArea = (IProjectArea) itemService.fetchItem(projectAreaHandle, IRepositoryItemService.COMPLETE);
		}
		// A project area always uses its own administrators, even an empty list. Only a team area
		// falls back to its ancestors.
		IContributorHandle[] adminHandles = area.getAdministrators();
		if (area instanceof ITeamArea) {
			// Walk up the team area hierarchy until an area with administrators is found
			ITeamAreaHierarchy hierarchy = projectArea.getTeamAreaHierarchy();
			ITeamAreaHandle parentHandle = hierarchy.getParent((ITeamAreaHandle) area);
			// Stops at the first ancestor team area that has administrators. A top-level team area
			// has no parent, so the search then falls back to the project area.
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
		// Unlike the other fetches here, administrators the caller may not read are left out
		// silently rather than causing a throw.
		IFetchResult fetchResult = itemService.fetchItemsPermissionAware(adminHandles, IRepositoryItemService.COMPLETE);
		List items = fetchResult.getRetrievedItems();
		for (Iterator iterator = items.iterator(); iterator.hasNext();) {
			IItem item = (IItem) iterator.next();
			admins.add(item);
		}
		return (IContributor[]) admins.toArray(new IContributor[admins.size()]);
	}

	/**
	 * All four criteria must match. At most one result is requested and fetched, and null means no
	 * such link exists.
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

	public IProcessDefinition[] deployPredefinedProcessDefinitions(String[] processIds) throws ProcessDataValidationException, TeamRepositoryException {
		// Runs before any creator is loaded or run, so a failure here deploys nothing.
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
		// A one-element array lets the anonymous handler record a failure. Only the first failure
		// is kept, and later ones are dropped.
		final TeamRepositoryException[] tre = new TeamRepositoryException[1];
		// SafeRunner catches each creator's exception, so the remaining creators still run after
		// one fails.
		for (final IProcessDefinitionCreator creator : creators)
			SafeRunner.run(new ISafeRunnable() {
				public void run() throws Exception {
					IProcessDefinition processDefinition = creator.create(context);
					if (processDefinition != null)
						definitions.add(processDefinition);
				}

				public void handleException(Throwable e) {
					if (tre[0] == null) {
						if (!(e instanceof TeamRepositoryException))
							tre[0] = new TeamRepositoryException(e);
						else
							tre[0] = (TeamRepositoryException) e;
					}
				}
			});
		// If any creator failed, the definitions already created by the others are not returned.
		if (tre[0] != null)
			throw tre[0];

		return (IProcessDefinition[]) definitions.toArray(new IProcessDefinition[definitions.size()]);
	}

	/**
	 * A null or empty id list selects every registered creator. Duplicate ids collapse in the set.
	 * Ids must match the process-id attribute exactly.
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
			// Only "creator" elements with a non-blank process-id are used. Other elements are
			// skipped.
			if (!"creator".equals(ce.getName()))
				continue;
			try {
				String processId = ce.getAttribute("process-id");
				if (processId != null && processId.trim().length() != 0) {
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
		// A missing expiration or one already in the past sends nothing. Only licenses that have
		// not yet expired are checked.
		if (expirationDate != null && (!expirationDate.before(currentTime))) {
			long msRemaining = expirationDate.getTime() - currentTime.getTime();
			final long msPerDay = 24 * 60 * 60 * 1000;
			// Rounds any part day up to a whole day. For example, 36 hours left gives 1.5, which
			// becomes 2, and 1 ms left gives 1. An expiration exactly equal to now gives 0 ms and
			// so 0 days.
			int daysRemaining = (int) Math.ceil(((double) msRemaining) / msPerDay);
			// More than 15 days left sends nothing. A remaining time of exactly 15 days after
			// rounding still sends mail.
			if (daysRemaining > 15) {
				return;
			}

			// If the expiration time is at most 15 days away, send email to all project administrators
			BaseProjectAreaQueryModel.ProjectAreaQueryModel queryModel = BaseProjectAreaQueryModel.ProjectAreaQueryModel.ROOT;
			IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(queryModel); 
			BaseContributorQueryModel.ManyContributorQueryModel internalAdmins = BaseProjectAreaQueryModel.ProjectAreaQueryModel.ROOT.internalAdmins();
			// Distinct addresses mean an administrator of several project areas gets one mail, not
			// one per area.
			query = (IDataQuery) query.select(internalAdmins.emailAddress()).distinct();
			try {
				IQueryService queryService = (IQueryService) getService(IQueryService.class);
				IDataQueryPage dataQueryPage = queryService.queryData(query, IQueryService.EMPTY_PARAMETERS, 512);
				String message;
				// Exactly one day left uses the singular message. Every other count, including 0,
				// uses the message that takes the day count.
				if (daysRemaining == 1) {
					message = NLS.bind(Messages.getServerString("ProcessService.124"), getPublicRepositoryURL()); //$NON-NLS-1$
				} else {
					message = NLS.bind(Messages.getServerString("ProcessService.125"), getPublicRepositoryURL(), Integer.valueOf(daysRemaining)); //$NON-NLS-1$
				}
				if (dataQueryPage.getResultSize() > 0) {
					String subject = Messages.getServerString("ProcessService.126"); //$NON-NLS-1$
					IMailerService mailService = (IMailerService) getService(IMailerService.class);
					if (mailService != null && mailService.isMailEnabled()) {
						MailSender sender = mailService.getDefaultSender();
						// Reads results in pages of 512 rows until hasNext reports no more, so
						// every administrator is reached however many there are.
						while (dataQueryPage != null) {
							int size = dataQueryPage.getSize();
							for (int i = 0; i < size; ++i) {
								String dataQueryResult = dataQueryPage.getRow(i).getString(0);
								// A send failure for one address is logged and the loop goes on,
								// so one bad address does not stop the rest.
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
						// With mail disabled or unavailable, the warning text is only logged. With
						// no administrators at all, neither mail nor log is produced.
						ProcessServicePlugin.getDefault().getLog().log(new Status(IStatus.WARNING, "com.ibm.team.process.service", message, null));
					}
				}
			} catch (TeamRepositoryException e) {
				ProcessServicePlugin.getDefault().getLog().log(new Status(IStatus.ERROR, "com.ibm.team.process.service", Messages.getServerString("ProcessService.127"), e)); //$NON-NLS-1$
				return;
			}
		}
	}

	public void validateConfigurationInfo(
			IOperationConfigurationInfo configurationInfo)
			throws TeamRepositoryException {
		// The cast requires the concrete OperationConfigurationInfo type.
		OperationConfigurationInfo info = (OperationConfigurationInfo) configurationInfo;
		OperationAreaInfo primaryAreaInfo = info.getPrimaryAreaInfo();
		// Without a primary area nothing is validated.
		if (primaryAreaInfo != null) {
			UUID areaItemUuid = UUID.valueOf(primaryAreaInfo
					.getAreaItemUuid());
			IProcessAreaHandle areaHandle;
			// The flag decides which item type the handle gets, so it must match the stored area.
			if (primaryAreaInfo.isAreaIsTeamArea())
				areaHandle = (IProcessAreaHandle)ITeamArea.ITEM_TYPE.createItemHandle(areaItemUuid, null);
			else
				areaHandle = (IProcessAreaHandle)IProjectArea.ITEM_TYPE.createItemHandle(areaItemUuid, null);

			IProcessArea processArea = (IProcessArea) ((IRepositoryItemService) getService(IRepositoryItemService.class))
					.fetchItem(areaHandle, IRepositoryItemService.COMPLETE);
			getServerProcess(processArea).validateSource(info);
		}
	}
	
}
