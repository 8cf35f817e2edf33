/*
 * Builds a LoadTree of file area updates for the files, folders and symbolic links reachable from
 * a set of requested versionable handles in one component of a baseline or workspace. run first
 * fixes the configuration state and, for a workspace, merges the component's configuration time
 * into the sync times that later retrievals use. It then fetches the requested items, walks folder
 * children level by level up to the given depth, and, when details are wanted, fetches the full
 * states of all children found. The support setters must be called before run, because they decide
 * whether symbolic links, directory links and user properties cause an exception. Items that come
 * back null or deleted are remembered as hidden; the requested ones among them are reported as
 * Inaccessible when the client supports permissions.
 */
package com.ibm.team.filesystem.service.internal.operations;

import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.filesystem.common.ISymbolicLinkHandle;
import com.ibm.team.filesystem.common.internal.FileContent;
import com.ibm.team.filesystem.common.internal.FileItem;
import com.ibm.team.filesystem.common.internal.SymbolicLink;
import com.ibm.team.filesystem.common.internal.dto.FileAreaUpdate;
import com.ibm.team.filesystem.common.internal.dto.FilesystemDTOFactory;
import com.ibm.team.filesystem.common.internal.dto.Inaccessible;
import com.ibm.team.filesystem.common.internal.dto.LoadTree;
import com.ibm.team.filesystem.service.internal.Messages;
import com.ibm.team.filesystem.service.internal.ServiceHelper;
import com.ibm.team.filesystem.service.internal.util.ScmServiceIteratorFactory;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IItemServiceIterator;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitor;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IComponentStateSummary;
import com.ibm.team.scm.common.dto.ISyncTime;
import com.ibm.team.scm.common.dto.ISynchronizationInfo;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.dto.FolderEntryReport;
import com.ibm.team.scm.service.IScmItemService;
import com.ibm.team.scm.service.internal.LogMessageUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Operation to gather information for loading Filesystem items
 */
public class FileTreeOperation {
    private ConfigurationHandle configHandle;
    private IComponentHandle component;
    /**
     * Number of folder levels to descend below the requested items: 0 returns only the requested
     * items, 1 adds their direct children, and a negative value never reaches 0 and so walks the
     * whole subtree.
     */
    private int depth;
    /**
     * When true, children are collected as handles and later fetched as full states, so updates
     * carry properties, file content and link targets; when false, child updates are built from
     * handles alone.
     */
    private boolean includeDetails;
    private LoadTree loadTree;
    private ServiceHelper services;
    private IContextHandle connectionHandle;
    /**
     * Results of the first retrieval are matched to this array by position, so its order must
     * match the order the iterator returns items in.
     */
    private IVersionableHandle[] fsItems;
    /**
     * Replaced in initConfigState for workspace connections, so the value passed to the
     * constructor is not necessarily what the retrievals use.
     */
    private ISynchronizationTimes[] syncTimes;
    /**
     * Item ids that could not be read; children whose id is in this set are dropped before their
     * full states are fetched.
     */
    private Set<UUID> hiddenItems;
    private boolean clientSupportsSymbolicLinks;
    private boolean clientSupportsVersionableProperties;
    private boolean clientSupportsSymbolicLinkTypes;
    private boolean clientSupportsVersionablePermissions;

    /**
     * Every client capability flag starts false, including clientSupportsSymbolicLinkTypes by
     * field default, so a caller that sets nothing gets exceptions for symbolic links and user
     * properties.
     */
    public FileTreeOperation(ServiceHelper services, ConfigurationHandle configHandle, IContextHandle connectionHandle, IComponentHandle component, IVersionableHandle[] fsItemHandles, int depth, boolean includeFileContents, ISynchronizationTimes[] syncTimes) throws TeamRepositoryException {
        this.fsItems = fsItemHandles;
        this.services = services;
        this.configHandle = configHandle;
        this.connectionHandle = connectionHandle;
        this.component = component;
        this.depth = depth;
        this.includeDetails = includeFileContents;
        this.syncTimes = syncTimes;
        this.clientSupportsSymbolicLinks = false;
        this.clientSupportsVersionableProperties = false;  // If the client doesn't specify support this means the client can't handle properties.
        this.clientSupportsVersionablePermissions = false; // If the client doesn't specify support this means the client can't handle hidden items.
        this.hiddenItems = new HashSet<UUID>();
    }

    /**
     * initConfigState must run first: it creates loadTree, whose update list is filled in place,
     * and may replace syncTimes before any retrieval.
     */
    public void run(IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
        initConfigState();
        Inaccessible inaccessible = internalGetChildrenUpdates(loadTree.getFileAreaUpdates(), depth, monitor);
        if (inaccessible != null) {
        	loadTree.setInaccessible(inaccessible);
        }
    }

    /**
     * Only valid after run has created the tree; an earlier call logs and throws an
     * IllegalStateException.
     */
    public LoadTree getFileAreaUpdates() {
        if (loadTree == null) {
            IllegalStateException ise = new IllegalStateException(LogMessageUtil.getISEMessage());
            services.getLog().error(ise);
            throw ise;
        }
        return loadTree;
    }

    /**
     * Fills updates with one entry per readable item and returns the requested items that came
     * back unreadable, or null when the client does not support permissions.
     */
    private Inaccessible internalGetChildrenUpdates(List<FileAreaUpdate> updates, int depth, IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
        // Countdown so cancellation is checked on the first level and then once every 128 levels:
        // 0 triggers a check and resets to 128, then each level subtracts one.
        int checkCancelled = 0;
        Inaccessible result = FilesystemDTOFactory.eINSTANCE.createInaccessible();
        // One result is expected per handle in fsItems, in order, with null standing for an item
        // that cannot be read; j pairs each result with its handle.
        IItemServiceIterator iItems = ScmServiceIteratorFactory.INSTANCE.createRetrieveItemsFromConfigIterator(services.getScmFsService(), configHandle, fsItems, IScmService.COMPLETE, syncTimes);
        List<IFolderHandle> toFetch = new ArrayList<IFolderHandle>(fsItems.length);
        int j = 0;
        // Retrieve state of the current level of the tree.
        while (iItems.hasNext()) {
            IItem item = iItems.next();
            // A null item or a deleted state both mean the item is treated as hidden rather than
            // loaded.
            if (item != null && !item.getStateId().equals(ItemUtil.DELETED_UUID)) {
                if (item instanceof FileItem) {
                    updates.add(createUpdate(component, (FileItem)item));
                } else if (item instanceof IFolder) {
                    updates.add(createUpdate(component, (IFolder)item));
                    // Only folders are queued for the child walk; files and links end the tree at
                    // this level.
                    toFetch.add((IFolderHandle)item);
                } else if (item instanceof SymbolicLink) {
                    if (!clientSupportsSymbolicLinks) {
        	            throw new TeamRepositoryException(Messages.getString("FileTreeOperation.2")); //$NON-NLS-1$
                    }
                    updates.add(createUpdate(component, (SymbolicLink)item));
                }  
            } else {
                // Top-level unreadable items go both into the hidden set and into the Inaccessible
                // result.
                handleHiddenItem(fsItems[j]);
                result.getRequests().add(fsItems[j]);
            }
            j++;
        }
        // Retrieve children of folders directly beneath the current level and repeat.
        List<IVersionableHandle> childHandles = new ArrayList<IVersionableHandle>();
        List<IFolderHandle> newFoldersToFetch;
        // Each pass handles one level. With depth 1: the pass lowers depth to 0, reads the top
        // folders' children, then the loop stops even though newFoldersToFetch may hold
        // subfolders.
        for(; !toFetch.isEmpty() && depth != 0; toFetch = newFoldersToFetch) {
            if (checkCancelled == 0) {
	            services.checkCancelled(monitor);
	            checkCancelled = 128;
            }
            checkCancelled--;
            if (depth > 0) {
                depth--;
            }
            // The reports line up with toFetch by position, which is why i advances once per
            // parent below.
            FolderEntryReport[] rp = services.getScmFsService().retrieveChildrenOfItemsFromConfig(configHandle, toFetch.toArray(new IFolderHandle[toFetch.size()]), syncTimes);
            newFoldersToFetch = new ArrayList<IFolderHandle>();
            int i = 0;
            // Once we have the children, save the updates and add any subfolders to the list of folders to retrieve.
            for(IFolderHandle parent : toFetch) {
                FolderEntryReport folderEntryReport = rp[i];
                // A null report means the folder's children cannot be read; the folder is marked
                // hidden and none of its entries are added.
                if (folderEntryReport != null) {
                    for(Map.Entry<String, IVersionableHandle> child : folderEntryReport.getEntries().entrySet()) {
                        IVersionableHandle childHandle = child.getValue();
                        // Subfolders are queued for the next level whether or not details are
                        // requested.
                        if (childHandle instanceof IFolderHandle) {
                            if (includeDetails) {
                                childHandles.add(childHandle);
                            } else {
                                // Without details the entry's map key becomes the name and the
                                // folder being walked becomes the parent.
                                updates.add(createUpdate(component, childHandle, parent, child.getKey()));
                            }
                            newFoldersToFetch.add((IFolderHandle)childHandle);
                        } else if (childHandle instanceof IFileItemHandle) {
                            if (includeDetails) {
                                childHandles.add(childHandle);
                            } else {
                                updates.add(createUpdate(component, childHandle, parent, child.getKey()));                                
                            }
                        } else if (childHandle instanceof ISymbolicLinkHandle) {
                            if (!clientSupportsSymbolicLinks) {
                	            throw new TeamRepositoryException(Messages.getString("FileTreeOperation.2")); //$NON-NLS-1$
                            }
                            if (includeDetails) {
                                childHandles.add(childHandle);
                            } else {
                                updates.add(createUpdate(component, childHandle, parent, child.getKey()));                                
                            }                         
                        }
                    }
                } else {
                    handleHiddenItem(parent);
                }
                i++;
            }
        }
        // j is reused as the position in the filtered childHandles list for the state fetch below.
        j = 0;
        // Remove any hidden versionables.
        if (!childHandles.isEmpty() && !hiddenItems.isEmpty()) {
            Iterator<IVersionableHandle> iChildHandles = childHandles.iterator(); 
            while (iChildHandles.hasNext()) {
                if (hiddenItems.contains(iChildHandles.next().getItemId())) {
                    iChildHandles.remove();
                }
            }
        }
        if (!childHandles.isEmpty()) {
            // Load full detail for all newly found items
            IItemServiceIterator iStates = ScmServiceIteratorFactory.INSTANCE.createFetchStatesIterator(services.getScmItemService(), childHandles.toArray(new IVersionableHandle[childHandles.size()]), IScmItemService.COMPLETE);
            while (iStates.hasNext()) {
                IItem item = iStates.next();
                if (item != null && !item.getStateId().equals(ItemUtil.DELETED_UUID)) {
                    if (item instanceof IFolder) {
                        updates.add(createUpdate(component, (IFolder)item));
                    } else if (item instanceof FileItem) {
                        updates.add(createUpdate(component, (FileItem)item));
                    } else {
                        updates.add(createUpdate(component, (SymbolicLink)item));
                    }
                } else {
                    // Unreadable children are only added to the hidden set, not to the returned
                    // Inaccessible.
                    handleHiddenItem(childHandles.get(j));
                }
                j++;
            }
        }
        // Clients without permission support get null, so run leaves the tree's Inaccessible
        // unset.
        if (!clientSupportsVersionablePermissions) {
        	result = null;
        }
        return result;
    }

    /**
     * Folder updates carry the folder's user properties and are always marked executable.
     */
    private FileAreaUpdate createUpdate(IComponentHandle component, IFolder folderItem) throws TeamRepositoryException {
        FileAreaUpdate update = createUpdate(component, folderItem, folderItem.getParent(), folderItem.getName());
        setProperties(update, folderItem);
        update.setExecutable(true);
        return update;
    }

    /**
     * With details the content is copied with EcoreUtil.copy so the update holds its own
     * FileContent object rather than the one in the fetched state.
     */
    private FileAreaUpdate createUpdate(IComponentHandle component, FileItem fileItem) throws TeamRepositoryException {
        FileAreaUpdate update = createUpdate(component, fileItem, fileItem.getParent(), fileItem.getName());
        setProperties(update, fileItem);
        update.setContentType(fileItem.getContentType());
        update.setFileTimestamp(fileItem.getFileTimestamp());
        update.setExecutable(fileItem.isExecutable());
        if (includeDetails) {
            FileContent fileContent = (FileContent) EcoreUtil.copy((EObject) fileItem.getContent());
            update.setOptionalContent(fileContent);
        }
        return update;
    }

    /**
     * Unlike files and folders, a link's user properties and target are added only when details
     * are requested; a directory link is rejected unless the client supports link types.
     */
    private FileAreaUpdate createUpdate(IComponentHandle component, SymbolicLink symbolicLink) throws TeamRepositoryException {
        FileAreaUpdate update = createUpdate(component, symbolicLink, symbolicLink.getParent(), symbolicLink.getName());
        if (includeDetails) {
            Map<String, String> updateProperties = update.getProperties();
            setProperties(update, symbolicLink);
            updateProperties.put("scm.SymbolicLinkTarget", symbolicLink.getTarget()); //$NON-NLS-1$
            if (symbolicLink.isDirectoryLink()) {
                if (!clientSupportsSymbolicLinkTypes) {
                    throw new TeamRepositoryException(Messages.getString("FileTreeOperation.4")); //$NON-NLS-1$
                }
                updateProperties.put("scm.SymbolicLinkIsDirectory", "true"); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
        return update;
    }
    
    /**
     * The returned handle keeps only the item id; the state id travels separately as the after
     * state, and the parent and name are taken from the caller.
     */
    private FileAreaUpdate createUpdate(IComponentHandle component, IVersionableHandle fsState, IFolderHandle parent, String name) {
        FileAreaUpdate update = FilesystemDTOFactory.eINSTANCE.createFileAreaUpdate();
        update.setChangeType(1);
        // Only the item id is sent back in the handle; the state id is set separately as the after state.
        IVersionableHandle handle = (IVersionableHandle) fsState.getItemType().createItemHandle(fsState.getItemId(), null); 
        update.setItem(handle);
        update.setAfter(fsState.getStateId());
        update.setName(name);
        update.setDestinationParent(parent);
        update.setComponent(component);
        return update;
    }

    /**
     * Throws only when the versionable has at least one user property and the client lacks
     * property support; an empty map passes and copies nothing.
     */
    private void setProperties(FileAreaUpdate update, IVersionable versionable) throws TeamRepositoryException {
        Map<String, String> updateProperties = update.getProperties();
        Map<String, String> properties = versionable.getUserProperties();
        if (!clientSupportsVersionableProperties && properties.size() > 0) {
            throw new TeamRepositoryException(NLS.bind(Messages.getString("FileTreeOperation.3"), versionable.getName())); //$NON-NLS-1$
        }
        for(Map.Entry<String, String> entry : properties.entrySet()) {
            updateProperties.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * For a baseline the configuration state comes from the baseline's time. Any other connection
     * is cast to a workspace: the component's summary supplies the state, and its configuration
     * time is added to the sync times. The method throws when the workspace has no summary for the
     * component.
     */
    private void initConfigState() throws TeamRepositoryException {
        loadTree = FilesystemDTOFactory.eINSTANCE.createLoadTree();
        if (connectionHandle instanceof IBaselineHandle) {
            loadTree.setConfigurationState(ISyncTime.FACTORY.getConfigTimeFor((IBaselineHandle)connectionHandle, null).toSynchronizationTime());
        } else {
            services.getScmFsService().validateSyncTimes(syncTimes);
            IComponentStateSummary[] summaries = services.getScmService().getWorkspaceComponentStateSummaries((IWorkspaceHandle)connectionHandle, null);
            for(int i=0; i < summaries.length; i++) {
                if (summaries[i].getComponent().sameItemId(component)) {
                    loadTree.setConfigurationState(summaries[i].getConfigurationTime().toSynchronizationTime());
                    ISynchronizationInfo updatedSyncTimes;
                    // With no incoming sync times a fresh set is started so the component's
                    // configuration time can still be recorded.
                    if (syncTimes == null) {
                        updatedSyncTimes =ISynchronizationInfo.FACTORY.newInstance();
                    } else {
                        updatedSyncTimes = ISynchronizationInfo.FACTORY.newInstance(syncTimes);
                    }
                    updatedSyncTimes.addConfigurationTime((IWorkspaceHandle)connectionHandle, component, summaries[i].getConfigurationTime());
                    syncTimes = updatedSyncTimes.getSyncTimes();
                    return;
                }
            }
            throw new TeamRepositoryException(NLS.bind(Messages.getString("FileTreeOperation.1"), component.getItemId().toString()));  //$NON-NLS-1$
        }
    }
    
    /**
     * Returns whether the id was newly added; a duplicate leaves the set unchanged, and the
     * callers ignore the result.
     */
    private boolean handleHiddenItem(IVersionableHandle handle) throws TeamRepositoryException {
        if (hiddenItems == null) {
            // Never happens currently.
            if (!clientSupportsVersionablePermissions) {
                throw new TeamRepositoryException(Messages.getString("FileTreeOperation.0")); //$NON-NLS-1$
            }
            hiddenItems = new HashSet<UUID>();
        }
        return hiddenItems.add(handle.getItemId());
    }
    
    /**
     * Must be set before run; when false, any symbolic link met during the walk aborts it with an
     * exception.
     */
    public void supportSymbolicLinks(boolean support) {
        this.clientSupportsSymbolicLinks = support;
    }
    
    /**
     * Must be set before run; when false, any item with user properties aborts the walk.
     */
    public void supportsVersionableProperties(boolean support) {
        this.clientSupportsVersionableProperties = support;
    }

    /**
     * When false, a directory symbolic link aborts the walk; this is checked only when details are
     * requested.
     */
    public void supportsSymbolicLinkTypes(boolean support) {
        this.clientSupportsSymbolicLinkTypes = support;
    }

    /**
     * Decides whether run attaches an Inaccessible listing unreadable requested items; when false
     * none is returned.
     */
    public void supportsVersionablePermissions(boolean support) {
        this.clientSupportsVersionablePermissions = support;
    }

}
