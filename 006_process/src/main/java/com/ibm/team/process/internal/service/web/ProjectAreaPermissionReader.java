/*
 * Resolves, for one role, the permission settings that a project area's compiled process
 * specification holds for a given permission context, as the project-area variant of
 * AbstractPermissionReader. getProcessArea fetches the complete project area from the item ID in
 * the request, and getConfigurationContent picks the compiled specification content out of its
 * process data. getConfigurationModel supplies the model type that getRoleElement expects, since
 * getRoleElement casts its configModel argument to ProcessSpecificationModel. Context values 1 to
 * 5 each select a different permissions element, and the role is looked up only in that element.
 */
package com.ibm.team.process.internal.service.web;

import com.ibm.team.process.common.IIterationConfiguration;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.internal.common.model.AbstractModel;
import com.ibm.team.process.internal.common.model.customization.IterationTypeConfiguration;
import com.ibm.team.process.internal.common.model.settings.IterationConfiguration;
import com.ibm.team.process.internal.common.model.settings.PermissionsElement;
import com.ibm.team.process.internal.common.model.settings.PermissionsRoleElement;
import com.ibm.team.process.internal.common.model.specification.DevelopmentLineConfiguration;
import com.ibm.team.process.internal.common.model.specification.ProcessSpecificationModel;
import com.ibm.team.process.internal.common.model.specification.ProjectConfigurationElement;
import com.ibm.team.process.internal.common.model.specification.TeamConfigurationElement;
import com.ibm.team.process.internal.common.service.IProcessExtensionData;
import com.ibm.team.process.internal.common.service.IProcessRestService;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.process.internal.common.util.PermissionPath;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.util.Map;

public class ProjectAreaPermissionReader extends AbstractPermissionReader {

    /**
     * Constructs a project area permission reader that reads project permissions
     * from Jazz repository items.
     *
     * @param repositoryItemService the repository item service.  Cannot be <code>null</code>.
     */
    public ProjectAreaPermissionReader(IRepositoryItemService repositoryItemService,
            IContentService contentService, IQueryService queryService,
            IProcessService processService, IProcessExtensionData processExtensions) {
        // Every argument goes unchanged to the superclass; getProcessArea later reaches the
        // repository item service only through getRepoItemService.
        super(repositoryItemService, contentService, queryService,
                processService, processExtensions);
    }


    /**
     * Picks a PermissionsElement from the specification by parms.context and then asks it for
     * parms.roleId. configModel must be a ProcessSpecificationModel, as from
     * getConfigurationModel, or the cast throws ClassCastException. The result is null whenever
     * any configuration along the way is missing.
     */
    protected PermissionsRoleElement getRoleElement(IProcessRestService.ParmsGetPermissions parms, AbstractModel configModel) {

        PermissionsRoleElement roleElement= null;
        ProcessSpecificationModel specModel= (ProcessSpecificationModel) configModel;
        PermissionsElement permissions= null;

        // Contexts 3 and 4 use parms.contextId directly as a development line ID or iteration type
        // ID, while context 5 reads it as a path.
        switch (parms.context) {
            case 1 :{

                // get project permissions
                ProjectConfigurationElement projectConfiguration= specModel.getProjectConfiguration();
                if (projectConfiguration != null) {
                    permissions= projectConfiguration.getPermissions();
                }
                break;
            }
            case 2 :{

                // get team permissions
                TeamConfigurationElement teamConfiguration= specModel.getTeamConfiguration();
                if (teamConfiguration != null) {
                    permissions= teamConfiguration.getPermissions();
                }
                break;
            }
            case 3 :{

                // get development line permissions
                TeamConfigurationElement teamConfiguration= specModel.getTeamConfiguration();
                if (teamConfiguration != null) {

                    DevelopmentLineConfiguration developmentLineConfiguration=
                        teamConfiguration.getDevelopmentLineConfiguration(parms.contextId);
                    if (developmentLineConfiguration != null) {
                        permissions= developmentLineConfiguration.getPermissions();
                    }
                }
                break;
            }
            case 4 :{

                // get development line iteration type permissions

                TeamConfigurationElement teamConfiguration= specModel.getTeamConfiguration();
                if (teamConfiguration != null) {

                    IterationTypeConfiguration iterationTypeConfiguration=
                        teamConfiguration.getIterationTypeConfiguration(parms.contextId);

                    if (iterationTypeConfiguration != null) {
                        permissions= iterationTypeConfiguration.getPermissions();
                    }
                }
                break;
            }
            case 5 :{

                // get development line iteration permissions

                TeamConfigurationElement teamConfiguration= specModel.getTeamConfiguration();
                if (teamConfiguration != null) {

                    // construct path from selected development line and iterations
                    PermissionPath path= new PermissionPath(parms.contextId);

                    // get development line ID
                    String developmentLineId= path.segment(0);
                    // If segment(0) gives null, no development line is looked up and permissions
                    // stays null.
                    if (developmentLineId != null) {

                        // remove development line ID from path
                        path= path.removeFirstSegments(1);

                        DevelopmentLineConfiguration developmentLineConfiguration=
                            teamConfiguration.getDevelopmentLineConfiguration(developmentLineId);

                        if (developmentLineConfiguration != null) {

                            IIterationConfiguration iterationConfiguration=
                                findIteration(developmentLineConfiguration.getIterations(), path);
                            // Permissions are read only from the concrete IterationConfiguration
                            // class; a null result or any other IIterationConfiguration
                            // implementation leaves permissions null.
                            if (iterationConfiguration instanceof IterationConfiguration) {
                                permissions= ((IterationConfiguration) iterationConfiguration).getPermissions();
                            }
                        }
                    }
                }
                break;
            }
            default :
                // Any other context value is passed on here; if that call returns, permissions
                // stays null and so does the result.
                handleInvalidPermissionContext(parms);
                break;
        }

        // The role lookup happens once, after the switch, so each context branch only has to
        // choose the permissions element.
        if (permissions != null) {
            roleElement= permissions.getRoleElement(parms.roleId);
        }

        return roleElement;
    }


    protected IContent getConfigurationContent(IProcessArea processArea)
            throws TeamRepositoryException {
        // Project areas keep their compiled specification under this process data key; if the key
        // is absent, the cast of null passes and null is returned.
        Map dataMap= processArea.getProcessData();
        return (IContent) dataMap.get("com.ibm.team.internal.process.compiled.xml"); //$NON-NLS-1$
    }


    protected IProcessArea getProcessArea(IProcessRestService.ParmsGetPermissions parms) throws TeamRepositoryException {

        // The item ID string from the request becomes a UUID-based project area handle, and the
        // item is fetched as a complete item rather than a partial one.
        IProjectAreaHandle projectAreaHandle=
            (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(
                    UUID.valueOf(parms.processAreaItemId), null);
        IProjectArea projectArea= (IProjectArea) getRepoItemService().fetchItem(
                projectAreaHandle, IRepositoryItemService.COMPLETE);
        return projectArea;
    }


    protected AbstractModel getConfigurationModel() {
        // A new, empty ProcessSpecificationModel is made on each call, so no model state is shared
        // between calls.
        return new ProcessSpecificationModel();
    }
}
