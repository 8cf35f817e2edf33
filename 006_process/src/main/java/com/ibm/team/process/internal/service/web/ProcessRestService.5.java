package com.ibm.team.process.internal.service.web;
import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.IIterationType;
import com.ibm.team.process.common.IIterationTypeHandle;
import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.common.IProcessDefinitionHandle;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.IProjectLink;
import com.ibm.team.process.common.IProjectLinkHandle;
import com.ibm.team.process.common.advice.TeamOperationCanceledException;
import com.ibm.team.process.internal.common.NLS;
import com.ibm.team.process.internal.common.ProjectArea;
import com.ibm.team.process.internal.common.ReadAccessList;
import com.ibm.team.process.internal.common.ReadAccessListHandle;
import com.ibm.team.process.internal.common.service.IProcessRestService;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.utils.HashCode;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

@SuppressWarnings("restriction")
public class ProcessRestService extends AbstractService implements IProcessRestService {

    private final static Object ITEMID_NONE;

    private final static String[] PROCESS_AUTHORING_OPERATION_IDS;

    public String postProjectArea(IProcessRestService.ParmsPostProjectArea projectAreaParms) throws TeamRepositoryException {
        try {
            List<IProcessItem> itemsToSave = new ArrayList<IProcessItem>();
            IProjectArea projectArea = null;
            // itemId is required. The exact value "new" creates a project area. Any other value is
            // a UUID that is fetched at the given stateId as a working copy.
            if (projectAreaParms.itemId != null) {
                if (projectAreaParms.itemId.equals("new")) { //$NON-NLS-1$
                    projectArea = (IProjectArea) IProjectArea.ITEM_TYPE.createItem();
                    IProjectAreaHandle projectAreaHandle = (IProjectAreaHandle) projectArea.getItemHandle();
                } else {
                    IProjectAreaHandle projectAreaHandle = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(
                            com.ibm.team.repository.common.UUID.valueOf(projectAreaParms.itemId),
                            com.ibm.team.repository.common.UUID.valueOf(projectAreaParms.stateId));
                    projectArea = (IProjectArea) getRepoItemService().fetchState(projectAreaHandle, IRepositoryItemService.COMPLETE).getWorkingCopy();
                }
                itemsToSave.add(projectArea);
            } else {
                throw new IllegalArgumentException(NLS.bind(Messages.getClientString("ProcessRestService.MissingRequiredParameter"), "itemId")); //$NON-NLS-1$
            }
            if (projectAreaParms.name != null) {
                projectArea.setName(projectAreaParms.name);
            }
            if (projectAreaParms.summary != null) {
                projectArea.getDescription().setSummary(projectAreaParms.summary);
            }
            if (projectAreaParms.description != null) {
                try {
                    // The length passed to storeContent3 is the UTF-8 byte count, not the
                    // character count. For example, "é" is one character but two bytes.
                    byte[] descBytes = projectAreaParms.description.getBytes("UTF-8"); //$NON-NLS-1$
                    ByteArrayInputStream descStream = new ByteArrayInputStream(descBytes);
                    // create the hashcode of the content
                    HashCode contentHashCode = HashCode.createHashCode(descStream);
                    // it is important to reset the stream after the hashcode has been calculated. Otherwise the
                    // subsequent consumer will not be able to access the stream, hence the description will be lost.
                    descStream.reset();
                    IContent description = getContentService().storeContent3("text/plain", "UTF-8", LineDelimiter.LINE_DELIMITER_NONE, //$NON-NLS-1$ //$NON-NLS-2$
                            descStream, descBytes.length, null, contentHashCode);
                    projectArea.getDescription().setDetails(description);
                } catch (UnsupportedEncodingException e) {
                    throw new TeamRepositoryException(e);
                } catch (IOException e) {
                    throw new TeamRepositoryException(e);
                }
            }
            ((ProjectArea) projectArea).setInternalPublic(projectAreaParms.publicVisible);
            ((ProjectArea) projectArea).setInternalVisibleToMembers(projectAreaParms.memberVisible);
            ((ProjectArea) projectArea).setInternalVisibleToAccessList(projectAreaParms.specificUserVisible);
            ((ProjectArea) projectArea).setIsProcessProvider(projectAreaParms.isProcessProvider);
            String owningApplicationKey = projectAreaParms.owningApplicationKey;
            projectArea.setOwningApplicationKey(owningApplicationKey);

            if (projectAreaParms.jsonMembers != null) {
                try {
                    JSONObject jsonMembersObject = JSONObject.parse(new StringReader(projectAreaParms.jsonMembers));
                    changeMembers(jsonMembersObject, projectArea);
                } catch (IOException e) {
                    throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessRestService.UnreadableParameter"), "projectAreaParms.jsonMembers"), e); //$NON-NLS-1$
                }
            }
            if (projectAreaParms.jsonAdmins != null) {
                try {
                    JSONObject jsonAdmins = JSONObject.parse(new StringReader(projectAreaParms.jsonAdmins));
                    changeAdministrators(jsonAdmins, projectArea);
                } catch (IOException e) {
                    throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessRestService.UnreadableParameter"), "projectAreaParms.jsonAdmins"), e); //$NON-NLS-1$
                }
            }
            changeLinks(projectAreaParms, projectArea, itemsToSave);

            // The process specification XML is threaded through each step, and each step receives
            // the previous result. It is stored only when the final result is non-null.
            String specificationXML = manipulateRoles(projectAreaParms, projectArea);
            // Permissions are changed only on an existing project area, never on one created by
            // this call.
            if (!projectArea.isNewItem()) {
                specificationXML = changePermissions(projectAreaParms, projectArea, specificationXML);
            }
            specificationXML = changeConfigurationDataInstances(projectAreaParms, projectArea, specificationXML);

            if (specificationXML != null) {
                updateContent(projectArea, specificationXML, "com.ibm.team.internal.process.compiled.xml"); //$NON-NLS-1$
            }

            //manage read access list
            IContributorHandle[] membersToGiveReadAccess = convertToContributorHandles(projectAreaParms.membersToGiveReadAccess);
            IContributorHandle[] membersToRemoveReadAccess = convertToContributorHandles(projectAreaParms.membersToRemoveReadAccess);
            final ReadAccessListHandle readAccessListHandle = (ReadAccessListHandle) ((ProjectArea) projectArea).getReadAccessList();
            ReadAccessList readAccessList = null;
            // The read access list is fetched and queued for saving only when there is something
            // to add or remove. convertToContributorHandles never returns null, so the length
            // checks cannot fail on absent parameters.
            if ((membersToGiveReadAccess.length > 0) || (membersToRemoveReadAccess.length > 0)) {
                readAccessList = (ReadAccessList) getRepoItemService().fetchItem(readAccessListHandle, IRepositoryItemService.COMPLETE).getWorkingCopy();
                readAccessList.addContributors(membersToGiveReadAccess);
                readAccessList.removeContributors(membersToRemoveReadAccess);
                itemsToSave.add(readAccessList);
            }

            // Shared by timelines and iterations. It maps client placeholder ids (those starting
            // with "new") to the items created for them.
            HashMap<String, IItemHandle> newItemMap = new HashMap<String, IItemHandle>();

            // manage timelines
            if (projectAreaParms.jsonTimelines != null && projectAreaParms.jsonTimelines.length > 0) {
                for (int i = 0; i < projectAreaParms.jsonTimelines.length; i++) {
                    IDevelopmentLine timeline = configureTimeline(newItemMap, projectArea, projectAreaParms.jsonTimelines[i]);
                    // Every configured timeline is both attached to the area and queued for
                    // saving, including existing ones.
                    projectArea.addDevelopmentLine(timeline);
                    itemsToSave.add(timeline);
                }
            }

            // manage iterations
            if (projectAreaParms.jsonIterations != null && projectAreaParms.jsonIterations.length > 0) {
                configureIterations(itemsToSave, newItemMap, projectAreaParms.jsonIterations);
            }

            IItem[] savedItems = null;
            IProjectArea savedProjectArea = null;
            // Creation path. The process comes either from a process definition (processUuid) or,
            // when that is null, from a process provider project area.
            if (projectAreaParms.itemId.equals("new")) { //$NON-NLS-1$
                if (projectAreaParms.processUuid != null) {
                    IProcessDefinitionHandle definitionHandle = (IProcessDefinitionHandle) IProcessDefinition.ITEM_TYPE.createItemHandle(com.ibm.team.repository.common.UUID
                            .valueOf(projectAreaParms.processUuid), null);
                    projectArea.setProcessDefinition(definitionHandle);
                } else {
                    IProjectAreaHandle processProvider = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(com.ibm.team.repository.common.UUID
                            .valueOf(projectAreaParms.internalProcessProviderUUID), null);
                    ((ProjectArea) projectArea).setProcessProvider(processProvider);
                }
                // An empty or null processLocale leaves the locale unset. Otherwise the value is
                // split on "-" and stored in its string form.
                if (null != projectAreaParms.processLocale && projectAreaParms.processLocale.length() > 0) {
                    String normalizedLocaleString = stringToLocale(projectAreaParms.processLocale, "-").toString(); //$NON-NLS-1$
                    ((ProjectArea) projectArea).setLocale(normalizedLocaleString);
                }
                savedItems = getProcessService().saveProcessItems(itemsToSave.toArray(new IProcessItem[itemsToSave.size()])).getClientItems();
                // The saved items are looked up by type and name, so the name must not be changed
                // between building itemsToSave and this lookup.
                savedProjectArea = (IProjectArea) findItem(savedItems, IProjectArea.ITEM_TYPE, projectArea.getName());
                // Runs only after the first save, because it works on the saved project area
                // returned by the server.
                getProcessService().initializeProjectArea(savedProjectArea, null);
            } else {
                if (projectAreaParms.contentPath != null) {
                    projectArea.setProcessContentPath(projectAreaParms.contentPath);
                }
                // A value equal to ITEMID_NONE clears the process provider. Any other non-null
                // value is parsed as the provider's UUID, and null leaves the provider unchanged.
                if (projectAreaParms.internalProcessProviderUUID != null) {
                    ((ProjectArea) projectArea).setProcessProvider(projectAreaParms.internalProcessProviderUUID.equals(ITEMID_NONE) ? null : (IProjectAreaHandle) IProjectArea.ITEM_TYPE
                            .createItemHandle(com.ibm.team.repository.common.UUID.valueOf(projectAreaParms.internalProcessProviderUUID), null));
                }
                try {
                    savedItems = getProcessService().saveProcessItems(itemsToSave.toArray(new IProcessItem[itemsToSave.size()])).getClientItems();
                    savedProjectArea = (IProjectArea) findItem(savedItems, IProjectArea.ITEM_TYPE, projectArea.getName());
                } catch (StaleDataException e) {
                    throw new com.ibm.team.repository.common.StaleDataException(
                            Messages.getClientString("ProcessRestService.StaleDataSavingProjectArea")); //$NON-NLS-1$
                }
            }
            return savedProjectArea.getItemId().getUuidValue();
        } catch (PermissionDeniedException exception) {
            throw new TeamOperationCanceledException(exception.getMessage());
        }

    }

    /**
     * Builds "op:status" pairs joined by ";", where op is the text after the last '.' of each
     * operation id. A null license status means true. For example, ids "x.y.save" and "x.y.edit"
     * with results [null, "denied"] give "save:true;edit:false". An empty result gives "".
     */
    private String getProcessAuthoringLicenses() {
        String[] result = getLicenseService().checkLicenses(PROCESS_AUTHORING_OPERATION_IDS);
        String licenseInfo = ""; //$NON-NLS-1$
        for (int i = 0; i < result.length; i++) {
            String licenseStatus = result[i];
            // Relies on checkLicenses returning one status per operation id, in the same order.
            String op = PROCESS_AUTHORING_OPERATION_IDS[i].substring(PROCESS_AUTHORING_OPERATION_IDS[i].lastIndexOf('.') + 1);
            if (licenseStatus == null) {
                licenseInfo += op + ":" + "true"; //$NON-NLS-2$ //$NON-NLS-1$
            } else {
                licenseInfo += op + ":" + "false"; //$NON-NLS-2$ //$NON-NLS-1$
            }
            if (i != result.length - 1) {
                licenseInfo += ";"; //$NON-NLS-1$
            }
        }
        return licenseInfo;
    }

    /**
     * Returns the first item whose type matches by identity and whose name equals the given name,
     * or null if none matches.
     */
    private IItem findItem(IItem[] savedItems, IItemType itemType, String name) {
        for (IItem item : savedItems) {
            if (item.getItemType() == itemType) {
                IProcessItem processItem = (IProcessItem) item;
                if (name.equals(processItem.getName())) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Expects {"add": [link objects], "remove": [link URLs]}, and either key may be absent. A null
     * jsonLinks leaves links unchanged.
     */
    private void changeLinks(IProcessRestService.ParmsPostProjectArea projectAreaParms, IProjectArea projectArea, List<IProcessItem> itemsToSave)
            throws TeamRepositoryException {
        if (projectAreaParms.jsonLinks == null)
            return;
        try {
            JSONObject jsonLinks = JSONObject.parse(new StringReader(projectAreaParms.jsonLinks));
            JSONArray added = (JSONArray) jsonLinks.get("add"); //$NON-NLS-1$
            JSONArray removed = (JSONArray) jsonLinks.get("remove"); //$NON-NLS-1$
            if (added != null) {
                addLinks(projectArea, added, itemsToSave);
            }
            if (removed != null) {
                String[] removedLinksURLs = (String[]) removed.toArray(new String[removed.size()]);
                for (int i = 0; i < removedLinksURLs.length; i++) {
                    // The link UUID is the last path segment. String.split drops trailing empty
                    // strings, so "a/b/<uuid>/" still yields <uuid>.
                    String[] segments = removedLinksURLs[i].split("/"); //$NON-NLS-1$
                    String removedLinkUuid = segments[segments.length - 1];
                    IProjectLinkHandle removedProjectLink = (IProjectLinkHandle) IProjectLink.ITEM_TYPE.createItemHandle(UUID.valueOf(removedLinkUuid), null);
                    projectArea.removeProjectLink(removedProjectLink);
                }
            }

        } catch (IOException e) {
            throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessRestService.UnreadableParameter"), "projectAreaParms.jsonLinks"), e); //$NON-NLS-1$
        }
    }

    /**
     * Each entry becomes a new project link that is attached to the area and queued for saving
     * with it.
     */
    private void addLinks(IProjectArea projectArea, JSONArray added, List<IProcessItem> itemsToSave) {
        JSONObject[] addedLinks = (JSONObject[]) added.toArray(new JSONObject[added.size()]);
        for (int i = 0; i < addedLinks.length; i++) {
            JSONObject addedLink = addedLinks[i];
            IProjectLink newProjectLink = (IProjectLink) IProjectLink.ITEM_TYPE.createItem();
            newProjectLink.setLinkType((String) addedLink.get("linkType")); //$NON-NLS-1$
            newProjectLink.setLabel((String) addedLink.get("label")); //$NON-NLS-1$
            newProjectLink.setTargetUrl((String) addedLink.get("targetUrl")); //$NON-NLS-1$
            newProjectLink.setTargetServicesUrl((String) addedLink.get("targetServicesUrl")); //$NON-NLS-1$
            newProjectLink.setTargetConsumerRegistryUrl((String) addedLink.get("consumerRegistryUrl")); //$NON-NLS-1$
            newProjectLink.setProjectArea(projectArea);
            itemsToSave.add(newProjectLink);
            projectArea.addProjectLink(newProjectLink);
        }
    }

    /**
     * A null array yields an empty array, so callers can always check the length.
     */
    private IContributorHandle[] convertToContributorHandles(String[] memberIds) {
        if (memberIds != null) {
            IContributorHandle[] contributorHandles = new IContributorHandle[memberIds.length];
            for (int i = 0; i < memberIds.length; i++) {
                contributorHandles[i] = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(UUID.valueOf(memberIds[i]), null);
            }
            return contributorHandles;
        } else {
            return new IContributorHandle[0];
        }
    }

    /**
     * An itemId starting with "new" creates a timeline and registers it in newItemMap for later
     * iterations. Otherwise the timeline is fetched at the given stateId.
     */
    private IDevelopmentLine configureTimeline(HashMap<String, IItemHandle> newItemMap, IProjectArea projectArea, String timelineData) throws TeamRepositoryException {
        IDevelopmentLine timeline = null;

        try {
            JSONObject jsonTimeline = JSONObject.parse(new StringReader(timelineData));
            String itemId = (String) jsonTimeline.get("itemId"); //$NON-NLS-1$
            if (itemId.startsWith("new")) { //$NON-NLS-1$
                timeline = (IDevelopmentLine) IDevelopmentLine.ITEM_TYPE.createItem();
                newItemMap.put(itemId, timeline);
            } else {
                IDevelopmentLineHandle developmentLineHandle = (IDevelopmentLineHandle) IDevelopmentLine.ITEM_TYPE.createItemHandle(
                        com.ibm.team.repository.common.UUID.valueOf(itemId), com.ibm.team.repository.common.UUID.valueOf(((String) jsonTimeline.get("stateId")))); //$NON-NLS-1$
                timeline = (IDevelopmentLine) getRepoItemService().fetchState(developmentLineHandle, IRepositoryItemService.COMPLETE).getWorkingCopy();
            }

            timeline.setProjectArea(projectArea);
            timeline.setId((String) jsonTimeline.get("id")); //$NON-NLS-1$
            timeline.setName((String) jsonTimeline.get("name")); //$NON-NLS-1$
            timeline.setStartDate(getDate(jsonTimeline, "startDate")); //$NON-NLS-1$
            timeline.setEndDate(getDate(jsonTimeline, "endDate")); //$NON-NLS-1$
            // The "projectTimeline" value must be present, because it is unboxed to a boolean.
            // False clears the project timeline only when it is this timeline.
            if ((Boolean) jsonTimeline.get("projectTimeline")) { //$NON-NLS-1$
                projectArea.setProjectDevelopmentLine(timeline);
            } else {
                if (timeline.sameItemId(projectArea.getProjectDevelopmentLine())) {
                    projectArea.setProjectDevelopmentLine(null);
                }
            }

            return timeline;
        } catch (IOException e) {
            throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessRestService.UnreadableParameter"), "projectAreaParms.jsonTimelines"), e); //$NON-NLS-1$
        }
    }

    /**
     * Two passes over the parsed iterations. The first pass creates an item for every
     * "new"-prefixed itemId and registers it in newItemMap. The second pass can then resolve a
     * parent or timeline that is new in this request, whatever its position in the array.
     */
    private void configureIterations(List<IProcessItem> itemsToSave, HashMap<String, IItemHandle> newItemMap, String[] iterationsData) throws TeamRepositoryException {
        try {
            JSONObject[] jsonIterations = new JSONObject[iterationsData.length];
            // parse the objects from the string ...
            for (int i = 0; i < iterationsData.length; i++) {
                jsonIterations[i] = JSONObject.parse(new StringReader(iterationsData[i]));
            }
            // 1st step for new items, i.e. those not created on the server
            for (int i = 0; i < jsonIterations.length; i++) {
                JSONObject jsonIteration = jsonIterations[i];
                String itemId = (String) jsonIteration.get("itemId"); //$NON-NLS-1$
                if (itemId.startsWith("new")) { //$NON-NLS-1$
                    IIteration newIteration = (IIteration) IIteration.ITEM_TYPE.createItem();
                    newItemMap.put(itemId, newIteration);
                }
            }
            // 2nd step create the wc, add the items for saving and set their values
            for (int i = 0; i < jsonIterations.length; i++) {
                IIteration iteration = null;
                JSONObject jsonIteration = jsonIterations[i];
                String itemId = (String) jsonIteration.get("itemId"); //$NON-NLS-1$
                if (newItemMap.containsKey(itemId)) {
                    iteration = (IIteration) newItemMap.get(itemId);
                } else {
                    IIterationHandle iterationHandle = (IIterationHandle) IIteration.ITEM_TYPE.createItemHandle(
                            com.ibm.team.repository.common.UUID.valueOf(itemId), com.ibm.team.repository.common.UUID.valueOf(((String) jsonIteration.get("stateId")))); //$NON-NLS-1$
                    iteration = (IIteration) getRepoItemService().fetchState(iterationHandle, IRepositoryItemService.COMPLETE).getWorkingCopy();
                }
                itemsToSave.add(iteration);

                iteration.setId((String) jsonIteration.get("id")); //$NON-NLS-1$
                iteration.setName((String) jsonIteration.get("name")); //$NON-NLS-1$
                iteration.setStartDate(getDate(jsonIteration, "startDate")); //$NON-NLS-1$
                iteration.setEndDate(getDate(jsonIteration, "endDate")); //$NON-NLS-1$
                // The "hasDeliverable" value is unboxed as well, so it must be present in every
                // iteration object.
                iteration.setHasDeliverable((Boolean) jsonIteration.get("hasDeliverable")); //$NON-NLS-1$
                String iterationTypeItemId = (String) jsonIteration.get("iterationTypeItemId"); //$NON-NLS-1$
                // This fixed id means "no iteration type" and clears the type instead of being
                // parsed as a UUID.
                if (iterationTypeItemId.equals("com.ibm.team.process.internal.iteration.type.none")) {
                    iteration.setIterationType(null);
                } else {
                    IIterationTypeHandle iterationTypeHandle = (IIterationTypeHandle) IIterationType.ITEM_TYPE.createItemHandle(
                            com.ibm.team.repository.common.UUID.valueOf(iterationTypeItemId), null);
                    iteration.setIterationType(iterationTypeHandle);
                }

                String timelineItemId = (String) jsonIteration.get("timelineItemId"); //$NON-NLS-1$
                String timelineStateId = (String) jsonIteration.get("timelineStateId"); //$NON-NLS-1$
                IDevelopmentLine timeline = null;
                // Timelines created in this request were put in newItemMap by configureTimeline,
                // so timelines must be configured before iterations.
                if (newItemMap.containsKey(timelineItemId)) {
                    timeline = (IDevelopmentLine) newItemMap.get(timelineItemId);
                } else {
                    // An existing timeline may already be queued, either from jsonTimelines or
                    // from an earlier iteration. That working copy is reused so its changes are
                    // not split across two copies.
                    timeline = (IDevelopmentLine) getProcessItemToBeSaved(timelineItemId, itemsToSave);
                    if (timeline == null) {
                        IDevelopmentLineHandle timelineHandle = (IDevelopmentLineHandle) IDevelopmentLine.ITEM_TYPE.createItemHandle(com.ibm.team.repository.common.UUID.valueOf(timelineItemId),
                                com.ibm.team.repository.common.UUID.valueOf(timelineStateId));
                        timeline = (IDevelopmentLine) getRepoItemService().fetchState(timelineHandle, IRepositoryItemService.COMPLETE).getWorkingCopy();
                        itemsToSave.add(timeline);
                    }
                }
                iteration.setDevelopmentLine(timeline);
                // Marks this iteration as the timeline's current one. The value must be present,
                // because it is unboxed.
                if ((Boolean) jsonIteration.get("current")) {
                    timeline.setCurrentIteration(iteration);
                }

                String parentItemId = (String) jsonIteration.get("parentItemId"); //$NON-NLS-1$
                String parentStateId = (String) jsonIteration.get("parentStateId"); //$NON-NLS-1$
                // A parentItemId equal to timelineItemId marks a top-level iteration, which is
                // added to the timeline directly. Any other value names a parent iteration, which
                // gets this one as a child.
                if (!timelineItemId.equals(parentItemId)) {
                    IIteration parentIteration = null;
                    if (newItemMap.containsKey(parentItemId)) {
                        parentIteration = (IIteration) newItemMap.get(parentItemId);
                    } else {
                        // Reuses a parent that is already queued for saving, so changes from
                        // several children land on one working copy instead of on a second fetched
                        // copy of the same item.
                        parentIteration = (IIteration) getProcessItemToBeSaved(parentItemId, itemsToSave);
                        if (parentIteration == null) {
                            IIterationHandle parentIterationHandle = (IIterationHandle) IIteration.ITEM_TYPE
                                    .createItemHandle(com.ibm.team.repository.common.UUID.valueOf(parentItemId), com.ibm.team.repository.common.UUID.valueOf(parentStateId));
                            parentIteration = (IIteration) getRepoItemService().fetchState(parentIterationHandle, IRepositoryItemService.COMPLETE).getWorkingCopy();
                            itemsToSave.add(parentIteration);
                        }
                    }
                    iteration.setParent(parentIteration);
                    parentIteration.addChild(iteration);
                } else {
                    timeline.addIteration(iteration);
                }
            }
        } catch (IOException e) {
            throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessRestService.UnreadableParameter"), "projectAreaParms.jsonIterations"), e); //$NON-NLS-1$
        }

    }

    /**
     * Linear search of the queued items by UUID string. Returns null when nothing matches.
     */
    private IProcessItem getProcessItemToBeSaved(String itemId, List<IProcessItem> items) {
        Iterator<IProcessItem> iter = items.iterator();
        while (iter.hasNext()) {
            IProcessItem next = iter.next();
            // Compares against the UUID string of each queued item. Items created in this request
            // have generated UUIDs, so they match only through newItemMap, never through their
            // "new" placeholder.
            if (next.getItemId().getUuidValue().equals(itemId)) {
                return next;
            }
        }
        return null;
    }
}
