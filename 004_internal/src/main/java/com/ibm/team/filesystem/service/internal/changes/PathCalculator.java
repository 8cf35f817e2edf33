package com.ibm.team.filesystem.service.internal.changes;

import com.ibm.team.filesystem.common.IChangeSummary;
import com.ibm.team.filesystem.common.internal.dto.ChangeSynopsis;
import com.ibm.team.filesystem.service.internal.ServiceHelper;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IAncestorReport;
import com.ibm.team.scm.common.dto.INameItemPair;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.dto.NameItemPair;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.ServiceConfigurationProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The path calculator determines the paths for the changed items in a
 * configuration.
 */
public class PathCalculator {
	/**
	 * The ServiceHelper.
	 */
	private ServiceHelper services;

	/**
	 * A list of sync times. This is used when determining a historic path for
	 * the change.
	 */
	private ISynchronizationTimes[] syncTimes;

	/**
	 * A list of the paths for the items in the workspace that is being walked.
	 */
	private HashMap<UUID, List<INameItemPair>> currentPaths;

	/**
	 * A list of the paths for the items found in the history of the
	 * configuration.
	 */
	private HashMap<UUID, List<INameItemPair>> historicPaths;

	/**
	 * A list of the paths for items that have been built from the parent
	 * paths that could be resolved.
	 */
	private HashMap<UUID, List<INameItemPair>> derivedPaths;


	/**
	 * A list of the paths for the items reported as hidden items in the
	 * workspace that is being walked.
	 */
	private HashMap<UUID, List<INameItemPair>> hiddenPaths;

	/**
	 * Constructor
	 * 
	 * @param serviceHelper
	 * @param syncTimes
	 */
	public PathCalculator(ServiceHelper serviceHelper, ISynchronizationTimes[] syncTimes) {
		this.services = serviceHelper;
		this.syncTimes = syncTimes;
		currentPaths = new HashMap<UUID, List<INameItemPair>>();
		historicPaths = new HashMap<UUID, List<INameItemPair>>();
	}

	/**
	 * Calculate the paths for the items in the given collection of
	 * ChangeSynopsis objects. Where a path can be determined the
	 * ChangeSynopsis object will be updated to have the path
	 * information.
	 * 
	 * @param connection The context of the ChangeSynopsis objects.
	 * @param component Component that is bound to the connection.
	 * If there is no configuration a path with only the component
	 * root is used.
	 * @param changes A collection of ChangeSynopsis to update with path
	 * information. Where the path can not be found a path hint is set.
	 * @throws TeamRepositoryException
	 */
	public void calculatePaths(IContextHandle connection, IComponentHandle component,
	    Collection<ChangeSynopsis> changes) throws TeamRepositoryException {
		// Create new paths in order to reset state for this walk.
		derivedPaths = new HashMap<UUID, List<INameItemPair>>();
		hiddenPaths = new HashMap<UUID, List<INameItemPair>>();
		ConfigurationHandle configHandle = null;
		ServiceConfigurationProvider provider = null; // used later
		if (connection != null) {
			if (connection instanceof IWorkspaceHandle) {
				IWorkspaceHandle ws = (IWorkspaceHandle) connection;
				configHandle = services.getScmFsService().retrieveConfigHandleFromWorkspace(ws, component);
				provider = ServiceConfigurationProvider.FACTORY.create(ws, component);
			} else {
				IBaselineHandle baseline = (IBaselineHandle)connection;
				configHandle = services.getScmFsService().retrieveConfigHandleFromBaseline(baseline);
				provider = ServiceConfigurationProvider.FACTORY.create(baseline);
			}
		} 
	
		// The copy is consumed as changes resolve, leaving the caller's collection unchanged.
		ArrayList<ChangeSynopsis> all = new ArrayList<ChangeSynopsis>(changes);
		HashMap<UUID, IVersionableHandle> missingAncestors = new HashMap<UUID, IVersionableHandle>();
		HashMap<UUID, IVersionableHandle> hiddenItems = new HashMap<UUID, IVersionableHandle>();

		for (ChangeSynopsis change : all) {

			// Change types are bit flags tested with isChangeType; a change can carry several, for
			// example 8 together with 32, so the checks below are not exclusive.
			if (change.isChangeType(1)) {
				if (change.getDestinationParent() != null) {
					missingAncestors.put(change.getDestinationParent().getItemId(), change.getDestinationParent());
				} else if (change.isChangeType(32)) {
					hiddenItems.put(change.getItem().getItemId(), change.getItem());
				} else {
					// if there is a path add that otherwise use the item as a parent
					missingAncestors.put(change.getItem().getItemId(), change.getItem());
				}
			} else if  (change.isChangeType(2)) {
				if (change.getSourceParent() != null) {
					missingAncestors.put(change.getSourceParent().getItemId(), change.getSourceParent());
				} else if (change.isChangeType(32)) {
					hiddenItems.put(change.getItem().getItemId(), change.getItem());
				} else {					
					// if there is a path add that otherwise use the item as a parent
					missingAncestors.put(change.getItem().getItemId(), change.getItem());
				}
			}  
			
			// For type 8 both the source and destination parents are collected, because both paths
			// are needed before the change can be removed.
			if (change.isChangeType(8)) {
				if (change.getSourceParent() != null) {
					missingAncestors.put(change.getSourceParent().getItemId(), change.getSourceParent());
				} else if (change.isChangeType(32)) {
					hiddenItems.put(change.getItem().getItemId(), change.getItem());
				} else {					
					// if there is a path add that otherwise use the item as a parent
					missingAncestors.put(change.getItem().getItemId(), change.getItem());
				}
				if (change.getDestinationParent() != null) {
					missingAncestors.put(change.getDestinationParent().getItemId(), change.getDestinationParent());
				} else if (change.isChangeType(32)) {
					hiddenItems.put(change.getItem().getItemId(), change.getItem());
				} else {					
					// if there is a path add that otherwise use the item as a parent
					missingAncestors.put(change.getItem().getItemId(), change.getItem());
				}
			}
			
			// For types 4 and 16 the item's own path is looked up, not its parent's.
			if (change.isChangeType(4)
					|| change.isChangeType(16)) {
				missingAncestors.put(change.getItem().getItemId(), change.getItem());
			}
		
		}

		// See if we have paths for the known items then we don't have to go looking
		removeKnownPaths(missingAncestors, currentPaths);
		removeKnownPaths(hiddenItems, currentPaths);
		removeKnownPaths(missingAncestors, historicPaths);
		removeKnownPaths(hiddenItems, historicPaths);
		// An item that is both hidden and a missing ancestor is looked up only once, through the
		// missing-ancestor query.
		removeDuplicates(hiddenItems, missingAncestors);

		IAncestorReport[] ancestorPaths = null;
		IAncestorReport[] hiddenAncestors = null;
		IVersionableHandle[] versionableHandles;
		IVersionableHandle[] hiddenHandles;
		
		if (configHandle == null) {
			versionableHandles =  new IVersionableHandle[1];
			ancestorPaths = new IAncestorReport[1];
			// With no configuration, the only resolvable path is the component root itself;
			// missingAncestors and hiddenItems are not queried at all.
			getComponentRootAncestorPath(component, versionableHandles, ancestorPaths);
			hiddenHandles = new IVersionableHandle[0];
			hiddenAncestors = new IAncestorReport[0];
		} else {
			versionableHandles =  new IVersionableHandle[missingAncestors.size()];
			// determine ancestor paths.
			ancestorPaths = new IAncestorReport[missingAncestors.size()];
			if (! missingAncestors.isEmpty()) {
				// toArray fills the presized array, so versionableHandles[i] lines up with the
				// report at ancestorPaths[i] returned for it.
				versionableHandles = missingAncestors.values().toArray(versionableHandles);
				ancestorPaths = services.getScmFsService().locateAncestors(configHandle, versionableHandles);
			}

			hiddenHandles = new IVersionableHandle[hiddenItems.size()];
			hiddenAncestors = new IAncestorReport[hiddenItems.size()];
			if (! hiddenItems.isEmpty()) {
				hiddenHandles = hiddenItems.values().toArray(hiddenHandles);
				hiddenAncestors = services.getScmFsService().locateAncestors(configHandle, 
				    hiddenHandles);
			}
		}

		updateAncestorPaths(versionableHandles, ancestorPaths, currentPaths);
		updateAncestorPaths(hiddenHandles, hiddenAncestors, hiddenPaths);

		// Upper bound on the number of resolving passes
		int passesLeft = 1000;
		// Each pass removes resolved changes from all and returns true only when a new derived
		// path was added, so looping stops once a pass makes no progress; passesLeft caps the total
		// passes across both loops at 1000.
		while (passesLeft > 0 && calculatePaths(all, component, false, false)) {
			passesLeft--;
		}

		// Look up the items that still have no path in the history of the configuration.
		removeKnownPaths(missingAncestors, currentPaths);
		removeKnownPaths(missingAncestors, historicPaths);
		removeKnownPaths(missingAncestors, derivedPaths);
		removeKnownPaths(missingAncestors, hiddenPaths);

		if (missingAncestors.size() > 0) {
			versionableHandles = new IVersionableHandle[missingAncestors.size()];
			versionableHandles = missingAncestors.values().toArray(versionableHandles);
			// Without a provider there is no history to search, and the empty report array leaves
			// historicPaths unchanged.
			ancestorPaths = ((provider == null) ? new IAncestorReport[0] : services.getScmService().configurationDetermineAncestorsInHistory(
			    provider, versionableHandles, syncTimes, null));
			updateAncestorPaths(versionableHandles, ancestorPaths, historicPaths);
		}

		// This loop reuses the remaining budget in passesLeft, so if the first loop used all 1000 passes,
		// historic paths are never tried before the hint pass.
		while (passesLeft > 0 && calculatePaths(all, component, false, true)) {
			passesLeft--;
		}

		// Last pass: set path hints for whatever is still unresolved
		calculatePaths(all, component, true, true);

	
		// Null these fields because we don't need them any longer - allow GC
		derivedPaths = null;
		hiddenPaths = null;
	}

	/**
	 * Walk through the description of the change set to fill in paths
	 * where we currently have them. Each time we add a new path the we might
	 * be able to resolve more items.
	 * 
	 * @param changes A list of the change to use.
	 * @param componentHandle The component whose root is used for path
	 * hints on the last pass.
	 * @param lastPass Set to true on the last attempted to resolve the 
	 * paths.
	 * @param useHistoricPaths Set to true to use the historic map of paths.
	 * @return True if a new path has been derived and false
	 * otherwise.
	 * @throws TeamRepositoryException 
	 */
	private boolean calculatePaths(ArrayList changes, IComponentHandle componentHandle, boolean lastPass, boolean useHistoricPaths) throws TeamRepositoryException {
		boolean addedPath = false;
		IFolderHandle componentRoot = null;
		
		// The component is fetched only on the last pass and only when changes remain, because it
		// is needed only for path hints.
		if (lastPass) {
			// We only want to fetch the component root if we are certain that we have to use it.
			if (changes.isEmpty()) { 
				// No point doing anything if the list is empty
			} else {
				IRepositoryItemService itemService = services.getRepoItemService();
				IComponent component = (IComponent)itemService.fetchItem(componentHandle, IRepositoryItemService.COMPLETE);
				componentRoot = component.getRootFolder();
			}
		}
		Iterator i = changes.iterator();
		while (i.hasNext()) {
			boolean added = false;
			ChangeSynopsis change = (ChangeSynopsis)i.next();

			// For type 16 the item's path is written into the source parent path list.
			if (change.isChangeType(16)) {
				List<INameItemPair> path = getPath(change.item().getItemId(), useHistoricPaths);
				if (path != null) {
					setPath(change, path, true);
					i.remove();
				} else if (path == null && lastPass) {
					setPathHint(change, componentRoot, true);
				    i.remove();
				}
			} else if (change.isChangeType(2)) {
				// this is attempting to set the source path
				added = setPath(change, true, i, lastPass, componentRoot, useHistoricPaths);
			} else if (change.isChangeType(1)) {
				added = setPath(change, false, i, lastPass, componentRoot, useHistoricPaths);
			} else if (change.isChangeType(8)) {
				// Each side is resolved only while its list is still empty, so repeated passes do
				// not append a second copy.
				if (change.getDestinationParentPath().isEmpty()) {
					added = setPath(change, false, null, lastPass, componentRoot, useHistoricPaths);
				}
				if (! change.isChangeType(32)) {
					if (change.getSourceParentPath().isEmpty()) {
						boolean added2 = setPath(change, true, null, lastPass, componentRoot, useHistoricPaths);
						added = added || added2;
					}
				} else if (lastPass && change.getSourceParentPath().isEmpty()) {
						setPathHint(change, componentRoot, true);
				}
				if (! change.getDestinationParentPath().isEmpty() && ! change.getSourceParentPath().isEmpty()) {
					// Both paths are resolved so the change is done
					i.remove();
				}
			} else if (change.isChangeType(4)) {
				List<INameItemPair> path = getPath(change.item().getItemId(), useHistoricPaths);
				if (path != null) {
					setPath(change, path, true);
					i.remove();
				} else if (path == null && lastPass) {
					setPathHint(change, componentRoot, true);
				    i.remove();
				}
			}
			addedPath = addedPath || added;
		}
		return addedPath;
	}

	/**
	 * Check for the path information for the given item id. 
	 * If there is no path information <code>null</code> will
	 * be returned.
	 * @param itemId
	 * @param useHistoricPaths Set to true to also look in the historic paths.
	 * @return The List of INameItemPair or null if there isn't one.
	 */
	private List<INameItemPair> getPath(UUID itemId, boolean useHistoricPaths) {
		// Lookup order is current, derived, hidden, then historic, so paths from the live
		// configuration take precedence over history.
		List<INameItemPair> path = currentPaths.get(itemId);
		if (path == null) {
			path = derivedPaths.get(itemId);
			if (path == null) {
			    path = hiddenPaths.get(itemId);
			}
			if (path == null && useHistoricPaths) {
				path = historicPaths.get(itemId);
			}
		}
		return path;
	}


	/**
	 * Create the NameItemPair for the the item and name.
	 * @param item The handle of the item.
	 * @param name The name of the item.
	 * @return The NameItemPair that has been created.
	 */
	private INameItemPair getNameItemPair(IVersionableHandle item, String name) {
		NameItemPair nameItemPair = ScmDtoFactory.eINSTANCE.createNameItemPair();
		nameItemPair.setItem(item);
		nameItemPair.setName(name);
		return nameItemPair;
	}


	/**
	 * Create a mock up path for the root folder of the given component.
	 * 
	 * @param componentHandle The component for which the root path has to be
	 * created.
	 * @param versionableHandles The array in which to store the created 
	 * versionable handles.
	 * @param ancestorPaths The array store the ancestor reports linking the 
	 * versionable handles and the path for the entities.
	 * @throws TeamRepositoryException 
	 */
	private void getComponentRootAncestorPath(
	    IComponentHandle componentHandle,
	    IVersionableHandle[] versionableHandles, IAncestorReport[] ancestorPaths) throws TeamRepositoryException {
		IRepositoryItemService itemService = services.getRepoItemService();
		IComponent component = (IComponent)itemService.fetchItem(componentHandle, IRepositoryItemService.COMPLETE);
		
		versionableHandles[0] = component.getRootFolder();
		ancestorPaths[0] = ScmDtoFactory.eINSTANCE.createAncestorReport();
		ancestorPaths[0].getNameItemPairs().add(getNameItemPair(versionableHandles[0], null));
	}

	/**
	 * Determine the source or destination path of the change.
	 * @param change The information about the change that is being 
	 * updated.
	 * @param updateSource Set to <code>true</code> to update the 
	 * source path, <code>false</code> for the destination path.
	 * @param i The iterator to remove the change from once it is resolved,
	 * or <code>null</code>.
	 * @param lastPass Indicates that the path calculator is trying
	 * to determine the path for the last time.
	 * @param componentRoot The component root handle.
	 * @param useHistoricPaths Set to true to use the historic map of paths.
	 * @return true if the path was added, otherwise <code>false</code>.
	 */
	private boolean setPath(ChangeSynopsis change, boolean updateSource, Iterator i, boolean lastPass,
	    IFolderHandle componentRoot, boolean useHistoricPaths) {
		boolean addedPath = false;
		
		IFolderHandle parent = (updateSource) ? change.getSourceParent() : change.getDestinationParent();
		List<INameItemPair> nameList= (updateSource) ? change.getSourceParentPath() : change.getDestinationParentPath();
		IVersionableHandle child = change.getItem();
		// A rename's source entry uses the old name, because it describes where the item was
		// before.
		String name = (updateSource && change.isChangeType(8)) ? change.getOldName() : change.getName();
		
		// Without a parent, the child's own path is copied whole, so no extra name entry is
		// appended.
		if (parent == null) {
			// Parent has not been resolved yet so we have to use the resolved child
			List<INameItemPair> path= getPath(child.getItemId(), useHistoricPaths);
			if (path != null) {
				nameList.addAll(path);
				if (change.isChangeType(32)) {
					addMissingDetails(change, updateSource);
				}
    			// i is null for renames because a rename is only removed once both its source and
    			// destination paths are filled in.
    			if (i != null) {
	    			i.remove();
	    		} 
			} else if (path == null && lastPass) {
				setPathHint(change, componentRoot, updateSource);
			}
		} else {
			List<INameItemPair> path = getPath(parent.getItemId(), useHistoricPaths);
			if (path != null)  {
				nameList.addAll(path);
				nameList.add(getNameItemPair(child, name));
				// A rename's source path describes the old location, so only destination paths (or
				// non-rename source paths) are recorded as derived paths; recording the old
				// location would give children a stale parent path.
				if ((! updateSource || ! change.isChangeType(8)) && derivedPaths.get(child.getItemId()) == null) {
					addedPath = true;
					// Do this so the child can find its way
					derivedPaths.put(child.getItemId(), nameList);
				}
    			if (i != null) {
            	   i.remove();
	    		} 
			} else if (path == null && lastPass) {
				setPathHint(change, componentRoot, updateSource);
			}
		}
		return addedPath;
	}

	private void setPath(ChangeSynopsis change, List<INameItemPair> path, boolean updateSource) {
    	if (updateSource) {
			change.getSourceParentPath().addAll(path);
		} else {
			change.getDestinationParentPath().addAll(path);
		}

    	if (change.isChangeType(32)) {
            addMissingDetails(change, updateSource);
		}
    }

	private void addMissingDetails(ChangeSynopsis change, boolean updateSource) {
		List<INameItemPair> nameList = null;
		if (updateSource && ! change.getSourceParentPath().isEmpty()) {
			nameList =  change.getSourceParentPath();
		} else if (! updateSource && ! change.getDestinationParentPath().isEmpty()) {
			nameList =  change.getDestinationParentPath();
		}
		if (nameList != null) {
	        // The last entry gives the item's name, and the one before it gives the parent folder
	        // that was missing from the change.
	        INameItemPair nameEntry = nameList.get(nameList.size() -1);
	        if (! change.isChangeType(8) && updateSource || 
			    change.isChangeType(8) && ! updateSource) {
		        change.setName(nameEntry.getName());
	        }
            if (nameList.size() > 1) {
            	nameEntry = nameList.get(nameList.size() -2);
            	IFolderHandle parent = (IFolderHandle)nameEntry.getItem();
            	// A new handle is made from just the parent's item type and id.
            	parent = (IFolderHandle)parent.getItemType().createItemHandle(parent.getItemId(), null);
            	// For type 4 changes that are not renames, the single parent fills both source and
            	// destination.
            	if (change.isChangeType(4) && ! change.isChangeType(8)) {
                    change.setSourceParent(parent);
                	change.setDestinationParent(parent);
                } else if (updateSource) {
                    change.setSourceParent(parent);
                } else {
                    change.setDestinationParent(parent);
                }
            }
        }
	}

	/**
	 * Set the path hint for the change. The likely scenario is that 
	 * this is because we don't have any information for this item or haven't 
	 * been able to work out the path for the item at all.
	 * @param change The change to update
	 * @param componentRoot The component root handle.
	 * @param updateSource <code>true</code> if the source parent if being 
	 * determined or <code>false</code> if it is the destination parent
	 * path.
	 */
	private void setPathHint(ChangeSynopsis change, IFolderHandle componentRoot, boolean updateSource) {
		List<INameItemPair> nameList= (updateSource) ? change.getSourceParentPath() : change.getDestinationParentPath();
		IFolderHandle parent = (updateSource) ? change.getSourceParent() : change.getDestinationParent();
		
		// A hint always starts at the component root, then adds the known parent marked as an
		// unknown path, then the item, giving root / ? / name.
		nameList.add(getNameItemPair(componentRoot, null));
		
		// When the item is the component root itself, the hint is just the root entry.
		if (! change.item().sameItemId(componentRoot)) {
			// The parent is added only when it is known and is not the root, so the root is never
			// listed twice.
			if ((parent == null || ! parent.sameItemId(componentRoot)) && parent != null) {
				nameList.add(getNameItemPair(parent, IChangeSummary.UNKNOWN_PATH));
			}
			// Need to be careful for the renames.
			if (change.isChangeType(8) && updateSource) {
				nameList.add(getNameItemPair(change.getItem(), change.getOldName()));
			} else {
				nameList.add(getNameItemPair(change.getItem(), change.getName()));
			}
		}
		if (change.isChangeType(32)) {
            addMissingDetails(change, updateSource);
		}
	}

	/**
	 * Remove the entries from the list that already have paths.
	 * @param missingAncestors The list of items for which a path needs to be 
	 * determined.
	 * @param pathMap The map of item ids and path information for known paths
	 */
	private static void removeKnownPaths(HashMap<UUID, IVersionableHandle> missingAncestors,
    HashMap<UUID, List<INameItemPair>> pathMap) {
		// Only entries with a non-null path count as known; null entries recorded for failed
		// lookups leave the item missing.
		Iterator<Map.Entry<UUID, List<INameItemPair>>> i = pathMap.entrySet().iterator();
		while (i.hasNext()) {
			 Map.Entry<UUID, List<INameItemPair>> entry = i.next();
			 if (entry.getValue() != null) {
				 missingAncestors.remove(entry.getKey());
			 }
		}
	}

	/**
	 * Remove the entries from <code>hiddenItems</code> that are also
	 * in <code>missingAncestors</code>.
	 * @param hiddenItems The list of hidden items for which a path needs to be 
	 * determined.
	 * @param missingAncestors The list of items for which a path needs to be
	 * determined.
	 */
	private static void removeDuplicates(HashMap<UUID, IVersionableHandle> hiddenItems,
	    HashMap<UUID, IVersionableHandle> missingAncestors) {
		// Nothing to remove when there are no hidden items, so the loop is skipped.
		if (hiddenItems.isEmpty()) return;
		for (UUID id : missingAncestors.keySet()) {
			hiddenItems.remove(id);
		}
	}

	/**
	 * Update the paths with the new ancestor path information.
	 * 
	 * @param versionableHandles A list of the handles in the ancestor 
	 * order.
	 * @param ancestorPaths The list of ancestors.
	 * @param paths The map to populate with path informations.
	 */
	private static void updateAncestorPaths(IVersionableHandle[] versionableHandles, IAncestorReport[] ancestorPaths,
	    HashMap<UUID, List<INameItemPair>> paths) {
		// Reports are matched to handles by index, so ancestorPaths must be in the same order as
		// versionableHandles. An empty report stores a null path; removeKnownPaths skips null
		// entries, so that item still counts as missing.
		for (int i = 0; i < ancestorPaths.length; i++) {
		    IAncestorReport ancestor = ancestorPaths[i];
			ArrayList<INameItemPair> path = new ArrayList<INameItemPair>(ancestor.getNameItemPairs().size());
			path.addAll(ancestor.getNameItemPairs());
			if (! path.isEmpty()) {
				// A copy is stored so later changes to the report's list do not alter the cached
				// path.
				paths.put(versionableHandles[i].getItemId(), path);
			} else {
				paths.put(versionableHandles[i].getItemId(), null);
			}
		}
	}

}
