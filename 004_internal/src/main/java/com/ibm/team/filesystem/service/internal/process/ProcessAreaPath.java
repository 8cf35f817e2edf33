package com.ibm.team.filesystem.service.internal.process;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.common.ITeamAreaHierarchy;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IRepositoryItemService;

/** A process area named by its path: the project area's name, then the names of the team areas down to it, separated by "/". */
public class ProcessAreaPath {

    private final String[] segments;

    public ProcessAreaPath(String path) {
        // A null path has no segments and resolves to nothing. String.split drops trailing empty
        // strings, so "P/T/" names the same area as "P/T".
        this.segments = path == null ? new String[0] : path.split("/"); //$NON-NLS-1$
    }

    /** The process area the path names in the project area, or null when it names none. */
    public IProcessArea resolve(IProjectArea projectArea, IRepositoryItemService itemService) throws TeamRepositoryException {
        // The first segment must equal the project area's name exactly, case included.
        if (segments.length == 0 || !segments[0].equals(projectArea.getName())) {
            return null;
        }
        IProcessArea current = projectArea;
        ITeamAreaHierarchy hierarchy = projectArea.getTeamAreaHierarchy();
        Iterable<?> candidates = hierarchy.getRoots();
        // Each further segment is matched only among the children of the area matched so far. With
        // duplicate names, the first one found wins.
        for (int i = 1; i < segments.length; i++) {
            ITeamArea next = null;
            for (Object o : candidates) {
                // Every candidate is fetched in full just to read its name, one fetch per
                // candidate.
                ITeamArea teamArea = (ITeamArea) itemService.fetchItem((ITeamAreaHandle) o, IRepositoryItemService.COMPLETE);
                if (segments[i].equals(teamArea.getName())) {
                    next = teamArea;
                    break;
                }
            }
            if (next == null) {
                return null;
            }
            current = next;
            candidates = hierarchy.getChildren(next);
        }
        // A path of just the project name gives the project area itself.
        return current;
    }
}
