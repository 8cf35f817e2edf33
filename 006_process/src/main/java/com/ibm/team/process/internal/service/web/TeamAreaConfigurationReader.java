package com.ibm.team.process.internal.service.web;

import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IIterationConfiguration;
import com.ibm.team.process.common.IProcessContainer;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.internal.common.model.AbstractElement;
import com.ibm.team.process.internal.common.model.AbstractModel;
import com.ibm.team.process.internal.common.model.IIterationParent;
import com.ibm.team.process.internal.common.model.customization.IterationTypeConfiguration;
import com.ibm.team.process.internal.common.model.customization.TeamCustomizationModel;
import com.ibm.team.process.internal.common.model.settings.IterationConfiguration;
import com.ibm.team.process.internal.common.rest.OperationBehaviorConfigurationDTO;
import com.ibm.team.process.internal.common.service.IProcessExtensionData;
import com.ibm.team.process.internal.common.util.ConfigurationPath;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import static com.ibm.team.process.internal.service.web.AbstractConfigurationReader.Context.*;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reads the configuration associated with a team area and returns it in the form of elements.
 * 
 */
public class TeamAreaConfigurationReader extends AbstractConfigurationReader {
    
    /**
     * Item id of the team area; required by getIterationContextId to prefix the development line
     * id.
     */
    protected String             fProcessAreaItemId = null;
    
    protected final static Log logger = LogFactory.getLog(TeamAreaConfigurationReader.class);


    public TeamAreaConfigurationReader(IProcessExtensionData model, IServiceContext context)
    {
        this(model, context, null);
    }
    
    public TeamAreaConfigurationReader(IProcessExtensionData model, IServiceContext context, String processAreaItemId)
    {
       super(model, context);
       fProcessAreaItemId = processAreaItemId;
    }

    public static OperationBehaviorConfigurationDTO[] getOperationBehavior(TeamCustomizationModel model, IServiceContext context, String processItemId) 
    {
        List<OperationBehaviorConfigurationDTO> result = new ArrayList<OperationBehaviorConfigurationDTO>();
        // Unlike the project reader, a service context and item id are passed, since iteration ids
        // computed during collection need a repository lookup.
        TeamAreaConfigurationReader reader = new TeamAreaConfigurationReader(null, context, processItemId);
        reader.getOperationBehavior(model, ALL, null, null, result, false);
        return (OperationBehaviorConfigurationDTO[])result.toArray(new OperationBehaviorConfigurationDTO[result.size()]);
    
    }
    
    /**
     * Internal method used to get operation behavior and permission elements for given context.
     * 
     * @param context one of TEAM, ITERATION_TYPE, ITERATION or ALL
     * @param contextId optional id of the specific element within the specified context
     * @param roleId optional role id within context
     * @param configModel the process configuration document
     * @param type whether permissions or operation behavior elements are collected
     * 
     */
    @Override
    protected List<? extends AbstractElement> getRoleElements(int context, String contextId, String roleId, AbstractModel configModel, ConfigurationType type) {
        
        // these are the valid contexts for which we return a list of role/operation elements
        if (!(context == TEAM || context == ITERATION_TYPE || context == ITERATION || context == ALL)) {
            // An unsupported context goes to the shared handler; project and development line
            // contexts are not valid for a team area.
            handleInvalidContext(context, type);
        }
        // Permissions cannot be collected for ALL in one call.
        if (type == ConfigurationType.PERMISSIONS && context == ALL) {
            handleInvalidContext(context, type);
       }
        // The cast relies on getConfigurationModel always producing a TeamCustomizationModel.
        TeamCustomizationModel teamModel = (TeamCustomizationModel) configModel;
        List<AbstractElement> configurations = new ArrayList<AbstractElement>();

        // add elements from team area config matching context and role
        if (context == TEAM || context == ALL) {
            if (type == ConfigurationType.PERMISSIONS) {
                configurations.add(teamModel.getPermissions());
            }
            else if (type == ConfigurationType.OPERATION_BEHAVIOR) {
                configurations.add(teamModel.getBehavior());
            }
        }
        
        // add elements from iteration types matching context and role
        if (context == ITERATION_TYPE || context == ALL) {
            List<IterationTypeConfiguration> iterationTypeConfigurations = new ArrayList<IterationTypeConfiguration>();
            // The id selects one iteration type only when ITERATION_TYPE was requested; under ALL
            // every type is taken.
            if (context == ITERATION_TYPE && contextId != null) {
                // get single iteration type as specified by context id
                IterationTypeConfiguration iterationTypeConfiguration = teamModel.getIterationTypeConfiguration(contextId);
                if (iterationTypeConfiguration != null) {
                    iterationTypeConfigurations.add(iterationTypeConfiguration);
                }
            }
            else {
                // get all iteration types
                for (IterationTypeConfiguration iterationTypeConfiguration : teamModel.getIterationTypeConfigurations()) {
                    iterationTypeConfigurations.add(iterationTypeConfiguration);
                }
            }
            // process the resulting list of iteration types to get the configurations
            for (IterationTypeConfiguration iterationTypeConfiguration : iterationTypeConfigurations) {
                if (type == ConfigurationType.PERMISSIONS) {
                    configurations.add(iterationTypeConfiguration.getPermissions());
                }
                else if (type == ConfigurationType.OPERATION_BEHAVIOR) {
                    configurations.add(iterationTypeConfiguration.getBehavior());
                }
            }
        }
        
        // add elements from iterations matching context and role
        if (context == ITERATION || context == ALL) {
            List<IterationConfiguration> iterationConfigurations = new ArrayList<IterationConfiguration>();
            if (context == ITERATION && contextId != null) {
                // get iteration with given context id
                ConfigurationPath path = new ConfigurationPath(contextId);
                IIterationConfiguration iterationConfiguration = findIteration(teamModel.getIterationConfigurations(), path);
                if (iterationConfiguration != null) {
                    iterationConfigurations.add((IterationConfiguration) iterationConfiguration);
                }
            }
            else if (teamModel.getRoot() != null) {
                // The root is treated as the single parent so nested iterations are included.
                iterationConfigurations = findAllIterations(new IIterationParent[] { (IIterationParent) teamModel.getRoot() });
            }
            for (IterationConfiguration iterationConfiguration : iterationConfigurations) {
                if (type == ConfigurationType.PERMISSIONS) {
                    configurations.add(iterationConfiguration.getPermissions());
                }
                else if (type == ConfigurationType.OPERATION_BEHAVIOR) {
                    configurations.add(iterationConfiguration.getBehavior());
                }
            }
        }
                
        // now that the context configurations are collected, get the
        // elements that match the given role id within the context
        return getRoleElements(roleId, type, configurations);
    }
    
    @Override
    protected IContent getConfigurationContent(IProcessContainer processContainer) throws TeamRepositoryException
    {
        // The container must be non-null here, unlike the project area reader.
        Map dataMap = processContainer.getProcessData();
        
        // Team areas keep their settings under this key; a missing entry returns null.
        return (IContent)dataMap.get("com.ibm.team.internal.process.settings.xml");
    }

    @Override
    protected IProcessContainer getProcessContainer(String processAreaItemId, String processProviderUrl) throws TeamRepositoryException
    {      
        // The provider URL is ignored; a team area is always fetched locally by item id.
        ITeamAreaHandle teamAreaHandle = (ITeamAreaHandle) ITeamArea.ITEM_TYPE.createItemHandle(UUID.valueOf(processAreaItemId), null);
        ITeamArea teamArea = (ITeamArea)getRepoItemService().fetchItem(teamAreaHandle, IRepositoryItemService.COMPLETE);
        return teamArea;
    }

    @Override
    protected AbstractModel getConfigurationModel()
    {
        return new TeamCustomizationModel();
    }
    
    @Override
    protected String getIterationContextId(AbstractElement parent)
    {
        // The inherited id is the iteration path within the team area.
        String id = super.getIterationContextId(parent);
                
        // in case where we are dealing with a team area, we need to prepend
        // the development line id to the iteration path
        if (fProcessAreaItemId != null && fContext != null) {
            
            IRepositoryItemService repoItemService = getRepoItemService();
            IProcessServerService processServerService = (IProcessServerService) fContext.getPeerService(IProcessServerService.class);
            if (repoItemService != null && processServerService != null) {
                ITeamAreaHandle teamAreaHandle = (ITeamAreaHandle) ITeamArea.ITEM_TYPE.createItemHandle(UUID.valueOf(fProcessAreaItemId), null);
                try {
                    ITeamArea teamArea = (ITeamArea) repoItemService.fetchItem(teamAreaHandle, IRepositoryItemService.COMPLETE);
                    IDevelopmentLine devLine = processServerService.getDevelopmentLine(teamArea);
                    if (devLine != null) {
                        // For example a line "main" and iteration path "r1" give "main~#_~#r1",
                        // matching how iteration ids are addressed across the project.
                        id = devLine.getId() + "~#_~#" + id;
                    }
                }
                catch (TeamRepositoryException e) {
                    // On a fetch failure the error is logged and the id is returned without the
                    // development line prefix.
                    logger.error(e.getMessage(), e);
                }
            }
            else {
                // Both services are required here; their absence is raised as an Error, not a
                // checked exception.
                throw new Error("IRepositoryItemService and IProcessServerService were not found in the service context. They are required to get context id of an iteration in a team area."); //$NON-NLS-1$
            }
        }
        else {
            // A reader made without an item id or service context cannot compute team iteration
            // ids, so any such call fails.
            throw new Error("fProcessAreaItemId and fContext must be provided to get context id of an iteration in a team area"); //$NON-NLS-1$
        }
        
        return id;
    }

}
