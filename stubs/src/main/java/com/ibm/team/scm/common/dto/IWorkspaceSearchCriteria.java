/*
 * Stand-in for the SCM server's IWorkspaceSearchCriteria (host code that can't be had).
 */
package com.ibm.team.scm.common.dto;

import java.util.Date;
import java.util.List;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.scm.common.internal.dto.SearchCriteria;

/** Criteria of a workspace and stream search. */
public interface IWorkspaceSearchCriteria extends IOrderedSearchCriteria {

    Factory FACTORY = new Factory();

    class Factory {
        public IWorkspaceSearchCriteria newInstance() {
            return new SearchCriteria();
        }
    }

    /** 1 streams, 2 workspaces, 3 both. */
    void setKind(int kind);

    List<IAuditableHandle> getFilterByOwnerOptional();

    void setExactName(String name);

    void setPartialName(String name);

    void setPartialNameIgnoreCase(String name);

    void setExactOwnerName(String name);

    void setPartialOwnerName(String name);

    void setPartialOwnerNameIgnoreCase(String name);

    void setRequireNameFilterUnion(boolean union);

    void setModifiedAfterOptional(Date date);

    void setModifiedBeforeOptional(Date date);
}
