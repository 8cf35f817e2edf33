/*
 * Stand-in for the SCM server's CommitParameter (host code that can't be had).
 */
package com.ibm.team.scm.common.internal.dto;

import java.util.ArrayList;
import java.util.List;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;

public class CommitParameter implements ICommitParameter {

    private final IChangeSetHandle changeSet;
    private final List<IVersionable> itemsToSave = new ArrayList<>();
    private final List<IVersionableHandle> itemsToDelete = new ArrayList<>();
    private final List<IVersionableHandle> foldersToDeleteSubtree = new ArrayList<>();
    private final List<IVersionableHandle> itemsToMarkAsMerge = new ArrayList<>();
    private final List<IVersionableHandle> itemsToRevert = new ArrayList<>();
    private final List<Object> predecessorInformation = new ArrayList<>();

    public CommitParameter(IChangeSetHandle changeSet) {
        this.changeSet = changeSet;
    }

    public IChangeSetHandle getChangeSet() {
        return changeSet;
    }

    public void addItemToSave(IVersionable item) {
        itemsToSave.add(item);
    }

    public void addItemsToSave(List<? extends IVersionable> items) {
        itemsToSave.addAll(items);
    }

    public void addItemToDelete(IVersionableHandle item) {
        itemsToDelete.add(item);
    }

    public void addItemsToDelete(List<? extends IVersionableHandle> items) {
        itemsToDelete.addAll(items);
    }

    public void addFolderToDeleteSubtree(IFolderHandle folder) {
        foldersToDeleteSubtree.add(folder);
    }

    public void addFoldersToDeleteSubtree(List<? extends IVersionableHandle> folders) {
        foldersToDeleteSubtree.addAll(folders);
    }

    public void addItemsToMarkAsMerge(List<? extends IVersionableHandle> items) {
        itemsToMarkAsMerge.addAll(items);
    }

    public void addItemsToRevert(List<? extends IVersionableHandle> states) {
        itemsToRevert.addAll(states);
    }

    public void addPredecessorInformation(List<?> predecessors) {
        predecessorInformation.addAll(predecessors);
    }

    public List<IVersionable> getItemsToSave() {
        return itemsToSave;
    }

    public List<IVersionableHandle> getItemsToDelete() {
        return itemsToDelete;
    }

    public List<IVersionableHandle> getFoldersToDeleteSubtree() {
        return foldersToDeleteSubtree;
    }

    public List<IVersionableHandle> getItemsToMarkAsMerge() {
        return itemsToMarkAsMerge;
    }

    public List<IVersionableHandle> getItemsToRevert() {
        return itemsToRevert;
    }

    public List<Object> getPredecessorInformation() {
        return predecessorInformation;
    }
}
