/*
 * Stand-in for the SCM server's SearchCriteria (host code that can't be had).
 */
package com.ibm.team.scm.common.internal.dto;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IBaselineSearchCriteria;
import com.ibm.team.scm.common.dto.IBaselineSetSearchCriteria;
import com.ibm.team.scm.common.dto.IChangeSetSearchCriteria;
import com.ibm.team.scm.common.dto.IComponentSearchCriteria;
import com.ibm.team.scm.common.dto.IWorkspaceSearchCriteria;

/** The criteria of the SCM searches: the fields a search reads, each null when unset. */
public class SearchCriteria implements IBaselineSearchCriteria, IBaselineSetSearchCriteria, IChangeSetSearchCriteria, IComponentSearchCriteria, IWorkspaceSearchCriteria {

    private boolean oldestFirst;
    private String exactName;
    private String partialName;
    private String partialNameIgnoreCase;
    private String exactOwnerName;
    private String partialOwnerName;
    private String partialOwnerNameIgnoreCase;
    private boolean requireNameFilterUnion;
    private int kind = 3;
    private int changeType = -1;
    private Date modifiedAfterOptional;
    private Date modifiedBeforeOptional;
    private IComponentHandle componentRequired;
    private IWorkspaceHandle ownerWorkspaceOptional;
    private IAuditableHandle processArea;
    private IContributorHandle author;
    private IComponentHandle component;
    private IWorkspaceHandle context;
    private IVersionableHandle item;
    private IContributorHandle suspendedBy;
    private List<IContributorHandle> filterByCreatorOptional = new ArrayList<>();
    private List<IAuditableHandle> filterByOwnerOptional = new ArrayList<>();

    public boolean isOldestFirst() {
        return oldestFirst;
    }

    public void setOldestFirst(boolean oldestFirst) {
        this.oldestFirst = oldestFirst;
    }

    public String getExactName() {
        return exactName;
    }

    public void setExactName(String exactName) {
        this.exactName = exactName;
    }

    public String getPartialName() {
        return partialName;
    }

    public void setPartialName(String partialName) {
        this.partialName = partialName;
    }

    public String getPartialNameIgnoreCase() {
        return partialNameIgnoreCase;
    }

    public void setPartialNameIgnoreCase(String partialNameIgnoreCase) {
        this.partialNameIgnoreCase = partialNameIgnoreCase;
    }

    public String getExactOwnerName() {
        return exactOwnerName;
    }

    public void setExactOwnerName(String exactOwnerName) {
        this.exactOwnerName = exactOwnerName;
    }

    public String getPartialOwnerName() {
        return partialOwnerName;
    }

    public void setPartialOwnerName(String partialOwnerName) {
        this.partialOwnerName = partialOwnerName;
    }

    public String getPartialOwnerNameIgnoreCase() {
        return partialOwnerNameIgnoreCase;
    }

    public void setPartialOwnerNameIgnoreCase(String partialOwnerNameIgnoreCase) {
        this.partialOwnerNameIgnoreCase = partialOwnerNameIgnoreCase;
    }

    public boolean isRequireNameFilterUnion() {
        return requireNameFilterUnion;
    }

    public void setRequireNameFilterUnion(boolean requireNameFilterUnion) {
        this.requireNameFilterUnion = requireNameFilterUnion;
    }

    public int getKind() {
        return kind;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public int getChangeType() {
        return changeType;
    }

    public void setChangeType(int changeType) {
        this.changeType = changeType;
    }

    public Date getModifiedAfterOptional() {
        return modifiedAfterOptional;
    }

    public void setModifiedAfterOptional(Date modifiedAfterOptional) {
        this.modifiedAfterOptional = modifiedAfterOptional;
    }

    public Date getModifiedBeforeOptional() {
        return modifiedBeforeOptional;
    }

    public void setModifiedBeforeOptional(Date modifiedBeforeOptional) {
        this.modifiedBeforeOptional = modifiedBeforeOptional;
    }

    public IComponentHandle getComponentRequired() {
        return componentRequired;
    }

    public void setComponentRequired(IComponentHandle componentRequired) {
        this.componentRequired = componentRequired;
    }

    public IWorkspaceHandle getOwnerWorkspaceOptional() {
        return ownerWorkspaceOptional;
    }

    public void setOwnerWorkspaceOptional(IWorkspaceHandle ownerWorkspaceOptional) {
        this.ownerWorkspaceOptional = ownerWorkspaceOptional;
    }

    public IAuditableHandle getProcessArea() {
        return processArea;
    }

    public void setProcessArea(IAuditableHandle processArea) {
        this.processArea = processArea;
    }

    public IContributorHandle getAuthor() {
        return author;
    }

    public void setAuthor(IContributorHandle author) {
        this.author = author;
    }

    public IComponentHandle getComponent() {
        return component;
    }

    public void setComponent(IComponentHandle component) {
        this.component = component;
    }

    public IWorkspaceHandle getContext() {
        return context;
    }

    public void setContext(IWorkspaceHandle context) {
        this.context = context;
    }

    public IVersionableHandle getItem() {
        return item;
    }

    public void setItem(IVersionableHandle item) {
        this.item = item;
    }

    public IContributorHandle getSuspendedBy() {
        return suspendedBy;
    }

    public void setSuspendedBy(IContributorHandle suspendedBy) {
        this.suspendedBy = suspendedBy;
    }

    public List<IContributorHandle> getFilterByCreatorOptional() {
        return filterByCreatorOptional;
    }

    public List<IAuditableHandle> getFilterByOwnerOptional() {
        return filterByOwnerOptional;
    }

    public void setName(String name) {
        setExactName(name);
    }

    public void setModifiedAfter(Date date) {
        setModifiedAfterOptional(date);
    }

    public void setModifiedBefore(Date date) {
        setModifiedBeforeOptional(date);
    }

    /** True when the name passes the name filters that are set. */
    public boolean nameMatches(String name) {
        if (name == null) {
            return exactName == null && partialName == null && partialNameIgnoreCase == null;
        }
        return (exactName == null || exactName.equals(name)) && (partialName == null || name.contains(partialName))
                && (partialNameIgnoreCase == null || name.toLowerCase().contains(partialNameIgnoreCase.toLowerCase()));
    }

    /** True when the date lies within the modified bounds that are set. */
    public boolean dateMatches(Date date) {
        return (modifiedAfterOptional == null || (date != null && date.after(modifiedAfterOptional)))
                && (modifiedBeforeOptional == null || (date != null && date.before(modifiedBeforeOptional)));
    }
}
