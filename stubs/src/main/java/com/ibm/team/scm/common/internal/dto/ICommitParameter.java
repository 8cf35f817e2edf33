/*
 * Stand-in for the SCM server's ICommitParameter (host code that can't be had).
 */
package com.ibm.team.scm.common.internal.dto;

import java.util.List;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;

/** What one commit writes into one change set: states to save, items to delete, revert or mark as merged. */
public interface ICommitParameter {

    Factory FACTORY = new Factory();

    void addItemToSave(IVersionable item);

    void addItemsToSave(List<? extends IVersionable> items);

    void addItemToDelete(IVersionableHandle item);

    void addItemsToDelete(List<? extends IVersionableHandle> items);

    void addFolderToDeleteSubtree(IFolderHandle folder);

    void addFoldersToDeleteSubtree(List<? extends IVersionableHandle> folders);

    void addItemsToMarkAsMerge(List<? extends IVersionableHandle> items);

    void addItemsToRevert(List<? extends IVersionableHandle> states);

    void addPredecessorInformation(List<?> predecessors);

    class Factory {

        public ICommitParameter create() {
            return new CommitParameter(null);
        }

        public ICommitParameter create(IChangeSetHandle changeSet) {
            return new CommitParameter(changeSet);
        }
    }
}
