/*
 * Collects process items to be saved together with a project area, works out the permission action
 * ids that the save implies, and then saves the items. Callers register pairs of new and previous
 * item state with addItem, and optional explicit ids with addAction. getActions compares each pair
 * field by field through the comparison helpers and maps each difference it finds to one of the
 * action constants. run later passes each new item to ProcessService.doSaveProcessItem in the
 * order added and records the returned items, which getSavedItems exposes.
 */
package com.ibm.team.process.internal.service;

import com.ibm.team.process.common.IBehaviorConfiguration;
import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.IProcessAttachment;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectLink;
import com.ibm.team.process.common.IProjectLinkHandle;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.ProjectOperation;
import com.ibm.team.process.internal.common.ProjectArea;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IRepositoryRoot;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.Item;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

public class ProjectAreaSaveOperation extends ProjectOperation implements IProcessItemSaveOperation {

    /**
     * Action ids are slash-separated paths; getActions returns a set of these, and the
     * modify/other id also serves as the fallback when no other action is found.
     */
    public static final String ACTION_ARCHIVE_PROJECT_AREA        = "archive/projectArea"; //$NON-NLS-1$
    public static final String ACTION_ARCHIVE_DEV_LINE            = "archive/iterationStructure/developmentLine"; //$NON-NLS-1$
    public static final String ACTION_ARCHIVE_ITERATION           = "archive/iterationStructure/iteration"; //$NON-NLS-1$
    public static final String ACTION_MODIFY_SPECIFICATION        = "modify/specification"; //$NON-NLS-1$
    public static final String ACTION_MODIFY_MEMBERS              = "modify/members"; //$NON-NLS-1$
    public static final String ACTION_MODIFY_OTHER                = "modify/other"; //$NON-NLS-1$
    public static final String ACTION_MODIFY_DEV_LINE             = "modify/iterationStructure/developmentLine"; //$NON-NLS-1$
    public static final String ACTION_MODIFY_ITERATION            = "modify/iterationStructure/iteration"; //$NON-NLS-1$
    public static final String ACTION_MODIFY_ATTACHMENT           = "modify/attachment"; //$NON-NLS-1$
    /*
     * Id of the project area save operation
     */
    public static final String PROJECT_AREA_SAVE_OPERATION_ID = "com.ibm.team.process.server.saveProjectArea"; //$NON-NLS-1$

    /**
     * Does the actual persistence in run; protected so subclasses share it.
     */
    protected ProcessService fProcessService;
    /**
     * New item states in the order they were first added, kept parallel to fPreviousItems so that
     * index i of one matches index i of the other.
     */
    private List fNewItems = new ArrayList();
    /**
     * Previous states, null for an item that did not exist before; appended only together with
     * fNewItems.
     */
    private List fPreviousItems = new ArrayList();
    /**
     * Explicit action ids from addAction, merged unchanged into the result of getActions.
     */
    private Set fActionIds = new HashSet();
    /**
     * Results of doSaveProcessItem, filled only by run, so it stays empty until run is called.
     */
    private List fSavedItems = new ArrayList();
    
    public ProjectAreaSaveOperation(IProjectArea projectArea, ProcessService processService, IRepositoryRoot repositoryRoot) {
        super(PROJECT_AREA_SAVE_OPERATION_ID, null, projectArea);
        // Report data is the project area name, a fixed type label, the project area's item UUID
        // and the repository root's UUID, in that order.
        setReportData(new String[] {projectArea.getName(), "projectarea", projectArea.getItemId().getUuidValue(),  //$NON-NLS-1$
               repositoryRoot.getItemId().getUuidValue()});
        fProcessService = processService;
    }

    @Override
    public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor) throws TeamRepositoryException {
        // Items are saved one at a time in the order added; if a save throws, the exception
        // propagates and fSavedItems holds only the items saved before it.
        for (Iterator iterator = fNewItems.iterator(); iterator.hasNext();) {
            IProcessItem newItem = (IProcessItem) iterator.next();
            IProcessItem savedItem = fProcessService.doSaveProcessItem(newItem, false);
            fSavedItems.add(savedItem);
        }
        // No operation report is produced here.
        return null;
    }

    @Override
    public IProcessItem[] getItems() {
        // Returns only the new states; the previous states are used only inside getActions.
        return (IProcessItem[]) fNewItems.toArray(new IProcessItem[fNewItems.size()]);
    }
    
    @Override
    public IProcessItem[] getSavedItems() {
        return (IProcessItem[]) fSavedItems.toArray(new IProcessItem[fSavedItems.size()]);
    }

    public void addAction(String actionId){
    	fActionIds.add(actionId);
    }
    /**
     * Pairs are deduplicated by item id: if an item with the same id was already added, the call
     * is ignored, so the first pair registered for an item wins. Both lists grow together, which
     * keeps the index alignment that getActions relies on.
     */
    public void addItem(IProcessItem newItem, IProcessItem previousItem) {
        for (Iterator iterator = fNewItems.iterator(); iterator.hasNext();) {
            IProcessItem item = (IProcessItem) iterator.next();
            if (newItem.sameItemId(item))
                return;
        }
        fNewItems.add(newItem);
        fPreviousItems.add(previousItem);
    }

    public String[] getActions() {
    	
        // A set, so an action found for several items, or also added explicitly, appears once.
        Set actions = new HashSet();
        Object[] newItems = fNewItems.toArray();
        Object[] previousItems = fPreviousItems.toArray();

        actions.addAll(fActionIds);
        
        for (int i = 0; i < newItems.length; i++) {
            Object newItem = newItems[i];
            Object previousItem = previousItems[i];
            
            // Project areas are recognised by the type of the previous state, the other kinds by
            // the type of the new state, so a project area pair with a null previous state adds no
            // derived action here.
            if (previousItem instanceof IProjectArea) {
                actions.addAll(computeProjectAreaSaveActions((IProjectArea) newItem, (IProjectArea) previousItem));
            } else if (newItem instanceof IDevelopmentLine) {
                IDevelopmentLine newDevLine = (IDevelopmentLine) newItem;
                IDevelopmentLine previousDevLine = (IDevelopmentLine) previousItem;
                // Archiving is reported only for the change from not archived to archived.
                // Example: previous archived=false and new archived=true with nothing else changed
                // adds only the archive action; if the name also changed, the modify action is
                // added too.
                if (previousDevLine != null && !previousDevLine.isArchived() && newDevLine.isArchived()) {
                    actions.add(ACTION_ARCHIVE_DEV_LINE);
                }
                // A null previous state means the development line is being created, which counts
                // as a modification.
                if (previousDevLine == null || otherPropertiesModified(previousDevLine, newDevLine)) {
                    actions.add(ACTION_MODIFY_DEV_LINE);
                }
            } else if (newItem instanceof IIteration) {
                IIteration newIteration = (IIteration) newItem;
                IIteration previousIteration = (IIteration) previousItem;
                if (previousIteration != null && !previousIteration.isArchived() && newIteration.isArchived()) {
                    actions.add(ACTION_ARCHIVE_ITERATION);
                }
                if (previousIteration == null || otherPropertiesModified(previousIteration, newIteration)) {
                    actions.add(ACTION_MODIFY_ITERATION);
                }
            } else if (newItem instanceof IProcessAttachment){
            	IProcessAttachment newAttachment = (IProcessAttachment) newItem;
            	IProcessAttachment previousAttachment = (IProcessAttachment) previousItem;
            	// Attachment comparison is delegated to ProcessItemSaveUtil, which also receives
            	// the previous state when it is null.
            	if(!ProcessItemSaveUtil.equalAttachment(previousAttachment, newAttachment)){
            		actions.add(ACTION_MODIFY_ATTACHMENT);
            	}
            } else if (newItem instanceof IProjectLink){
            	IProjectLink newLink = (IProjectLink) newItem;
            	IProjectLink previousLink = (IProjectLink) previousItem;
            	if(!ProcessItemSaveUtil.equalProjectLink(previousLink, newLink)){
            	    // A changed project link is reported under the general modify/other id, since
            	    // no action is dedicated to links.
            	    actions.add(ACTION_MODIFY_OTHER);
            	}
            }

        }
        // When nothing was found, for example when every pair compares equal and no explicit
        // action was added, modify/other is still returned, so the array is never empty.
        if (actions.size() == 0) {
            actions.add(ACTION_MODIFY_OTHER);
        }
        return (String[]) actions.toArray(new String[actions.size()]);
    }

    public static List computeProjectAreaSaveActions(IProjectArea newArea, IProjectArea previousArea) {
        // Each check below is independent, so one save can yield several actions; modify/other may
        // be appended twice, and the set in getActions collapses the duplicate.
        List actions = new ArrayList();
        
        if (ProcessItemSaveUtil.isArchiving(previousArea, newArea)) {
            actions.add(ACTION_ARCHIVE_PROJECT_AREA);
        }
        // Specification changes are found by comparing the two compiled process content entries;
        // equalContentCollections skips these keys, so they are not also counted as other changes.
        if (ProcessItemSaveUtil.contentModified(previousArea, newArea, "com.ibm.team.internal.process.40.compiled.xml") || ProcessItemSaveUtil.contentModified(previousArea, newArea, "com.ibm.team.internal.process.compiled.xml")) { //$NON-NLS-1$ //$NON-NLS-2$
            actions.add(ACTION_MODIFY_SPECIFICATION);
        }
        
        // Membership and team data changes both map to the members action. The casts need both
        // areas to be ProjectArea instances, otherwise a ClassCastException is thrown.
        if (ProcessItemSaveUtil.membersModified(previousArea, newArea) || !ProcessItemComparisonUtil.equalTeamData(((ProjectArea)previousArea).getTeamDataRecords(),((ProjectArea)newArea).getTeamDataRecords())) {
            actions.add(ACTION_MODIFY_MEMBERS);
        }
        if (ProcessItemSaveUtil.attachmentsModified(previousArea, newArea)) {
        	actions.add(ACTION_MODIFY_ATTACHMENT);
        }
        
        if (otherPropertiesModified(previousArea, newArea)) { 
            actions.add(ACTION_MODIFY_OTHER);
        }
        
        // Development lines are compared by id in list order, so reordering them counts as a
        // modification; the project development line is compared separately with a null-safe
        // handle check.
        if (!equalDevLines(previousArea, newArea) || // will catch the case where none were defined before
                !equalItems(previousArea.getProjectDevelopmentLine(), newArea.getProjectDevelopmentLine())) { // will catch the case where a dev-line was defined and then deleted
            actions.add(ACTION_MODIFY_DEV_LINE);
        }
        
        if(!equalProjectLinks(previousArea, newArea)) {
           actions.add(ACTION_MODIFY_OTHER);
        }
        
        return actions;
    }

    /**
     * Returns true at the first difference. The checks cover the initialized flag, name, process
     * data content, descriptions, process definition handle, typed extension values, process
     * descriptions and process sharing. Names are compared with equals on the previous area's
     * name, so that name must be non-null.
     */
    private static boolean otherPropertiesModified(IProjectArea previousArea, IProjectArea newArea) {
        if (previousArea.isInitialized() != newArea.isInitialized() ||
            !previousArea.getName().equals(newArea.getName()) ||
            !equalContentCollections(previousArea.getProcessData(), newArea.getProcessData()) ||
            !ProcessItemComparisonUtil.equalDescriptions(previousArea, newArea) ||
            !equalItems(previousArea.getProcessDefinition(), newArea.getProcessDefinition()) ||
            !equalExtensions((Item) previousArea,(Item) newArea) ||
            !ProcessItemComparisonUtil.equalProcessDescriptions(previousArea, newArea) ||
            !equalProcessSharingConfiguration(previousArea, newArea)) {
            return true;
        }
        return false;
    }

    private static boolean equalProcessSharingConfiguration(IProjectArea previousArea,
            IProjectArea newArea) {
        // Sharing is equal only when the provider flag, the provider handle by item id and the
        // remote provider URL all match; two null handles or two null URLs count as equal.
        if (((ProjectArea) previousArea).isProcessProvider() == ((ProjectArea) newArea).isProcessProvider()
            && equalItems(((ProjectArea) previousArea).getProcessProvider(), ((ProjectArea) newArea).getProcessProvider())
            && equalStrings(((ProjectArea) previousArea).getRemoteProcessProviderUrl(), ((ProjectArea) newArea).getRemoteProcessProviderUrl())) {
            return true;
        }
        return false;
    }

    private static boolean equalStrings(String str1, String str2) {
        // Null-safe: two nulls are equal, and null against a non-null string is not.
        if (str1 == null) {
            if (str2 == null) {
                return true;
            } else {
                return false;
            }
        } else {
            return str1.equals(str2);
        }
    }

    private static boolean equalExtensions(Item previousItem, Item newItem) {
        // All eight typed extension groups must match through equalValues; the first mismatch
        // short-circuits to false.
        if (equalValues(previousItem.getBigDecimalExtensions(), newItem.getBigDecimalExtensions()) 
            && equalValues(previousItem.getBooleanExtensions(), newItem.getBooleanExtensions())
            && equalValues(previousItem.getIntExtensions(), newItem.getIntExtensions())
            && equalValues(previousItem.getLargeStringExtensions(), newItem.getLargeStringExtensions())
            && equalValues(previousItem.getLongExtensions(), newItem.getLongExtensions())
            && equalValues(previousItem.getMediumStringExtensions(), newItem.getMediumStringExtensions())
            && equalValues(previousItem.getStringExtensions(), newItem.getStringExtensions())
            && equalValues(previousItem.getTimestampExtensions(), newItem.getTimestampExtensions())) {
            return true;
        }
        return false;
    }

    public static boolean equalValues(Object left, Object right) {
        // Delegates to StaleDataReconciler, so extension values are compared by the same rule used
        // there.
        return StaleDataReconciler.equalValues(left, right);
    }

    private static boolean equalDevLines(IProjectArea previousArea, IProjectArea newArea) {
        // Positional comparison by item id: [A, B] against [B, A] is a difference here, unlike in
        // equalIterations and equalChildren.
        IDevelopmentLineHandle[] previousHandles = previousArea.getDevelopmentLines();
        IDevelopmentLineHandle[] newHandles = newArea.getDevelopmentLines();
        if (previousHandles.length != newHandles.length) {
            return false;
        }
        for (int i = 0; i < previousHandles.length; i++) {
            if (!previousHandles[i].sameItemId(newHandles[i])) {
                return false;
            }
        }
        return true;
    }
	
    private static boolean equalProjectLinks(IProjectArea previousArea, IProjectArea newArea) {
        // Same positional, id-based comparison as equalDevLines, applied to project link handles.
        IProjectLinkHandle[] previousHandles = previousArea.getProjectLinks();
        IProjectLinkHandle[] newHandles = newArea.getProjectLinks();
	    
        if (previousHandles.length != newHandles.length) {
            return false;
        }
	    
        for (int i = 0; i < previousHandles.length; i++) {
            if (!previousHandles[i].sameItemId(newHandles[i])) {
                return false;
            }
        }
        return true;
    }	

    private boolean otherPropertiesModified(IDevelopmentLine previousLine, IDevelopmentLine newLine) {
        // The name goes through equalObjects, so a null name is allowed; the id is compared with
        // equals on the previous value and must be non-null.
        if (!equalObjects(previousLine.getName(), newLine.getName()) ||
            !previousLine.getId().equals(newLine.getId()) ||
            !equalItems(previousLine.getProjectArea(), newLine.getProjectArea()) ||
            !equalIterations(previousLine, newLine) ||
            !equalItems(previousLine.getCurrentIteration(), newLine.getCurrentIteration()) ||
            !equalObjects(previousLine.getStartDate(), newLine.getStartDate()) ||
            !equalObjects(previousLine.getEndDate(), newLine.getEndDate()) ||
            !ProcessItemComparisonUtil.equalDescriptions(previousLine, newLine)) {
            return true;
        }
        return false;
    }

    private boolean otherPropertiesModified(IIteration previousIteration, IIteration newIteration) {
        if (!previousIteration.getName().equals(newIteration.getName()) ||
            !previousIteration.getId().equals(newIteration.getId()) ||
            !equalItems(previousIteration.getDevelopmentLine(), newIteration.getDevelopmentLine()) ||
            !equalChildren(previousIteration, newIteration) ||
            !equalObjects(previousIteration.getStartDate(), newIteration.getStartDate()) ||
            !equalObjects(previousIteration.getEndDate(), newIteration.getEndDate()) ||
            !ProcessItemComparisonUtil.equalDescriptions(previousIteration, newIteration)) {
            return true;
        }
        return false;
    }

    private boolean equalChildren(IIteration previousIteration, IIteration newIteration) {
        // Order-insensitive check by item id: the lengths must match and each previous child must
        // occur somewhere among the new children. Example: [A, B] against [B, A] is equal, while
        // [A, B] against [A, C] is not, because B is not found.
        IIterationHandle[] previousChildren = previousIteration.getChildren();
        IIterationHandle[] newChildren = newIteration.getChildren();
        
        if (previousChildren.length != newChildren.length) {
            return false;
        }
        for (int i = 0; i < previousChildren.length; i++) {
            IIterationHandle previousChild = previousChildren[i];
            boolean found = false;
            for (int j = 0; j < newChildren.length; j++) {
                IIterationHandle newChild = newChildren[j];
                if (previousChild.sameItemId(newChild)) {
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

    private boolean equalIterations(IDevelopmentLine previousLine, IDevelopmentLine newLine) {
        // Same order-insensitive comparison as equalChildren, applied to a development line's
        // iterations, so reordering iterations alone is not a modification.
        IIterationHandle[] previousIterations = previousLine.getIterations();
        IIterationHandle[] newIterations = newLine.getIterations();
        
        if (previousIterations.length != newIterations.length) {
            return false;
        }
        for (int i = 0; i < previousIterations.length; i++) {
            IIterationHandle previous = previousIterations[i];
            boolean found = false;
            for (int j = 0; j < newIterations.length; j++) {
                IIterationHandle newIteration = newIterations[j];
                if (previous.sameItemId(newIteration)) {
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

    private static boolean equalObjects(Object previousObject, Object newObject) {
        // Two nulls or the same reference are equal; otherwise a null previous value is unequal,
        // and equals decides for the rest.
        if (previousObject != newObject && (previousObject == null || !previousObject.equals(newObject))) {
            return false;
        }
        return true;
    }

    private static boolean equalItems(IItemHandle previousItem, IItemHandle newItem) {
        // Like equalObjects, but handles are matched by item id through sameItemId, so two
        // distinct handle objects for the same item compare equal.
        if (previousItem != newItem && (previousItem == null || !previousItem.sameItemId(newItem))) {
            return false;
        }
        return true;
    }
    
    private static boolean equalContentCollections(Map mapA, Map mapB) {
        // The map with more entries is iterated; when the sizes are equal, mapB is iterated and
        // mapA is used for lookups. A key missing from the smaller map gives a null content and so
        // a difference, unless the iterated value is null too.
        Map larger = mapA.size() > mapB.size() ? mapA : mapB;
        Map smaller = mapA == larger ? mapB : mapA;
        for (Iterator iter=larger.entrySet().iterator(); iter.hasNext(); ) {
            Map.Entry entry = (Map.Entry) iter.next();
            String key = (String)entry.getKey();

            // compiled and state process content is not compared
            if (!key.equals("com.ibm.team.internal.process.40.compiled.xml") //$NON-NLS-1$
                && !key.equals("com.ibm.team.internal.process.state.xml") //$NON-NLS-1$
                && !key.equals("com.ibm.team.internal.process.compiled.xml")) //$NON-NLS-1$
            {
              IContent contentA = (IContent)entry.getValue();
              IContent contentB = (IContent)smaller.get(key);
              if ((contentA == null && contentB != null)
                  || (contentB == null && contentA != null))
                  return false;
              // Content is compared by the UUID string of its content id, not by bytes. Example:
              // key X mapped to content with id U1 in one map and U2 in the other gives false.
              if (contentA != null && contentB != null && !contentA.getContentId().getUuidValue().equals(contentB.getContentId().getUuidValue()))
                  return false;
            }
        }
        return true;
    }
}
