/*
 * Builds display text and icon URLs for process items on the server. getText and getImageUrl each
 * fetch the complete item through the repository item service on every call, then branch on its
 * type: project area, team area, development line, iteration or access group. getText wraps the
 * name or label in a localized message chosen by the item's state: archived, not initialized, or
 * the project's own development line. Otherwise it returns the plain name, or the argument's
 * toString for anything it does not handle. getImageUrl picks a normal or archived icon from the
 * process common bundle and returns null for other types.
 */
package com.ibm.team.process.internal.service;

import com.ibm.team.foundation.service.AbstractServerLabelProvider;
import com.ibm.team.foundation.service.ServerLabelProviderContext;
import com.ibm.team.process.common.IAccessGroup;
import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.INamed;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.net.URL;

import org.eclipse.osgi.util.NLS;

/**
 * Label provider for process items
 *
 */
public class ProcessItemServerLabelProvider extends AbstractServerLabelProvider {

    /**
     * Only item handles are resolved. Any other object goes straight to toString at the end.
     */
    public String getText(ServerLabelProviderContext context, Object object) throws TeamRepositoryException {
        if (object instanceof IItemHandle) {
            IRepositoryItemService repositoryItemService =
                (IRepositoryItemService) getService(IRepositoryItemService.class);
            // The item is fetched complete so that its name, label, archived state and initialized
            // state can be read.
            IItem item = repositoryItemService.fetchItem((IItemHandle) object, IRepositoryItemService.COMPLETE);
            if (item instanceof INamed) {
                INamed namedItem = (INamed) item;
                String name = namedItem.getName();
                if (namedItem instanceof IProjectArea) {
                    IProjectArea projectArea = (IProjectArea) namedItem;
                    // A project area that is not initialized gets message 0 if it is archived and
                    // message 1 if not. An initialized, archived one gets message 2, and an
                    // initialized, active one falls through to its plain name.
                    if (!projectArea.isInitialized()) {
                        if (projectArea.isArchived()) {
                            return NLS.bind(
                                Messages.getClientString("ProcessItemServerLabelProvider.0"),//$NON-NLS-1$
                                name
                            );
                        }
                        return NLS.bind(
                            Messages.getClientString("ProcessItemServerLabelProvider.1"),//$NON-NLS-1$
                            name
                        );
                    }
                    if (projectArea.isArchived()) {
                        return NLS.bind(
                            Messages.getClientString("ProcessItemServerLabelProvider.2"),//$NON-NLS-1$
                            name
                        );
                    }
                } else if (namedItem instanceof ITeamArea) {
                    ITeamArea teamArea = (ITeamArea) namedItem;
                    if (teamArea.isArchived()) {
                        return NLS.bind(
                            Messages.getClientString("ProcessItemServerLabelProvider.2"),//$NON-NLS-1$
                            name
                        );
                    }
                } else if (namedItem instanceof IDevelopmentLine) {
                    IDevelopmentLine developmentLine = (IDevelopmentLine) namedItem;
                    // Development lines and iterations show getLabel instead of getName.
                    name = developmentLine.getLabel();
                    // This costs a second fetch, of the owning project area, for every development
                    // line, even one that is active and not the project's line.
                    boolean isProjectDevelopmentLine = isProjectDevelopmentLine(developmentLine,repositoryItemService);
                    if (developmentLine.isArchived()) {
                        // An archived project line uses message 3 and other archived lines use
                        // message 2. An active project line uses message 4, and other active lines
                        // fall through to the plain label.
                        if (isProjectDevelopmentLine) {
                            return NLS.bind(
                                Messages.getClientString("ProcessItemServerLabelProvider.3"),//$NON-NLS-1$
                                name
                            );
                        }
                        return NLS.bind(
                            Messages.getClientString("ProcessItemServerLabelProvider.2"),//$NON-NLS-1$
                            name
                        );
                    }
                    if (isProjectDevelopmentLine) {
                        return NLS.bind(
                            Messages.getClientString("ProcessItemServerLabelProvider.4"),//$NON-NLS-1$
                            name
                        );
                    }
                } else if (namedItem instanceof IIteration) {
                    IIteration iteration = (IIteration) namedItem;
                    name = iteration.getLabel();
                    if (iteration.isArchived()) {
                        return NLS.bind(
                            Messages.getClientString("ProcessItemServerLabelProvider.2"),//$NON-NLS-1$
                            name
                        );
                    }
                }
                // Named items in no special state, and named types not handled above, get the name
                // or label unchanged.
                return name;
            } else if (item instanceof IAccessGroup) {
                String name = ((IAccessGroup) item).getName();
                if (((IAccessGroup) item).isArchived()) {
                    return NLS.bind(Messages.getClientString("ProcessItemServerLabelProvider.2"), name);//$NON-NLS-1$
                }
                return name;
            }
        }
        // Reached for non-handle objects and for fetched items that are neither INamed nor
        // IAccessGroup.
        return object.toString();
    }

    /**
     * Check if a development line is the top-level development line of a project area
     */
    private boolean isProjectDevelopmentLine(IDevelopmentLine line, IRepositoryItemService itemService) throws TeamRepositoryException {        
        // The project area is fetched complete to read its project development line, and the two
        // lines are matched by item id.
        IProjectArea project = (IProjectArea) itemService.fetchItem(line.getProjectArea(),IRepositoryItemService.COMPLETE);
        return line.sameItemId(project.getProjectDevelopmentLine());
    }

    /**
     * Like getText, this fetches the complete item for each call, then chooses the archived or
     * normal icon for the first type that matches.
     */
    public URL getImageUrl(Object object) throws TeamRepositoryException {
        if (object instanceof IItemHandle) {
            IRepositoryItemService repositoryItemService =
                (IRepositoryItemService) getService(IRepositoryItemService.class);
            IItem item = repositoryItemService.fetchItem((IItemHandle) object, IRepositoryItemService.COMPLETE);
            if (item instanceof IProjectArea) {
                IProjectArea projectArea = (IProjectArea) item;
                if (projectArea.isArchived()) {
                    return getIconUrl("/icons/obj16/projectarea_archived_obj.gif"); //$NON-NLS-1$
                }
                return getIconUrl("/icons/obj16/projectarea_obj.gif"); //$NON-NLS-1$
            }
            if (item instanceof ITeamArea) {
                ITeamArea teamArea = (ITeamArea) item;
                if (teamArea.isArchived()) {
                    return getIconUrl("/icons/obj16/teamarea_archived_obj.gif"); //$NON-NLS-1$
                }
                return getIconUrl("/icons/obj16/teamarea_obj.gif"); //$NON-NLS-1$
            }
            if (item instanceof IDevelopmentLine) {
                IDevelopmentLine developmentLine = (IDevelopmentLine) item;
                if (developmentLine.isArchived()) {
                    return getIconUrl("/icons/obj16/arch_developline_obj.gif"); //$NON-NLS-1$
                }
                return getIconUrl("/icons/obj16/develop_line_obj.gif"); //$NON-NLS-1$
            }
            if (item instanceof IIteration) {
                IIteration iteration = (IIteration) item;
                if (iteration.isArchived()) {
                    return getIconUrl("/icons/obj16/milestone_archived_obj.gif"); //$NON-NLS-1$
                }
                return getIconUrl("/icons/obj16/milestone_obj.gif"); //$NON-NLS-1$
            }
            if (item instanceof IAccessGroup) {
                IAccessGroup access = (IAccessGroup) item;                
                if (access.isArchived()) {
                    return getIconUrl("/icons/obj16/arch-access-group_obj.gif"); //$NON-NLS-1$
                }
                return getIconUrl("/icons/obj16/access-group_obj.gif"); //$NON-NLS-1$
            }
        }

        // Returns null for non-handle objects and for item types that have no icon here.
        return null;
    }

    /**
     * Icons are resolved from the com.ibm.team.process.common bundle, not from this plug-in's own
     * bundle.
     */
    private URL getIconUrl(String resourcePath) throws TeamRepositoryException {
        return getBundleResourceUrl("com.ibm.team.process.common", resourcePath); //$NON-NLS-1$
    }

}
