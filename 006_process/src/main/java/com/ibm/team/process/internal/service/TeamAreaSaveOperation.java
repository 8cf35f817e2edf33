/*
 * Collects a batch of process items to save for a team or project area, together with the action
 * ids this advisable operation is classified by. Callers register new/previous item pairs with
 * addItem, explicit actions with addAction and per-area secondary actions with addSecondaryAction.
 * getActions derives further action ids by comparing each pair, and run saves the new items in
 * registration order, recording what the service returns. The new and previous lists are parallel,
 * so an index in one locates its counterpart in the other.
 */
package com.ibm.team.process.internal.service;

import com.ibm.team.process.common.IBehaviorConfiguration;
import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAttachment;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.internal.common.ItemHandleAwareHashMap;
import com.ibm.team.process.internal.common.TeamArea;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IRepositoryRoot;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

public class TeamAreaSaveOperation extends AdvisableOperation implements IProcessItemSaveOperation {

    /**
     * Action id corresponding to modifying the process customization
     */
    public static final String ACTION_TEAM_AREA_MODIFY_CUSTOMIZATION = "modify/customization"; //$NON-NLS-1$
    
    /**
     * Action id corresponding to modifying the members or team data of a team area
     */
    public static final String ACTION_TEAM_AREA_MODIFY_MEMBERS = "modify/members"; //$NON-NLS-1$
    
    /**
     * Action id corresponding to other modifications to the team area or project area
     */
    public static final String ACTION_TEAM_AREA_MODIFY_OTHER = "modify/other"; //$NON-NLS-1$

    /**
     * Action id corresponding to a modification to a team area (or project area) attachment
     */
    public static final String ACTION_TEAM_AREA_MODIFY_ATTACHMENT = "modify/attachment"; //$NON-NLS-1$

    /**
     * Action id corresponding to the start of archiving a team area
     */
    public static final String ACTION_TEAM_AREA_ARCHIVE = "archive"; //$NON-NLS-1$

    /**
     * Action id corresponding to the removal of a team area
     */
    public static final String ACTION_TEAM_AREA_REMOVE = "remove"; //$NON-NLS-1$

    /**
     * Action id corresponding to the creation of a new team area
     */
    public static final String ACTION_TEAM_AREA_CREATE = "create"; //$NON-NLS-1$

    public static final String PROCESS_ITEM_SAVE_OPERATION_ID = "com.ibm.team.process.server.saveTeamArea"; //$NON-NLS-1$

    /**
     * Parallel to fPreviousItems: addItem appends to both, and getActions pairs them by index.
     */
    private List/*<IProcessItem>*/ fNewItems = new ArrayList();
    private List/*<IProcessItem>*/ fPreviousItems = new ArrayList();
    private Set/*<String>*/ fActionIds = new HashSet();
    /**
     * Maps each secondary process area to the action ids added for it, in insertion order.
     */
    private ItemHandleAwareHashMap/*<IProcessArea, List<String>*/ fSecondaryActions = new ItemHandleAwareHashMap();
    /**
     * Filled only by run, so it stays empty until the operation has executed.
     */
    private List/*<IProcessItem>*/ fSavedItems = new ArrayList();
    private ProcessService fProcessService;

    
    /**
     * The report data holds the parent area's name, its kind ("teamarea" for a team area,
     * otherwise "projectarea"), its item UUID and the server's item UUID, in that order.
     */
    public TeamAreaSaveOperation(IProcessArea oldParentProcessArea, IDevelopmentLine oldParentDevelopmentLine, ProcessService service, IRepositoryRoot server) {
        super(PROCESS_ITEM_SAVE_OPERATION_ID, null, oldParentProcessArea, oldParentDevelopmentLine);
        fProcessService = service;

        String type = oldParentProcessArea instanceof ITeamArea ? "teamarea" : "projectarea";  //$NON-NLS-1$//$NON-NLS-2$

        setReportData(new String[]{ oldParentProcessArea.getName(),
                type,
                oldParentProcessArea.getItemId().getUuidValue(),
                server.getItemId().getUuidValue()
        });

       

    }

    @Override
    public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor)
            throws TeamRepositoryException {
        Iterator/*<IProcessItem>*/ it = fNewItems.iterator();
        while (it.hasNext()) {
            IProcessItem item = (IProcessItem) it.next();
            // Saves without requesting approval; an exception from one save ends the loop and
            // propagates, and the items saved before it stay recorded.
            IProcessItem savedItem = fProcessService.doSaveProcessItem(item, /* requestApproval */ false);
            fSavedItems.add(savedItem);
        }
        return null;
    }

    @Override
    public IProcessItem[] getItems() {
        return (IProcessItem[]) fNewItems.toArray(new IProcessItem[fNewItems.size()]);
    }

    @Override
    public IProcessItem[] getSavedItems() {
        return (IProcessItem[]) fSavedItems.toArray(new IProcessItem[fSavedItems.size()]);
    }

    /**
     * previousItem may be null for a newly created item; for a team area getActions then derives
     * nothing from the pair.
     */
    public void addItem(IProcessItem newItem, IProcessItem previousItem) {
        fNewItems.add(newItem);
        fPreviousItems.add(previousItem);
    }

    public void addAction(String actionId) {
        fActionIds.add(actionId);
    }

    /*
     * Register a secondary behavior for a secondary process area, eg teams may change the membership of the project.
     */
    public void addSecondaryAction(IProcessArea secondaryTarget, String actionID) {
        // Creates the list on the first registration for an area; repeated ids for the same area
        // are kept as duplicates.
        List actions = (List) fSecondaryActions.get(secondaryTarget);
        if (actions == null) {
            actions = new ArrayList();
            fSecondaryActions.put(secondaryTarget, actions);
        }
        actions.add(actionID);
    }

    public IProcessArea[] getSecondaryProcessAreas() {
        Set keys = fSecondaryActions.keySet();
        return (IProcessArea[]) keys.toArray(new IProcessArea[keys.size()]);
    }

    @Override
    public String[] getSecondaryActions(IProcessArea target) throws TeamRepositoryException {
        // Areas with no registered secondary actions fall back to the base operation's answer.
        List actions = (List) fSecondaryActions.get(target);
        if (actions != null) {
            return (String[]) actions.toArray(new String[actions.size()]);
        }
        return super.getSecondaryActions(target);
    }

    /**
     * Returns the explicit actions first, then one action per detected kind of change for each
     * pair. For example, a team area whose name and member list both changed adds modify/members
     * and modify/other.
     */
    public String[] getActions() {
        List actions = new ArrayList();

        // Add registered actions
        actions.addAll(fActionIds);

        // Add all additional actions associated to this change
        Object[] newItems = fNewItems.toArray();
        Object[] previousItems = fPreviousItems.toArray();
        for (int i = 0; i < previousItems.length; i++) {
            IProcessItem previousItem = (IProcessItem) previousItems[i];
            IProcessItem newItem = (IProcessItem) newItems[i];

            // handle team areas
            if (newItem instanceof ITeamArea) {
                if (previousItem != null) {
                    ITeamArea previousTeamArea = (ITeamArea) previousItem;
                    ITeamArea newTeamArea = (ITeamArea) newItem;

                    // Customization content changes are reported only as modify/customization;
                    // equalContentCollections skips the same key, so they are not also counted as
                    // other changes.
                    if (ProcessItemSaveUtil.contentModified(previousTeamArea, newTeamArea, "com.ibm.team.internal.process.settings.xml")) { //$NON-NLS-1$
                        actions.add(ACTION_TEAM_AREA_MODIFY_CUSTOMIZATION);
                    }
                    // Member changes and team data changes are both reported under the members
                    // action.
                    if (ProcessItemSaveUtil.membersModified(previousTeamArea, newTeamArea)
                            || !ProcessItemComparisonUtil.equalTeamData(((TeamArea)previousTeamArea).getTeamDataRecords(), ((TeamArea)newTeamArea).getTeamDataRecords())) { 
                        actions.add(ACTION_TEAM_AREA_MODIFY_MEMBERS);
                    }
                    if (ProcessItemSaveUtil.attachmentsModified(previousTeamArea, newTeamArea)) {
                        actions.add(ACTION_TEAM_AREA_MODIFY_ATTACHMENT);
                    }
                    if (ProcessItemSaveUtil.isArchiving(previousTeamArea, newTeamArea)) {
                        actions.add(ACTION_TEAM_AREA_ARCHIVE);
                    }
                    if (otherPropertiesModified(previousTeamArea, newTeamArea)) {
                        actions.add(ACTION_TEAM_AREA_MODIFY_OTHER);
                    }
                }
            }
            // handle attachments
            else if (newItem instanceof IProcessAttachment) {
                // previousAttachment can be null for a new attachment; equalAttachment decides how
                // that case compares.
                IProcessAttachment newAttachment = (IProcessAttachment) newItem;
                IProcessAttachment previousAttachment = (IProcessAttachment) previousItem;
                if (!ProcessItemSaveUtil.equalAttachment(previousAttachment, newAttachment)) {
                    actions.add(ACTION_TEAM_AREA_MODIFY_ATTACHMENT);
                }
            }
        }
        // A save with no registered or detected change is classified as modify/other, so the
        // returned array is never empty.
        if (actions.size() == 0) {
            actions.add(ACTION_TEAM_AREA_MODIFY_OTHER);
        }

        return (String[]) actions.toArray(new String[actions.size()]);
    }

    /**
     * A change to the name, the process data contents, the description or the process description
     * counts as an other modification.
     */
    private boolean otherPropertiesModified(IProcessArea previousTeamArea, IProcessArea newTeamArea) {
        return !previousTeamArea.getName().equals(newTeamArea.getName())
                || !equalContentCollections(previousTeamArea.getProcessData(), newTeamArea.getProcessData())
                || !ProcessItemComparisonUtil.equalDescriptions(previousTeamArea, newTeamArea)
                || !ProcessItemComparisonUtil.equalProcessDescriptions(previousTeamArea, newTeamArea);
    }

    /**
     * Compares two prefix-to-content maps by content UUID, ignoring the customization key.
     * Iterating the larger map catches keys that exist on one side only: with A = {x:c1} and B =
     * {x:c1, y:c2}, B is iterated, y is missing from A, and the result is false. On equal sizes B
     * is iterated, and any key of B absent from A is caught the same way.
     */
    private boolean equalContentCollections(Map collectionA, Map collectionB) {
        Map largerCollection = collectionA.size() > collectionB.size() ? collectionA : collectionB;
        Map smallerCollection = collectionA == largerCollection ? collectionB : collectionA;
        
        for(Iterator iter = largerCollection.entrySet().iterator(); iter.hasNext();){
            Map.Entry entry = (Map.Entry) iter.next();
            String prefix = (String) entry.getKey();
            
            // skip team area customization - handled separately
            if(prefix.equals("com.ibm.team.internal.process.settings.xml")) { //$NON-NLS-1$
                continue;
            }
            
            // contentA comes from the larger map, which may be either argument.
            IContent contentA = (IContent) entry.getValue();
            IContent contentB = (IContent) smallerCollection.get(prefix);
            
            if((contentA == null && contentB != null) || (contentB == null && contentA != null)
                    || (contentA != null && contentB != null && !contentA.getContentId().getUuidValue().equals(contentB.getContentId().getUuidValue()))){
                return false;
            }
        }
        
        return true;
    }

}
