/*
 * Exposes filesystem operations over REST: per-line blame for a file, building and committing a
 * change set on a stream from parallel request arrays, change set details enriched with diff
 * information, delivering change sets to a stream, check-in history annotated with content
 * deletion details, and building a fixture of test data. Public methods usually validate their
 * parameters first and then do their work inside runInTransaction, looking up collaborating
 * services through getService each time they need one. No mutable state is kept between requests.
 * Within one change-set creation, a map of newly added folders and a cached component live only
 * for that request, and instructions must be listed parents before children.
 */
package com.ibm.team.filesystem.service.internal.rest;

import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.filesystem.common.IFilesystemService;
import com.ibm.team.filesystem.common.internal.FileContent;
import com.ibm.team.filesystem.common.internal.FilesystemFactory;
import com.ibm.team.filesystem.common.internal.FilesystemPackage;
import com.ibm.team.filesystem.common.internal.rest.IFilesystemRestService2;
import com.ibm.team.filesystem.common.internal.rest2.dto.CheckInStatePlusDTO;
import com.ibm.team.filesystem.common.internal.rest2.dto.Rest2DTOFactory;
import com.ibm.team.filesystem.service.internal.IServerSideFileContentService;
import com.ibm.team.filesystem.service.internal.Messages;
import com.ibm.team.filesystem.service.internal.ServiceHelper;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.advice.IObjectsResponse;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.utils.UnsynchronizedByteArrayInputStream;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.scm.common.ContentHash;
import com.ibm.team.scm.common.ContentHashAlgorithmException;
import com.ibm.team.scm.common.ContentStatusResponse;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IComponentOpDescriptor;
import com.ibm.team.scm.common.dto.IPermissionContextProvider;
import com.ibm.team.scm.common.internal.Versionable;
import com.ibm.team.scm.common.internal.dto.ICommitParameter;
import com.ibm.team.scm.common.internal.dto.LockParameter;
import com.ibm.team.scm.common.internal.dto.RemoteRepoDescriptor;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.ServiceConfigurationProvider;
import com.ibm.team.scm.common.internal.dto.WorkspaceDeliveryResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceItemListResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceItemResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshResult;
import com.ibm.team.scm.common.internal.rest.IScmRestService2;
import com.ibm.team.scm.common.internal.rest.dto.ChangeSetDTO;
import com.ibm.team.scm.common.internal.rest.dto.ContributorDTO;
import com.ibm.team.scm.common.internal.rest2.dto.ChangeSetPlusDTO;
import com.ibm.team.scm.common.internal.rest2.dto.CheckInStateDTO;
import com.ibm.team.scm.common.internal.rest2.dto.InitTestDTO;
import com.ibm.team.scm.common.internal.rest2.dto.ScmRest2DtoFactory;
import com.ibm.team.scm.common.links.ChangeSetLinks;
import com.ibm.team.scm.common.location.SCMLocationUtil;
import com.ibm.team.scm.service.IScmItemService;
import com.ibm.team.scm.service.IServerSideVersionedContentService;
import com.ibm.team.scm.service.internal.AbstractScmService;
import com.ibm.team.scm.service.internal.IScmFsService;
import com.ibm.team.scm.service.internal.rest.RestServiceUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.eclipse.osgi.util.NLS;

/**
 * Service lookup, transactions, configuration properties, logging and client locales all come from
 * the inherited base class.
 */
public class FilesystemRestService2 extends AbstractScmService implements IFilesystemRestService2 {

	/**
	 * Prefix for parent ids that name a folder added earlier in the same change-set request; it
	 * also starts the keys of the parents map built in getParentHandle.
	 */
	public static final String PATH_COLON = "path:"; //$NON-NLS-1$
	/**
	 * Number of changes filled in by getChangeSetPlus0 when the request gives no limit or a
	 * negative one.
	 */
	private static final int MAX_CHANGES_DEFAULT_VALUE = 10000;

	private IFilesystemService getFilesystemService() {
		return (IFilesystemService) getService(IFilesystemService.class);
	}

	/*
	 * Wraps the filesystem service's blame operations and returns the item ids
	 * of the resulting change sets
	 */
	public String[] getBlame(ParmsGetBlame parms) throws TeamRepositoryException {
		// Rejects the request with IllegalArgumentException before any handle is built, so every
		// UUID.valueOf below sees the ids that validation requires.
		validate(parms);
		
		UUID itemId = UUID.valueOf(parms.fileItemId);
		// The state id is optional; without it the file handle carries only an item id.
		UUID stateId = (parms.fileStateId == null) ? null : UUID.valueOf(parms.fileStateId);
		IFileItemHandle fh = (IFileItemHandle) IFileItem.ITEM_TYPE.createItemHandle(itemId, stateId);
		// An absent change set id is passed to the blame calls as null.
		IChangeSetHandle cs = (parms.changeSetItemId == null) ? null : 
				(IChangeSetHandle) IChangeSet.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.changeSetItemId), null);
		
		IChangeSetHandle[] resultCS;
		
		// Validation guarantees that exactly one of workspace or baseline is set, and that a
		// workspace always comes with a component, so this choice covers every accepted request.
		if (parms.workspaceItemId != null) {
			IWorkspaceHandle ws = (IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.workspaceItemId), null);
			IComponentHandle cmp = (IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.componentItemId), null);
			resultCS = getFilesystemService().getBlameWS(ws, cmp, fh, cs, null, null);
		} else {
			IBaselineHandle bh = (IBaselineHandle) IBaseline.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.baselineItemId), null);
			resultCS = getFilesystemService().getBlame(bh, fh, cs, null, null);
		}
		// Each change set handle is turned into its UUID string at the same index, so the order
		// returned by the blame call is kept.
		String[] result = new String[resultCS.length];
		for (int i = resultCS.length - 1; i >= 0; i--) {
			result[i] = resultCS[i].getItemId().getUuidValue();
		}
		return result;
	}

	/**
	 * Enforces the scope rules: the file id is mandatory, exactly one of baseline and workspace
	 * must be given, and a component is required exactly when a workspace is.
	 */
	private void validate(ParmsGetBlame parms) throws TeamRepositoryException {
		required(parms.fileItemId, "fileItemId");
		// Comparing the two null tests rejects both "neither given" and "both given". For example,
		// baseline set and workspace null gives false == true, which passes.
		if (parms.baselineItemId == null == (parms.workspaceItemId == null)) {
			throw new IllegalArgumentException(Messages.getString("FilesystemRestService.1"));
		}
		// Throws when one of workspace and component is null and the other is not.
		if (parms.workspaceItemId == null != (parms.componentItemId == null)) {
			throw new IllegalArgumentException(Messages.getString("FilesystemRestService.2"));
		}
	}

	/**
	 * Throws IllegalArgumentException with a localized message naming the missing parameter.
	 */
	private void required(Object value, String parmName) {
		if (value == null) {
			throw new IllegalArgumentException(NLS.bind(Messages.getString("FilesystemRestService.0"), parmName));
		}
	}
	
	/*
	 * See IFilesystemRestService2
	 */
	public String postCreateChangeSetForStream(ParmsCreateChangeSetForStream parms) throws TeamRepositoryException {
		// Validation checks that the stream and component ids are present and that each per-item
		// array has either one entry per versionable item id or no entries at all.
		validate(parms);
		
		// The loop count comes from the instruction array, which validation has already matched to
		// the versionable item id count.
		final int instructionCount = parms.instruction.length;
		// Maps a "path:" key to a folder added by an earlier instruction in this request, so later
		// instructions can use that folder as their parent before it exists in the repository.
		final Map<String, IFolderHandle> parents = new HashMap<String, IFolderHandle>(instructionCount);
		
		return (String) runInTransaction(false, new ITransactionRunnable<String>() {
			// this is set to the matching component once if ever it's needed
			IComponent component = null;
			// Locks the component in the stream, turns each UPDATE or DELETE instruction into a
			// commit entry, then creates one change set on the stream from all of them and returns
			// its UUID string.
			public String run() throws TeamRepositoryException {
				
				IWorkspaceHandle streamHandle = (IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.streamId), null);
				IComponentHandle componentHandle = (IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.componentId), null);
				
				ICommitParameter instruction = ICommitParameter.FACTORY.create();
				IScmFsService scmFsService = (IScmFsService) getService(IScmFsService.class);
				IScmItemService itemService = (IScmItemService) getService(IScmItemService.class);
				IScmService scmService = (IScmService) getService(IScmService.class);
				
				// Lock now - if the lock can't be obtained then no need to proceed
				Collection<IComponentHandle> componentList = Collections.singletonList(componentHandle);
				// The lock is taken before any other work, so a request that cannot lock the
				// component fails at once without building any items.
				scmFsService.lock(null, Collections.singletonMap(streamHandle, componentList));
				
				// populate a list of updates/adds or deletes
				for (int i = 0; i < instructionCount; i++) {
					String instruct = parms.instruction[i];
					String typeName = parms.versionableItemType[i];
					String namespaceURI = parms.versionableNamespace[i];
					String parmsItemId = parms.versionableItemId[i];
					// When the item id equals this fixed literal a new UUID is generated, which
					// lets the request add items that have no id yet; any other value must parse
					// as a UUID.
					UUID itemId = parmsItemId.equals("_xf9MgJcPEd6rDbE8csAykA") ? UUID.generate() : UUID.valueOf(parmsItemId);
					IItemType itemType = IItemType.IRegistry.INSTANCE.getItemType(typeName, namespaceURI);
					
					// Instruction strings other than UPDATE and DELETE add nothing to the commit.
					if (instruct.equals("UPDATE")) {
						update(parms, parents, componentHandle, streamHandle, instruction, itemService, scmService, i, typeName,
								namespaceURI, itemId, itemType);
					} else if (instruct.equals("DELETE")) {
						delete(instruction, itemId, itemType);
					}
				}
				
				// All save and delete entries go into a single change set created directly on the
				// stream, with the request's comment.
				IScmService scm = (IScmService) getService(IScmService.class);
				IChangeSetHandle cs = scm.createChangeSetForStream(streamHandle, componentHandle, parms.changeSetComment, instruction, null, null);
				
				return cs.getItemId().getUuidValue();
			}

			// Builds a fresh versionable of the requested type with the given id, places it under
			// its parent, fills in file properties and content for file items, and queues it to be
			// saved.
			private void update(final ParmsCreateChangeSetForStream parms, final Map<String, IFolderHandle> parents,
					IComponentHandle componentHandle, IWorkspaceHandle stream, ICommitParameter instruction, IScmItemService itemService,
					IScmService scmService, int i, String typeName, String namespaceURI, UUID itemId, IItemType itemType) 
						throws TeamRepositoryException {
				
				// A new item object is created even when the item already exists, so the saved
				// state is made entirely from request values rather than from a fetched copy.
				IVersionable versionable = (IVersionable) itemType.createItem();
				((Versionable) versionable).setItemId(itemId);
				
				String parentId = parms.parentId[i];
				String nameInParent = parms.nameInParent[i];
				// Resolving the parent also records this item in the parents map when it is a
				// folder, so children that come later can find it.
				IFolderHandle parentHandle = getParentHandle(parentId, nameInParent, versionable, stream, componentHandle, scmService);
				
				versionable.setParent(parentHandle);
				versionable.setName(nameInParent);
				
				// Only file items from the filesystem namespace get timestamp, executable flag,
				// content type and content; folders and other types are saved with just a parent
				// and a name.
				if (namespaceURI.equals("com.ibm.team.filesystem") && typeName.equals(FilesystemPackage.eINSTANCE.getFileItem().getName())) { 

					IFileItem file = (IFileItem) versionable;

					file.setFileTimestamp(new Date(parms.timestamp[i]));
					file.setExecutable(parms.isExecutable[i]);
					file.setContentType(parms.contentType[i]);

					// The content is shared from a previous state only when both previous owner
					// arrays are non-empty and the entries at this index are real ids rather than
					// the fixed null marker literal; otherwise new content metadata is built.
					IFileItemHandle originalState = null;						
					if (parms.previousOwnerItemId.length > 0 && parms.previousOwnerItemId[i] != null && !parms.previousOwnerItemId[i].equals("Null_JuvZIKbREd6Hkq-ObO81hQ") &&
							(parms.previousOwnerStateId != null && parms.previousOwnerStateId.length > 0 && !parms.previousOwnerStateId[i].equals("Null_JuvZIKbREd6Hkq-ObO81hQ"))) {
						
						originalState = (IFileItemHandle) IFileItem.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.previousOwnerItemId[i]), UUID.valueOf(parms.previousOwnerStateId[i]));
					}

					// The hash is parsed for both branches: it describes new content, or it is
					// checked against the previous state's content.
					ContentHash hashId = ContentHash.valueOf(parms.contentHashId[i]);

					// For new content, the descriptor records encoding, line delimiter, delimiter
					// count, hash and size from the request; the bytes themselves are not sent
					// here and must match the hash.
					if (originalState == null) {

						// file content is being created
						FileContent content = FilesystemFactory.eINSTANCE.createFileContent();
						content.setCharacterEncoding(parms.encoding[i]);
						// An unknown delimiter name gives null, and the request is then rejected
						// as an illegal argument.
						FileLineDelimiter delimiter = FileLineDelimiter.getLineDelimiter(parms.delimiter[i]);
						if (delimiter == null) {
							throw new TeamRepositoryException(new IllegalArgumentException());
						}
						content.setLineDelimiter(delimiter);
						content.setLineDelimiterCount(parms.delimiterCount[i]);
						content.setHash(hashId);
						content.setOriginalContainingState(originalState);
						content.setSize(parms.contentLength[i]);
						file.setContent(content);
					} else {
						// sharing the file content from a previous state - fetch the content from the original state
						IFileItem item = (IFileItem) itemService.fetchState(originalState, null).getWorkingCopy();

						// the given hash must match the content of the original state
						if (!item.getContent().getHash().equals(hashId))
							throw new TeamRepositoryException(Messages.getString("FilesystemRestService2.0"));
						// The previous state's content object is reused unchanged after the hash
						// check, so the new state points at the same stored bytes.
						file.setContent(item.getContent());

					}
				}
				// Each UPDATE, file or not, ends up as a save entry in the single commit
				// parameter.
				instruction.addItemToSave(versionable);
			}

			// Resolves a parent id in one of three forms: "/" for the component root, a "path:"
			// key for a folder added earlier in this request, or a plain UUID for a folder already
			// in the stream. Returns the parent and, for folders, records the item's own path key.
			private IFolderHandle getParentHandle(String parentId, String nameInParent, IVersionable versionable, IWorkspaceHandle stream,
					IComponentHandle componentHandle, IScmService scmService) throws TeamRepositoryException {
				IFolderHandle parentHandle = null;
				String pathname = null;
				// The root folder comes from the component, which is fetched at most once per
				// request and cached in the runnable's field.
				if ("/".equals(parentId)) {
					// The parent is the root. It always exists.
					if (component == null) {
						component = fetchComponent(componentHandle);
					}
					parentHandle = component.getRootFolder();
					pathname = new StringBuilder().append(PATH_COLON).append(parentHandle.getItemId().getUuidValue()).append("/").append(nameInParent).toString(); //$NON-NLS-1$
				} else if (parentId.startsWith(PATH_COLON)) {
					// The parent has already been added for this commit
					parentHandle = parents.get(parentId);
					// The child's key is the parent's key plus "/name". For example, a folder
					// "src" under root R has key "path:R/src", and a file under it sends parentId
					// "path:R/src".
					pathname = new StringBuilder().append(parentId).append("/").append(nameInParent).toString(); //$NON-NLS-1$
				} else {
					// The parent exists in the repository - have to go fetch it
					parentHandle = ((IFolderHandle) fetch(parentId, stream, componentHandle, scmService));
					// Folders under an existing repository parent P get keys of the form
					// "path:P/name", so their own children can refer to them.
					pathname = new StringBuilder().append(PATH_COLON).append(parentId).append("/").append(nameInParent).toString(); //$NON-NLS-1$
				}
				// A "path:" key that no earlier instruction registered gives null here, and the
				// request fails with a message that includes the parents map size.
				if (parentHandle == null) {
					Set<String> names = parents.keySet();
					String msg = String.format(
							"could not find parentId %s (nameInParent: %s) in a table with %d names", //$NON-NLS-1$
							parentId, nameInParent, names.size());
					throw new TeamRepositoryException(new IllegalArgumentException(msg));
				}
				// Only folders are registered, since only folders can be parents; files need no
				// key.
				if (versionable instanceof IFolder) {
					parents.put(pathname, (IFolder) versionable);
				}
				return parentHandle;
			}

			// Fetches the current state of a folder by id in the stream's configuration for this
			// component, and reports any repository failure as ItemNotFoundException.
			private IVersionable fetch(String uuidValue, IWorkspaceHandle workspaceHandle, IComponentHandle componentHandle,
					IScmService scmService) throws ItemNotFoundException {
				UUID parentUuid = UUID.valueOf(uuidValue);
				IFolderHandle handle = (IFolderHandle) IFolder.ITEM_TYPE.createItemHandle(parentUuid, null);
				try {
					ServiceConfigurationProvider configProvider = ServiceConfigurationProvider.FACTORY.create(workspaceHandle,
							componentHandle);
					IVersionable[] parentItem = scmService
							.configurationFetch(configProvider, new IVersionableHandle[] { handle }, null, null, null);
					// A single handle was requested, so the first element of the result is the
					// parent.
					return parentItem[0];
				} catch (TeamRepositoryException e) {
					// Any TeamRepositoryException, not only a missing item, is rethrown as
					// ItemNotFoundException keeping its message and cause.
					throw new ItemNotFoundException(e.getMessage(), e);
				}
			}

			// Folders are queued for deletion together with their whole subtree; any other item
			// type is queued as a single item deletion.
			private void delete(ICommitParameter instruction, UUID itemId, IItemType itemType) {
				IVersionableHandle toDelete = (IVersionableHandle) itemType.createItemHandle(itemId, null);
				if (IFolder.ITEM_TYPE == itemType) {
					// folders are deleted with their whole subtree
					IFolderHandle folder = (IFolderHandle) toDelete;
					instruction.addFolderToDeleteSubtree(folder);
				} else {
					instruction.addItemToDelete(toDelete);
				}
			}

		});
	}

	/**
	 * Checks presence of the stream, component and versionable item ids, then the null and length
	 * rule for every per-item array. Each failure throws a TeamRepositoryException wrapping an
	 * IllegalArgumentException with no message.
	 */
	private void validate(final ParmsCreateChangeSetForStream parms) throws TeamRepositoryException {
		if (parms.componentId == null || parms.streamId == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (parms.versionableItemId == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		// Every checked array must have this length or be empty. For example, with 3 item ids, a
		// parentId array of length 3 or 0 passes and one of length 2 fails.
		int size = parms.versionableItemId.length;
		checkForNullAndSizes(parms.versionableItemType, size);
		checkForNullAndSizes(parms.versionableNamespace, size);
		checkForNullAndSizes(parms.contentHashId, size);
		checkForNullAndSizes(parms.contentType, size);
		checkForNullAndSizes(parms.delimiter, size);
		checkForNullAndSizes(parms.encoding, size);
		checkForNullAndSizes(parms.instruction, size);
		checkForNullAndSizes(parms.nameInParent, size);
		checkForNullAndSizes(parms.parentId, size);
		checkForNullAndSizes(parms.previousOwnerItemId, size);
		checkForNullAndSizes(parms.previousOwnerStateId, size);
		checkForNullAndSizes(parms.contentLength, size);
		checkForNullAndSizes(parms.delimiterCount, size);
		checkForNullAndSizes(parms.isExecutable, size);
		
	}
	
	/**
	 * Overloads for object, long, int and boolean arrays all apply the same rule: not null, and
	 * length equal to size or zero.
	 */
	private void checkForNullAndSizes(Object[] property, int size) throws TeamRepositoryException {
		if (property == null || !(property.length == size || property.length == 0)) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}	
	}
	
	private void checkForNullAndSizes(long[] property, int size) throws TeamRepositoryException {
		if (property == null || !(property.length == size || property.length == 0)) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}	
	}
	
	private void checkForNullAndSizes(int[] property, int size) throws TeamRepositoryException {
		if (property == null || !(property.length == size || property.length == 0)) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}	
	}
	
	private void checkForNullAndSizes(boolean[] property, int size) throws TeamRepositoryException {
		if (property == null || !(property.length == size || property.length == 0)) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}	
	}
		
	/**
	 * Fetches the complete component item, which getParentHandle needs for its root folder.
	 */
	private IComponent fetchComponent(IComponentHandle componentHandle) throws TeamRepositoryException {
		IRepositoryItemService itemSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IComponent component = (IComponent) itemSvc.fetchItem(componentHandle, IRepositoryItemService.COMPLETE);
		return component;
	}

	/**
	 * Validates that the parameters and the change set path are present, then builds the result
	 * inside a transaction whose flag is true, unlike the write operations in this class.
	 */
	public ChangeSetPlusDTO getChangeSetPlus(final IScmRestService2.ParmsGetChangeSetPlus parms) throws TeamRepositoryException {
		validate(parms);
		
		return (ChangeSetPlusDTO)
			runInTransaction(
				true,
				new ITransactionRunnable<ChangeSetPlusDTO>()
					{
						public ChangeSetPlusDTO run() throws TeamRepositoryException
							{
								return getChangeSetPlus0(parms);
							}
					});
	}

	/**
	 * Returns the first of the client's locales.
	 */
	protected Locale getClientLocale(){
		// Takes the first locale of the client's enumeration; with an empty enumeration
		// nextElement throws NoSuchElementException.
		return (Locale)getClientLocales().nextElement();
	}

	/**
	 * Gets the change set DTO and related data from the SCM REST service, then fills in filesystem
	 * details for its changes within the diff limits and a cap on the number of changes, and
	 * returns the same DTO it received.
	 */
	private ChangeSetPlusDTO getChangeSetPlus0(IScmRestService2.ParmsGetChangeSetPlus parms) throws TeamRepositoryException {
		ServiceHelper serviceHelper = new ServiceHelper(this);
		
		IScmRestService2.ChangeSetPlusDTOAndChangeSet stuff = ((IScmRestService2) getService(IScmRestService2.class)).getChangeSetPlus(parms);
		
		ChangeSetDTO result = stuff.changeSetPlusDTO.getChangeSetDTO();
	
		// The file size limit for web diffs comes from a configuration property, and the request's
		// known text content type prefixes and strings decide which content counts as text.
		FilesystemRestUtils.DiffLimits diffLimits = new FilesystemRestUtils.DiffLimits(getLongConfigProperty("max.file.length.for.web.diff"),
				parms.knownTextContentTypePrefixes, parms.knownTextContentTypeStrings);
		
		// A null or negative requested limit falls back to the default. For example, -1 becomes
		// null and then 10000, while 50 stays 50.
		Integer maxChanges = null;
		if (parms.maxChanges != null) {
			try {
				maxChanges= parms.maxChanges;
				if (maxChanges < 0) maxChanges = null;
			} catch (NumberFormatException e) {
				maxChanges = null;
			}
		}
		if (maxChanges == null) {
			// default limit on the number of changes filled in
			maxChanges = MAX_CHANGES_DEFAULT_VALUE;
		}
		// Fills in the change DTOs in place using the content statuses and the change set from the
		// SCM service result, so no new DTO is built.
		FilesystemRestUtils.fillInChangeSetDTO(
				result.getChanges(),
				stuff.changeSetPlusDTO.getContentStatuses(),
				stuff.changeSet,
				diffLimits,
				maxChanges,
				stuff.contextHandle,
				result.getComponent(),
				serviceHelper,
				getLog());

		return stuff.changeSetPlusDTO;
	}

	/**
	 * Builds a complete set of test data and returns the ids of every item created: a component, a
	 * workspace, two snapshots, a change set with files, an empty linked change set, and a stream.
	 * It can also set file permissions and delete the first file's stored content.
	 */
	public InitTestDTO getInternalInitTest(ParmsInitTest parms) throws TeamRepositoryException{
		final InitTestDTO result=ScmRest2DtoFactory.eINSTANCE.createInitTestDTO();
		final String componentName = FilesystemRestUtils.generateUniqueName("component",null);
		final String workspaceName = FilesystemRestUtils.generateUniqueName("workspace",null);
		final String streamName = FilesystemRestUtils.generateUniqueName("stream",null);
		final String srcFolderName=parms.folderName;
		final String filename=parms.fileName;
		final boolean deleteFileContent = parms.deleteFileContent;

		// these texts must have different hashes
		final String[] fileContent={"Hello World", "Looking good so far", "About to move on", "So long"};
		// Names for files after the first are built from these parts. For example, with filename
		// "a.txt" and i = 2 the name is "a.txt._per%cent_2_a.txt"; the percent sign is a format
		// argument, so format does not treat it as a directive.
		final String[] fileNameSuffixParts = new String[] {"", "_counter", "_per%cent", "_swear !@#$%^&*()[]<>,. words"};
		final IProjectAreaHandle projectAreaHandle = (IProjectAreaHandle)
				IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.projectAreaItemId), null);
		IContributorHandle contributorHandle = getAuthenticatedContributor();
		final String fileOwnerId = parms.fileOwnerId;
		// An empty owner id means no permissions are set; otherwise the owner is looked up by user
		// id before the transaction starts.
		final IContributorHandle fileOwner =
				parms.fileOwnerId.length()==0 ?
						null :
						((IContributorService)getService(IContributorService.class)).fetchContributorByUserId(parms.fileOwnerId);

		result.setContributorItemId(contributorHandle.getItemId().getUuidValue());

		// All repository items are created and committed in one transaction; the first file item
		// is returned so its content can be deleted afterwards if requested.
		final IFileItem fileItem = (IFileItem) runInTransaction(false,new ITransactionRunnable<Object>(){
			public Object run() throws TeamRepositoryException{
				IComponent component=((IScmService)getService(IScmService.class)).createComponent(componentName,projectAreaHandle,null,null);
				result.setComponentItemId(component.getItemId().getUuidValue());
				// create a fake remote workspace for URI-starting-with-https tests
				IWorkspaceHandle fakeRemoteWorkspaceHandle =(IWorkspaceHandle)IWorkspace.ITEM_TYPE.createItemHandle(UUID.generate(),null);
				// The workspace is created with a generated flow target handle and a remote
				// repository descriptor, so the test data includes a workspace whose flow target
				// is a remote URI.
				RemoteRepoDescriptor fakeRemoteRepoDescriptor = ScmDtoFactory.eINSTANCE.createRemoteRepoDescriptor();
				fakeRemoteRepoDescriptor.setRepoURI("https://example.com:12345/ccm");
				fakeRemoteRepoDescriptor.setRepoRoot(UUID.valueOf("_xNtUkM2PEd-npfBjggzZzQ"));
					
				WorkspaceRefreshResult wrr=((IScmService)getService(IScmService.class))
						.createWorkspace(contributorHandle,workspaceName,"workspace description 1",
								fakeRemoteWorkspaceHandle, 
								fakeRemoteRepoDescriptor, 
								null,null,null,
								null);
				IWorkspace workspace=wrr.getWorkspace();
				((IScmService)getService(IScmService.class))
						.updateComponents(workspace, null,
								new IComponentOpDescriptor[] {
								IComponentOpDescriptor.FACTORY.addComponent(
										(IComponentHandle) component, false
										)
										},
									false,null, null, null);
				result.setWorkspaceItemId(wrr.getWorkspaceItemId().getUuidValue());
				// The first snapshot is taken before any change set exists, and the second after
				// the commit and the empty change set, so the two differ.
				WorkspaceItemListResult wilr=((IScmService)getService(IScmService.class))
				  .createBaselineSet2(workspace,new IComponentHandle[0],
												"snapshot 1", "snapshot comment 1",1,
												null,null,null);
				// Only the first item of the baseline set creation result is used as the snapshot.
				IBaselineSetHandle snapshot1=(IBaselineSetHandle)wilr.getItems().get(0);
				result.setSnapshotItemId(snapshot1.getItemId().getUuidValue());
				WorkspaceItemResult wir=((IScmService)getService(IScmService.class))
						.createChangeSet(
								workspace,
								component,
								"I am a very long comment on a very big line. "
								+"This is to ensure the UI displays it well and the abbreviated representation of a change set is fine. "
								+"Now for more fun, let's move on to a second line."+"\r"+"\n"
								+"Second line."+"\r"+"\n"
								+"Third line."+"\r"+"\n"
								+"Fourth line with special characters ~!@#$%^&*()<>{}."+"\r"+"\n"
								+"Fifth line with a <script>alert('test')</script> script injected (see bug 271952)."+"\r"+"\n"
								+"And that is all for today.",
								false,null,null,null);
				IChangeSetHandle cs=((IChangeSetHandle)wir.getItem());
				result.setChangeSetItemId(wir.getItem().getItemId().getUuidValue());
				// The workspace and component configuration is reused later to fetch the committed
				// state of the first file.
				ServiceConfigurationProvider configProvider =
						ServiceConfigurationProvider.FACTORY.create(workspace, component);
				IFolder rootFolder =(IFolder)((IScmService) getService(IScmService.class))
						.configurationRootFolder(configProvider, null, null, null).getWorkingCopy();
				IFolder srcFolder = (IFolder) IFolder.ITEM_TYPE.createItem();
				srcFolder.setParent(rootFolder);
				srcFolder.setName(srcFolderName);
				// A single commit parameter bound to the new change set holds the source folder
				// and all files, so they land in that one change set.
				final ICommitParameter[] instructions = new ICommitParameter[1];
				instructions[0] = ICommitParameter.FACTORY.create(cs);
				instructions[0].addItemToSave(srcFolder);
				final int modulus=fileContent.length;
				// One file per content string: with four contents this gives fileCount 4, and i %
				// modulus picks both the content and the name suffix.
				final int fileCount=1*modulus;
				final IFileItem[] fileItems=new IFileItem[fileCount];
				for(int i=0;i<fileCount;i++){
					int suffixIndex= i % modulus;
					String name = filename;
					// Only file 0 keeps the plain requested name; that is the file reported in the
					// result.
					if (suffixIndex != 0) {
						// the other files get names containing special characters
						name = String.format("%s.%s_%d_%s", filename, fileNameSuffixParts[suffixIndex], i, filename);
					}
					// Each file's content is stored by addAFile before the item is queued, so the
					// commit refers to content that already exists.
					fileItems[i]=addAFile(name, fileContent[suffixIndex], srcFolder);
					instructions[0].addItemToSave(fileItems[i]);
				}
				final IFileItem fileItem = fileItems[0];
				((IScmService)getService(IScmService.class)).batchCommit(workspace, instructions, null, null, null);
				// The reported path is folder name plus file name, which holds because the source
				// folder sits directly under the root.
				result.setFilename(filename);
				result.setFoldername(srcFolderName);
				result.setResourceItemId(fileItem.getItemId().getUuidValue());
				result.setResourcePath(srcFolderName+"/"+filename);
				result.setResourceItemType(IFileItem.ITEM_TYPE.getNamespaceURI()+"."+IFileItem.ITEM_TYPE.getName());
				// The committed state id is read back after the commit, because the locally built
				// item has no state id from the commit.
				IVersionable[] fetched=((IScmService)getService(IScmService.class))
						.configurationFetch(configProvider, new IVersionableHandle[] {fileItem}, IScmService.COMPLETE, null, null);
				result.setResourceStateId(fetched[0].getStateId().getUuidValue());
				
				/*create an empty change set to test delivering an empty change set*/
				IChangeSetHandle emptyCSH=(IChangeSetHandle)((IScmService)getService(IScmService.class))
						.createChangeSet(
								workspace,
								component,
								"I am an empty change set.  I have no changes.  I have an oslc Change Request link with no comment value",
								false,null,null,null).getItem();
				
				// put in a link that the deliver log will show
				String fakeRemoteRepoURI = "https://example.com:9443/jazz";
				((IScmService)getService(IScmService.class))
				.createLinks(
						"com.ibm.team.filesystem.oslc_cm.change_request.change_set",
						workspace,
						emptyCSH,
						new String[] {fakeRemoteRepoURI},
						new String[] {new String()},
						new String[] {ChangeSetLinks.serializeExtraInfo(fakeRemoteRepoURI, UUID.generate())},
						null,
						false,
						false,
						null);
				
				// The reported last change set is the empty one, which carries the change request
				// link.
				result.setLastChangeSetItemId(SCMLocationUtil.getItemIdString(emptyCSH)); 
				
				wilr=((IScmService)getService(IScmService.class))
						  .createBaselineSet2(workspace,new IComponentHandle[0],
														"snapshot 2", "snapshot comment 2",1,
														null,null,null);
					IBaselineSetHandle snapshot2=(IBaselineSetHandle)wilr.getItems().get(0);
					result.setSnapshot2ItemId(snapshot2.getItemId().getUuidValue());
					
				// The stream gets the component together with the workspace as its source, so the
				// stream starts from the workspace's configuration of it.
				wrr=((IScmService)getService(IScmService.class))
						.createStream(projectAreaHandle, streamName, "stream description 1", null,null);
				IWorkspace stream=wrr.getWorkspace();
				((IScmService)getService(IScmService.class))
						.updateComponents(stream, null,
								IComponentOpDescriptor.FACTORY.array(
										IComponentOpDescriptor.FACTORY.addComponent(
												(IComponentHandle) component, workspace, false
												)
										),
									false,null, null, null);
				result.setStreamItemId(stream.getItemId().getUuidValue());
				// set permissions if test requested them
				if (fileOwner == null) {
					result.setFileOwnerId(null);  // indicates no one was the owner
				} else {
					// All four files get the same permission context, built from the owner
					// contributor.
					IPermissionContextProvider p = IPermissionContextProvider.FACTORY.create(fileOwner);
					((IScmService)getService(IScmService.class)).setPermissions(fileItems, component, p, null, null);
					result.setFileOwnerId(fileOwnerId);
				}
				return fileItem;
			}

		});
		// Content is deleted after the transaction has ended, using the hash of the first file's
		// content; the result records whether deletion was requested.
		if (deleteFileContent && fileItem!=null){
			((IServerSideVersionedContentService)getService(IServerSideVersionedContentService.class)).deleteContent(fileItem.getContent().getHash(), true);
		}
		result.setDeleteFileContent(deleteFileContent);

		return result;
	}


	/**
	 * Stores the UTF-8 bytes of the text under their content hash, then returns an unsaved file
	 * item, as text/plain with the current time, whose content descriptor matches what was stored.
	 * The caller must add the item to a commit.
	 */
	private IFileItem addAFile(String filename,String fileContent,IFolder srcFolder) throws ContentHashAlgorithmException, TeamRepositoryException {
		final ContentHash contentHashCode;
		final byte[] bytes;
		
		try {
			// The hash is computed over the same bytes that are stored, so hash, size and stored
			// data agree. For example, "Hello World" gives 11 bytes.
			bytes = fileContent.getBytes("UTF-8");
			contentHashCode = ContentHash.valueOf(new UnsynchronizedByteArrayInputStream(bytes));
		} catch (IOException e) {
			// should not happen
			throw new TeamRepositoryException(e);
		}
		// A separate stream is opened because hashing has already read through the first stream.
		ByteArrayInputStream inStream=new ByteArrayInputStream(bytes);

		((IServerSideFileContentService) getService(IServerSideFileContentService.class)).storeContent(
				contentHashCode,
				bytes.length,
				null,  /* no progress monitor*/
				"UTF-8",   //encoding
				FileLineDelimiter.LINE_DELIMITER_NONE,
				0,  /* number of lineDelimiter*/
				inStream
				);
		
		/** start creating the file item's content*/
		FileContent fc = FilesystemFactory.eINSTANCE.createFileContent();
		// The descriptor repeats the values passed to storeContent (hash, size, encoding, no line
		// delimiters, count 0) so the item describes exactly the stored bytes.
		fc.setHash(contentHashCode);
		// No predecessor hint is given because this content is new.
		fc.setPredecessorHint((ContentHash) null); 
		fc.setSize(bytes.length);
		fc.setCharacterEncoding("UTF-8");
		fc.setLineDelimiter(FileLineDelimiter.LINE_DELIMITER_NONE);
		fc.setLineDelimiterCount(0);

		/** create the file item */
		IFileItem file = (IFileItem) IFileItem.ITEM_TYPE.createItem();
		file.setName(filename);
		file.setParent(srcFolder);
		file.setContentType("text/plain");
		file.setContent(fc);
		file.setFileTimestamp(new Date());
		return file;
	}

	/**
	 * Rejects a null parameter object or a missing change set path with IllegalArgumentException.
	 */
	private void validate(IScmRestService2.ParmsGetChangeSetPlus parms) {
		required(parms, "parms");
		required(parms.changeSetPath, "parms.changeSetPath");
	}
	
	/*
	 * See IFilesystemRestService2
	 *  
	 */
	public void postDeliver(ParmsDeliver parms) throws TeamRepositoryException {
		// Each malformed or missing id, for the stream or any change set, is reported as a
		// TeamRepositoryException wrapping an IllegalArgumentException, and all of this happens
		// before any transaction starts.
		if (parms.streamId == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		// UUID.valueOf throws IllegalArgumentException on a malformed id, and it is wrapped here.
		UUID streamId = null;
		try {
			streamId = UUID.valueOf(parms.streamId);
		} catch (IllegalArgumentException iae) {
			throw new TeamRepositoryException(iae);
		}
		final IWorkspaceHandle stream = (IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(streamId, null);
		if (parms.changeSetIds == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		// The handle array keeps the request order; a null entry stops the whole request.
		final IChangeSetHandle[] changeSets = new IChangeSetHandle[parms.changeSetIds.length];
		int changeSetIndex = 0;
		for (String id : parms.changeSetIds) {
			if (id == null) {
				throw new TeamRepositoryException(new IllegalArgumentException());
			}
			try {
				UUID csId = UUID.valueOf(id);
				changeSets[changeSetIndex++] = (IChangeSetHandle) IChangeSet.ITEM_TYPE.createItemHandle(csId, null);
			} catch (IllegalArgumentException iae) {
				throw new TeamRepositoryException(iae);
			}
		}
		// The flag is copied into a final local so the transaction runnable can read it.
		final boolean unlock = parms.unlockAllAffectedItems;
		runInTransaction(false, new ITransactionRunnable<Object>(){
			public Object run() throws TeamRepositoryException {
				IScmService scm = (IScmService)getService(IScmService.class);
				
				// Only change sets are delivered to the stream; the empty baseline array means no
				// baselines go with them.
				IObjectsResponse deliverCombined = scm.deliverCombined(null, null, stream, new IBaselineHandle[0], changeSets, null, null, null, null);
				// The first client object of the delivery response is taken as the workspace
				// delivery result, which holds any locks to release.
				WorkspaceDeliveryResult result = (WorkspaceDeliveryResult) deliverCombined.getClientObjects()[0];
				
				// Locks are released only when the caller asked for it and the delivery reported
				// some; otherwise they stay held.
				if (unlock && result.getLocksToRelease() != null) {
					LockParameter parm = ScmDtoFactory.eINSTANCE.createLockParameter();
					parm.getToRelease().add(result.getLocksToRelease());
					scm.updateLocks(parm, null);
				}
				return null;
			}});
	}
	

	/*
	 * See IFilesystemRestService2
	 */
	public CheckInStatePlusDTO[] getChangeSetCheckinHistory(IScmRestService2.ParmsGetChangeSetCheckinHistory parms) throws TeamRepositoryException {
		// Takes the check-in states from the SCM REST service and pairs each with content deletion
		// details, looked up through its file state and content hash.
		CheckInStateDTO[] checkInStates = ((IScmRestService2) getService(IScmRestService2.class)).getChangeSetCheckinHistory(parms);
		CheckInStatePlusDTO[] checkInStatePluses = new CheckInStatePlusDTO[checkInStates.length];
		IVersionableHandle[] stateHandles = new IVersionableHandle[checkInStates.length];
		for (int i = 0; i < checkInStates.length; i++) {
			// The early returns in the first two loops happen before any entry is filled, so the
			// caller then gets an array of nulls with the full length.
			if (checkInStates[i] == null) {
				// Array index i and higher will all be null.
				return checkInStatePluses;
			}
			stateHandles[i] = checkInStates[i].getState();
		}
		// States are fetched in one batch call in the same order as the handles, so index i still
		// matches check-in state i.
		IVersionable[] states = ((IScmService) getService(IScmService.class)).fetchStates(stateHandles, null, null);
		ContentHash[] hashes = new ContentHash[checkInStates.length];
		for (int i = 0; i < checkInStates.length; i++) {
			// If any fetched state is not a file item there is no content hash to ask about, so no
			// statuses are looked up.
			if (!(states[i] instanceof IFileItem)) {
				return checkInStatePluses;
			}
			IFileItem file = (IFileItem) states[i];
			hashes[i] = file.getContent().getHash();
		}
		ServiceHelper serviceHelper = new ServiceHelper(this);
		IServerSideVersionedContentService contentService = serviceHelper.getContentService();
		// One content status is returned per state and hash pair, again at the same index.
		ContentStatusResponse[] contentStatuses = contentService.getContentStatus(states, hashes);
		
		for (int i = 0; i < checkInStates.length; i++) {
			checkInStatePluses[i] = Rest2DTOFactory.eINSTANCE.createCheckInStatePlusDTO();
			checkInStatePluses[i].setCheckInState(checkInStates[i]);
			
			ContentStatusResponse contentStatus = contentStatuses[i];
			
			IContributorHandle deletedBy = contentStatus.getDeletedBy();
			Timestamp deletedDate = (Timestamp) contentStatus.getDeletedDate();
			// Deletion details are set only when both the deleting contributor and the deletion
			// date are present; otherwise the entry carries just the check-in state.
			if (deletedBy != null && deletedDate!= null) {
				ContributorDTO contributorDTO = RestServiceUtil.createContributorDTO(serviceHelper.getRepoItemService(), deletedBy);
				checkInStatePluses[i].setDeletedBy(contributorDTO);
				checkInStatePluses[i].setDeletedOn(deletedDate);
			}
		}
		return checkInStatePluses;
	}

}
