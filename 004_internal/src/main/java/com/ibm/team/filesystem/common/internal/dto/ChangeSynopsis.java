/*
 * Holds one item's change in plain fields. As a ReflectiveEObject, the fields with getter and
 * setter pairs and both path lists become EMF features. The short accessors such as component()
 * and item() lack the get prefix, so they are not features. isChangeType reads changeType as a set
 * of bits.
 */
package com.ibm.team.filesystem.common.internal.dto;

import java.util.ArrayList;
import java.util.List;
import com.ibm.team.filesystem.common.IChangeSummary;
import com.ibm.team.filesystem.common.internal.ReflectiveEObject;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.INameItemPair;

/** One item's change: its kind, place before and after, and the paths of both parents. */
public class ChangeSynopsis extends ReflectiveEObject implements IChangeSummary {

    /**
     * Read as bits by isChangeType, so several kinds can be set together.
     */
    private int changeType;
    private IVersionableHandle item;
    private IComponentHandle component;
    private IVersionableHandle beforeState;
    private IVersionableHandle afterState;
    private IFolderHandle sourceParent;
    private IFolderHandle destinationParent;
    private String name;
    private String oldName;
    /**
     * Both path lists start empty and have no setter, so eSet and callers fill them in place.
     */
    private List<INameItemPair> sourceParentPath = new ArrayList<>();
    private List<INameItemPair> destinationParentPath = new ArrayList<>();

    public int getChangeType() {
        return changeType;
    }

    public void setChangeType(int changeType) {
        this.changeType = changeType;
    }

    public IVersionableHandle getItem() {
        return item;
    }

    public void setItem(IVersionableHandle item) {
        this.item = item;
    }

    public IComponentHandle getComponent() {
        return component;
    }

    public void setComponent(IComponentHandle component) {
        this.component = component;
    }

    public IVersionableHandle getBeforeState() {
        return beforeState;
    }

    public void setBeforeState(IVersionableHandle beforeState) {
        this.beforeState = beforeState;
    }

    public IVersionableHandle getAfterState() {
        return afterState;
    }

    public void setAfterState(IVersionableHandle afterState) {
        this.afterState = afterState;
    }

    public IFolderHandle getSourceParent() {
        return sourceParent;
    }

    public void setSourceParent(IFolderHandle sourceParent) {
        this.sourceParent = sourceParent;
    }

    public IFolderHandle getDestinationParent() {
        return destinationParent;
    }

    public void setDestinationParent(IFolderHandle destinationParent) {
        this.destinationParent = destinationParent;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOldName() {
        return oldName;
    }

    public void setOldName(String oldName) {
        this.oldName = oldName;
    }

    public List<INameItemPair> getSourceParentPath() {
        return sourceParentPath;
    }

    public List<INameItemPair> getDestinationParentPath() {
        return destinationParentPath;
    }

    /**
     * The short accessors return the same fields as their bean getters.
     */
    public IComponentHandle component() {
        return component;
    }

    public IVersionableHandle item() {
        return item;
    }

    public IVersionableHandle beforeState() {
        return beforeState;
    }

    public IVersionableHandle afterState() {
        return afterState;
    }

    public boolean isChangeType(int type) {
        // True only when every bit of type is set. Example: a changeType of 6 (binary 110) gives
        // true for 2, 4 and 6 and false for 1 and 3; a type of 0 always gives true.
        return (changeType & type) == type;
    }
}
