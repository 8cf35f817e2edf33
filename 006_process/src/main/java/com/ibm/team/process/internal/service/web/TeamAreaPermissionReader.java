/*
 * Resolves, for one role, the permission settings that a team area's own process settings hold for
 * a permission context, as the team-area counterpart of ProjectAreaPermissionReader.
 * getProcessArea fetches the complete team area from the request's item ID, and
 * getConfigurationContent takes the settings content from its process data. getConfigurationModel
 * supplies the TeamCustomizationModel type that getRoleElement casts its model to. Only contexts
 * 2, 4 and 5 are handled here.
 */
package com.ibm.team.process.internal.service.web;

import com.ibm.team.process.common.IIterationConfiguration;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.internal.common.model.AbstractModel;
import com.ibm.team.process.internal.common.model.customization.IterationTypeConfiguration;
import com.ibm.team.process.internal.common.model.customization.TeamCustomizationModel;
import com.ibm.team.process.internal.common.model.settings.IterationConfiguration;
import com.ibm.team.process.internal.common.model.settings.PermissionsElement;
import com.ibm.team.process.internal.common.model.settings.PermissionsRoleElement;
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

public class TeamAreaPermissionReader extends AbstractPermissionReader {

    /**
     * Constructs a team area permission reader that reads team area permissions
     * from Jazz repository items.
     *
     * @param repositoryItemService the repository item service.  Cannot be <code>null</code>.
     * @param contentService the content service.  Cannot be <code>null</code>.
     * @param queryService the query service.  Cannot be <code>null</code>.
     * @param processService the process service.  Cannot be <code>null</code>.
     * @param processExtensions the process extension data handler.  Cannot be <code>null</code>.
     */
    public TeamAreaPermissionReader(IRepositoryItemService repositoryItemService,
            IContentService contentService, IQueryService queryService,
            IProcessService processService, IProcessExtensionData processExtensions)
    {
        // Every argument goes unchanged to the superclass, as in the project area reader.
        super(repositoryItemService, contentService, queryService,
                processService, processExtensions);
    }


    /**
     * configModel must be a TeamCustomizationModel, as from getConfigurationModel, or the cast
     * throws ClassCastException. Unlike the project reader, permissions come from the team model
     * itself rather than from a nested team configuration.
     */
    protected PermissionsRoleElement getRoleElement(IProcessRestService.ParmsGetPermissions parms, AbstractModel configModel) {
        PermissionsRoleElement roleElement= null;
        PermissionsElement permissions= null;
        TeamCustomizationModel teamModel= (TeamCustomizationModel) configModel;
        // Contexts 1 and 3, which the project area reader handles, fall to the default branch
        // here.
        switch (parms.context) {
            case 2 :{

                // get team permissions
                permissions= teamModel.getPermissions();
                break;
            }
            case 4 :{

                // get development line iteration type permissions
                IterationTypeConfiguration iterationTypeConfiguration= teamModel.getIterationTypeConfiguration(
                        parms.contextId);
                if (iterationTypeConfiguration != null) {
                    permissions= iterationTypeConfiguration.getPermissions();
                }
                break;
            }
            case 5 :{

                // Here the whole contextId is the iteration path, with no development line segment
                // removed, and it is searched among the team model's own iteration configurations.
                PermissionPath path= new PermissionPath(parms.contextId);

                IIterationConfiguration iterationConfiguration=
                    findIteration(teamModel.getIterationConfigurations(), path);
                // Only the concrete IterationConfiguration class carries permissions; null or
                // another implementation leaves permissions null.
                if (iterationConfiguration instanceof IterationConfiguration) {
                    permissions= ((IterationConfiguration) iterationConfiguration).getPermissions();
                }
                break;
            }
            default :
                // If this call returns, permissions stays null, so the method returns null.
                handleInvalidPermissionContext(parms);
                break;
        }

        if (permissions != null) {
            roleElement= permissions.getRoleElement(parms.roleId);
        }

        return roleElement;
    }


    protected IContent getConfigurationContent(IProcessArea processArea)
            throws TeamRepositoryException {
        Map dataMap= processArea.getProcessData();
        // Team areas store their settings under a different process data key than project areas;
        // an absent key yields null.
        return (IContent) dataMap.get("com.ibm.team.internal.process.settings.xml"); //$NON-NLS-1$
    }


    protected IProcessArea getProcessArea(IProcessRestService.ParmsGetPermissions parms) throws TeamRepositoryException {

        // The request's item ID becomes a team area handle, which is fetched as a complete item.
        ITeamAreaHandle teamAreaHandle=
            (ITeamAreaHandle) ITeamArea.ITEM_TYPE.createItemHandle(
                    UUID.valueOf(parms.processAreaItemId), null);
        ITeamArea teamArea= (ITeamArea) getRepoItemService().fetchItem(
                teamAreaHandle, IRepositoryItemService.COMPLETE);
        return teamArea;
    }


    protected AbstractModel getConfigurationModel() {
        // Each call makes a fresh, empty model.
        return new TeamCustomizationModel();
    }
}
