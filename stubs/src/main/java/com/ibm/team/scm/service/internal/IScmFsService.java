/*
 * Stand-in for the SCM server's IScmFsService (host code that can't be had).
 */
package com.ibm.team.scm.service.internal;

import java.util.Collection;
import java.util.Map;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitor;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IAncestorReport;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.internal.ChangeHistory;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.dto.FolderEntryReport;
import com.ibm.team.scm.common.internal.dto.ItemHistoryResult;

/** The SCM server's trusted configuration and history reads that the file-system layer uses. */
public interface IScmFsService {

    ConfigurationHandle retrieveConfigHandleFromWorkspace(IWorkspaceHandle workspace, IComponentHandle component) throws TeamRepositoryException;

    ConfigurationHandle retrieveConfigHandleFromBaseline(IBaselineHandle baseline) throws TeamRepositoryException;

    IVersionable[] retrieveItemsFromConfig(ConfigurationHandle config, IVersionableHandle[] items, String[] profile, ISynchronizationTimes[] syncTimes)
            throws TeamRepositoryException;

    FolderEntryReport[] retrieveChildrenOfItemsFromConfig(ConfigurationHandle config, IFolderHandle[] folders, ISynchronizationTimes[] syncTimes)
            throws TeamRepositoryException;

    IVersionableHandle trustedGetChildByName(ConfigurationHandle config, IFolderHandle parent, String name) throws TeamRepositoryException;

    IAncestorReport[] locateAncestors(ConfigurationHandle config, IVersionableHandle[] items) throws TeamRepositoryException;

    ItemHistoryResult getHistoryChangeSets(IVersionableHandle item, ChangeHistory history, int max) throws TeamRepositoryException;

    void validateSyncTimes(ISynchronizationTimes[] syncTimes) throws TeamRepositoryException;

    void lock(IRepositoryProgressMonitor monitor, Map<IWorkspaceHandle, Collection<IComponentHandle>> components) throws TeamRepositoryException;
}
