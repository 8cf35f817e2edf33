package com.ibm.team.process.internal.service.web;

import com.ibm.team.process.common.IIterationConfiguration;
import com.ibm.team.process.common.IProcessContainer;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.internal.common.model.AbstractElement;
import com.ibm.team.process.internal.common.model.AbstractModel;
import com.ibm.team.process.internal.common.model.customization.IterationTypeConfiguration;
import com.ibm.team.process.internal.common.model.settings.IterationConfiguration;
import com.ibm.team.process.internal.common.model.specification.DevelopmentLineConfiguration;
import com.ibm.team.process.internal.common.model.specification.ProcessSpecificationModel;
import com.ibm.team.process.internal.common.model.specification.ProjectConfigurationElement;
import com.ibm.team.process.internal.common.model.specification.TeamConfigurationElement;
import com.ibm.team.process.internal.common.rest.OperationBehaviorConfigurationDTO;
import com.ibm.team.process.internal.common.service.IProcessExtensionData;
import com.ibm.team.process.internal.common.util.ConfigurationPath;
import com.ibm.team.process.internal.service.enterprise.RemoteEnterpriseProcessUpdater;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import static com.ibm.team.process.internal.service.web.AbstractConfigurationReader.Context.*;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reads the configuration associated with a project area and returns it in the form of elements.
 * 
 * Elements read:
 * operation behavior data for project, team, iteration type, development line and iteration
 * permissions data for project, team, iteration type, development line and iteration
 * 
 */
public class ProjectAreaConfigurationReader extends AbstractConfigurationReader {
    
    public ProjectAreaConfigurationReader(IProcessExtensionData model, IServiceContext context) 
    {
       super(model, context);
    }

    public static OperationBehaviorConfigurationDTO[] getOperationBehavior(ProcessSpecificationModel model) 
    {
        List<OperationBehaviorConfigurationDTO> result = new ArrayList<OperationBehaviorConfigurationDTO>();
        // The reader is built with no extension data and no service context, so this path must not
        // reach anything that needs either, such as repository lookups.
        ProjectAreaConfigurationReader reader = new ProjectAreaConfigurationReader(null, null);
        // ALL with no context id and no role id collects operation behavior from every context in
        // the specification; the trailing false is passed through unchanged to the inherited
        // collector.
        reader.getOperationBehavior(model, ALL, null, null, result, false);
        return (OperationBehaviorConfigurationDTO[])result.toArray(new OperationBehaviorConfigurationDTO[result.size()]);
    }

    /**
     * Internal method used to get operation behavior and permission elements for given context.
     * 
     * @param context one of PROJECT, TEAM, ITERATION_TYPE, DEV_LINE, ITERATION or ALL
     * @param contextId optional id of the specific element within the specified context
     * @param roleId optional role id within context
     * @param configModel the process configuration document
     * @param type whether permissions or operation behavior elements are collected
     * 
     */
    @Override
    protected List<? extends AbstractElement> getRoleElements(int context, String contextId, String roleId, AbstractModel configModel, ConfigurationType type) {
        
        // these are the valid contexts for which we return a list of role/operation elements
        if (!(context == PROJECT || context == TEAM || context == ITERATION_TYPE || context == DEV_LINE ||
              context == ITERATION || context == ALL)) {
            // An unsupported context is handed to the shared handler; whatever it does, the method
            // itself does not return here.
            handleInvalidContext(context, type);
        }
        // Permissions cannot be requested for ALL at once; only operation behavior supports the
        // combined context.
        if (type == ConfigurationType.PERMISSIONS && context == ALL) {
             handleInvalidContext(context, type);
        }
        // The cast assumes the caller parsed the content into the model from
        // getConfigurationModel, which is always a ProcessSpecificationModel here.
        ProcessSpecificationModel specModel = (ProcessSpecificationModel) configModel;
        List<AbstractElement> configurations = new ArrayList<AbstractElement>();

        // add elements from project area matching context and role
        if (context == PROJECT || context == ALL) {
            ProjectConfigurationElement projectConfiguration = specModel.getProjectConfiguration();
            // A specification without a project configuration simply contributes nothing for this
            // context.
            if (projectConfiguration != null) {
                if (type == ConfigurationType.PERMISSIONS) {
                    configurations.add(projectConfiguration.getPermissions());
                }
                else if (type == ConfigurationType.OPERATION_BEHAVIOR) {
                    configurations.add(projectConfiguration.getBehavior());
                }
            }
        }
        
        // add elements from team area matching context and role
        if (context == TEAM || context == ALL) {
            TeamConfigurationElement teamConfiguration = specModel.getTeamConfiguration();
            if (teamConfiguration != null) {
                if (type == ConfigurationType.PERMISSIONS) {
                    configurations.add(teamConfiguration.getPermissions());
                }
                else if (type == ConfigurationType.OPERATION_BEHAVIOR) {
                    configurations.add(teamConfiguration.getBehavior());
                }
            }
        }
        
        // add elements from iteration types matching context and role
        if (context == ITERATION_TYPE || context == ALL) {
            // Iteration types, development lines and iterations all hang off the team
            // configuration, so each block re-fetches it and is skipped when it is absent.
            TeamConfigurationElement teamConfiguration = specModel.getTeamConfiguration();
            if (teamConfiguration != null) {
                List<IterationTypeConfiguration> iterationTypeConfigurations = new ArrayList<IterationTypeConfiguration>();
                // A context id narrows the lookup only when this exact context was requested;
                // under ALL the id is ignored and every iteration type is taken.
                if (context == ITERATION_TYPE && contextId != null) {
                    // get single iteration type as specified by context id
                    IterationTypeConfiguration iterationTypeConfiguration = teamConfiguration.getIterationTypeConfiguration(contextId);
                    // An unknown iteration type id yields an empty list rather than an error.
                    if (iterationTypeConfiguration != null) {
                        iterationTypeConfigurations.add(iterationTypeConfiguration);
                    }
                }
                else {
                    // get all iteration types
                    for (IterationTypeConfiguration iterationTypeConfiguration : teamConfiguration.getIterationTypeConfigurations()) {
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
        }
        
        // add elements from development lines matching context and role
        if (context == DEV_LINE || context == ALL) {
            TeamConfigurationElement teamConfiguration = specModel.getTeamConfiguration();
            if (teamConfiguration != null) {
                List<DevelopmentLineConfiguration> developmentLineConfigurations = new ArrayList<DevelopmentLineConfiguration>();
                // Same narrowing rule as for iteration types: the id applies only when
                // DEV_LINE itself was requested.
                if (context == DEV_LINE && contextId != null) {
                    // get single development line as specified by context id
                    DevelopmentLineConfiguration developmentLineConfiguration = teamConfiguration.getDevelopmentLineConfiguration(contextId);
                    if (developmentLineConfiguration != null) {
                        developmentLineConfigurations.add(developmentLineConfiguration);
                    }
                }
                else {
                    // get all development lines
                    for (DevelopmentLineConfiguration developmentLineConfiguration : teamConfiguration.getDevelopmentLineConfigurations()) {
                        developmentLineConfigurations.add(developmentLineConfiguration);
                    }
                }
                // process the resulting list of development lines
                for (DevelopmentLineConfiguration developmentLineConfiguration : developmentLineConfigurations) {
                    if (type == ConfigurationType.PERMISSIONS) {
                        configurations.add(developmentLineConfiguration.getPermissions());
                    }
                    else if (type == ConfigurationType.OPERATION_BEHAVIOR) {
                        configurations.add(developmentLineConfiguration.getBehavior());
                    }
                }
            }
        }
        
        // add elements from iterations matching context and role
        if (context == ITERATION || context == ALL) {
            TeamConfigurationElement teamConfiguration = specModel.getTeamConfiguration();
            if (teamConfiguration != null) {
                List<IterationConfiguration> iterationConfigurations = new ArrayList<IterationConfiguration>();
                // Iteration context ids are paths whose first segment names the development line
                // and whose remaining segments walk down nested iterations.
                if (context == ITERATION && contextId != null) {
                    // get iteration with given context id
                    ConfigurationPath path = new ConfigurationPath(contextId);
                    String developmentLineId = path.segment(0);  // first segment of the path is the development line id
                    // An empty path has no first segment, so nothing is collected for it.
                    if (developmentLineId != null) {
                        // After this the path is relative to the development line, which is what
                        // findIteration expects when walking that line's iterations.
                        path = path.removeFirstSegments(1);  // remove the development line segment; path now starts with the first-level iteration 
                        DevelopmentLineConfiguration developmentLineConfiguration = teamConfiguration.getDevelopmentLineConfiguration(developmentLineId);
                        if (developmentLineConfiguration != null) {
                            // A path naming a missing iteration at any level leaves the list
                            // empty.
                            IIterationConfiguration iterationConfiguration = findIteration(developmentLineConfiguration.getIterations(), path);
                            if (iterationConfiguration != null) {
                                // The cast assumes every iteration in the specification model is
                                // an IterationConfiguration.
                                iterationConfigurations.add((IterationConfiguration) iterationConfiguration);
                            }
                        }
                    }
                }
                else {
                    // Without a usable id, iterations of all development lines are gathered,
                    // nested ones included.
                    iterationConfigurations = findAllIterations(teamConfiguration.getDevelopmentLineConfigurations());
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
        }
                
        // now that the context configurations are collected, look for the elements
        // that match the given role id within the context
        return getRoleElements(roleId, type, configurations);
    }
    
    @Override
    protected IContent getConfigurationContent(IProcessContainer processContainer) throws TeamRepositoryException
    {
        // A missing container yields no content rather than an exception.
        if (processContainer != null )
        {
            Map dataMap = processContainer.getProcessData();
            // Project areas store their compiled process specification under this key in the
            // process data map; a missing entry returns null.
            return (IContent)dataMap.get("com.ibm.team.internal.process.40.compiled.xml");
        }
  
        return null;
    }

    @Override
    protected IProcessContainer getProcessContainer(String processAreaItemId, String processProviderUrl) throws TeamRepositoryException
    {
        // With no item id but a provider URL, the configuration comes from the cached copy of a
        // remote process provider instead of a local project area.
        if (processAreaItemId == null && processProviderUrl != null)
        {
            RemoteEnterpriseProcessUpdater updater = new RemoteEnterpriseProcessUpdater(fContext);
            return updater.findProviderCacheItem(processProviderUrl);
        }
        
        // A null item id with a null provider URL reaches UUID.valueOf here.
        IProjectAreaHandle projectAreaHandle = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(processAreaItemId), null);
        // The complete item is fetched because the process data map is needed later.
        return (IProjectArea)getRepoItemService().fetchItem(projectAreaHandle, IRepositoryItemService.COMPLETE);
    }

    @Override
    protected AbstractModel getConfigurationModel()
    {
        return new ProcessSpecificationModel();
    }

}
