package com.ibm.team.process.internal.service.web;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.internal.common.NLS;
import com.ibm.team.process.internal.common.ProjectArea;
import com.ibm.team.process.internal.common.model.AbstractModel;
import com.ibm.team.process.internal.common.model.ProcessModelChange;
import com.ibm.team.process.internal.common.model.customization.WriteableTeamCustomizationModel;
import com.ibm.team.process.internal.common.model.specification.WriteableProcessSpecificationModel;
import com.ibm.team.process.internal.common.rest.PermissionDTO;
import com.ibm.team.process.internal.common.rest.ProcessProviderDTO;
import com.ibm.team.process.internal.common.rest.RestFactory;
import com.ibm.team.process.internal.common.service.IProcessExtensionData;
import com.ibm.team.process.internal.common.service.IProcessRestService;
import com.ibm.team.process.internal.common.util.PermissionPath;
import com.ibm.team.process.internal.service.util.ApplicationVisibilityUtil;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.utils.HashCode;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * This class provides REST access to methods available on {@link IProcessService}.
 */

public class ProcessRestService extends AbstractService
        implements IProcessRestService {

    /**
     * Returns an empty list for a null or empty array. Each element must be a JSON object. Slot 2
     * holds "true" or "false" from "isFinal", or "" when that key is absent.
     */
    private List<String[]> getConfigurationPointInstanceList(String[] jsonConfigurationDataTypeInstances) throws TeamRepositoryException {

        List<String[]> configurationPointInstanceList = new ArrayList<String[]>();
        if (jsonConfigurationDataTypeInstances != null && jsonConfigurationDataTypeInstances.length > 0) {

            for (int i = 0; i < jsonConfigurationDataTypeInstances.length; i++) {

                String jsonInstance = jsonConfigurationDataTypeInstances[i];
                try {

                    JSONObject object = JSONObject.parse(new StringReader(jsonInstance));
                    String [] instanceInfo = new String[3];

                    instanceInfo[0] = (String)object.get("id");
                    instanceInfo[1] = (String)object.get("instanceUrl");

                    Boolean isFinal = (Boolean)object.get("isFinal");
                    instanceInfo[2] = isFinal != null ? isFinal.toString() : "";

                    // Entries whose id or instanceUrl is missing or blank are dropped silently
                    // rather than reported.
                    boolean b = checkConfigurationPointInstance(instanceInfo);
                    if (b) {

                       configurationPointInstanceList.add(instanceInfo);
                    }

                } catch (IOException exception) {

                    // An unreadable element aborts the whole list, and the message includes that
                    // element's raw text.
                    throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessRestService.UnreadableConfigurationDataTypeInstanceParameter"), jsonInstance), exception); //$NON-NLS-1$
                }
            }
            return configurationPointInstanceList;
        }
        return configurationPointInstanceList;
    }

    /**
     * Accepts only a three-slot array whose first two slots contain non-whitespace text. A value
     * of "  " counts as blank.
     */
    private boolean checkConfigurationPointInstance(String[] candidate) {

        if (candidate != null && candidate.length == 3 &&
                candidate[0] != null && candidate[0].trim().length() > 0 && 
                candidate[1] != null && candidate[1].trim().length() > 0)
            return true;
        return false;
    }

    /**
     * Each array element is a separate JSON document. Within an element, "granted" is applied
     * before "revoked". An element with neither key is rejected with an IllegalArgumentException
     * that names "revoked". An element that parses to null is skipped.
     */
    private String changeIterationPermissions(String[] jsonIterationPermissions, IProcessArea processArea, PermissionDTO[] extensionPermissions, 
            String contentKey, String errorMessageBinding, String xmlSource) throws TeamRepositoryException {
        for (int i = 0; i < jsonIterationPermissions.length; i++) {
            JSONObject iterationPermissions;
            try {
                // Parse failures are reported with errorMessageBinding, the parameter name, rather
                // than the raw JSON text.
                iterationPermissions = JSONObject.parse(new StringReader(jsonIterationPermissions[i]));
            } catch (IOException e) {
                throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessRestService.UnreadableParameter"), errorMessageBinding), e); //$NON-NLS-1$
            }
            if (iterationPermissions != null) {
                JSONObject iterationPermissionsGranted = (JSONObject)iterationPermissions.get("granted"); //$NON-NLS-1$
                if (iterationPermissionsGranted != null) {
                    xmlSource = changeIterationPermissions(processArea, extensionPermissions,
                            true, contentKey, xmlSource, iterationPermissionsGranted);
                }
                JSONObject iterationPermissionsRevoked = (JSONObject)iterationPermissions.get("revoked"); //$NON-NLS-1$
                if (iterationPermissionsRevoked == null) {
                    if (iterationPermissionsGranted == null) {
                        throw new IllegalArgumentException(NLS.bind(Messages.getClientString("ProcessRestService.MissingRequiredParameter"), "revoked")); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                } else {
                    xmlSource = changeIterationPermissions(processArea, extensionPermissions,
                            false, contentKey, xmlSource, iterationPermissionsRevoked);
                }
            }
        }
        return xmlSource;
    }

    /**
     * Despite its name, the last parameter holds either the granted or the revoked object; the
     * grant flag decides which. The expected shape is "developmentLineToIterationPaths" ->
     * development line id -> iteration path -> role -> operations. A missing top-level key leaves
     * the XML unchanged.
     */
    private String changeIterationPermissions(IProcessArea processArea, PermissionDTO[] extensionPermissions, boolean grant,
            String contentKey, String xmlSource, JSONObject iterationPermissionsRevoked)
            throws TeamRepositoryException {
        JSONObject devLineToIterationPaths = (JSONObject)iterationPermissionsRevoked.get("developmentLineToIterationPaths"); //$NON-NLS-1$

        if (devLineToIterationPaths != null) {
            Set devLineIds = devLineToIterationPaths.keySet();
            Iterator itr = devLineIds.iterator();
            while (itr.hasNext()) {
                String devLineId = (String)itr.next();
                JSONObject iterationPathsToRoleToPaths = (JSONObject)devLineToIterationPaths.get(devLineId);
                if (iterationPathsToRoleToPaths != null) {
                    Set iterationPaths = iterationPathsToRoleToPaths.keySet();
                    Iterator paths = iterationPaths.iterator();
                    while (paths.hasNext()) {
                        String iterationPath = (String)paths.next();
                        JSONObject roleToPaths = (JSONObject)iterationPathsToRoleToPaths.get(iterationPath);
                        // 4: iteration
                        xmlSource = changePermissions(grant, 4, processArea, extensionPermissions,
                                roleToPaths, devLineId, new PermissionPath(iterationPath), contentKey, xmlSource);
                    }
                }
            }
        }
        return xmlSource;
    }

    /**
     * Follows the same rules as the iteration variant: granted first, then revoked, and at least
     * one of the two is required per element.
     */
    private String changeIterationTypePermissions(String[] jsonIterationTypePermissions, IProcessArea processArea,
            PermissionDTO[] extensionPermissions, 
            String contentKey, String errorMessageBinding, String xmlSource) throws TeamRepositoryException {
        for (int i = 0; i < jsonIterationTypePermissions.length; i++) {
            JSONObject iterationTypePermissions;
            try {
                iterationTypePermissions = JSONObject.parse(new StringReader(jsonIterationTypePermissions[i]));
            } catch (IOException e) {
                throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessRestService.UnreadableParameter"), errorMessageBinding), e); //$NON-NLS-1$
            }
            if (iterationTypePermissions != null) {
                JSONObject iterationTypePermissionsGranted = (JSONObject)iterationTypePermissions.get("granted"); //$NON-NLS-1$
                if (iterationTypePermissionsGranted != null) {
                    xmlSource = changeIterationTypePermissions(processArea, extensionPermissions,
                            true, contentKey, xmlSource, iterationTypePermissionsGranted);
                }
                JSONObject iterationTypePermissionsRevoked = (JSONObject)iterationTypePermissions.get("revoked"); //$NON-NLS-1$
                if (iterationTypePermissionsRevoked == null) {
                    if (iterationTypePermissionsGranted == null) {
                        throw new IllegalArgumentException(NLS.bind(Messages.getClientString("ProcessRestService.MissingRequiredParameter"), "revoked")); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                } else {
                    xmlSource = changeIterationTypePermissions(processArea, extensionPermissions,
                            false, contentKey, xmlSource, iterationTypePermissionsRevoked);
                }
            }
        }
        return xmlSource;
    }

    /**
     * Expects "idToRolesToOperations" keyed by iteration type id. Type 3 is passed with no
     * iteration path.
     */
    private String changeIterationTypePermissions(IProcessArea processArea,
            PermissionDTO[] extensionPermissions, boolean grant, String contentKey, String xmlSource,
            JSONObject iterationTypePermissionsRevoked) throws TeamRepositoryException {
        JSONObject idToRoleToOperations = (JSONObject)iterationTypePermissionsRevoked.get("idToRolesToOperations"); //$NON-NLS-1$

        if (idToRoleToOperations != null) {
            Set itemIds = idToRoleToOperations.keySet();
            Iterator itr = itemIds.iterator();
            while (itr.hasNext()) {
                String iterationTypeId = (String)itr.next();
                // 3: iteration type
                xmlSource = changePermissions(grant, 3, processArea, extensionPermissions,
                        (JSONObject)idToRoleToOperations.get(iterationTypeId), iterationTypeId, null, contentKey, xmlSource);
            }
        }
        return xmlSource;
    }

    private String changeDevelopmentLinePermissions(ParmsPostProjectArea projectAreaParms, IProjectArea projectArea, PermissionDTO[] extensionPermissions, String specificationXML)
            throws TeamRepositoryException {
        for (int i = 0; i < projectAreaParms.jsonDevelopmentLinePermissions.length; i++) {
            JSONObject devLinePermissions;
            try {
                devLinePermissions = JSONObject.parse(new StringReader(projectAreaParms.jsonDevelopmentLinePermissions[i]));
            } catch (IOException e) {
                throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessRestService.UnreadableParameter"), "projectAreaParms.jsonDevelopmentLinePermissions"), e); //$NON-NLS-1$ //$NON-NLS-2$
            }
            if (devLinePermissions != null) {
                JSONObject devLinePermissionsGranted = (JSONObject)devLinePermissions.get("granted"); //$NON-NLS-1$
                if (devLinePermissionsGranted != null) {
                    specificationXML = changeDevelopmentLinePermissions(projectArea, extensionPermissions, true, specificationXML, devLinePermissionsGranted);
                }
                JSONObject devLinePermissionsRevoked = (JSONObject)devLinePermissions.get("revoked"); //$NON-NLS-1$
                if (devLinePermissionsRevoked == null) {
                    if (devLinePermissionsGranted == null) {
                        throw new IllegalArgumentException(NLS.bind(Messages.getClientString("ProcessRestService.MissingRequiredParameter"), "revoked")); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                } else {
                    specificationXML = changeDevelopmentLinePermissions(projectArea, extensionPermissions, false, specificationXML, devLinePermissionsRevoked);
                }
            }
        }
        return specificationXML;
    }

    /**
     * Development line permissions always target the compiled process specification under a fixed
     * content key. The project area makes changePermissions treat this as a specification change.
     */
    private String changeDevelopmentLinePermissions(IProjectArea projectArea,
            PermissionDTO[] extensionPermissions, boolean grant,
            String specificationXML, JSONObject devLinePermissionsRevoked)
            throws TeamRepositoryException {
        JSONObject idToRoleToOperations = (JSONObject)devLinePermissionsRevoked.get("idToRolesToOperations"); //$NON-NLS-1$

        if (idToRoleToOperations != null) {
            Set itemIds = idToRoleToOperations.keySet();
            Iterator itr = itemIds.iterator();
            while (itr.hasNext()) {
                String devLineId = (String)itr.next();
                // 2: development line
                specificationXML = changePermissions(grant, 2, projectArea, extensionPermissions,
                        (JSONObject)idToRoleToOperations.get(devLineId), devLineId, null, "com.ibm.team.internal.process.compiled.xml", specificationXML); //$NON-NLS-1$
            }
        }
        return specificationXML;
    }

    /**
     * Configuration permissions carry "rolesToOperations" directly under "granted" or "revoked",
     * with no item id or iteration path. typeOfChange selects project (0) or team (1)
     * configuration.
     */
    private String changeConfigurationPermissions(String[] allConfigurationPermissions, IProcessArea processArea,
            PermissionDTO[] extensionPermissions, String errorMessageBinding, int typeOfChange,
            String contentKey, String sourceXML) throws TeamRepositoryException {
        for (int i = 0; i < allConfigurationPermissions.length; i++) {
            JSONObject configurationPermissions;
            try {
                configurationPermissions = JSONObject.parse(new StringReader(allConfigurationPermissions[i]));
            } catch (IOException e) {
                throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessRestService.UnreadableParameter"), errorMessageBinding), e); //$NON-NLS-1$
            }
            if (configurationPermissions != null) {
                JSONObject projectConfigurationPermissionsGranted = (JSONObject)configurationPermissions.get("granted"); //$NON-NLS-1$
                if (projectConfigurationPermissionsGranted != null) {
                    sourceXML = changePermissions(true, typeOfChange, processArea, extensionPermissions, (JSONObject)projectConfigurationPermissionsGranted.get("rolesToOperations"), null, null, contentKey, sourceXML); //$NON-NLS-1$
                }
                JSONObject configurationPermissionsRevoked = (JSONObject)configurationPermissions.get("revoked"); //$NON-NLS-1$
                if (configurationPermissionsRevoked == null) {
                    if (projectConfigurationPermissionsGranted == null) {
                        throw new IllegalArgumentException(NLS.bind(Messages.getClientString("ProcessRestService.MissingRequiredParameter"), "revoked")); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                } else {
                    sourceXML = changePermissions(false, typeOfChange, processArea, extensionPermissions, (JSONObject)configurationPermissionsRevoked.get("rolesToOperations"), null, null, contentKey, sourceXML); //$NON-NLS-1$
                }
            }
        }
        return sourceXML;
    }

    /**
     * Team areas always edit the settings content. The three groups are applied in a fixed order,
     * team configuration, then iteration type, then iteration, and each group works on the XML
     * left by the previous one. A null customizationXML is loaded on demand from the stored
     * content.
     */
    protected void changePermissions(ParmsPostTeamArea teamAreaParms, ITeamArea teamArea, String customizationXML) throws TeamRepositoryException {
        String contentKey = "com.ibm.team.internal.process.settings.xml"; //$NON-NLS-1$

        // The complete project area is fetched so that its owning application key can select the
        // process extensions that define the allowed team permissions.
        IProjectArea project = (IProjectArea) getRepoItemService().fetchItem(teamArea.getProjectArea(), IRepositoryItemService.COMPLETE);
        IProcessExtensionData processExtensions = getProcessService().getProcessExtensions(project.getOwningApplicationKey());

        PermissionExtensionDataReader reader = new PermissionExtensionDataReader(processExtensions, getRepoItemService(), getContentService(), getQueryService(),
                getProcessService(), teamArea);

        if (teamAreaParms.jsonTeamConfigurationPermissions != null) {
            String errorMessageBinding = "teamAreaParms.jsonTeamConfigurationPermissions";  //$NON-NLS-1$
            // 1: team configuration
            customizationXML = changeConfigurationPermissions(teamAreaParms.jsonTeamConfigurationPermissions, teamArea, reader.getTeamPermissions(), errorMessageBinding, 1, contentKey, customizationXML);
        }

        if (teamAreaParms.jsonIterationTypePermissions != null) {
            String errorMessageBinding = "teamAreaParms.jsonIterationTypePermissions";  //$NON-NLS-1$
            customizationXML = changeIterationTypePermissions(teamAreaParms.jsonIterationTypePermissions, teamArea , reader.getTeamPermissions(), contentKey, errorMessageBinding, customizationXML);
        }

        if (teamAreaParms.jsonIterationPermissions != null) {
            String errorMessageBinding = "teamAreaParms.jsonIterationPermissions";  //$NON-NLS-1$
            customizationXML = changeIterationPermissions(teamAreaParms.jsonIterationPermissions, teamArea , reader.getTeamPermissions(), contentKey, errorMessageBinding, customizationXML);
        }
        // Nothing is stored when no change needed the XML and none was passed in.
        if (customizationXML != null)
            updateContent(teamArea, customizationXML, contentKey);

    }

    private void updateContent(IProcessArea processArea, String xmlSource, String contentKey) throws TeamRepositoryException {
        try {
            Map data =  processArea.getProcessData();
            IContent content = (IContent)data.get(contentKey); 
            byte[] specificationBytes = xmlSource.getBytes("UTF-8");       //$NON-NLS-1$
            ByteArrayInputStream specStream = new ByteArrayInputStream(specificationBytes);
            HashCode contentHashCode = HashCode.createHashCode(specStream);
            // Computing the hash reads the stream to its end. reset() rewinds it to the first byte
            // so that storeContent3 receives all specificationBytes.length bytes.
            specStream.reset();

            if (content != null) {
                // Existing content keeps its content type, character encoding and content id, so
                // the stored item is replaced rather than added beside it. The bytes are always
                // encoded as UTF-8.
                content = getContentService().storeContent3(content.getContentType(), content.getCharacterEncoding(), LineDelimiter.LINE_DELIMITER_NONE, specStream, specificationBytes.length, content.getContentId(), contentHashCode);
            } else {
                // Content that does not exist yet is created as "text/xml" in UTF-8 with no prior
                // content id.
                content = getContentService().storeContent3("text/xml", "UTF-8", LineDelimiter.LINE_DELIMITER_NONE, specStream, specificationBytes.length, null, contentHashCode); //$NON-NLS-1$ //$NON-NLS-2$ 
            }
            // The area's process data must point at the newly stored content. Without this put,
            // the area keeps referencing the old content.
            processArea.getProcessData().put(contentKey, content);
        } catch (IOException e) {
            throw new TeamRepositoryException(e);
        }
    }

    /**
     * Expects roleToOperationChanges shaped as role id -> operation id -> array of change objects.
     * Each change object may carry "overrideCleared", "actionPaths", "final" and "explanation".
     * The XML is threaded through every change and the final text is returned.
     */
    private String changePermissions(boolean grant, int changeType, IProcessArea processArea,
            PermissionDTO[] extensionPermissions, JSONObject roleToOperationChanges, String itemId,
            PermissionPath iterationPath, String contentKey, String xmlSource)
            throws TeamRepositoryException {
        // Project areas edit the process specification. Every other area edits a team
        // customization, and the model type and XML are chosen to match.
        boolean specificationChange = processArea instanceof IProjectArea;

        Set roleIds = roleToOperationChanges.keySet();
        Iterator itr = roleIds.iterator();
        while (itr.hasNext()) {
            String roleId = (String)itr.next();
            JSONObject roleOperationChanges = (JSONObject)roleToOperationChanges.get(roleId);
            Iterator operationIds = roleOperationChanges.keySet().iterator();
            while (operationIds.hasNext()) {
                // The source XML is read from the area's stored content only when the first
                // operation entry is reached. If no role carries any operation, xmlSource stays
                // null, and the team-area caller then skips the write in updateContent.
                if (xmlSource == null) {                
                    Map data =  processArea.getProcessData();
                    IContent customization = (IContent)data.get(contentKey);
                    xmlSource = createStringFromContent(customization);                   
                } 
                String operationId = (String)operationIds.next();
                JSONArray operationChanges = (JSONArray)roleOperationChanges.get(operationId);
                Iterator iterator = operationChanges.iterator();
                while (iterator.hasNext()) {
                    JSONObject operationChange = (JSONObject)iterator.next();
                    Boolean clearOverride = (Boolean)operationChange.get("overrideCleared"); //$NON-NLS-1$
                    if (clearOverride == null)
                        clearOverride = Boolean.FALSE;
                    // An entry that clears its override switches changeType to the override
                    // variant, for example 2 (development line) becomes 6.
                    if (clearOverride)    
                        changeType = getOverrideChangeType(changeType);

                    JSONArray actionPathsArray = (JSONArray)operationChange.get("actionPaths"); //$NON-NLS-1$
                    Boolean isFinal = (Boolean)operationChange.get("final"); //$NON-NLS-1$
                    String explanation = (String)operationChange.get("explanation"); //$NON-NLS-1$
                    // "actionPaths" is optional. Each element is processed on its own, and every
                    // call receives the XML produced by the one before it.
                    if (actionPathsArray != null) {
                        String[] allActionPaths = (String[])actionPathsArray.toArray(new String[actionPathsArray.size()]);
                        for (int i = 0; i < allActionPaths.length; i++) {
                            String[] actionPaths = processPathArg(allActionPaths[i]);
                            xmlSource = processPermissionChanges(extensionPermissions, grant, specificationChange, changeType, itemId, 
                                    roleId, iterationPath, operationId, actionPaths, xmlSource);
                        }
                    }
                    // Explanation and final are only applied when the override is not cleared
                    if (!clearOverride && (isFinal != null || explanation != null)) 
                        xmlSource = processOperationChange(changeType, specificationChange, itemId, roleId, iterationPath, operationId, 
                                isFinal, explanation,  xmlSource);
                }
            }
        }
        return xmlSource;
    }

    // Change permission types to override variants
    private int getOverrideChangeType(int changeType) {
        switch (changeType) {
        case 1: // Team
            return 5;
        case 2: // Development line
            return 6;
        case 3: // Iteration type
            return 7;
        case 4: // Iteration
            return 8;
        }
        return changeType;
    }

    private String processOperationChange(int changeType, boolean specificationChange,
            String itemId, String roleId, PermissionPath iterationPath, String operationId,
            Boolean isFinal, String explanation, String xml) throws TeamRepositoryException {
        StringBuffer changedSpec = new StringBuffer(xml);
        AbstractModel model = null;
        if (specificationChange)
            model = createProcessSpecificationModel(xml);
        else 
            model = createTeamCustomizationModel(xml);
        ProcessModelChange[] changes = new ProcessModelChange[0];
        // The override variants 5 to 8 have no case here. For those types the changes array stays
        // empty and the XML is returned as it came in.
        switch (changeType) {
        case 0: // Project
            // Case 0 casts to the specification model, so it is only valid when
            // specificationChange is true, meaning the area is a project area.
            changes = ((WriteableProcessSpecificationModel)model).changeProjectConfigurationOperation(
                    roleId, operationId, isFinal, explanation);
            break;
        case 1: // Team
            changes = model.changeTeamConfigurationOperation(
                    roleId, operationId, isFinal, explanation);
            break;
        case 2: // Development line
            changes = model.changeDevelopmentLineOperation(
               itemId, roleId, operationId, isFinal, explanation);
            break;
        case 3: // Iteration type
            changes = model.changeIterationTypeOperation(
                itemId, roleId, operationId, isFinal, explanation);
            break;
        case 4: // Iteration
            changes = model.changeIterationOperation(
                itemId, iterationPath, roleId, operationId, isFinal, explanation);
            break;
        }
        for (int j = 0; j < changes.length; j++) {
            ProcessModelChange change = changes[j];
            if (change != null) {
                String changedXML = change.getXMLSourceChange();
                // A new customization has no stored XML yet, so the change offsets are applied to
                // the default customization XML instead of the passed-in text. The flag is then
                // cleared so that later changes in the same array edit this rebuilt buffer.
                if (!specificationChange && ((WriteableTeamCustomizationModel)model).isNewCustomization()) {
                    changedSpec = new StringBuffer(WriteableTeamCustomizationModel.getDefaultXML());
                    changedSpec.replace(change.getStartOffset(), change.getEndOffset(), changedXML);
                    ((WriteableTeamCustomizationModel)model).setNewCustomization(false);
                } else {
                    changedSpec.replace(change.getStartOffset(), change.getEndOffset(), changedXML);
                }
            }
        }
        return changedSpec.toString();
    }

    public ProcessProviderDTO[] getAllProcessProviders(ParmsGetAllProcessProviders parms) throws TeamRepositoryException {
        IProjectArea[] areas = getProcessService().getAllProcessProviders();
        List<ProcessProviderDTO> result = new ArrayList<ProcessProviderDTO>();
        String owningApplicationKey = parms.owningApplicationKey;
        
        owningApplicationKey = ApplicationVisibilityUtil.populateApplicationKey(owningApplicationKey, this);
        
        // Only project areas whose owning application key equals the resolved key are returned.
        // The comparison is case-sensitive.
        for (int i = 0; i < areas.length; i++) {
            if (owningApplicationKey.equals(areas[i].getOwningApplicationKey())) {
                ProcessProviderDTO current =  RestFactory.eINSTANCE.createProcessProviderDTO();
                current.setItemId(areas[i].getItemId().getUuidValue());
                current.setName(areas[i].getName());
                current.setSummary(areas[i].getDescription().getSummary());
                
                // Locale data is added only when the project area defines a locale. The locale
                // string is split on "_", so "en_US" becomes language "en" and country "US". Its
                // display name is rendered in the first client locale.
                String locale = ((ProjectArea) areas[i]).getLocale();
				if (locale != null) {
					current.getSupportedLocales().add(locale);
					Locale clientLocale = (Locale) getClientLocales().nextElement();
					current.getDisplayableLocales().add(stringToLocale(locale, "_").getDisplayName(clientLocale)); //$NON-NLS-1$
				}
                result.add(current);
            } 
            
        }
        return result.toArray(new ProcessProviderDTO[result.size()]);
    }

    /**
     * When the system property is unset, this returns true. When it is set, only "true" (ignoring
     * case) enables it, and any other value disables it.
     */
    public boolean getIsOslcCoreEnabled() {
        String flag = System.getProperty("com.ibm.team.process.oslc.core.enabled");
        if (flag != null)
            return Boolean.parseBoolean(flag);
        return true;
    }

    public String getEmailSubjectAndBody(ParmsGetEmailSubjectAndBody parms) throws TeamRepositoryException {
        String emailSubjectAndBody = getProcessService().generateEmailSubjectAndBody(parms.processAreaId, parms.repositoryUrl);
        return emailSubjectAndBody;
    }
}
