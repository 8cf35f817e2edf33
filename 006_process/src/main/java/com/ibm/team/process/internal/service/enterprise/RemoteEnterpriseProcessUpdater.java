/*
 * Keeps shared process data in step between a providing server and the servers that consume it. On
 * the provider side, saved project areas, process attachments and iteration types are grouped into
 * one ProcessPushArgs per remote consumer. Each group becomes a ProviderCacheRepresentation and is
 * sent as a multipart HTTP PUT through the OAuth-enabled client service. On the consumer side,
 * updateProviderCache applies an incoming representation to a ProcessProviderCacheItem. It creates
 * or updates local copies of attachments and iteration types and merges the provider specification
 * into consuming project areas, all in one transaction with stale-data retries. A static per-cache
 * counter marks updates in progress, so findAppropriateProviderCacheToUpdate skips caches that are
 * being written.
 */
package com.ibm.team.process.internal.service.enterprise;

import com.ibm.team.jfs.app.friendsconfig.FriendsConfig;
import com.ibm.team.jfs.app.friendsconfig.IFriend;
import com.ibm.team.jfs.app.http.util.HttpResponseUtil;
import com.ibm.team.jfs.app.oauth.OAuthInvalidConsumerKeyException;
import com.ibm.team.jfs.app.oauth.OAuthInvalidOrExpiredTokenException;
import com.ibm.team.jfs.app.util.LogUtil;
import com.ibm.team.process.common.IIterationType;
import com.ibm.team.process.common.IIterationTypeHandle;
import com.ibm.team.process.common.IProcessAttachment;
import com.ibm.team.process.common.IProcessAttachmentHandle;
import com.ibm.team.process.common.IProcessContainer;
import com.ibm.team.process.common.IProcessContainerHandle;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.service.ProcessDataValidationException;
import com.ibm.team.process.internal.common.IProcessProviderCacheItem;
import com.ibm.team.process.internal.common.IProcessProviderCacheItemHandle;
import com.ibm.team.process.internal.common.ItemHandleAwareHashMap;
import com.ibm.team.process.internal.common.ItemHandleAwareHashSet;
import com.ibm.team.process.internal.common.IterationType;
import com.ibm.team.process.internal.common.IterationTypeCacheItem;
import com.ibm.team.process.internal.common.NLS;
import com.ibm.team.process.internal.common.ProcessAttachmentCacheItem;
import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.process.internal.common.ProcessProviderCacheItem;
import com.ibm.team.process.internal.common.ProjectArea;
import com.ibm.team.process.internal.common.RemoteProcessConsumerEntry;
import com.ibm.team.process.internal.common.enterprise.RemoteEnterpriseProcessConstants;
import com.ibm.team.process.internal.common.query.BaseProcessProviderCacheItemQueryModel;
import com.ibm.team.process.internal.common.query.BaseProjectAreaQueryModel;
import com.ibm.team.process.internal.common.rest.representations.enterprise.AttachmentLastModifiedRepresentation;
import com.ibm.team.process.internal.common.rest.representations.enterprise.ContentRepresentation;
import com.ibm.team.process.internal.common.rest.representations.enterprise.IterationTypeLastModifiedRepresentation;
import com.ibm.team.process.internal.common.rest.representations.enterprise.IterationTypeRepresentation;
import com.ibm.team.process.internal.common.rest.representations.enterprise.ProcessAttachmentRepresentation;
import com.ibm.team.process.internal.common.rest.representations.enterprise.ProviderCacheRepresentation;
import com.ibm.team.process.internal.common.rest.representations.enterprise.RemoteProcessConsumerRepresentation;
import com.ibm.team.process.internal.service.IProcessInternalServerService;
import com.ibm.team.process.internal.service.enterprise.resources.ProviderCacheResource;
import com.ibm.team.process.internal.service.merge.ProcessSpecificationMerger;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.process.internal.service.util.ProcessMergeLogUtil;
import com.ibm.team.process.internal.service.util.RemoteProcessSharingLogUtil;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.RetryableDatabaseException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IStringInputArg;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.common.utils.HashCode;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IItemServiceIterator;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITimeService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.ItemServiceIteratorFactory;
import com.ibm.team.repository.service.internal.ItemServiceFetchItemsIterator;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.permission.read.IInternalContextManagerService;
import com.ibm.team.repository.service.oauth.IAuthenticatingClientService;
import com.ibm.team.repository.service.oauth.IClientResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.util.EntityUtils;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.BasicEObjectImpl;

/**
 * Holds no state beyond the service context, so each instance only routes calls to peer services;
 * the one shared mutable state is the static in-progress map.
 */
public class RemoteEnterpriseProcessUpdater {

	/**
	 * Used as the fallback for missing names and descriptions, and compared against summaries so
	 * that empty summaries are left out of outgoing representations.
	 */
	private static final String EMPTY_STRING = ""; //$NON-NLS-1$
	/**
	 * Bounds the inner transaction retry loop for stale consumer project areas. It also bounds the
	 * recursive restart after a RetryableDatabaseException: restarts happen while loopCount is 0
	 * through 10, and at 11 the exception is rethrown.
	 */
	private static final int PROJECT_STALE_DATA_RETRIES = 10;
	private static LogUtil fgLogger = new LogUtil(RemoteEnterpriseProcessUpdater.class);
	/**
	 * toProviderCacheRepresentation stamps fgCurrentVersion into every outgoing representation,
	 * and updateProviderCache requires incoming ones to match VERSION_2, so both sides must change
	 * together.
	 */
	public static final String VERSION_2 = "2"; //$NON-NLS-1$
	public static final String fgCurrentVersion = VERSION_2;
	/**
	 * Static and shared by every instance, and guarded by synchronizing on the map itself. It maps
	 * a cache UUID string to the number of updateProviderCache calls currently running for it; a
	 * key is present only while the count is above zero.
	 */
	private static final HashMap<String, Integer> fgUpdatesInProgress = new HashMap<String, Integer>();

	/**
	 * Callback that mutates a cache working copy inside saveCacheItem. Returning false skips the
	 * save. After a stale-data refetch it is run again on the fresh copy, so it must give the
	 * right result when applied to the latest stored state.
	 */
	private interface CacheRunnable {
		public boolean run(ProcessProviderCacheItem cacheWorkingCopy) throws TeamRepositoryException;
	}

	/**
	 * Source of peer services, the repository URL, the log and the authenticated contributor;
	 * getAuthenticatedContributor requires it to be an AbstractService.
	 */
	private IServiceContext fContext;

	public RemoteEnterpriseProcessUpdater(IServiceContext context) {
		this.fContext = context;
	}

	/**
	 * One unit of work for one consumer. A null projectArea means only attachments, deletions and
	 * iteration types are offered. A null previousProjectArea makes toProviderCacheRepresentation
	 * send the name and the full specification.
	 */
	public static class ProcessPushArgs {

		public RemoteProcessConsumerEntry consumer;
		public boolean forcePush;
		public IProjectArea projectArea;
		public IProjectArea previousProjectArea;
		public List<IProcessAttachment> processAttachments;
		public List<IProcessAttachmentHandle> deletedProcessAttachments;
		public List<IIterationType> iterationTypes;
		public IServiceContext context;
		
		/**
		 * Starts with empty lists so callers can add to them without null checks.
		 */
		public ProcessPushArgs() {
			processAttachments = new ArrayList<IProcessAttachment>();
			deletedProcessAttachments = new ArrayList<IProcessAttachmentHandle>();
			iterationTypes = new ArrayList<IIterationType>();
		}

		/**
		 * Copies the three lists so each consumer's args can be extended (all attachments,
		 * deletions) without touching the shared group template; the context field is not copied.
		 */
		public ProcessPushArgs(ProcessPushArgs src) {
			consumer = src.consumer;
			forcePush = src.forcePush;
			projectArea = src.projectArea;
			previousProjectArea = src.previousProjectArea;
			processAttachments = new ArrayList<IProcessAttachment>(src.processAttachments);
			deletedProcessAttachments = new ArrayList<IProcessAttachmentHandle>(src.deletedProcessAttachments);
			iterationTypes = new ArrayList<IIterationType>(src.iterationTypes);
		}
		
		/**
		 * Decodes the flat layout written by toTaskParameters: consumer, force flag, an optional
		 * project area pair, saved attachments, an optional separator followed by deleted handles,
		 * then iteration types. For example, [consumer, flag, area, prev, att1, separator,
		 * handle2, type1] yields one attachment, one deleted handle and one iteration type.
		 */
		@SuppressWarnings("unchecked")
		public ProcessPushArgs(EObject[] taskParameters) {
			int i = 0;
			this.consumer = (RemoteProcessConsumerEntry) taskParameters[i++];
			this.forcePush = ((BooleanEObject) taskParameters[i++]).value;
			// The third slot is an IProjectArea only when a project area was written, and the
			// previous area always follows it, possibly null.
			if (taskParameters.length > i && taskParameters[i] instanceof IProjectArea) {
				this.projectArea = (IProjectArea) taskParameters[i++];
				this.previousProjectArea = (IProjectArea) taskParameters[i++];
			}
			this.processAttachments = new ArrayList<IProcessAttachment>();
			// Stops at the first element that is not an attachment item, which is the separator,
			// an iteration type or the end of the array.
			while (i < taskParameters.length && taskParameters[i] instanceof IProcessAttachment) {
				this.processAttachments.add((IProcessAttachment) taskParameters[i++]);
			}
			this.deletedProcessAttachments = new ArrayList<IProcessAttachmentHandle>();
			// A separator marks where the deleted attachments start.
			if (i < taskParameters.length && taskParameters[i] instanceof BooleanEObject) {
				i++;
			}
			// The separator has been skipped, so handles here are deletions even though saved
			// attachments are handles too.
			while (i < taskParameters.length && taskParameters[i]
					instanceof IProcessAttachmentHandle) {
				this.deletedProcessAttachments
						.add((IProcessAttachmentHandle) taskParameters[i++]);
			}
			this.iterationTypes = new ArrayList<IIterationType>();
			// Everything left must be an iteration type; any other element fails the cast.
			while (i < taskParameters.length) {
				this.iterationTypes
						.add((IIterationType) taskParameters[i++]);
			}
		}

		/**
		 * Produces the array read back by the EObject[] constructor. The boolean is wrapped
		 * because the array holds only EObjects. previousProjectArea is written even when null, so
		 * the pair keeps its two positions.
		 */
		public EObject[] toTaskParameters() {
			List<EObject> args = new ArrayList<EObject>();
			args.add((EObject) consumer);
			args.add(new BooleanEObject(forcePush));
			if (projectArea != null) {
				args.add((EObject) projectArea);
				args.add((EObject) previousProjectArea);
			}
			for (IProcessAttachment attachment : processAttachments) {
				args.add((EObject) attachment);
			}
			// With no deletions there is no separator, and the reader's separator check then meets
			// an iteration type or the end of the array instead.
			if (deletedProcessAttachments.size() > 0) {
				// The separator keeps full attachments listed as deleted apart from saved ones.
				args.add(new BooleanEObject(true));
				for (IProcessAttachmentHandle attachment : deletedProcessAttachments) {
					args.add((EObject) attachment);
				}
			}
			if (iterationTypes.size() > 0) {
				for (IIterationType iterationType : iterationTypes) {
					args.add((EObject) iterationType);
				}
			}
			return args.toArray(new EObject[args.size()]);
		}

		/**
		 * Minimal EObject carrying a boolean; it serves as the force-push flag and as the deletion
		 * separator, whose value is ignored on read.
		 */
		private class BooleanEObject extends BasicEObjectImpl {
			public boolean value;
			public BooleanEObject(boolean value) {
				this.value = value;
			}
		}
		
	}

	/**
	 * Builds one ProcessPushArgs per remote consumer from one save. Pass one groups saved project
	 * areas that have consumers, keyed by item. Pass two adds saved attachments to their
	 * container's group, and pass three adds saved iteration types to their project area's group.
	 * If the container has no group yet, it is fetched and gets a new group when it is a project
	 * area with consumers. Finally each group is copied once per consumer.
	 */
	public List<ProcessPushArgs> getProcessPushArgs(IProcessItem[] savedItems, List previousObjs)
			throws TeamRepositoryException {

		fgLogger.traceEnter("getProcessPushArgs"); //$NON-NLS-1$
		String loggerMessage = "getProcessPushArgs"; //$NON-NLS-1$

		try {
			HashSet<RemoteProcessConsumerEntry> newConsumers = new HashSet<RemoteProcessConsumerEntry>();
			// Looked up later by container and project area handles, so entries put under a saved
			// or fetched item must be found through a handle with the same item id.
			ItemHandleAwareHashMap groups = new ItemHandleAwareHashMap();

			for (int i = 0; i < savedItems.length; i++) {
				if (savedItems[i] instanceof ProjectArea
						&& ((ProjectArea) savedItems[i]).getRemoteProcessConsumers().size() > 0) {
					ProcessPushArgs args = new ProcessPushArgs();
					args.projectArea = (IProjectArea) savedItems[i];
					// The previous state is matched by item id in previousObjs; a project area
					// with no previous state counts as having no new consumers.
					args.previousProjectArea = (IProjectArea) findItem(savedItems[i], previousObjs);
					groups.put(savedItems[i], args);
					if (args.previousProjectArea != null) {
						gatherNewConsumers((IProjectArea) savedItems[i], args.previousProjectArea,
								newConsumers);
					}
				}
			}

			IRepositoryItemService itemService = getService(IRepositoryItemService.class);
			for (int i = 0; i < savedItems.length; i++) {
				if (savedItems[i] instanceof IProcessAttachment) {
					IProcessContainerHandle processContainerHandle = ((IProcessAttachment) savedItems[i])
							.getProcessContainer();
					if (groups.containsKey(processContainerHandle)) {
						((ProcessPushArgs) groups.get(processContainerHandle)).processAttachments
								.add(((IProcessAttachment) savedItems[i]));
					} else {
						// Groups created here have no projectArea, so only the attachment is
						// offered. A fetch failure is logged and the attachment is left out of
						// every push.
						try {
							IProcessContainer processContainer = (IProcessContainer) itemService
									.fetchItem(processContainerHandle,
											IRepositoryItemService.COMPLETE);
							if (processContainer instanceof ProjectArea
									&& ((ProjectArea) processContainer).getRemoteProcessConsumers().size() > 0) {
								ProcessPushArgs args = new ProcessPushArgs();
								args.processAttachments.add(((IProcessAttachment) savedItems[i]));
								groups.put(processContainer, args);
							}
						} catch (TeamRepositoryException e) {
							fgLogger.debug("Caught and ignored exception: %s processing %s",
									new Object[] { e.getMessage(),
											((IProcessAttachment) savedItems[i]).getName() });
						}
					}
				}
			}

			for (int i = 0; i < savedItems.length; i++) {
				if (savedItems[i] instanceof IIterationType) {
					IProjectAreaHandle projectAreaHandle = ((IIterationType) savedItems[i])
							.getProjectArea();
					if (groups.containsKey(projectAreaHandle)) {
						((ProcessPushArgs) groups.get(projectAreaHandle)).iterationTypes
								.add((IIterationType) savedItems[i]);
					} else {
						try {
							// Same as the attachment pass; a project area without consumers gets
							// no group, and its iteration type is not pushed.
							IProjectArea projectArea = (IProjectArea) itemService
									.fetchItem(projectAreaHandle,
											IRepositoryItemService.COMPLETE);
							if (((ProjectArea) projectArea).getRemoteProcessConsumers().size() > 0) {
								ProcessPushArgs args = new ProcessPushArgs();
								args.iterationTypes.add(((IIterationType) savedItems[i]));
								groups.put(projectArea, args);
							}
						} catch (TeamRepositoryException e) {
							fgLogger.debug("Caught and ignored exception: %s processing %s",
									new Object[] { e.getMessage(),
											((IIterationType) savedItems[i]).getLabel() });
						}
					}
				}
			}

			List<ProcessPushArgs> processPushArgs = new ArrayList<RemoteEnterpriseProcessUpdater.ProcessPushArgs>();
			// Every key put above is a ProjectArea, whether it was saved or fetched, which makes
			// this cast hold.
			for (ProjectArea projectArea : (Set<ProjectArea>) groups.keySet()) {
				for (RemoteProcessConsumerEntry consumer : projectArea.getRemoteProcessConsumers()) {
					ProcessPushArgs args = new ProcessPushArgs((ProcessPushArgs) groups
							.get(projectArea));
					args.consumer = consumer;
					// A consumer added in this save receives the complete state. The previous area
					// is cleared so the name and specification are sent, and every attachment and
					// iteration type of the project is added.
					if (newConsumers.contains(consumer)) {
						args.previousProjectArea = null; // Setting this to
															// null will be sure
															// that we set the
															// 3.0 specification
															// in the consumer.
						addAllAttachments(projectArea, args);
						addAllIterationTypes(projectArea, args);
					} else if (args.projectArea != null) {
						addDeletedAttachments(args);
					}
					processPushArgs.add(args);
				}
			}
			// loggerMessage changes only on success, so the trace in finally shows whether the
			// list was built.
			loggerMessage = String.format("getProcessPushArgs. List Size = %d", processPushArgs.size()); //$NON-NLS-1$
			return processPushArgs;

		} catch (TeamRepositoryException e) {
			fgLogger.debug("getProcessPushArgs. Thrown Exception: %s", new Object[] { e.toString() }); //$NON-NLS-1$
			throw e;
		} catch (RuntimeException e) {
			fgLogger.debug("getProcessPushArgs. Unhandled Exception: %s", new Object[] { e.toString() }); //$NON-NLS-1$
			throw e;
		} finally {

			fgLogger.traceLeave(loggerMessage);

		}

	}

	/**
	 * Builds one args per consumer of the deleted attachment's project area, each carrying only
	 * that attachment as a deletion and no projectArea. A container that is not a project area, or
	 * a fetch failure, yields an empty list.
	 */
	public List<ProcessPushArgs> getProcessPushArgs(IProcessAttachment deleted) {

		fgLogger.traceEnter("getProcessPushArgs"); //$NON-NLS-1$
		String loggerMessage = "getProcessPushArgs"; //$NON-NLS-1$

		try {
			List<ProcessPushArgs> processPushArgs = new ArrayList<RemoteEnterpriseProcessUpdater.ProcessPushArgs>();
			IProcessContainerHandle container = deleted.getProcessContainer();
			if (container != null && container instanceof IProjectAreaHandle) {
				try {
					ProjectArea projectArea = (ProjectArea) getService(IRepositoryItemService.class)
							.fetchItem(container, IRepositoryItemService.COMPLETE);
					for (RemoteProcessConsumerEntry consumer : projectArea
							.getRemoteProcessConsumers()) {
						ProcessPushArgs args = new ProcessPushArgs();
						args.consumer = consumer;
						args.deletedProcessAttachments.add(deleted);
						processPushArgs.add(args);
					}
				} catch (TeamRepositoryException e) {
					fgLogger.debug("Caught and ignored exception: %s", new Object[] { e.getMessage() }); //$NON-NLS-1$
				}
			}
			loggerMessage = String.format("getProcessPushArgs. List Size = %d", processPushArgs.size()); //$NON-NLS-1$
			return processPushArgs;

		} catch (RuntimeException e) {
			fgLogger.debug("getProcessPushArgs. Unhandled Exception: %s", new Object[] { e.toString() }); //$NON-NLS-1$
			throw e;
		} finally {

			fgLogger.traceLeave(loggerMessage);

		}

	}

	/**
	 * Computes what a pulling consumer lacks, from the timestamps it reports. The project area and
	 * its matching previous state are included only when the project changed after the consumer's
	 * time. All attachments are then added and filtered by the consumer's per-attachment times,
	 * and consumer ids no longer in the project become deletions. Iteration types are filtered the
	 * same way. Returns null when the result would be an empty push.
	 */
	public ProcessPushArgs getProcessPushArgs(IProjectArea projectArea,
			RemoteProcessConsumerRepresentation representation) throws TeamRepositoryException {

		fgLogger.traceEnter("getProcessPushArgs"); //$NON-NLS-1$
		String loggerMessage = "getProcessPushArgs"; //$NON-NLS-1$

		try {
			projectArea = (IProjectArea) getService(IRepositoryItemService.class).fetchItem(
					projectArea, IRepositoryItemService.COMPLETE);
			ProcessPushArgs args = new ProcessPushArgs();
			args.consumer = ProcessPackage.eINSTANCE.getProcessFactory()
					.createRemoteProcessConsumerEntry();
			args.consumer.setCacheUrl(representation.cacheUrl);
			// Timestamp.valueOf needs the JDBC escape format that Timestamp.toString produces,
			// which is the format createProcessPullRequest sends.
			Timestamp representationTimestamp = representation.lastModified == null ? null : Timestamp
					.valueOf(representation.lastModified);
			if (representationTimestamp == null
					|| ((Item) projectArea).getModified().after(representationTimestamp)) {
				args.projectArea = projectArea;
				// If no predecessor state has exactly the consumer's time, previous is null and
				// the full specification is sent.
				args.previousProjectArea = findPreviousByTimestamp(projectArea,
						representationTimestamp);
			}

			addAllAttachments(projectArea, args);
			if (representation.attachmentsLastModified != null) {

				// Extract existing attachments
				IProcessAttachmentHandle[] previousAttachments = new IProcessAttachmentHandle[representation.attachmentsLastModified.length];
				for (int i = 0; i < previousAttachments.length; i++) {
					UUID itemId = UUID.valueOf(representation.attachmentsLastModified[i].itemId);
					previousAttachments[i] = (IProcessAttachmentHandle) IProcessAttachment.ITEM_TYPE.createItemHandle(itemId,
							null);
				}
				addDeletedAttachments(projectArea, args.deletedProcessAttachments,
						previousAttachments);

				// Build map of cached attachments and their time stamps
				HashMap<String, Timestamp> timestampMap = new HashMap<String, Timestamp>();
				for (AttachmentLastModifiedRepresentation attachment : representation.attachmentsLastModified) {
					timestampMap.put(attachment.itemId, Timestamp.valueOf(attachment.lastModified));
				}

				// Remove attachments from the push list that don't need to be
				// pushed
				Iterator<IProcessAttachment> iter = args.processAttachments.iterator();
				// An attachment is dropped when its modified time is not after the consumer's
				// copy. For example, consumer time T5 and attachment time T5 is dropped, T6 is
				// kept, and ids unknown to the consumer are always kept.
				while (iter.hasNext()) {
					IProcessAttachment attachment = iter.next();
					representationTimestamp = timestampMap
							.get(attachment.getItemId().getUuidValue());
					if (representationTimestamp != null
							&& !((Item) attachment).getModified().after(representationTimestamp)) {
						iter.remove();
					}
				}

			}

			addAllIterationTypes(projectArea, args);
			// Unlike attachments, iteration types reported by the consumer but missing from the
			// project are not offered as deletions.
			if (representation.iterationTypesLastModified != null) {

				// Build map of cached iteration types and their time stamps
				HashMap<String, Timestamp> timestampMap = new HashMap<String, Timestamp>();
				for (IterationTypeLastModifiedRepresentation iterationType : representation.iterationTypesLastModified) {
					timestampMap.put(iterationType.itemId, Timestamp
							.valueOf(iterationType.lastModified));
				}

				// Remove iteration types from the push list that don't need to
				// be
				// pushed
				Iterator<IIterationType> iter = args.iterationTypes.iterator();
				while (iter.hasNext()) {
					IIterationType iterationType = iter.next();
					representationTimestamp = timestampMap.get(iterationType.getItemId()
							.getUuidValue());
					if (representationTimestamp != null
							&& !((Item) iterationType).getModified().after(representationTimestamp)) {
						iter.remove();
					}
				}

			}

			// The representation is built only to test emptiness; lastModified and version fields
			// do not count toward emptiness.
			if (!isEmptyPush(toProviderCacheRepresentation(args.projectArea,
					args.previousProjectArea, args.processAttachments,
					args.deletedProcessAttachments, args.iterationTypes))) {
				return args;
			}
			loggerMessage = "getProcessPushArgs: null"; //$NON-NLS-1$
			return null;

		} catch (TeamRepositoryException e) {

			fgLogger.debug("getProcessPushArgs. Thrown Exception: %s", new Object[] { e.toString() }); //$NON-NLS-1$
			throw e;

		} catch (RuntimeException e) {

			fgLogger.debug("getProcessPushArgs. Unhandled Exception: %s", new Object[] { e.toString() }); //$NON-NLS-1$
			throw e;

		} finally {

			fgLogger.traceLeave(loggerMessage);

		}

	}

	/**
	 * Returns false without contacting the consumer when createProcessPushRequest yields null,
	 * which happens when the push is empty and not forced. Any status other than HTTP 200 becomes
	 * an exception, and IOExceptions are wrapped. The sharing log is opened only once a request
	 * exists, and in finally it receives the exception, if any.
	 */
	public boolean pushChangesToRemoteConsumer(ProcessPushArgs processPushArgs)
			throws TeamRepositoryException {

		fgLogger.traceEnter("pushChangesToRemoteConsumer"); //$NON-NLS-1$
		String loggerMessage = "pushChangesToRemoteConsumer"; //$NON-NLS-1$

		RemoteProcessSharingLogUtil logUtil = null; 
		Exception ex = null;

		try {

			HttpRequest request = createProcessPushRequest(processPushArgs);
			if (request != null) {

				logUtil = new RemoteProcessSharingLogUtil(fContext, "Update Provider Cache"); //$NON-NLS-1$
				logUtil.enterRequest();
				IClientResponse clientResponse = sendOAuthEnabledRequest(request, false);
				HttpResponse response = clientResponse.getResponse();
				if (response == null || response.getStatusLine().getStatusCode() != 200) {
					throwHttpStatusTeamRepositoryException(response);
				}
				// On the failure path the response is finalized inside
				// throwHttpStatusTeamRepositoryException instead, so this close runs only after a
				// 200.
				clientResponse.close();

				loggerMessage = "pushChangesToRemoteConsumer: true"; //$NON-NLS-1$
				return true;

			} else {
				loggerMessage = "pushChangesToRemoteConsumer: false"; //$NON-NLS-1$
				return false;
			}

		} catch (TeamRepositoryException e) {
			ex = e;
			fgLogger.debug("pushChangesToRemoteConsumer. Thrown Exception: %s", new Object[] { e.toString() }); //$NON-NLS-1$
			throw e;

		} catch (RuntimeException e) {
			ex = e;
			fgLogger.debug("pushChangesToRemoteConsumer. Unhandled Exception: %s", new Object[] { e.toString() }); //$NON-NLS-1$
			throw e;

		} catch (IOException e) {
			ex = e;
			fgLogger.debug("pushChangesToRemoteConsumer. Thrown Exception: %s", new Object[] { e.toString() }); //$NON-NLS-1$
			throw new TeamRepositoryException(e);

		} finally {

			fgLogger.traceLeave(loggerMessage);
			
			if (logUtil != null) {
				logUtil.leaveRequest(ex);
			}
			
		}
		
	}

	/**
	 * Entry point for an incoming provider push. It counts the cache as in progress before the
	 * permission check, and the finally undoes that even when the check fails. The private
	 * overload does the work, starting at retry depth 0.
	 */
	public boolean updateProviderCache(String uuid, ProviderCacheRepresentation representation,
			Map<String, IContent> contentMap) throws TeamRepositoryException {

		fgLogger.traceEnter("updateProviderCache"); //$NON-NLS-1$
		String loggerMessage = "updateProviderCache"; //$NON-NLS-1$

		setUpdateInProgress(uuid, true);
		try {
			((IPermissionService) fContext.getPeerService(IPermissionService.class))
					.assertPermission("JazzProjectAdmins"); //$NON-NLS-1$
			boolean updated = updateProviderCache(uuid, representation, contentMap, 0);
			loggerMessage = String.format("updateProviderCache: %b", updated); //$NON-NLS-1$
			return updated;

		} catch (TeamRepositoryException e) {

			fgLogger.debug("updateProviderCache. Thrown Exception: %s", new Object[] { e.toString() }); //$NON-NLS-1$
			throw e;

		} catch (RuntimeException e) {

			fgLogger.debug("updateProviderCache. Unhandled Exception: %s", new Object[] { e.toString() }); //$NON-NLS-1$
			throw e;

		} finally {

			fgLogger.traceLeave(loggerMessage);
			setUpdateInProgress(uuid, false);

		}

	}

	/**
	 * Applies the representation to a working copy of the cache. Steps: version checks,
	 * provider-level changes gated by timestamp, attachment creates and updates, deletions, and
	 * iteration types. The changes are then saved in one transaction. On stale data or retryable
	 * database errors it calls itself again with loopCount + 1, refetching everything. Any failure
	 * is recorded on the stored cache before it is rethrown.
	 */
	private boolean updateProviderCache(String uuid, ProviderCacheRepresentation representation,
			Map<String, IContent> contentMap, int loopCount) throws TeamRepositoryException {

		fgLogger.traceEnter("updateProviderCache"); //$NON-NLS-1$
		String loggerMessage = "updateProviderCache"; //$NON-NLS-1$

		try {
			IProcessProviderCacheItem cacheItem;
			try {
				IProcessProviderCacheItemHandle cacheHandle = (IProcessProviderCacheItemHandle) IProcessProviderCacheItem.ITEM_TYPE
						.createItemHandle(UUID.valueOf(uuid), null);
				cacheItem = (ProcessProviderCacheItem) getService(IRepositoryItemService.class)
						.fetchItem(cacheHandle, IRepositoryItemService.COMPLETE);
			} catch (Exception e) {
				// A malformed id or a cache that no longer exists gives false instead of an error.
				if (e instanceof IllegalArgumentException || e instanceof ItemNotFoundException) {
					loggerMessage = String.format(
							"updateProviderCache: cacheItem with uuid \"%s\" does not exist", //$NON-NLS-1$
							uuid);
					return false; // The cache item does not exist
				} else {
					fgLogger.debug("Exception fetching cache: %s", new Object[] { e.getMessage() }); //$NON-NLS-1$
					throw new TeamRepositoryException(e);
				}
			}

			// The fetched state is kept unchanged for the listener-interest comparison and to read
			// the status held before this update.
			ProcessProviderCacheItem previousCache = (ProcessProviderCacheItem) cacheItem;
			final ProcessProviderCacheItem cache = (ProcessProviderCacheItem) cacheItem
					.getWorkingCopy();

			// Any exceptions encountered while updating are captured in the
			// cache item
			try {

				// Check process versions
				RemoteEnterpriseProcessVersionChecker.assertVersionMatch(
						representation.processVersion, VERSION_2);
				RemoteEnterpriseProcessVersionChecker
						.assertValidComponents(representation.componentVersions);

				List<IProjectAreaHandle> consumerProjectHandles = queryProjectAreasUsingProviderCache(cache);
				List<IProjectArea> consumerProjects = null;

				Timestamp providerTimestamp = representation.lastModified == null ? null : Timestamp
						.valueOf(representation.lastModified);

				// True only when the provider sent a time that is later than the cache's stored
				// remote time. For example, cache T1 and provider T2 gives true. Provider T1, or
				// no provider time, gives false, and then the name and specification in the
				// representation are ignored.
				boolean newProviderChanges = providerTimestamp != null
						&& (cache.getRemoteLastModified() == null || cache.getRemoteLastModified()
								.before(providerTimestamp));
				if (newProviderChanges) {

					// If any of the data has changed, save the timestamp
					if (representation.providerName != null) {
						cache.setProcessProviderName(representation.providerName);
					}

					// The specification is stored on the cache and merged into working copies of
					// every consuming project area. consumerProjects stays null when no
					// specification arrives, and doUpdateProviderCache then saves no project
					// areas.
					if (representation.processSpecification != null) {
						IContent specification = contentMap
								.get(representation.processSpecification.contentId);
						cache.getProcessData().put("com.ibm.team.internal.process.40.compiled.xml", //$NON-NLS-1$
								specification);
						consumerProjects = fetchConsumerProjectWorkingCopies(consumerProjectHandles);
						for (IProjectArea project : consumerProjects) {
							update30Specification(project, specification);
						}
					}

					cache.setRemoteLastModified(providerTimestamp);

				}

				List<IProcessAttachment> attachmentsToSave = new ArrayList<IProcessAttachment>();
				// A cached attachment is replaced only when the offered time is strictly later; an
				// unknown remote id creates a new local attachment.
				if (representation.processAttachments != null) {
					for (ProcessAttachmentRepresentation attachmentRepresentation : representation.processAttachments) {
						ProcessAttachmentCacheItem attachmentCache = cache.getAttachmentCache(attachmentRepresentation.itemId);
						if (attachmentCache != null) {
							if (attachmentCache.getRemoteLastModified().before(
											Timestamp.valueOf(attachmentRepresentation.lastModified))) {
								IProcessAttachment attachment = updateAttachment(attachmentCache,
										attachmentRepresentation, contentMap);
								attachmentsToSave.add(attachment);
							}
						} else {
							IProcessAttachment attachment = createAttachment(cache,
									attachmentRepresentation, contentMap);
							attachmentsToSave.add(attachment);
						}
					}
				}

				List<IProcessAttachmentHandle> attachmentsToDelete = new ArrayList<IProcessAttachmentHandle>();
				// A deletion is refused only when the cached copy's remote time is after the
				// offer's time; equal times delete. Remote ids not in the cache are ignored.
				if (representation.deletedProcessAttachments != null) {
					for (ProcessAttachmentRepresentation attachmentRepresentation : representation.deletedProcessAttachments) {
						ProcessAttachmentCacheItem attachmentCache = cache.getAttachmentCache(attachmentRepresentation.itemId);
						if (attachmentCache != null) {
							IProcessAttachmentHandle providerAttachmentHandle = attachmentCache
									.getProcessAttachment();
							if (attachmentCache.getRemoteLastModified()
									.after(Timestamp.valueOf(attachmentRepresentation.lastModified))) {

								// Do not delete attachment from provider cache
								// because the remote lastModified is later than
								// the offer to delete.

							} else {

								attachmentsToDelete.add(providerAttachmentHandle);
								// The entry is removed from the cache working copy now, and the
								// attachment item itself is deleted inside the transaction.
								cache.removeAttachment(providerAttachmentHandle);

							}
						}
					}
				}

				List<IIterationType> iterationTypesToSave = new ArrayList<IIterationType>();
				if (representation.iterationTypes != null) {
					for (IterationTypeRepresentation iterationTypeRepresentation : representation.iterationTypes) {
						IterationTypeCacheItem iterationTypeCache = cache
								.getIterationTypeCache(iterationTypeRepresentation.itemId);
						if (iterationTypeCache != null) {
							if (iterationTypeCache.getRemoteLastModified().before(
									Timestamp.valueOf(iterationTypeRepresentation.lastModified))) {
								IIterationType iterationType = updateIterationType(
										iterationTypeCache, iterationTypeRepresentation);
								iterationTypesToSave.add(iterationType);
							}
						} else {
							IIterationType iterationType = createIterationType(cache,
									iterationTypeRepresentation);
							iterationTypesToSave.add(iterationType);
						}
					}
				}

				// If nothing changed, nothing is saved, and the call returns true without touching
				// status or timestamps.
				if (newProviderChanges || attachmentsToSave.size() > 0
						|| attachmentsToDelete.size() > 0 || iterationTypesToSave.size() > 0) {

					final List<IProjectArea> finalConsumerProjects = consumerProjects;

					// Never un-set the error state unless there are cache
					// changes
					if (!isEmptyPush(representation)) {
						cache.setStatusCode(2);
						cache.setLastUpdateAttempted(getService(ITimeService.class)
								.getCurrentTimestamp());
					}

					// Null when the change is of no interest to listeners; the value is passed
					// through unchanged to the notification.
					List<IProjectAreaHandle> affectedProjectAreas = getProjectAreasAffectedByChange(
							cache, previousCache);
					final List<IProjectAreaHandle> finalAffectedProjectAreas = affectedProjectAreas;

					try {
						// The runnable holds finalConsumerProjects by reference.
						// retryUpdate30Specification swaps a refreshed project into that same
						// list, so the next attempt saves the fresh copy.
						for (int staleRetryCount = 0; staleRetryCount < PROJECT_STALE_DATA_RETRIES; staleRetryCount++) {
							try {
								getService(ITransactionService.class).runInTransaction(false,
										new ITransactionRunnable() {

											public Object run() throws TeamRepositoryException {
												doUpdateProviderCache(cache, attachmentsToSave,
														attachmentsToDelete, iterationTypesToSave,
														finalConsumerProjects,
														finalAffectedProjectAreas);
												return null;
											}
										});
								// Exit out of staleRetryCount loop after
								// successful save
								break;

							} catch (StaleDataException e) {
								// Only a stale project area, tagged by doUpdateProviderCache, is
								// retried here, for at most 10 attempts. Any other stale item, or
								// the last attempt, goes to the outer handler, which restarts the
								// whole update.
								if (!(e.getData() instanceof IProjectArea)
										|| staleRetryCount + 1 >= PROJECT_STALE_DATA_RETRIES) {
									throw e;
								}
								// This is the specification stored on the cache earlier in this
								// call, which is then merged again into the refreshed project
								// area.
								IContent providerSpecification = (IContent) cache.getProcessData()
										.get("com.ibm.team.internal.process.40.compiled.xml"); //$NON-NLS-1$
								retryUpdate30Specification((IProjectArea) e.getData(),
										providerSpecification, finalConsumerProjects);
							}
						}

					} catch (StaleDataException e) {

						// Rethrows once loopCount exceeds 10; otherwise the update starts over
						// from a fresh fetch of the cache.
						throwStaleDataExceptionIfNecessary(e, loopCount);
						boolean updated = updateProviderCache(uuid, representation, contentMap,
								loopCount + 1);
						loggerMessage = String.format("updateProviderCache: %b", updated); //$NON-NLS-1$
						return updated;

					} catch (RetryableDatabaseException e) {

						if (loopCount > PROJECT_STALE_DATA_RETRIES) {
							throw e;
						}
						// An interruption here is caught by the general handler below and recorded
						// on the cache like any other failure.
						Thread.sleep(500);
						boolean updated = updateProviderCache(uuid, representation, contentMap,
								loopCount + 1);
						loggerMessage = String.format("updateProviderCache: %b", updated); //$NON-NLS-1$
						return updated;

					}

				}

				loggerMessage = "updateProviderCache: true"; //$NON-NLS-1$
				return true;

			} catch (Exception e) {

				TeamRepositoryException tre = new TeamRepositoryException(e);
				int errorCode = -1;
				if (e instanceof ProcessSharingException) {
					tre = (ProcessSharingException) e;
					errorCode = ((ProcessSharingException) e).getStatusCode();
				}
				if (previousCache.getStatusCode() < 2) {
					setCacheUpdateStatus(cache, 4, e.getMessage(), errorCode);
					fgLogger.debug("updateProviderCache: ERROR %s", new Object[] { e.toString() }); //$NON-NLS-1$
				} else {
					setCacheUpdateStatus(cache, 3, e.getMessage(), errorCode);
					fgLogger.debug("updateProviderCache: WARNING %s", new Object[] { e.toString() }); //$NON-NLS-1$
				}
				setCacheLastUpdateAttempted(cache);
				throw tre;

			}

		} catch (TeamRepositoryException e) {

			fgLogger.debug("updateProviderCache. Thrown Exception: %s", new Object[] { e.toString() }); //$NON-NLS-1$
			throw e;

		} catch (RuntimeException e) {

			fgLogger.debug("updateProviderCache. Unhandled Exception: %s", new Object[] { e.toString() }); //$NON-NLS-1$
			throw e;

		} finally {

			fgLogger.traceLeave(loggerMessage);
			// Paired with the increment in the public overload; a missing key makes a later
			// decrement do nothing.
			setUpdateInProgress(uuid, false);

		}
		
	}

	/**
	 * Refetches so the save starts from the stored state; a deleted cache is left alone. The time
	 * comes from System.currentTimeMillis, not ITimeService.
	 */
	private void setCacheLastUpdateAttempted(ProcessProviderCacheItem cache) throws TeamRepositoryException {

		try {
			cache = (ProcessProviderCacheItem) getService(IRepositoryItemService.class).fetchItem(
					cache, IRepositoryItemService.COMPLETE).getWorkingCopy();
		} catch (ItemNotFoundException e) {
			return;
		}
		CacheRunnable runnable = new CacheRunnable() {

			public boolean run(ProcessProviderCacheItem cacheWorkingCopy)
					throws TeamRepositoryException {
				cacheWorkingCopy.setLastUpdateAttempted(new Timestamp(System.currentTimeMillis()));
				return true;
			}

		};
		saveCacheItem(cache, runnable);

	}

	/**
	 * Null results from the iterator are skipped, so the list can be shorter than the handles
	 * given.
	 */
	private List<IProjectArea> fetchConsumerProjectWorkingCopies(
			List<IProjectAreaHandle> consumerProjectHandles) throws TeamRepositoryException {

		IItemServiceIterator itemFetchService = ItemServiceIteratorFactory.INSTANCE
				.createFetchItemsIterator(getService(IRepositoryItemService.class),
						consumerProjectHandles
								.toArray(new IProjectAreaHandle[consumerProjectHandles.size()]),
						IRepositoryItemService.COMPLETE);
		ArrayList<IProjectArea> toReturn = new ArrayList<IProjectArea>();
		while (itemFetchService.hasNext()) {
			IItem item = itemFetchService.next();
			if (item != null) {
				toReturn.add((IProjectArea) item.getWorkingCopy());
			}
		}
		return toReturn;

	}

	/**
	 * When the consumer already has a compiled specification, the provider's is merged into it.
	 * The result is stored as new XML content and set with the flag false. Otherwise the
	 * provider's specification is set as is, with the flag true.
	 */
	private void update30Specification(IProjectArea projectArea, IContent providerSpecification)
			throws TeamRepositoryException {

		IProcessInternalServerService processService = getService(IProcessInternalServerService.class);
		IContent consumerSpecification = (IContent) projectArea.getProcessData().get(
				"com.ibm.team.internal.process.40.compiled.xml"); //$NON-NLS-1$
		if (consumerSpecification != null) {
			ProcessMergeLogUtil logUtil = new ProcessMergeLogUtil(
					fContext,
					"Merge process specification of remote process consumer for pre 4.0 clients"); //$NON-NLS-1$
			logUtil.enterRequest();
			String mergedProcessString = new ProcessSpecificationMerger(fContext).merge(
					providerSpecification, consumerSpecification);
			logUtil.leaveRequest();
			IContent mergedProcessContent = createContentFromString(mergedProcessString,
					consumerSpecification.getContentId());
			processService.set30Specification(mergedProcessContent, projectArea, false);
		} else {
			processService.set30Specification(providerSpecification, projectArea, true);
		}

	}

	// Only update 3.0 specification here, nothing else
	private void retryUpdate30Specification(IProjectArea projectArea,
			IContent providerSpecification, List<IProjectArea> consumerProjects)
			throws TeamRepositoryException {

		// The stale exception means the held copy is outdated, so the latest state is fetched and
		// merged again. The entry in consumerProjects with the same item id is replaced at the
		// same index, and a project not in the list is only merged.
		projectArea = (IProjectArea) getService(IRepositoryItemService.class).fetchItem(
				projectArea, IRepositoryItemService.COMPLETE);
		projectArea = (IProjectArea) projectArea.getWorkingCopy();
		update30Specification(projectArea, providerSpecification);
		for (int i = 0; i < consumerProjects.size(); i++) {
			if (projectArea.sameItemId(consumerProjects.get(i))) {
				consumerProjects.remove(i);
				consumerProjects.add(i, projectArea);
				break;
			}
		}

	}

	@SuppressWarnings("resource")
	private IContent createContentFromString(String string, UUID predecessorUUID)
			throws TeamRepositoryException {

		IContentService contentService = getService(IContentService.class);

		try {
			// Needed to create hashcode
			byte[] bytes = string.getBytes("UTF-8");
			ByteArrayInputStream stream = new ByteArrayInputStream(bytes); // Do
																			// not
																			// close
																			// this
																			// stream
																			// because
																			// the
																			// usage
																			// of
																			// the
																			// content
																			// requires
																			// it

			HashCode hashCode = null;
			hashCode = HashCode.createHashCode(stream);
			// Hashing consumed the stream. With no mark set, reset returns a ByteArrayInputStream
			// to position 0, so storeContent3 reads all bytes.
			stream.reset();

			return contentService.storeContent3("text/xml", //$NON-NLS-1$
					"UTF-8", //$NON-NLS-1$
					LineDelimiter.LINE_DELIMITER_NONE, stream, bytes.length, null, hashCode);
			
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		}

	}

	/**
	 * Runs only when the project's provider URL and its linked cache disagree. The old cache's
	 * reference count is decremented, a cache for the new URL is found or created, and the current
	 * user is added to its context. Its count is then incremented and the project is linked to it.
	 * Returns the cache only when it was newly created, and null otherwise. The project area is
	 * changed in memory but not saved here.
	 */
	public ProcessProviderCacheItem computeRemoteProcessProvider(IProjectArea projectArea)
			throws TeamRepositoryException {

		fgLogger.traceEnter("computeRemoteProcessProvider"); //$NON-NLS-1$
		String loggerMessage = "computeRemoteProcessProvider"; //$NON-NLS-1$

		try {
			ProcessProviderCacheItem newCache = null;
			if (isRemoteProcessProviderUpdateNecessary(projectArea)) {

				IRepositoryItemService itemService = getService(IRepositoryItemService.class);

				String providerUrl = ((ProjectArea) projectArea).getRemoteProcessProviderUrl();

				// Decrement reference count on cache.
				IProcessProviderCacheItemHandle oldCacheHandle = ((ProjectArea) projectArea)
						.getRemoteProcessProvider();
				// The old cache is decremented even when the URL was removed, which leaves the
				// project with no cache.
				if (oldCacheHandle != null) {
					ProcessProviderCacheItem oldCache = (ProcessProviderCacheItem) itemService
							.fetchItem(oldCacheHandle, IRepositoryItemService.COMPLETE)
							.getWorkingCopy();
					saveCacheItem(oldCache, new CacheRunnable() {

						public boolean run(ProcessProviderCacheItem cacheWorkingCopy) {
							cacheWorkingCopy.decrementReferenceCount();
							return true;
						}

					});
				}

				ProcessProviderCacheItem cache = null;
				if (providerUrl != null) {
					boolean newCacheCreated = false;
					// findProviderCacheItem treats a cache in status 4 as absent, so a new cache
					// item is created for the same URL in that case.
					cache = findProviderCacheItem(providerUrl);
					if (cache == null) {
						cache = (ProcessProviderCacheItem) IProcessProviderCacheItem.ITEM_TYPE
								.createItem();
						// Each new cache uses its own item id as its context, which
						// addUserToContext below then extends.
						cache.setContextId(cache.getItemId());
						cache.setProcessProviderUrl(providerUrl);

						newCacheCreated = true;
						fgLogger.trace("computeRemoteProcessProvider. New cache created."); //$NON-NLS-1$
					}

					// Make the authenticated user a member of the context of
					// the cache so we can save the cache.
					getService(IInternalContextManagerService.class).addUserToContext(
							getAuthenticatedContributor(), cache.getContextId());

					// Increment reference count on cache.
					cache = saveCacheItem(cache, new CacheRunnable() {

						public boolean run(ProcessProviderCacheItem cacheWorkingCopy) {
							cacheWorkingCopy.incrementReferenceCount();
							return true;
						}

					});
					newCache = newCacheCreated ? cache : null;
				}

				((ProjectArea) projectArea).setRemoteProcessProvider(cache);
				loggerMessage = String.format(
						"computeRemoteProcessProvider: %s", newCache == null ? "null" : "not null"); //$NON-NLS-1$ //$NON-NLS-2$
				return newCache;

			} else {
				loggerMessage = "computeRemoteProcessProvider. No update needed."; //$NON-NLS-1$
				return newCache;
			}

		} catch (TeamRepositoryException e) {

			fgLogger.debug("computeRemoteProcessProvider. Thrown Exception: %s", new Object[] { e.toString() }); //$NON-NLS-1$
			throw e;

		} catch (RuntimeException e) {

			fgLogger.debug("computeRemoteProcessProvider. Unhandled Exception: %s", new Object[] { e.toString() }); //$NON-NLS-1$
			throw e;

		} finally {

			fgLogger.traceLeave(loggerMessage);

		}

	}

	/**
	 * Deletes the project's linked cache only when it is no longer referenced. Each local
	 * attachment and iteration type copy is deleted first, then the cache, and the deleted cache
	 * is returned; otherwise null is returned.
	 */
	public ProcessProviderCacheItem deleteUnreferencedProviderCache(IProjectArea projectArea)
			throws TeamRepositoryException {

		fgLogger.traceEnter("deleteUnreferencedProviderCache"); //$NON-NLS-1$
		String loggerMessage = "deleteUnreferencedProviderCache"; //$NON-NLS-1$

		try {

			IRepositoryItemService itemService = getService(IRepositoryItemService.class);

			IProcessProviderCacheItemHandle oldCacheHandle = ((ProjectArea) projectArea)
					.getRemoteProcessProvider();
			if (oldCacheHandle != null) {
				ProcessProviderCacheItem oldCache = (ProcessProviderCacheItem) itemService
						.fetchItem(oldCacheHandle, IRepositoryItemService.COMPLETE)
						.getWorkingCopy();

				// Cache is only deleted when it is no longer referenced.
				if (oldCache.isNotReferenced()) {

					// Delete any attachments
					Iterator iterator = oldCache.getAttachmentCaches().iterator();
					while (iterator.hasNext()) {
						ProcessAttachmentCacheItem proxy = (ProcessAttachmentCacheItem) iterator
								.next();
						itemService.deleteItem(proxy.getProcessAttachment());
					}

					// Delete any iterationTypes
					iterator = oldCache.getIterationTypeCaches().iterator();
					while (iterator.hasNext()) {
						IterationTypeCacheItem proxy = (IterationTypeCacheItem) iterator.next();
						itemService.deleteItem(proxy.getIterationType());
					}

					itemService.deleteItem(oldCache);
					loggerMessage = "deleteUnreferencedProviderCache. Cache should be deleted."; //$NON-NLS-1$
					return oldCache;
				}

			}

			loggerMessage = "deleteUnreferencedProviderCache. Cache won't be deleted."; //$NON-NLS-1$
			return null;

		} catch (TeamRepositoryException e) {

			fgLogger.debug("deleteUnreferencedProviderCache. Thrown Exception: %s", new Object[] { e.toString() }); //$NON-NLS-1$
			throw e;

		} catch (RuntimeException e) {

			fgLogger.debug("deleteUnreferencedProviderCache. Unhandled Exception: %s",
					new Object[] { e.toString() });

			throw e;
		} finally {

			fgLogger.traceLeave(loggerMessage);

		}

	}

	public void validateProjectAreaSharesProcessIfNeeded(IProjectArea project)
			throws ProcessDataValidationException {

		ProjectArea projectArea = (ProjectArea) project;

		// A project area can only have consumers if it is a provider
		if (projectArea.getRemoteProcessConsumers().size() > 0 && !projectArea.isProcessProvider()) {
			throw new ProcessDataValidationException(NLS.bind(Messages
					.getClientString("RemoteEnterpriseProcessUpdater.6"), //$NON-NLS-1$
					projectArea.getName()));
		}

	}

	/**
	 * Checks run in order and the first failure throws. A project may not have both a remote
	 * provider URL and a process provider. The provider URL and every consumer URL must parse as
	 * URLs, and newly added consumers must match a friend entry. A provider with consumers may not
	 * stop providing. Finally, consumers require the project to be a provider.
	 */
	public void validatePostSave(IProjectArea previous, IProjectArea projectArea)
			throws TeamRepositoryException {

		ProjectArea project = (ProjectArea) projectArea;

		// A project cannot have both a remote process provider URL and a
		// process provider
		if (project.getRemoteProcessProviderUrl() != null && project.getProcessProvider() != null) {
			throw new ProcessDataValidationException(
					Messages.getClientString("RemoteEnterpriseProcessUpdater.2")); //$NON-NLS-1$
		}

		// Verify the validity of the provider URL when it is set
		if (project.getRemoteProcessProviderUrl() != null) {
			try {
				new URL(project.getRemoteProcessProviderUrl());
			} catch (MalformedURLException e) {
				throw new ProcessDataValidationException(NLS.bind(Messages
						.getClientString("RemoteEnterpriseProcessUpdater.4"), //$NON-NLS-1$
						project.getRemoteProcessProviderUrl()));
			}
		}

		// Verify the valididity of any consumer URLs
		HashSet previousConsumers = new HashSet();
		if (previous != null) {
			previousConsumers.addAll(((ProjectArea) previous).getRemoteProcessConsumers());
		}
		for (RemoteProcessConsumerEntry consumer : ((ProjectArea) projectArea)
				.getRemoteProcessConsumers()) {

			try {
				new URL(consumer.getCacheUrl());
			} catch (MalformedURLException e) {
				throw new ProcessDataValidationException(NLS.bind(Messages
						.getClientString("RemoteEnterpriseProcessUpdater.7"), //$NON-NLS-1$
						consumer.getCacheUrl()));
			}

			// Consumers already in the previous state, compared by equals and hashCode, skip the
			// friend check; only newly added ones must match a friend.
			if (previousConsumers.contains(consumer)) {
				continue;
			}
			IFriend friend = FriendsConfig.getFriendsConfig().getFriendMatchForOauthDomain(
					consumer.getCacheUrl());
			if (friend == null) {
				throw new ProcessDataValidationException(NLS.bind(Messages
						.getClientString("RemoteEnterpriseProcessUpdater.8"), //$NON-NLS-1$
						consumer.getCacheUrl()));
			}
		}

		// Do not allow a project to stop providing process while it still has
		// remote consumers
		if (previous != null && ((ProjectArea) previous).isProcessProvider()
				&& !((ProjectArea) projectArea).isProcessProvider()) {
			List<RemoteProcessConsumerEntry> remoteConsumers = ((ProjectArea) projectArea)
					.getRemoteProcessConsumers();
			if (remoteConsumers.size() > 0) {
				// The server shown is the part of the consumer's cache URL before the
				// remote-enterprise-process path that createCacheUrl builds.
				String server = remoteConsumers
						.get(0)
						.getCacheUrl()
						.split("/remote-enterprise-process/" + ProviderCacheResource.PROVIDER_CACHES_SEGMENT)[0]; //$NON-NLS-1$

				ProcessDataValidationException e;
				if (remoteConsumers.size() == 1) {
					e = new ProcessDataValidationException(
							NLS.bind(
									Messages.getClientString("RemoteEnterpriseProcessUpdater.12"), //$NON-NLS-1$
									server));
				} else {
					// Servers are joined one at a time with message 13, each result feeding the
					// next bind, and the consumer count goes into the final message.
					String servers = server;
					for (int i = 1; i < remoteConsumers.size(); i++) {
						server = remoteConsumers
								.get(i)
								.getCacheUrl()
								.split(
										"/remote-enterprise-process/" + ProviderCacheResource.PROVIDER_CACHES_SEGMENT)[0]; //$NON-NLS-1$
						servers = NLS.bind(
								Messages.getClientString("RemoteEnterpriseProcessUpdater.13"), //$NON-NLS-1$
								servers, server);
					}
					e = new ProcessDataValidationException(NLS.bind(
							Messages.getClientString("RemoteEnterpriseProcessUpdater.14"), //$NON-NLS-1$
							remoteConsumers.size(), servers));
				}
				// Use this field to pass back the current project area with
				// consumer list intact
				ProjectArea errorArea = (ProjectArea) projectArea.getWorkingCopy();
				errorArea.getBooleanExtensions().put(
						"stop-sharing-with-remote-consumers-error", true); //$NON-NLS-1$
				e.setData(errorArea);
				throw e;
			}
		}

		// Verify that only project areas that share process have remote
		// consumers.
		validateProjectAreaSharesProcessIfNeeded(projectArea);

	}

	/**
	 * Only working copies are checked. The previous state comes from the working-copy predecessor,
	 * and the remoteProcessProvider link must equal it in both item and state. Because && binds
	 * tighter than ||, the error fires either when a set link differs or when a link was cleared.
	 */
	public void validatePreSetComputedFields(IProjectArea projectArea)
			throws TeamRepositoryException {

		if (!projectArea.isWorkingCopy()) {
			return;
		}

		ProjectArea previous = null;
		if (((Auditable) projectArea).getWorkingCopyPredecessor() != null) {
			IProjectAreaHandle handle = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(
					projectArea.getItemId(), ((Auditable) projectArea).getWorkingCopyPredecessor());
			previous = (ProjectArea) getService(IRepositoryItemService.class).fetchState(handle,
					IRepositoryItemService.COMPLETE);
		}

		// Do not allow modification of computed fields: remoteProcessProvider
		IProcessProviderCacheItemHandle cache = ((ProjectArea) projectArea)
				.getRemoteProcessProvider();
		IProcessProviderCacheItemHandle previousCache = previous == null ? null : previous
				.getRemoteProcessProvider();
		if (cache != null && (!cache.sameItemId(previousCache) || !cache.sameStateId(previousCache))
				|| cache == null && previousCache != null) {
			throw new ProcessDataValidationException(
					NLS
							.bind(
									Messages
											.getClientString("RemoteEnterpriseProcessUpdater.3"), "internalRemoteProcessProvider")); //$NON-NLS-1$ //$NON-NLS-2$
		}

	}

	/**
	 * Registration errors are logged through the sharing log and rethrown; the status changes
	 * happen in handleRemoteProcessConsumerRegistrationChange.
	 */
	public void registerRemoteProcessConsumer(ProcessProviderCacheItem providerCache)
			throws TeamRepositoryException {

		RemoteProcessSharingLogUtil logUtil = new RemoteProcessSharingLogUtil(fContext,
				"Register Consumer Cache"); //$NON-NLS-1$
		Exception ex = null;
		logUtil.enterRequest();
		try {
			handleRemoteProcessConsumerRegistrationChange(providerCache, false);
		} catch (TeamRepositoryException e) {
			ex = e;
			throw e;
		} finally {
			logUtil.leaveRequest(ex);
		}
		
	}

	/**
	 * Same as registration but sends the unregister request, whose response status is not checked.
	 */
	public void unregisterRemoteProcessConsumer(ProcessProviderCacheItem providerCache)
			throws TeamRepositoryException {

		RemoteProcessSharingLogUtil logUtil = new RemoteProcessSharingLogUtil(fContext,
				"Unregister Consumer Cache"); //$NON-NLS-1$
		Exception ex = null;
		logUtil.enterRequest();
		try {
			handleRemoteProcessConsumerRegistrationChange(providerCache, true);
		} catch (TeamRepositoryException e) {
			ex = e;
			throw e;
		} finally {
			logUtil.leaveRequest(ex);
		}

	}

	/**
	 * The project name is taken from projectArea, or else from the first attachment's container,
	 * or else from the first iteration type's project area. A fetch failure leaves it empty. The
	 * server is the friend title when one matches the consumer URL, and the URL otherwise.
	 */
	public void logPushChangesException(Exception exception, ProcessPushArgs processPushArgs) {

		String project = EMPTY_STRING;
		if (processPushArgs.projectArea != null) {
			project = processPushArgs.projectArea.getName();
		} else if (processPushArgs.processAttachments.size() > 0) {
			IProcessContainerHandle processContainerHandle = processPushArgs.processAttachments
					.get(0).getProcessContainer();
			try {
				project = ((IProjectArea) getService(IRepositoryItemService.class).fetchItem(
						processContainerHandle, IRepositoryItemService.COMPLETE)).getName();
			} catch (TeamRepositoryException e) {
				// Leave the project name empty
			}
		} else if (processPushArgs.iterationTypes.size() > 0) {
			IProjectAreaHandle projectAreaHandle = processPushArgs.iterationTypes.get(0)
					.getProjectArea();
			try {
				project = ((IProjectArea) getService(IRepositoryItemService.class).fetchItem(
						projectAreaHandle, IRepositoryItemService.COMPLETE)).getName();
			} catch (TeamRepositoryException e) {
				// Leave the project name empty
			}
		}
		String url = processPushArgs.consumer.getCacheUrl();
		IFriend friend = FriendsConfig.getFriendsConfig().getFriendMatchForOauthDomain(url);
		String server = friend != null && friend.getTitle() != null ? friend.getTitle() : url;
		fContext
				.getLog()
				.warn(NLS
						.bind(
								Messages
										.getServerString("RemoteEnterpriseProcessUpdater.0"), new String[] { project, server, exception.getMessage() })); //$NON-NLS-1$

	}

	/**
	 * Finds consumer project areas by provider URL, fetches them complete, and copies them into an
	 * IProjectArea array.
	 */
	public IProjectArea[] findProjectAreasUsingProviderCache(ProcessProviderCacheItem cache)
			throws TeamRepositoryException {

		List<IProjectAreaHandle> projectAreaHandles = queryProjectAreasUsingProviderCache(cache);
		IRepositoryItemService itemService = getService(IRepositoryItemService.class);
		IItem[] itemArray = itemService.fetchItems(
				projectAreaHandles.toArray(new IProjectAreaHandle[projectAreaHandles.size()]),
				IRepositoryItemService.COMPLETE);
		return Arrays.asList(itemArray).toArray(new IProjectArea[itemArray.length]);

	}

	/**
	 * Picks the next cache to pull, ordered by last update attempt ascending and read in pages of
	 * 512. A cache with no attempt time ends the search with null, even if later caches could be
	 * updated. Otherwise the first cache not counted in fgUpdatesInProgress is returned.
	 */
	public ProcessProviderCacheItem findAppropriateProviderCacheToUpdate()
			throws TeamRepositoryException {

		fgLogger.traceEnter("findAppropriateProviderCacheToUpdate"); //$NON-NLS-1$
		String loggerMessage = "findAppropriateProviderCacheToUpdate"; //$NON-NLS-1$

		try {

			BaseProcessProviderCacheItemQueryModel.ProcessProviderCacheItemQueryModel model = BaseProcessProviderCacheItemQueryModel.ProcessProviderCacheItemQueryModel.ROOT;
			IItemQuery itemQuery = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
			itemQuery.distinct();
			itemQuery.orderByAsc(model.internalLastUpdateAttempted());
			IQueryService queryService = getService(IQueryService.class);
			IItemQueryPage queryPage = queryService.queryItems(itemQuery,
					IQueryService.EMPTY_PARAMETERS, 512);
			if (queryPage.getResultSize() > 0) {
				boolean nextPage = true;
				while (nextPage) {
					ItemServiceFetchItemsIterator iterator = new ItemServiceFetchItemsIterator(
							getService(IRepositoryItemService.class), queryPage.handlesAsArray(),
							IRepositoryItemService.COMPLETE);
					while (iterator.hasNext()) {
						ProcessProviderCacheItem cache = (ProcessProviderCacheItem) iterator.next();
						if (cache.getLastUpdateAttempted() == null) {
							loggerMessage = "findAppropriateProviderCacheToUpdate. Cache initializing."; //$NON-NLS-1$
							return null;
						}
						if (!isUpdateInProgress(cache.getItemId().getUuidValue())) {
							loggerMessage = "findAppropriateProviderCacheToUpdate. Cache found."; //$NON-NLS-1$
							return cache;
						}
					}
					nextPage = queryPage.hasNext();
					if (nextPage) {
						queryPage = (IItemQueryPage) queryService.fetchPage(queryPage.getToken(),
								queryPage.getNextStartPosition(), 512);
					}
				}
			}

			loggerMessage = "findAppropriateProviderCacheToUpdate. No cache found."; //$NON-NLS-1$
			return null;

		} catch (TeamRepositoryException e) {

			fgLogger.debug("findAppropriateProviderCacheToUpdate. Thrown Exception: %s", new Object[] { e.toString() }); //$NON-NLS-1$
			throw e;

		} catch (RuntimeException e) {

			fgLogger.debug("findAppropriateProviderCacheToUpdate. Unhandled Exception: %s",
					new Object[] { e.toString() });

			throw e;
		} finally {

			fgLogger.traceLeave(loggerMessage);

		}

	}

	/**
	 * Asks the provider for updates by posting what this cache holds, and accepts HTTP 200 or 204.
	 * Failures are recorded as status 3. Because setCacheUpdateStatus never lowers a status except
	 * to 2, a cache already at 4 stays at 4.
	 */
	public void requestUpdateForProviderCache(ProcessProviderCacheItem providerCache)
			throws TeamRepositoryException {

		try {
			HttpPost request = createProcessPullRequest(providerCache);
			IClientResponse clientResponse = sendOAuthEnabledRequest(request, false);

			HttpResponse response = clientResponse.getResponse();
			if (response == null
					|| (response.getStatusLine().getStatusCode() != 200 && response.getStatusLine()
							.getStatusCode() != 204)) {
				throwHttpStatusTeamRepositoryException(response);
			}
			clientResponse.close();

			// Reset the status to OK (only) if the current status is
			// WARNING
			providerCache = (ProcessProviderCacheItem) getService(IRepositoryItemService.class)
					.fetchItem(providerCache, IRepositoryItemService.COMPLETE);
			// The cache is refetched first so this test sees the stored status rather than the
			// caller's copy.
			if (providerCache.getStatusCode() == 3) {
				setCacheUpdateStatus(providerCache, 2, null);
			}

		} catch (ProcessSharingException exception) {

			setCacheUpdateStatus(providerCache, 3,
					exception.getMessage(), exception.getStatusCode());

		} catch (Exception e) {

			setCacheUpdateStatus(providerCache, 3,
					e.getMessage());

		}

	}

	/*
	 * Utilities
	 */

	@SuppressWarnings("unchecked")
	private <T> T getService(Class<T> serviceClass) {

		// Unchecked cast of the peer service to the requested class.
		return (T) fContext.getPeerService(serviceClass);

	}

	private String getRepositoryURL() {

		return fContext.getTeamRepositoryURL();

	}

	private IContributorHandle getAuthenticatedContributor() {

		// Requires fContext to be an AbstractService; any other context fails the cast.
		return ((AbstractService) fContext).getAuthenticatedContributor();

	}

	private ProcessProviderCacheItem saveCacheItem(final ProcessProviderCacheItem cache,
			CacheRunnable runnable) throws TeamRepositoryException {

		return saveCacheItem(cache, runnable, 0);

	}

	/**
	 * The runnable mutates a working copy, and returning false gives null with no save. On stale
	 * data the cache is refetched and the runnable is run again, so a reference-count change
	 * applies to the latest count. Up to 12 save attempts are made, at loopCount 0 through 11.
	 */
	private ProcessProviderCacheItem saveCacheItem(ProcessProviderCacheItem cache,
			CacheRunnable runnable, int loopCount) throws TeamRepositoryException {

		cache = (ProcessProviderCacheItem) cache.getWorkingCopy();
		if (!runnable.run(cache)) {
			return null;
		}

		try {

			return (ProcessProviderCacheItem) getService(IRepositoryItemService.class).saveItem(
					cache);

		} catch (StaleDataException e) {

			throwStaleDataExceptionIfNecessary(e, loopCount);
			// Refresh cache and try again
			cache = (ProcessProviderCacheItem) getService(IRepositoryItemService.class).fetchItem(
					cache, IRepositoryItemService.COMPLETE);
			return saveCacheItem(cache, runnable, loopCount + 1);

		}

	}

	private void throwStaleDataExceptionIfNecessary(StaleDataException e, int loopCount)
			throws StaleDataException {

		// The rethrow comes only when loopCount is above 10, so callers retry at depths 0 through
		// 10 and give up at 11.
		final int PROVIDER_CACHE_STALE_DATA_RETRIES = 10;
		if (loopCount > PROVIDER_CACHE_STALE_DATA_RETRIES) {
			throw e;
		}

	}

	// Determine if the cache needs to be updated given the remoteProcessProvider
	// and remoteProcessProviderUrl
	private boolean isRemoteProcessProviderUpdateNecessary(IProjectArea projectArea)
			throws TeamRepositoryException {

		// Returns true in three cases: a URL with no cache, a cache with no URL, or a URL that
		// differs from the cache's. A linked cache that no longer exists returns false, so no
		// update is made.
		IRepositoryItemService itemService = getService(IRepositoryItemService.class);
		String providerUrl = ((ProjectArea) projectArea).getRemoteProcessProviderUrl();
		IProcessProviderCacheItemHandle cacheHandle = ((ProjectArea) projectArea)
				.getRemoteProcessProvider();

		ProcessProviderCacheItem cache = null;
		if (cacheHandle != null) {
			try {
				cache = (ProcessProviderCacheItem) itemService.fetchItem(cacheHandle,
						IRepositoryItemService.COMPLETE);
			} catch (ItemNotFoundException e) {
				// The current cache no longer exists
				return false;
			}
		}

		if (providerUrl != null && cache == null || providerUrl == null && cache != null
				|| providerUrl != null && cache != null
				&& !providerUrl.equals(cache.getProcessProviderUrl())) {
			return true;
		}
		return false;

	}

	/**
	 * Looks up a cache by provider URL through TeamServiceContext.runAsAdmin, reading a single
	 * result. It returns null for a null URL, for no match, and for a cache in status 4. Otherwise
	 * it returns a working copy of the first match.
	 */
	public ProcessProviderCacheItem findProviderCacheItem(final String providerUrl)
			throws TeamRepositoryException {

		return (ProcessProviderCacheItem) TeamServiceContext
				.runAsAdmin(new ITransactionRunnable() {

					public Object run() throws TeamRepositoryException {

						fgLogger.traceEnter("findProviderCacheItem: %s", new Object[] { providerUrl }); //$NON-NLS-1$
						String loggerMessage = "findProviderCacheItem"; //$NON-NLS-1$

						try {

							ProcessProviderCacheItem cache;
							if (providerUrl != null) {
								BaseProcessProviderCacheItemQueryModel.ProcessProviderCacheItemQueryModel model = BaseProcessProviderCacheItemQueryModel.ProcessProviderCacheItemQueryModel.ROOT;
								IItemQuery itemQuery = (IItemQuery) IItemQuery.FACTORY
										.newInstance(model);
								IStringInputArg inputArg = itemQuery.newStringArg();
								itemQuery.filter(model.internalProviderUrl()._eq(inputArg));
								itemQuery.distinct();
								IQueryService queryService = (IQueryService) getService(IQueryService.class);
								IItemQueryPage queryPage = queryService.queryItems(itemQuery,
										new Object[] { providerUrl }, 1);
								if (queryPage.getResultSize() == 0) {
									loggerMessage = "findProviderCacheItem. No URL found."; //$NON-NLS-1$
									return null;
								}
								IProcessProviderCacheItemHandle handle = (IProcessProviderCacheItemHandle) queryPage
										.getItemHandles().get(0);
								cache = (ProcessProviderCacheItem) getService(IRepositoryItemService.class)
										.fetchItem(handle, IRepositoryItemService.COMPLETE);
							} else {
								loggerMessage = "findProviderCacheItem. No URL provided."; //$NON-NLS-1$
								return null;
							}

							if (cache.getStatusCode() == 4) {
								loggerMessage = "findProviderCacheItem. Cache in error."; //$NON-NLS-1$
								return null;
							}

							loggerMessage = "findProviderCacheItem. Cache was found."; //$NON-NLS-1$
							return cache.getWorkingCopy();

						} catch (TeamRepositoryException e) {

							fgLogger.debug("findProviderCacheItem. Thrown Exception: %s", new Object[] { e.toString() }); //$NON-NLS-1$
							throw e;

						} catch (RuntimeException e) {

							fgLogger.debug("findProviderCacheItem. Unhandled Exception: %s", new Object[] { e.toString() }); //$NON-NLS-1$
							throw e;

						} finally {

							fgLogger.traceLeave(loggerMessage);

						}

					}

				});
	}

	/**
	 * Posts to the provider's remote-process-consumers path with this cache's URL, its remote time
	 * and the remote id and time of each cached attachment and iteration type. These are the
	 * fields getProcessPushArgs(IProjectArea, RemoteProcessConsumerRepresentation) compares.
	 */
	private HttpPost createProcessPullRequest(ProcessProviderCacheItem cache)
			throws TeamRepositoryException {

		fgLogger.traceEnter("createProcessPullRequest"); //$NON-NLS-1$
		String loggerMessage = "createProcessPullRequest"; //$NON-NLS-1$

		try {

			HttpPost request = null;
			request = new HttpPost(cache.getProcessProviderUrl() + "/" //$NON-NLS-1$
					+ "remote-process-consumers"); //$NON-NLS-1$
			RemoteProcessConsumerRepresentation representation = new RemoteProcessConsumerRepresentation();
			representation.cacheUrl = createCacheUrl(cache);
			if (cache.getRemoteLastModified() != null) {
				representation.lastModified = cache.getRemoteLastModified().toString();
				fgLogger.debug(
						"createProcessPullRequest: Last Modified %s", new Object[] { cache.getRemoteLastModified().toString() }); //$NON-NLS-1$
			}
			if (cache.getAttachmentCaches().size() > 0) {
				representation.attachmentsLastModified = new AttachmentLastModifiedRepresentation[cache
						.getAttachmentCaches().size()];
				// The iterator is advanced in step with the index, so the array keeps the
				// iteration order of the cache list.
				Iterator iter = cache.getAttachmentCaches().iterator();
				for (int i = 0; i < cache.getAttachmentCaches().size(); i++) {
					ProcessAttachmentCacheItem attachment = (ProcessAttachmentCacheItem) iter.next();
					representation.attachmentsLastModified[i] = new AttachmentLastModifiedRepresentation();
					representation.attachmentsLastModified[i].itemId = attachment
							.getRemoteItemId();
					representation.attachmentsLastModified[i].lastModified = attachment
							.getRemoteLastModified().toString();
				}
			}
			if (cache.getIterationTypeCaches().size() > 0) {
				representation.iterationTypesLastModified = new IterationTypeLastModifiedRepresentation[cache
						.getIterationTypeCaches().size()];
				Iterator iter = cache.getIterationTypeCaches().iterator();
				for (int i = 0; i < cache.getIterationTypeCaches().size(); i++) {
					IterationTypeCacheItem iterationType = (IterationTypeCacheItem) iter.next();
					representation.iterationTypesLastModified[i] = new IterationTypeLastModifiedRepresentation();
					representation.iterationTypesLastModified[i].itemId = iterationType
							.getRemoteItemId();
					representation.iterationTypesLastModified[i].lastModified = iterationType
							.getRemoteLastModified().toString();
				}
			}
			try {
				request.setEntity(new StringEntity(representation.toXmlString()));
			} catch (UnsupportedEncodingException e) {
				throw new TeamRepositoryException(e);
			}
			return request;

		} catch (TeamRepositoryException e) {

			fgLogger.debug("createProcessPullRequest. Thrown Exception: %s", new Object[] { e.toString() }); //$NON-NLS-1$
			throw e;

		} catch (RuntimeException e) {

			fgLogger.debug("createProcessPullRequest. Unhandled Exception: %s", new Object[] { e.toString() }); //$NON-NLS-1$
			throw e;

		} finally {

			fgLogger.traceLeave(loggerMessage);

		}

	}

	/**
	 * Walks predecessor states back to the one whose modified time equals lastModified exactly.
	 * For example, with states S3(T3), S2(T2), S1(T1) and target T1, it checks S2 (after T1,
	 * recurse), then S1 (equal), and returns S1. A target between T1 and T2 reaches S1, which is
	 * neither equal nor later, so null is returned.
	 */
	private IProjectArea findPreviousByTimestamp(IProjectArea projectArea, Timestamp lastModified)
			throws TeamRepositoryException {

		if (lastModified != null) {
			IAuditableHandle previousHandle = projectArea.getPredecessorState();
			if (previousHandle != null) {
				IProjectArea previous = (IProjectArea) getService(IRepositoryItemService.class)
						.fetchState(previousHandle, IRepositoryItemService.COMPLETE);
				if (((Item) previous).getModified().equals(lastModified)) {
					return previous;
				} else if (((Item) previous).getModified().after(lastModified)) {
					return findPreviousByTimestamp(previous, lastModified);
				}
			}
		}
		return null;

	}

	private void addAllAttachments(IProjectArea projectArea, ProcessPushArgs args)
			throws TeamRepositoryException {

		// Attachments already in args by item id are kept as they are, so saved versions win over
		// fetched ones; the rest are fetched in one call.
		IProcessAttachmentHandle[] attachments = projectArea.getAttachments();
		List<IProcessAttachmentHandle> attachmentsToFetch = new ArrayList<IProcessAttachmentHandle>();
		for (IProcessAttachmentHandle processAttachmentHandle : attachments) {
			boolean isFound = false;
			for (IProcessAttachment attachment : args.processAttachments) {
				if (attachment.getItemId().equals(processAttachmentHandle.getItemId())) {
					isFound = true;
					break;
				}
			}
			if (!isFound) {
				attachmentsToFetch.add(processAttachmentHandle);
			}
		}
		if (!attachmentsToFetch.isEmpty()) {
			IItem[] newAttachmentsArray = ((IRepositoryItemService) fContext
					.getPeerService(IRepositoryItemService.class)).fetchItems(attachmentsToFetch
					.toArray(new IProcessAttachmentHandle[attachmentsToFetch.size()]),
					IRepositoryItemService.COMPLETE);
			for (int i = 0; i < newAttachmentsArray.length; i++) {
				IProcessAttachment attachment = (IProcessAttachment) newAttachmentsArray[i];
				args.processAttachments.add(attachment);
			}
		}

	}

	private void addAllIterationTypes(IProjectArea projectArea, ProcessPushArgs args)
			throws TeamRepositoryException {

		// Same as addAllAttachments for iteration types, matched with sameItemId.
		IIterationTypeHandle[] iterationTypes = projectArea.getIterationTypes();
		List<IIterationTypeHandle> iterationTypesToFetch = new ArrayList<IIterationTypeHandle>();
		for (IIterationTypeHandle iterationTypeHandle : iterationTypes) {
			boolean isFound = false;
			for (IIterationType iterationType : args.iterationTypes) {
				if (iterationType.sameItemId(iterationTypeHandle)) {
					isFound = true;
					break;
				}
			}
			if (!isFound) {
				iterationTypesToFetch.add(iterationTypeHandle);
			}
		}
		if (!iterationTypesToFetch.isEmpty()) {
			IItem[] newIterationTypesArray = ((IRepositoryItemService) fContext
					.getPeerService(IRepositoryItemService.class)).fetchItems(iterationTypesToFetch
					.toArray(new IIterationTypeHandle[iterationTypesToFetch.size()]),
					IRepositoryItemService.COMPLETE);
			for (int i = 0; i < newIterationTypesArray.length; i++) {
				IIterationType iterationType = (IIterationType) newIterationTypesArray[i];
				args.iterationTypes.add(iterationType);
			}
		}

	}

	/**
	 * Collects current consumers that equal no previous consumer; the previous iterator is
	 * recreated for each current entry so every comparison scans the full list.
	 */
	private void gatherNewConsumers(IProjectArea currentItem, IProcessItem previousItem,
			HashSet newConsumers) {

		Iterator<RemoteProcessConsumerEntry> currentConsumerIter = ((ProjectArea) currentItem)
				.getRemoteProcessConsumers().iterator();
		Iterator<RemoteProcessConsumerEntry> previousConsumerIter = ((ProjectArea) previousItem)
				.getRemoteProcessConsumers().iterator();
		while (currentConsumerIter.hasNext()) {
			RemoteProcessConsumerEntry entry = (RemoteProcessConsumerEntry) currentConsumerIter
					.next();
			boolean isFound = false;
			while (previousConsumerIter.hasNext()) {
				if (entry.equals((RemoteProcessConsumerEntry) previousConsumerIter.next())) {
					isFound = true;
					break;
				}
			}
			if (!isFound) {
				newConsumers.add(entry);
			}
			previousConsumerIter = ((ProjectArea) previousItem).getRemoteProcessConsumers()
					.iterator();
		}

	}

	private void addDeletedAttachments(ProcessPushArgs args) {

		// Without a previous state there is nothing to compare, so no deletions are offered.
		if (args.previousProjectArea == null) {
			return;
		}

		addDeletedAttachments(args.projectArea, args.deletedProcessAttachments,
				args.previousProjectArea.getAttachments());

	}

	private void addDeletedAttachments(IProjectArea projectArea, List deletedProcessAttachments,
			IProcessAttachmentHandle[] previousAttachments) {

		// Previous handles whose item is not among the current attachments are offered as
		// deletions.
		ItemHandleAwareHashSet currentAttachments = new ItemHandleAwareHashSet(Arrays
				.asList(projectArea.getAttachments()));
		for (IProcessAttachmentHandle attachment : previousAttachments) {
			if (!currentAttachments.contains(attachment)) {
				deletedProcessAttachments.add(attachment);
			}
		}

	}

	/**
	 * Runs inside the transaction in this order: the cache, the consumer project areas, saved
	 * attachments through the process service, deletions, iteration types, then listener
	 * notification. A failure anywhere rolls back the whole set.
	 */
	private void doUpdateProviderCache(final ProcessProviderCacheItem cache,
			List<IProcessAttachment> attachmentsToSave,
			List<IProcessAttachmentHandle> attachmentsToDelete,
			List<IIterationType> iterationTypesToSave, List<IProjectArea> updatedAreas,
			List<IProjectAreaHandle> affectedProjectAreas) throws TeamRepositoryException {

		IRepositoryItemService itemService = getService(IRepositoryItemService.class);
		IProcessInternalServerService processService = getService(IProcessInternalServerService.class);

		itemService.saveItem(cache);

		if (updatedAreas != null) {

			// Save the consumer project areas with their updated process
			// specification
			for (IProjectArea area : updatedAreas) {
				try {
					itemService.saveItem(area);
				} catch (TeamRepositoryException exception) {
					// Tagging the exception with the area lets the retry loop in
					// updateProviderCache refresh just that project. Other failures are wrapped
					// with the area's name.
					if (exception instanceof StaleDataException) {
						exception.setData(area);
						throw exception;
					}
					throw new TeamRepositoryException(NLS.bind(Messages
							.getServerString("RemoteEnterpriseProcessUpdater.16"), area //$NON-NLS-1$
							.getName(), exception.getLocalizedMessage()), exception);
				}
			}
		}

		for (IProcessAttachment attachment : attachmentsToSave) {
			processService.saveProcessItem(attachment);
		}

		for (IProcessAttachmentHandle attachment : attachmentsToDelete) {
			itemService.deleteItem(attachment);
		}

		for (IIterationType iterationType : iterationTypesToSave) {
			itemService.saveItem(iterationType);
		}

		processService.notifyProjectAreaChangeListeners(affectedProjectAreas);

	}

	private List<IProjectAreaHandle> getProjectAreasAffectedByChange(ProcessProviderCacheItem cache,
			ProcessProviderCacheItem previous) throws TeamRepositoryException {

		// The stored previous state lets the process service decide whether listeners care; null
		// means no project areas are notified.
		List previousItems = Arrays.asList(new ProcessProviderCacheItem[] { previous });
		if (!getService(IProcessInternalServerService.class).isChangeOfInterestToListeners(cache,
				previousItems)) {
			return null;
		}
		return queryProjectAreasUsingProviderCache(cache);

	}

	private List<IProjectAreaHandle> queryProjectAreasUsingProviderCache(
			ProcessProviderCacheItem cache) throws TeamRepositoryException {

		BaseProjectAreaQueryModel.ProjectAreaQueryModel model = BaseProjectAreaQueryModel.ProjectAreaQueryModel.ROOT;
		IItemQuery itemQuery = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
		IStringInputArg inputArg = itemQuery.newStringArg();
		itemQuery.filter(model.internalRemoteProcessProviderUrl()._eq(inputArg));
		itemQuery.distinct();
		IQueryService queryService = getService(IQueryService.class);
		// Collects every matching project area across pages of 512, following hasNext until the
		// last page.
		IItemQueryPage queryPage = queryService.queryItems(itemQuery,
				new Object[] { cache.getProcessProviderUrl() }, 512);
		ArrayList<IProjectAreaHandle> affectedProjectAreas = new ArrayList<IProjectAreaHandle>();
		if (queryPage.getResultSize() > 0) {
			affectedProjectAreas.addAll(queryPage.getItemHandles());
			while (queryPage.hasNext()) {
				queryPage = (IItemQueryPage) getService(IQueryService.class).fetchPage(
						queryPage.getToken(), queryPage.getNextStartPosition(),
						512);
				affectedProjectAreas.addAll(queryPage.getItemHandles());
			}
		}
		return affectedProjectAreas;

	}

	private IProcessAttachment createAttachment(ProcessProviderCacheItem cache,
			ProcessAttachmentRepresentation representation, Map<String, IContent> contentMap) {

		// The new attachment gets its own item id. The provider's id and time are kept in the
		// cache entry, and that entry is what later updates and deletions match on.
		IProcessAttachment attachment = (IProcessAttachment) IProcessAttachment.ITEM_TYPE
				.createItem();
		// The content is looked up by the contentId in the representation, which is also the
		// multipart part name used by createProcessPushRequest.
		attachment.setContent(contentMap.get(representation.content.contentId));
		attachment.getDescription().setSummary(
				representation.descriptionSummary != null ? representation.descriptionSummary
						: EMPTY_STRING);
		attachment.setPath(representation.path);
		attachment.setProcessContainer(cache);

		cache.addAttachment(attachment, representation.itemId,
				Timestamp.valueOf(representation.lastModified));

		return attachment;

	}

	private IProcessAttachment updateAttachment(ProcessAttachmentCacheItem attachmentCache,
			ProcessAttachmentRepresentation representation, Map<String, IContent> contentMap)
			throws TeamRepositoryException {

		IRepositoryItemService itemService = getService(IRepositoryItemService.class);
		// Only content and path are replaced, and the description summary is left as it was; the
		// new remote time is written into the cache entry.
		IProcessAttachment attachment = (IProcessAttachment) itemService.fetchItem(
				attachmentCache.getProcessAttachment(), IRepositoryItemService.COMPLETE);
		attachment = (IProcessAttachment) attachment.getWorkingCopy();
		attachment.setContent(contentMap.get(representation.content.contentId));
		attachment.setPath(representation.path);

		attachmentCache.setRemoteLastModified(Timestamp.valueOf(representation.lastModified));

		return attachment;

	}

	private IIterationType createIterationType(ProcessProviderCacheItem cache,
			IterationTypeRepresentation representation) {

		IIterationType iterationType = (IIterationType) IIterationType.ITEM_TYPE.createItem();
		((IterationType) iterationType).setArchived(representation.archived);
		iterationType.setContextId(cache.getContextId());
		iterationType.getDescription().setSummary(
				representation.description != null ? representation.description : EMPTY_STRING);
		iterationType.setId(representation.id);
		iterationType.setName(representation.name != null ? representation.name : EMPTY_STRING);
		// The project area handle uses the cache's own item id, so the iteration type points at
		// the cache rather than a real project area.
		iterationType.setProjectArea((IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(cache.getItemId(),
				null));

		cache.addIterationType(iterationType, representation.itemId, Timestamp
				.valueOf(representation.lastModified));

		return iterationType;

	}

	private IIterationType updateIterationType(IterationTypeCacheItem iterationTypeCache,
			IterationTypeRepresentation representation) throws TeamRepositoryException {

		IRepositoryItemService itemService = getService(IRepositoryItemService.class);
		IIterationType iterationType = (IIterationType) itemService.fetchItem(iterationTypeCache
				.getIterationType(), IRepositoryItemService.COMPLETE);
		iterationType = (IIterationType) iterationType.getWorkingCopy();
		((IterationType) iterationType).setArchived(representation.archived);
		iterationType.getDescription().setSummary(
				representation.description != null ? representation.description : EMPTY_STRING);
		iterationType.setId(representation.id);
		iterationType.setName(representation.name != null ? representation.name : EMPTY_STRING);

		iterationTypeCache.setRemoteLastModified(Timestamp.valueOf(representation.lastModified));

		return iterationType;

	}

	/**
	 * Sends a PUT to the consumer's cache URL. The first part holds the representation XML; each
	 * further part is named by a content UUID: the specification when it is included, and the
	 * content of every offered attachment. Returns null for an empty push unless forcePush is set.
	 */
	private HttpPut createProcessPushRequest(ProcessPushArgs processPushArgs)
				throws TeamRepositoryException {
	
		fgLogger.traceEnter("createProcessPushRequest"); //$NON-NLS-1$
		String loggerMessage = "createProcessPushRequest"; //$NON-NLS-1$
	
		try {
	
			HttpPut request = null;
			request = new HttpPut(processPushArgs.consumer.getCacheUrl());
			MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
	
			ProviderCacheRepresentation representation = toProviderCacheRepresentation(
					processPushArgs.projectArea, processPushArgs.previousProjectArea,
					processPushArgs.processAttachments, processPushArgs.deletedProcessAttachments,
					processPushArgs.iterationTypes);
			// forcePush sends even a representation that carries only times and versions.
			if (!isEmptyPush(representation) || processPushArgs.forcePush) {
	
				entityBuilder.addPart("provider-cache-representation", //$NON-NLS-1$
						new StringBody(representation.toXmlString(), ContentType.create("application/xml",Consts.UTF_8)));  //$NON-NLS-1$

				IContentService contentService = getService(IContentService.class);
	
				if (processPushArgs.projectArea != null
						&& representation.processSpecification != null) {
					IContent content = (IContent) processPushArgs.projectArea
							.getProcessData().get("com.ibm.team.internal.process.40.compiled.xml"); //$NON-NLS-1$
					entityBuilder.addPart(
							content.getContentId().getUuidValue(), 
							new ContentBody(content, contentService)); 
				}
	
				if (processPushArgs.processAttachments != null) {
					for (IProcessAttachment processAttachment : processPushArgs.processAttachments) {
						IContent content = processAttachment.getContent();
						entityBuilder.addPart(
								content.getContentId().getUuidValue(), 
								new ContentBody(content, contentService)); 
					}
				}
	
				request.setEntity(entityBuilder.build());
				return request;
			}
			loggerMessage = "createProcessPushRequest: null"; //$NON-NLS-1$
	
			return null;
	
		} catch (TeamRepositoryException e) {
	
			fgLogger.debug("findProviderCacheItem. Thrown Exception: %s", new Object[] { e.toString() }); //$NON-NLS-1$
			throw e;
	
		} catch (RuntimeException e) {
	
			fgLogger.debug("findProviderCacheItem. Unhandled Exception: %s", new Object[] { e.toString() }); //$NON-NLS-1$
			throw e;
	
		} finally {
	
			fgLogger.traceLeave(loggerMessage);
	
		}
		
	}

	/**
	 * Fields stay null when nothing changed, which is what isEmptyPush tests. The name is sent
	 * when there is no previous state or it differs. The specification is sent when there is no
	 * previous content or its content id differs. lastModified is set whenever a project area is
	 * present, and version data always.
	 */
	private ProviderCacheRepresentation toProviderCacheRepresentation(IProjectArea projectArea,
			IProjectArea previousProjectArea, List<IProcessAttachment> processAttachments,
			List<IProcessAttachmentHandle> deletedProcessAttachments,
			List<IIterationType> iterationTypes) throws TeamRepositoryException {
	
		// Look at all the offered process objects leaving the null field if
		// there is no difference between the current and previous or if
		// there is
		// nothing to push
		ProviderCacheRepresentation representation = new ProviderCacheRepresentation();
		if (projectArea != null) {
			if (previousProjectArea == null
					|| !projectArea.getName().equals(previousProjectArea.getName())) {
				representation.providerName = projectArea.getName();
			}
			IContent content = (IContent) projectArea.getProcessData().get(
					"com.ibm.team.internal.process.40.compiled.xml"); //$NON-NLS-1$
			IContent previousContent = previousProjectArea == null ? null
					: (IContent) previousProjectArea.getProcessData().get(
							"com.ibm.team.internal.process.40.compiled.xml"); //$NON-NLS-1$
			if (previousContent == null
					|| !content.getContentId().equals(previousContent.getContentId())) {
				representation.processSpecification = toContentRepresentation(content);
			}
			representation.lastModified = ((Item) projectArea).getModified().toString();
		}
		if (processAttachments != null && processAttachments.size() > 0) {
			representation.processAttachments = new ProcessAttachmentRepresentation[processAttachments
					.size()];
			for (int i = 0; i < processAttachments.size(); i++) {
				representation.processAttachments[i] = toProcessAttachmentRepresentation(processAttachments
						.get(i));
			}
		}
		// Deleted items that are bare handles take the project area's modified time as their offer
		// time, which the consumer compares with its cached copy.
		if (deletedProcessAttachments != null && deletedProcessAttachments.size() > 0) {
			representation.deletedProcessAttachments = new ProcessAttachmentRepresentation[deletedProcessAttachments
					.size()];
			for (int i = 0; i < deletedProcessAttachments.size(); i++) {
				representation.deletedProcessAttachments[i] = toProcessAttachmentRepresentation(
						deletedProcessAttachments.get(i), projectArea);
			}
		}
		if (iterationTypes != null && iterationTypes.size() > 0) {
			representation.iterationTypes = new IterationTypeRepresentation[iterationTypes.size()];
			for (int i = 0; i < iterationTypes.size(); i++) {
				representation.iterationTypes[i] = toIterationTypeRepresentation(iterationTypes
						.get(i));
			}
		}
		// Add in version information
		representation.processVersion = fgCurrentVersion;
		try {
			representation.componentVersions = RemoteEnterpriseProcessVersionChecker
					.createComponentVersionString();
		} catch (IOException exception) {
			throw new TeamRepositoryException(exception);
		}
		return representation;
		
	}

	/**
	 * Passes no project area, so the attachment must be a full IProcessAttachment; a bare handle
	 * would need the project area's time.
	 */
	protected ProcessAttachmentRepresentation toProcessAttachmentRepresentation(
			IProcessAttachmentHandle attachment) {

		return toProcessAttachmentRepresentation(attachment, null);

	}

	private ProcessAttachmentRepresentation toProcessAttachmentRepresentation(
			IProcessAttachmentHandle attachment, IProjectArea projectArea) {

		ProcessAttachmentRepresentation representation = new ProcessAttachmentRepresentation();
		representation.itemId = attachment.getItemId().getUuidValue();
		// Full attachments carry content, path, their own time and a non-empty summary; bare
		// handles carry only id and time.
		if (attachment instanceof IProcessAttachment) {
			representation.content = toContentRepresentation(((IProcessAttachment) attachment)
					.getContent());
			if (!((IProcessAttachment) attachment).getDescription().getSummary().equals(
					EMPTY_STRING)) {
				representation.descriptionSummary = ((IProcessAttachment) attachment)
						.getDescription().getSummary();
			}
			representation.lastModified = ((Item) attachment).getModified().toString();
			representation.path = ((IProcessAttachment) attachment).getPath();
		} else {
			representation.lastModified = ((Item) projectArea).getModified().toString();
		}
		return representation;

	}

	/**
	 * The name comes from getLabel, and an empty description is left null.
	 */
	protected IterationTypeRepresentation toIterationTypeRepresentation(IIterationType iterationType) {
		
		IterationTypeRepresentation representation = new IterationTypeRepresentation();
		representation.archived = iterationType.isArchived();
		if (!iterationType.getDescription().getSummary().equals(EMPTY_STRING)) {
			representation.description = iterationType.getDescription().getSummary();
		}
		representation.id = iterationType.getId();
		representation.itemId = iterationType.getItemId().getUuidValue();
		representation.lastModified = ((Item) iterationType).getModified().toString();
		representation.name = iterationType.getLabel();
		return representation;
		
	}

	/**
	 * The length is sent as a decimal string of the raw length; the content id is the UUID that
	 * names the matching multipart part.
	 */
	protected ContentRepresentation toContentRepresentation(IContent content) {

		ContentRepresentation representation = new ContentRepresentation();
		representation.characterEncoding = content.getCharacterEncoding();
		representation.contentId = content.getContentId().getUuidValue();
		representation.contentLength = Long.toString(content.getRawLength());
		representation.contentType = content.getContentType();
		representation.lineDelimiter = content.getLineDelimiter().toString();
		return representation;
		
	}

	/**
	 * Only the five payload fields count; lastModified and version fields never make a push
	 * non-empty.
	 */
	private boolean isEmptyPush(ProviderCacheRepresentation representation) {

		if (representation.providerName != null) 
			{ return false; }
		if (representation.processSpecification != null)
			{ return false; }
		if (representation.processAttachments != null)
			{ return false; }
		if (representation.deletedProcessAttachments != null)
			{ return false; }
		if (representation.iterationTypes != null)
			{ return false; }
		return true;
		
	}

	/**
	 * Linear search by item id; a null list or no match gives null.
	 */
	private IProcessItem findItem(IProcessItem current, List<IProcessItem> previousItems) {

		if (previousItems != null) {
			Iterator iterator = previousItems.iterator();
			while (iterator.hasNext()) {
				IProcessItem processItem = (IProcessItem) iterator.next();
				if (current.sameItemId(processItem)) {
					return processItem;
				}
			}
		}
		return null;
		
	}

	/**
	 * Registration must return HTTP 201 Created, and then the cache is set to status 1. The
	 * unregister response status is not checked. On a registration failure the cache gets status
	 * 4, with the error code when there is one. Every failure, including a
	 * ProcessSharingException, is wrapped in a new TeamRepositoryException.
	 */
	private void handleRemoteProcessConsumerRegistrationChange(ProcessProviderCacheItem cache,
			boolean unregister) throws TeamRepositoryException {

		try {
			HttpRequest request = createRemoteProcessConsumerRegistrationRequest(cache
					.getProcessProviderUrl(), createCacheUrl(cache), unregister);
			IClientResponse clientResponse = sendOAuthEnabledRequest(request, false);

			HttpResponse response = clientResponse.getResponse();
			if (!unregister) {
				if (response == null || response.getStatusLine().getStatusCode() != 201) {
					throwHttpStatusTeamRepositoryException(response);
				} else {
					setCacheUpdateStatus(cache, 1, null);
				}
			}
			clientResponse.close();

		} catch (Exception e) {

			if (!unregister) {
				if (e instanceof ProcessSharingException) {
					setCacheUpdateStatus(cache, 4, e.getMessage(),
							((ProcessSharingException) e).getStatusCode());
				} else {
					setCacheUpdateStatus(cache, 4, e.getMessage());
				}
			}
			throw new TeamRepositoryException(e);

		}
		
	}

	private String createCacheUrl(ProcessProviderCacheItem cache) {

		// This is the URL consumers are registered under and the prefix validatePostSave splits on
		// to show the server name.
		return getRepositoryURL() + "/" //$NON-NLS-1$
				+ "remote-enterprise-process" + "/" //$NON-NLS-1$ //$NON-NLS-2$
				+ ProviderCacheResource.PROVIDER_CACHES_SEGMENT + "/" //$NON-NLS-1$
				+ cache.getItemId().getUuidValue();
		
	}

	private void setCacheUpdateStatus(ProcessProviderCacheItem cache, final int status,
			final String message) throws TeamRepositoryException {
		
		setCacheUpdateStatus(cache, status, message, -1);

	}

	/**
	 * Refetches the cache, and a deleted cache is left alone. A status is never lowered, except
	 * that 2 is always written. For example, a current status of 4 with a new status of 3 is
	 * skipped, 3 to 2 is written, and 1 to 4 is written. An error code of -1 and a null message
	 * leave the stored values.
	 */
	private void setCacheUpdateStatus(ProcessProviderCacheItem cache, final int status,
			final String message, final int errorCode) throws TeamRepositoryException {

		try {
			cache = (ProcessProviderCacheItem) getService(IRepositoryItemService.class)
					.fetchItem(cache, IRepositoryItemService.COMPLETE).getWorkingCopy();
		} catch (ItemNotFoundException e) {
			return;
		}
		CacheRunnable runnable = new CacheRunnable() {

			public boolean run(ProcessProviderCacheItem cacheWorkingCopy) {
				if (status < cacheWorkingCopy.getStatusCode()
						&& status != 2) {
					return false;
				}
				cacheWorkingCopy.setStatusCode(status);
				if (errorCode != -1) {
					cacheWorkingCopy.setErrorCode(errorCode);
				}
				if (message != null) {
					cacheWorkingCopy.setStatusMessage(message);
				}
				return true;
			}

		};
		saveCacheItem(cache, runnable);

	}

	/**
	 * Only URIs matching a friend entry are contacted. The target host is built from the URI's
	 * host, port and scheme, and the request is sent as the application. Provider denial or an
	 * auth requirement is raised as the matching OAuth exception. The catch below translates these
	 * into ProcessSharingException codes that depend on initiatedByConsumer, and every caller in
	 * this class passes false.
	 */
	private IClientResponse sendOAuthEnabledRequest(HttpRequest request,
			boolean initiatedByConsumer) throws ProcessSharingException, TeamRepositoryException {

		IClientResponse clientResponse = null;
		try {

			URI uri = new URI(request.getRequestLine().getUri());

			IFriend friend = FriendsConfig.getFriendsConfig().getFriendMatchForOauthDomain(uri);
			if (friend == null) {
				// This exception is caught and logged, or thrown to the client
				// based on the location from which this invocation is made.
				if (initiatedByConsumer) {
					throw new ProcessSharingException(510);
				} else {
					throw new ProcessSharingException(511,
							Messages.getServerString("RemoteEnterpriseProcessUpdater.1")); //$NON-NLS-1$
				}
			}
			IAuthenticatingClientService clientService = getService(IAuthenticatingClientService.class);

			HttpHost target = new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme());
			clientResponse = clientService.sendAsApplicationWithResponse(
					target, request);
			IAuthenticatingClientService.ProviderStatus providerStatus = clientResponse.getProviderStatus();
			if (providerStatus == IAuthenticatingClientService.ProviderStatus.PROVIDER_DENIED_AUTH) {
				throw new OAuthInvalidOrExpiredTokenException();
			} else if (providerStatus == IAuthenticatingClientService.ProviderStatus.PROVIDER_REQUIRES_AUTH) {
				throw new OAuthInvalidConsumerKeyException();
			}
			return clientResponse;

		} catch (Exception exception) {

			// Translate the OAuth exceptions into a more useful message in the
			// case of a user-initiated request.
			if (exception instanceof ConnectException) {
				// The following if is not chained with else, but each branch throws, so only one
				// translation applies.
				throw new ProcessSharingException(514, exception.getMessage());
			} if (exception instanceof OAuthInvalidOrExpiredTokenException) {
				if (initiatedByConsumer) {
					throw new ProcessSharingException(513);
				} else {
					throw new ProcessSharingException(516, exception.getMessage());
				}
			} else if (exception instanceof OAuthInvalidConsumerKeyException) {
				if (initiatedByConsumer) {
					throw new ProcessSharingException(517);
				} else {
					throw new ProcessSharingException(515, exception.getMessage());
				}
			} else if (exception instanceof TeamRepositoryException) {
				// The ProcessSharingException thrown for an unknown friend is a
				// TeamRepositoryException and is rethrown unchanged here.
				throw (TeamRepositoryException) exception;
			}
			throw new TeamRepositoryException(exception);

		}

	}

	/**
	 * Statuses in EXPECTED_ERRORS become a ProcessSharingException carrying that status, with two
	 * of them given specific messages. Otherwise the message holds the status, the reason and the
	 * body text when there is one, or a fallback if reading fails. The body is read before the
	 * response is finalized.
	 */
	private void throwHttpStatusTeamRepositoryException(HttpResponse response)
			throws TeamRepositoryException {

		int status = response.getStatusLine().getStatusCode();
		String reason = response.getStatusLine().getReasonPhrase();
		if (RemoteEnterpriseProcessConstants.EXPECTED_ERRORS.contains(status)) {
			HttpResponseUtil.finalize(response);
			if (status == 519) {
				throw new ProcessSharingException(status,
						Messages.getServerString("RemoteEnterpriseProcessUpdater.17")); //$NON-NLS-1$
			} else if (status == 518) {
				throw new ProcessSharingException(status,
						Messages.getServerString("RemoteEnterpriseProcessUpdater.18")); //$NON-NLS-1$
			} else {
				throw new ProcessSharingException(status);
			}
		}
		String exceptionMessage;
		try {
			HttpEntity entity = response.getEntity();
			if (entity == null) {
				exceptionMessage = NLS.bind(Messages.getClientString("RemoteEnterpriseProcessUpdater.9"), //$NON-NLS-1$
						status, reason);
			} else {
				exceptionMessage = NLS.bind(Messages.getClientString("RemoteEnterpriseProcessUpdater.10"), //$NON-NLS-1$
						new Object[] { status, reason, EntityUtils.toString(response.getEntity()) });
			}
		} catch (Exception e) {
			exceptionMessage = NLS.bind(Messages.getClientString("RemoteEnterpriseProcessUpdater.11"), //$NON-NLS-1$
					status, reason);
		}
		HttpResponseUtil.finalize(response);
		throw new TeamRepositoryException(exceptionMessage);
		
	}

	private HttpRequest createRemoteProcessConsumerRegistrationRequest(String providerUrl,
			String cacheUrl, boolean unregister) throws TeamRepositoryException {

		// Register posts the cache URL as XML with register=true; unregister sends a DELETE with
		// the cache URL as the url query value.
		String consumerRegistrationUrl = providerUrl
				+ "/" //$NON-NLS-1$
				+ "remote-process-consumers"; //$NON-NLS-1$
		HttpRequest request = null;
		if (!unregister) {
			request = new HttpPost(consumerRegistrationUrl + "?" //$NON-NLS-1$
					+ "register" //$NON-NLS-1$
					+ "=true"); //$NON-NLS-1$
			RemoteProcessConsumerRepresentation representation = new RemoteProcessConsumerRepresentation();
			representation.cacheUrl = cacheUrl;
			try {
				((HttpPost) request).setEntity(new StringEntity(representation.toXmlString()));
			} catch (UnsupportedEncodingException e) {
				throw new TeamRepositoryException(e);
			}
		} else {
			request = new HttpDelete(consumerRegistrationUrl + "?" //$NON-NLS-1$
					+ "url" //$NON-NLS-1$
					+ "=" //$NON-NLS-1$
					+ cacheUrl);
		}

		return request;
		
	}

	/**
	 * A key is present only while at least one update for that cache is running.
	 */
	private boolean isUpdateInProgress(String uuid) throws TeamRepositoryException {

		synchronized (fgUpdatesInProgress) {
			return fgUpdatesInProgress.containsKey(uuid);
		}

	}

	/**
	 * Counts overlapping updates per cache. For example, two concurrent calls raise the count to
	 * 2, and the key stays present until both decrement it to 0. A decrement for a missing key is
	 * ignored.
	 */
	private void setUpdateInProgress(String uuid, boolean inProgress)
			throws TeamRepositoryException {

		synchronized (fgUpdatesInProgress) {
			if (inProgress) {
				if (fgUpdatesInProgress.containsKey(uuid)) {
					fgUpdatesInProgress.put(uuid, fgUpdatesInProgress.get(uuid).intValue() + 1);
				} else {
					fgUpdatesInProgress.put(uuid, 1);
				}
			} else {
				if (fgUpdatesInProgress.containsKey(uuid)) {
					int newValue = fgUpdatesInProgress.get(uuid).intValue() - 1;
					if (newValue <= 0) {
						fgUpdatesInProgress.remove(uuid);
					} else {
						fgUpdatesInProgress.put(uuid, newValue);
					}
				}
			}
		}

	}

}
